package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.repository.data.Client;

import kotlin.jvm.internal.Intrinsics;

/**
 * Wraps the Client value for an update; the reference is fixed at construction and must not be
 * null.
 */
public final class ForcedUpdateEvent {
    private final Client update;

    public ForcedUpdateEvent(Client update) {
        // Throws on a null update, so getUpdate never returns null.
        Intrinsics.checkParameterIsNotNull(update, "update");
        this.update = update;
    }

    public final Client getUpdate() {
        return this.update;
    }
}
