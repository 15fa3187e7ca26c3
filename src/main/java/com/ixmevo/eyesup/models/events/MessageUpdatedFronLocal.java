/*
 * Holds an isLocal flag that, unlike most events here, can be changed after construction through
 * setLocal.
 */
package com.ixmevo.eyesup.models.events;

public final class MessageUpdatedFronLocal {
    private boolean isLocal;

    public MessageUpdatedFronLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public final boolean isLocal() {
        return this.isLocal;
    }

    public final void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }
}
