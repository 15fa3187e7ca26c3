/*
 * Holds a single plugged flag that is fixed at construction and has no setter.
 */
package com.ixmevo.eyesup.models.events;

public final class HeadsetPlugEvent {
    private final boolean plugged;

    public HeadsetPlugEvent(boolean plugged) {
        this.plugged = plugged;
    }

    public final boolean getPlugged() {
        return this.plugged;
    }
}
