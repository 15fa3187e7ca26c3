/*
 * Zero-argument function object whose invoke returns a fresh SingleLiveEvent of Boolean, used
 * through its shared INSTANCE as the lazy initializer of the loading event in
 * SearchConversationViewModel.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LoadingEventFactory extends Lambda implements Function0 {
    public static final LoadingEventFactory INSTANCE = new LoadingEventFactory();

    LoadingEventFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createEvent();
    }

    public final SingleLiveEvent<Boolean> createEvent() {
        return new SingleLiveEvent();
    }
}
