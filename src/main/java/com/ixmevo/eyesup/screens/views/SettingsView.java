/*
 * Declares the view callbacks for a settings screen. It wires click listeners, shows the user's
 * name and avatar, and runs a password dialog with its progress and error states. It also logs out
 * and opens the profile, details, nearby, notification and problem-report screens.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;

/**
 * Contract for the settings tab (SettingsFragment), built on BaseView.
 */
public abstract interface SettingsView extends BaseView  {

    public abstract void bindClickListeners();

    public abstract void setUserName(String name);

    public abstract void setAvatarName(String name);

    public abstract void loadAvatarImage(String url);

    public abstract void showPasswordDialog(boolean clear);

    public abstract void dismissPasswordDialog();

    public abstract void showPasswordProgress();

    public abstract void hidePasswordProgress();

    /**
     * Kept apart from showPasswordVerifyError, so a wrong password and a failed verification can
     * be shown differently.
     */
    public abstract void showPasswordIncorrect();

    public abstract void showPasswordVerifyError();

    /**
     * Hands the password to the view to keep once it has been entered.
     */
    public abstract void storePassword(String password);

    public abstract void showLogoutDialog();

    public abstract void logout();

    public abstract void openUserProfile();

    public abstract void openUserDetails();

    public abstract void openNearbySettings();

    public abstract void openNotificationSettings();

    public abstract void openReportProblem();
}
