/*
 * Wraps the User in the update case; the reference is fixed at construction and must not be null.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.User;

import kotlin.jvm.internal.Intrinsics;

public final class FriendUpdateEvent {
    private final User user;

    public FriendUpdateEvent(User user) {
        // Throws on a null user, so getUser never returns null.
        Intrinsics.checkParameterIsNotNull(user, "user");
        this.user = user;
    }

    public final User getUser() {
        return this.user;
    }
}
