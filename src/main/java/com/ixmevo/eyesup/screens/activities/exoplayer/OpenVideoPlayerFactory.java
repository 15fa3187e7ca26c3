package com.ixmevo.eyesup.screens.activities.exoplayer;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import f.f.b.k_2;

/**
 * Shared stateless supplier. Each a() call returns a new SingleLiveEvent for the openVideoPlayer
 * stream.
 */
final class OpenVideoPlayerFactory extends k_2 implements f.f.a.a_2 {
    public static final OpenVideoPlayerFactory instance = new OpenVideoPlayerFactory();

    public final SingleLiveEvent<Boolean> createEvent() {
        return new SingleLiveEvent();
    }

    OpenVideoPlayerFactory() {
        super(0);
    }

    @Override
    public Object a() {
        SingleLiveEvent event = this.createEvent();
        return event;
    }
}
