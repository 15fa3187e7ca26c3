/*
 * Holds a count as a plain int; negative values are not rejected.
 */
package com.ixmevo.eyesup.models.events;

public final class FriendsOnlineCountEvent {
    private final int count;

    public FriendsOnlineCountEvent(int count) {
        this.count = count;
    }

    public final int getCount() {
        return this.count;
    }
}
