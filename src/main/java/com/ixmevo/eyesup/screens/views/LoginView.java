package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;

/**
 * Contract for the quick login screen (LoginQuickActivity), built on BaseView.
 */
public abstract interface LoginView extends BaseView  {

    public abstract void setupToolbar();

    /**
     * Disables the login button, shows the progress and starts the login request.
     */
    public abstract void showLoading();

    public abstract void showUserName(String firstName, String lastName);

    public abstract void showAccountSwitchSheet();

    public abstract void navigateToMain();

    public abstract void navigateToSwitchAccount();

    public abstract void navigateToSignup();

    public abstract void closeScreen();
}
