package com.ixmevo.eyesup.events.call;

/**
 * Posted when the ongoing-call status bar is tapped; flag says whether leaving the call screen
 * returns to the main screen.
 */
public final class OnCallStatusClickedEvent {
    private final boolean flag;

    public OnCallStatusClickedEvent(boolean flag) {
        this.flag = flag;
    }

    public final boolean getFlag() {
        return flag;
    }
}
