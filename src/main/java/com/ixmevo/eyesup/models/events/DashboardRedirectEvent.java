/*
 * Holds a single isDashboard flag that is fixed at construction and has no setter.
 */
package com.ixmevo.eyesup.models.events;

public final class DashboardRedirectEvent {
    private final boolean isDashboard;

    public DashboardRedirectEvent(boolean isDashboard) {
        this.isDashboard = isDashboard;
    }

    public final boolean isDashboard() {
        return this.isDashboard;
    }
}
