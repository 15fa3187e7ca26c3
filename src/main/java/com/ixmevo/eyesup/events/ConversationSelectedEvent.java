/*
 * Wraps one Conversation that may be null, since the constructor does no check; getConversation
 * returns it unchanged.
 */
package com.ixmevo.eyesup.events;

import com.ixmevo.eyesup.models.data.Conversation;

public final class ConversationSelectedEvent {
    private final Conversation conversation;

    public ConversationSelectedEvent(Conversation conversation) {
        this.conversation = conversation;
    }

    public final Conversation getConversation() {
        return conversation;
    }
}
