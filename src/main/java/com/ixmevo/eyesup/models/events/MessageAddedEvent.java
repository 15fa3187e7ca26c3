/*
 * Wraps the Message in the added case; the reference is fixed at construction and must not be
 * null.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Message;

import kotlin.jvm.internal.Intrinsics;

public final class MessageAddedEvent {
    private final Message message;

    public MessageAddedEvent(Message message) {
        // Throws on a null message, so getMessage never returns null.
        Intrinsics.checkParameterIsNotNull(message, "message");
        this.message = message;
    }

    public final Message getMessage() {
        return this.message;
    }
}
