/*
 * Carries no data, so only its type distinguishes it from other events.
 */
package com.ixmevo.eyesup.events;

public final class LoadEvent {
    public LoadEvent() {
    }
}
