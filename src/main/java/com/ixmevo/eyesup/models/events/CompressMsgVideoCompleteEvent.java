/*
 * Holds the Message for the completed case; the message is stored without a null check, so it may
 * be null.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Message;

public final class CompressMsgVideoCompleteEvent {
    private final Message message;

    public CompressMsgVideoCompleteEvent(Message message) {
        this.message = message;
    }

    public final Message getMessage() {
        return this.message;
    }
}
