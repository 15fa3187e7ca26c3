/*
 * Carries a single boolean fixed at construction and exposed through getEnabled.
 */
package com.ixmevo.eyesup.events;

public final class EnabledEvent {
    private final boolean enabled;

    public EnabledEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean getEnabled() {
        return enabled;
    }
}
