/*
 * Carries no data; the type alone is the signal, so all instances are interchangeable.
 */
package com.ixmevo.eyesup.models.events;

public final class ForcedUpdateButtonClickEvent {
    public ForcedUpdateButtonClickEvent() {
    }
}
