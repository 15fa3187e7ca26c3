/*
 * Zero-argument factory, shared through INSTANCE, for a SingleLiveEvent carrying a User. invoke
 * forwards to create, which builds a new event on each call; SearchUsersViewModel wraps it in a
 * lazy so the event is created on first use and then reused.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.livedata.SingleLiveEvent;
import com.ixmevo.eyesup.models.data.User;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ShowUnfollowDialogEventFactory extends Lambda<SingleLiveEvent<User>> implements Function0<SingleLiveEvent<User>> {
    public static final ShowUnfollowDialogEventFactory INSTANCE = new ShowUnfollowDialogEventFactory();

    ShowUnfollowDialogEventFactory() {
        super(0);
    }

    @Override
    public SingleLiveEvent<User> invoke() {
        return create();
    }

    public final SingleLiveEvent<User> create() {
        return new SingleLiveEvent<>();
    }
}
