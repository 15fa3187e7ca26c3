/*
 * Holds a tab position as a plain int, with no range check against how many tabs exist.
 */
package com.ixmevo.eyesup.models.events;

public final class DashboardTabSelectedEvent {
    private final int tabPosition;

    public DashboardTabSelectedEvent(int tabPosition) {
        this.tabPosition = tabPosition;
    }

    public final int getTabPosition() {
        return this.tabPosition;
    }
}
