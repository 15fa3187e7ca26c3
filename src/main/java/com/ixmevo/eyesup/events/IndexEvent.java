/*
 * Holds one integer index, set by the constructor and read back through getIndex.
 */
package com.ixmevo.eyesup.events;

public final class IndexEvent {
    private int index;

    public IndexEvent(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }
}
