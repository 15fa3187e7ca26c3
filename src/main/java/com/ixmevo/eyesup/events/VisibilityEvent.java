/*
 * Carries one boolean visibility flag, set once and read back through isVisible.
 */
package com.ixmevo.eyesup.events;

public final class VisibilityEvent {
    private boolean visible;

    public VisibilityEvent(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
