/*
 * Carries one boolean selection state, set by the constructor and returned by getSelected.
 */
package com.ixmevo.eyesup.events;

public final class SelectionEvent {
    private boolean selected;

    public SelectionEvent(boolean s) {
        this.selected = s;
    }

    public final boolean getSelected() {
        return selected;
    }
}
