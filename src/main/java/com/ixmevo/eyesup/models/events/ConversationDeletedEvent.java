/*
 * Wraps a whole Conversation for the deleted case; the reference is fixed at construction and,
 * with no null check, may be null.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Conversation;

public final class ConversationDeletedEvent {
    private final Conversation conversation;

    public ConversationDeletedEvent(Conversation conversation) {
        this.conversation = conversation;
    }

    public final Conversation getConversation() {
        return this.conversation;
    }
}
