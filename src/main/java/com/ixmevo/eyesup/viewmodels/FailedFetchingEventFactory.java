/*
 * Zero-argument factory, shared through INSTANCE, for a SingleLiveEvent carrying a Boolean. invoke
 * forwards to create, which builds a new event on each call, so one instance per owner comes only
 * from the lazy wrapper around it.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class FailedFetchingEventFactory extends Lambda<SingleLiveEvent<Boolean>> implements Function0<SingleLiveEvent<Boolean>> {
    public static final FailedFetchingEventFactory INSTANCE = new FailedFetchingEventFactory();

    FailedFetchingEventFactory() {
        super(0);
    }

    @Override
    public SingleLiveEvent<Boolean> invoke() {
        return create();
    }

    public final SingleLiveEvent<Boolean> create() {
        return new SingleLiveEvent<>();
    }
}
