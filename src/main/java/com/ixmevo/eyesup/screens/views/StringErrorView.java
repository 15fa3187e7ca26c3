package com.ixmevo.eyesup.screens.views;

/**
 * Errors can be given as text or as a resource id; clearError removes either.
 */
public abstract interface StringErrorView  {

    public abstract void showErrorMessage(String message);

    public abstract void showErrorRes(int messageRes);

    public abstract void clearError();
}
