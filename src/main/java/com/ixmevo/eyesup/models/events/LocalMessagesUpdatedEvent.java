/*
 * Holds a list of Message objects; the list itself must not be null, though it may be empty.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Message;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class LocalMessagesUpdatedEvent {
    private final List<Message> messages;

    public LocalMessagesUpdatedEvent(List<? extends Message> messages) {
        Intrinsics.checkParameterIsNotNull(messages, "messages");
        // The unchecked cast changes only the static type; the caller's own list is kept, so later
        // edits to it show through getMessages.
        this.messages = (List<Message>) messages;
    }

    public final List<Message> getMessages() {
        return this.messages;
    }
}
