/*
 * Carries the conversation being left in one final field, set once by the constructor and read
 * back through its getter.
 */
package com.ixmevo.eyesup.bus;

import com.ixmevo.eyesup.models.data.Conversation;

/**
 * Posted when the user leaves a conversation.
 */
public final class LeaveConversationEvent {
    private final Conversation conversation;

    public LeaveConversationEvent(Conversation conversation) {
        this.conversation = conversation;
    }

    public final Conversation getConversation() {
        return conversation;
    }
}
