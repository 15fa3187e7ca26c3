package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;

/**
 * Contract for the new-password screen (ForgotPasswordActivity), built on BaseView.
 */
public abstract interface ChangePasswordView extends BaseView  {

    public abstract String getPassword();

    public abstract String getConfirmPassword();

    /**
     * Shows an error dialog with the given string resource.
     */
    public abstract void showMessage(int messageRes);

    public abstract void disableInputs();

    public abstract void enableInputs();

    public abstract void setupToolbar();

    public abstract void navigateToLogin();

    public abstract void navigateToMain();
}
