/*
 * Carries one account-level action as a Type value; the type is required and cannot be reassigned.
 */
package com.ixmevo.eyesup.models.events;

import kotlin.jvm.internal.Intrinsics;

public final class AccountEvent {
    private final Type type;

    public AccountEvent(Type type) {
        // Throws on a null type, so getType never returns null.
        Intrinsics.checkParameterIsNotNull(type, "type");
        this.type = type;
    }

    public final Type getType() {
        return type;
    }

    public enum Type {
        LOGOUT
    }
}
