/*
 * Holds one boolean enabled flag, fixed when the event is constructed.
 */
package com.ixmevo.eyesup.events;

public final class ToggleEvent {
    private final boolean enabled;

    public ToggleEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
