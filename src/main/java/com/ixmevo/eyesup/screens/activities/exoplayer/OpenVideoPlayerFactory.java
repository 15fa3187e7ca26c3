package com.ixmevo.eyesup.screens.activities.exoplayer;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.internal.Lambda;

/**
 * Shared stateless supplier. Each invoke() call returns a new SingleLiveEvent for the openVideoPlayer
 * stream.
 */
final class OpenVideoPlayerFactory extends Lambda implements kotlin.jvm.functions.Function0 {
    public static final OpenVideoPlayerFactory instance = new OpenVideoPlayerFactory();

    public final SingleLiveEvent<Boolean> createEvent() {
        return new SingleLiveEvent();
    }

    OpenVideoPlayerFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        SingleLiveEvent event = this.createEvent();
        return event;
    }
}
