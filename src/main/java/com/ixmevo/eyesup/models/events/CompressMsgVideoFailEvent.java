/*
 * Holds the Message for the failed case; the message is stored without a null check, so it may be
 * null.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Message;

public final class CompressMsgVideoFailEvent {
    private final Message message;

    public CompressMsgVideoFailEvent(Message message) {
        this.message = message;
    }

    public final Message getMessage() {
        return this.message;
    }
}
