package com.ixmevo.eyesup.screens.views;

/**
 * Contract for the home menu driven by HomeMenuPresenter: back, and the discover board and invite
 * friends items.
 */
public abstract interface ThreeActionView  {

    public abstract void goBack();

    public abstract void openDiscoverBoard();

    public abstract void openInviteFriends();
}
