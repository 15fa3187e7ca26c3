/*
 * Reports a conversation's read flag and unread count, keyed by conversation id. Only the id is
 * checked non-null at construction; read and the count accept any value.
 */
package com.ixmevo.eyesup.events;

import kotlin.jvm.internal.Intrinsics;

public final class ConversationStateEvent {
    private final boolean read;

    private final int unreadCount;
    private final String conversationId;

    public ConversationStateEvent(boolean read, int unreadCount, String conversationId) {
        Intrinsics.checkParameterIsNotNull(conversationId, "conversationId");
        this.read = read;
        this.unreadCount = unreadCount;
        this.conversationId = conversationId;
    }

    public final boolean isRead() {
        return read;
    }

    public final String getConversationId() {
        return conversationId;
    }
}
