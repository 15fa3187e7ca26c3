/*
 * Declares the view side of a contacts-based screen. It covers setup, loading and requesting
 * contacts, showing or updating users, and the empty and no-search-result states. It also covers
 * connectivity callbacks and leaving the screen. Each method is abstract and adds to BaseView's
 * requirements.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for the invite-friends screen (InviteFriendsActivity), built on BaseView.
 */
public abstract interface ContactsView2 extends BaseView  {

    public abstract void setupViews();

    public abstract void loadContacts();

    public abstract void requestContacts();

    /**
     * Shows the users and returns how many are shown.
     */
    public abstract int showUsers(List<? extends User> response);

    public abstract void updateUser(User user);

    public abstract void clearList();

    public abstract void showList();

    public abstract void showEmptyContacts();

    public abstract void showNoSearchResults();

    public abstract void setLoadingEnabled(Boolean enabled);

    /**
     * Paired with onDisconnected so the view can follow changes in network state.
     */
    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract void openMainScreen();

    public abstract void closeScreen();

    public abstract void handleBackNavigation();
}
