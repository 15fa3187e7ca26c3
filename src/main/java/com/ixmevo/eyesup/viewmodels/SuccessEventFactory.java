/*
 * Zero-argument function object that builds a new SingleLiveEvent of Unit on each invoke; the
 * shared INSTANCE serves as the lazy initializer of SearchConversationViewModel's success event,
 * so no event object is shared between view models.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SuccessEventFactory extends Lambda implements Function0 {
    public static final SuccessEventFactory INSTANCE = new SuccessEventFactory();

    SuccessEventFactory() {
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
