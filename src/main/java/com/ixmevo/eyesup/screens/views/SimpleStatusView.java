package com.ixmevo.eyesup.screens.views;

/**
 * Minimal status contract: set the text, show or hide it, or clear it.
 */
public abstract interface SimpleStatusView  {

    public abstract void setStatus(String status);

    public abstract void show();

    public abstract void hide();

    public abstract void clearStatus();
}
