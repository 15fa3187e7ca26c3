/*
 * Holds one integer position, fixed when the event is constructed.
 */
package com.ixmevo.eyesup.events;

public final class PositionEvent {
    private final int position;

    public PositionEvent(int position) {
        this.position = position;
    }
}
