package com.ixmevo.eyesup.screens.views;

/**
 * Contract for the profile's contact actions (ProfileFragment), driven by ContactActionPresenter.
 */
public abstract interface SimpleStatusView  {

    public abstract void showPhoneOptions(String message);

    public abstract void openFriends();

    public abstract void openFollowers();

    public abstract void copyUsername();
}
