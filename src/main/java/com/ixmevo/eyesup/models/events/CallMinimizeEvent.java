/*
 * Holds a single minimized flag that is fixed at construction and has no setter.
 */
package com.ixmevo.eyesup.models.events;

public final class CallMinimizeEvent {
    private final boolean isMinimized;

    public CallMinimizeEvent(boolean isMinimized) {
        this.isMinimized = isMinimized;
    }

    public final boolean isMinimized() {
        return this.isMinimized;
    }
}
