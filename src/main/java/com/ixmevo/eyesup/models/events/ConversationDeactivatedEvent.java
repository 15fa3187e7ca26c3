/*
 * Names a conversation by a String rather than a Conversation object; the value is unchecked and
 * may be null.
 */
package com.ixmevo.eyesup.models.events;

public final class ConversationDeactivatedEvent {
    private final String conversation;

    public ConversationDeactivatedEvent(String conversation) {
        this.conversation = conversation;
    }

    public final String getConversation() {
        return this.conversation;
    }
}
