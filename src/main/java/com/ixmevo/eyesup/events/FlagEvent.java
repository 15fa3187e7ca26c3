/*
 * Carries one boolean set by the constructor and returned by getEnabled.
 */
package com.ixmevo.eyesup.events;

public final class FlagEvent {
    private boolean enabled;

    public FlagEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return enabled;
    }
}
