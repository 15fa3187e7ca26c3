/*
 * Zero-argument factory, shared through INSTANCE, for a SingleLiveEvent carrying a String. invoke
 * forwards to create, which builds a new event on each call, so one instance per owner comes only
 * from the lazy wrapper around it.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ErrorUserNameEventFactory extends Lambda<SingleLiveEvent<String>> implements Function0<SingleLiveEvent<String>> {
    public static final ErrorUserNameEventFactory INSTANCE = new ErrorUserNameEventFactory();

    ErrorUserNameEventFactory() {
        super(0);
    }

    @Override
    public SingleLiveEvent<String> invoke() {
        return create();
    }

    public final SingleLiveEvent<String> create() {
        return new SingleLiveEvent<>();
    }
}
