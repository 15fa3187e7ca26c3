/*
 * Zero-argument function object whose invoke builds a new empty SingleLiveEvent of Unit;
 * SearchConversationViewModel hands the shared INSTANCE to a lazy delegate, so each view model
 * gets its own failure event.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FailureEventFactory extends Lambda implements Function0 {
    public static final FailureEventFactory INSTANCE = new FailureEventFactory();

    FailureEventFactory() {
        super(0);
    }

    @Override
    public Object invoke() {
        return createEvent();
    }

    public final SingleLiveEvent<Unit> createEvent() {
        return new SingleLiveEvent();
    }
}
