/*
 * Pairs a Conversation with an isNew flag, both fixed at construction. The second constructor lets
 * callers omit isNew, in which case it becomes false, and then delegates to the first, so both
 * paths produce identical objects.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Conversation;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ConversationUpdatedEvent {
    private final Conversation conversation;
    private final boolean isNew;

    public ConversationUpdatedEvent(Conversation conversation, boolean isNew) {
        this.conversation = conversation;
        this.isNew = isNew;
    }

    // Default-argument constructor: bit 2 of the mask means isNew was omitted and defaults to false.
    public ConversationUpdatedEvent(Conversation conversation, boolean isNew, int mask, DefaultConstructorMarker marker) {
        // Only the bit with value 2 is tested: mask 2 gives isNew false whatever was passed, while
        // mask 0 keeps the passed value; the marker argument is never read.
        this(conversation, (mask & 2) != 0 ? false : isNew);
    }

    public final Conversation getConversation() {
        return this.conversation;
    }

    public final boolean isNew() {
        return this.isNew;
    }
}
