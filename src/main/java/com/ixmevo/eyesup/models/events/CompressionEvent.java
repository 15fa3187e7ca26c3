/*
 * Pairs a Message with a Status so that one type can report every stage through the same fields;
 * both references are fixed at construction.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Message;

import kotlin.jvm.internal.Intrinsics;

public final class CompressionEvent {
    private final Message message;
    private final Status status;

    public enum Status {
        COMPLETE,
        PROGRESS,
        CANCEL,
        FAIL
    }

    public CompressionEvent(Message message, Status status) {
        // Only status is null-checked; message may be null, so, for example, a FAIL event can be
        // built with no message at all.
        Intrinsics.checkParameterIsNotNull(status, "status");
        this.message = message;
        this.status = status;
    }

    public final Message getMessage() {
        return this.message;
    }

    public final Status getStatus() {
        return this.status;
    }
}
