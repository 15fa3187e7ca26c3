package com.ixmevo.eyesup.screens.activities.exoplayer;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.internal.Lambda;

/**
 * Shared stateless supplier. Each invoke() call returns a new SingleLiveEvent for the behindLiveWindow
 * stream.
 */
final class BehindLiveWindowFactory extends Lambda implements kotlin.jvm.functions.Function0 {
    public static final BehindLiveWindowFactory instance = new BehindLiveWindowFactory();

    public final SingleLiveEvent<Boolean> createEvent() {
        return new SingleLiveEvent();
    }

    BehindLiveWindowFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        SingleLiveEvent event = this.createEvent();
        return event;
    }
}
