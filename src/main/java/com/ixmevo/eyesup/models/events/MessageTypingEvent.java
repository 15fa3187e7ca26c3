/*
 * Wraps a Typing value; the reference is fixed at construction and must not be null.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.repository.data.Typing;

import kotlin.jvm.internal.Intrinsics;

public final class MessageTypingEvent {
    private final Typing typing;

    public MessageTypingEvent(Typing typing) {
        // Throws on a null typing, so getTyping never returns null.
        Intrinsics.checkParameterIsNotNull(typing, "typing");
        this.typing = typing;
    }

    public final Typing getTyping() {
        return this.typing;
    }
}
