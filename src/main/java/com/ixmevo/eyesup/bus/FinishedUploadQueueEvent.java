package com.ixmevo.eyesup.bus;

/**
 * Posted by ChatUploadService after each queued chat upload: finished is true once the whole
 * queue of the conversation is sent; counter is the number of messages sent so far.
 */
public final class FinishedUploadQueueEvent {
    private final boolean finished;
    private final int counter;
    private final String conversationId;

    public FinishedUploadQueueEvent(boolean finished, int counter, String conversationId) {
        this.finished = finished;
        this.counter = counter;
        this.conversationId = conversationId;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final int getCounter() {
        return counter;
    }

    public final String getConversationId() {
        return conversationId;
    }
}
