/*
 * Carries a message string that the constructor rejects when null, so getMessage always returns a
 * non-null value.
 */
package com.ixmevo.eyesup.events;

import kotlin.jvm.internal.Intrinsics;

public final class MessageEvent {
    private String message;

    public MessageEvent(String message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        this.message = message;
    }

    public final String getMessage() {
        return message;
    }
}
