package com.ixmevo.eyesup.screens.views;

/**
 * Callback pair for a confirm or cancel choice; implementers must handle both.
 */
public abstract interface SimpleActionsView  {

    public abstract void onConfirm();

    public abstract void onCancel();
}
