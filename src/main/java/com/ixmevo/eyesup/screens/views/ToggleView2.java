package com.ixmevo.eyesup.screens.views;

/**
 * Shows or hides a screen's toggle.
 */
public abstract interface ToggleView2  {

    public abstract void showToggle();

    public abstract void hideToggle();
}
