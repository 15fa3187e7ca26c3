package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;

/**
 * Contract for the start screen (StartMainActivity), built on BaseView.
 */
public abstract interface StartMainView extends BaseView  {

    public abstract void setupViews();

    /**
     * Shows the given language names (string resources) in a picker.
     */
    public abstract void showLanguagePicker(int[] langs);

    public abstract void openSignup();

    public abstract void openSignupAndFinish();

    public abstract void openQuickLogin();

    public abstract void openEmailLogin();

    public abstract void openMain();

    public abstract void onEmptyAction();
}
