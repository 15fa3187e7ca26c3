/*
 * Pairs an int progress value with a Status, so a single type covers progress updates and final
 * outcomes alike; neither value can change after construction.
 */
package com.ixmevo.eyesup.models.events;

import kotlin.jvm.internal.Intrinsics;

public final class CompressionPostEvent {
    private final int progress;
    private final Status status;

    public enum Status {
        COMPLETE,
        PROGRESS,
        CANCEL,
        FAIL
    }

    public CompressionPostEvent(int progress, Status status) {
        Intrinsics.checkParameterIsNotNull(status, "status");
        // progress is stored as given, with no range check, so a negative value or one above any
        // expected maximum passes through unchanged.
        this.progress = progress;
        this.status = status;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final Status getStatus() {
        return this.status;
    }
}
