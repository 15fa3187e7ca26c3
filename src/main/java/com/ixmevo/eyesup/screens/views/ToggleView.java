package com.ixmevo.eyesup.screens.views;

/**
 * Toggle contract: set mode, checked and enabled state, or flip the state with toggle.
 */
public abstract interface ToggleView  {

    public abstract void setMode(int mode);

    public abstract void setChecked(boolean checked);

    public abstract void setEnabled(boolean enabled);

    public abstract void toggle();
}
