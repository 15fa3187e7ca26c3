/*
 * Wraps a Message that, unlike most events here, can be replaced after construction through
 * setMessage; both the constructor and the setter reject null.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Message;

import kotlin.jvm.internal.Intrinsics;

public final class MessageUpdatedEvent {
    private Message message;

    public MessageUpdatedEvent(Message message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        this.message = message;
    }

    public final Message getMessage() {
        return this.message;
    }

    public final void setMessage(Message message) {
        // Null is rejected here too, under the generic name "<set-?>", so the field stays non-null
        // after any replacement.
        Intrinsics.checkParameterIsNotNull(message, "<set-?>");
        this.message = message;
    }
}
