/*
 * Declares how a presenter drives the contact picker screen: it hands the screen lists of users,
 * each with flags named hasMore and isCache, and switches its loading, refreshing, empty and
 * connection indicators.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for the contact picker of a new conversation (NewConversationActivity), built on
 * BaseView.
 */
public abstract interface UsersView extends BaseView  {

    public abstract void setupToolbar();

    /**
     * appendUsers takes the same two flags, so every list passed to the screen carries its paging
     * and cache state.
     */
    public abstract void showUsers(List<? extends User> users, boolean hasMore, boolean isCache);

    public abstract void appendUsers(List<? extends User> users, boolean hasMore, boolean isCache);

    public abstract void showUser(User user);

    public abstract void setLoading(boolean isLoading);

    public abstract void setRefreshing3(boolean enable);

    public abstract void showConnectedState();

    public abstract void showDisconnectedState();

    public abstract void hideEmpty();
}
