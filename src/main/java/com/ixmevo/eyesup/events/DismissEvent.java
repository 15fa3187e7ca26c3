/*
 * Carries no data; receivers tell it apart from other events by type only.
 */
package com.ixmevo.eyesup.events;

public final class DismissEvent {
    public DismissEvent() {
    }
}
