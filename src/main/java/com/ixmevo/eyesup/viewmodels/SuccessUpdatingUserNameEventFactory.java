/*
 * Zero-argument factory, shared through INSTANCE, for a SingleLiveEvent carrying a Boolean. invoke
 * forwards to create, which builds a new event on each call; SignupUserNameViewModel wraps it in a
 * lazy so the event is created on first use and then reused.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SuccessUpdatingUserNameEventFactory extends Lambda<SingleLiveEvent<Boolean>> implements Function0<SingleLiveEvent<Boolean>> {
    public static final SuccessUpdatingUserNameEventFactory INSTANCE = new SuccessUpdatingUserNameEventFactory();

    SuccessUpdatingUserNameEventFactory() {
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
