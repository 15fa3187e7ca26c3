/*
 * Holds one integer count, set by the constructor and read back through getCount.
 */
package com.ixmevo.eyesup.events;

public final class CountEvent {
    private int count;

    public CountEvent(int c) {
        this.count = c;
    }

    public final int getCount() {
        return count;
    }
}
