package com.ixmevo.eyesup.screens.views;

public abstract interface ThreeActionView  {

    public abstract void goBack();

    public abstract void openDiscoverBoard();

    public abstract void openInviteFriends();
}
