/*
 * Carries one text string, which may be null because the constructor does not check it.
 */
package com.ixmevo.eyesup.events;

public final class TextEvent {
    private final String text;

    public TextEvent(String t) {
        this.text = t;
    }

    public final String getText() {
        return text;
    }
}
