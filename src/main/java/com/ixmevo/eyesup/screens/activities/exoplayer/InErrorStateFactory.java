package com.ixmevo.eyesup.screens.activities.exoplayer;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.internal.Lambda;

/**
 * Shared stateless supplier. Each invoke() call returns a new SingleLiveEvent for the inErrorState
 * stream.
 */
final class InErrorStateFactory extends Lambda implements kotlin.jvm.functions.Function0 {
    public static final InErrorStateFactory instance = new InErrorStateFactory();

    public final SingleLiveEvent<Boolean> createEvent() {
        return new SingleLiveEvent();
    }

    InErrorStateFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        SingleLiveEvent event = this.createEvent();
        return event;
    }
}
