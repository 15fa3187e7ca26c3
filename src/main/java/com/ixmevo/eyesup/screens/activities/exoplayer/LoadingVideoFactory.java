package com.ixmevo.eyesup.screens.activities.exoplayer;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.internal.Lambda;

/**
 * Shared stateless supplier. Each invoke() call returns a new SingleLiveEvent for the loading stream.
 */
final class LoadingVideoFactory extends Lambda implements kotlin.jvm.functions.Function0 {
    public static final LoadingVideoFactory instance = new LoadingVideoFactory();

    public final SingleLiveEvent<Boolean> createEvent() {
        return new SingleLiveEvent();
    }

    LoadingVideoFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        SingleLiveEvent event = this.createEvent();
        return event;
    }
}
