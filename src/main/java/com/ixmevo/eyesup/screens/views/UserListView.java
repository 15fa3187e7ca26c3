package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.adapters.UserTagAdapter;
import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for a user list screen, built on BaseView.
 */
public abstract interface UserListView extends BaseView  {

    public abstract void showEmpty();

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void hideEmpty();

    public abstract void setQuery(String query);

    public abstract void scrollToTop();

    /**
     * The append flag is named here; clearList below empties the list.
     */
    public abstract void showUsers(List<? extends User> users, boolean append);

    public abstract void clearList();

    public abstract void showRetry();

    public abstract void hideRetry();

    /**
     * Exposes the adapter, so callers can work with the list directly.
     */
    public abstract UserTagAdapter getAdapter();

    /**
     * Returns the users the view currently holds.
     */
    public abstract List<User> getUsers();

    public abstract void refreshList();

    public abstract void addUser(User user);

    public abstract void showError(String message);

    public abstract void removeUser(User user);

    public abstract void setRefreshing(boolean refreshing);

    public abstract void showSearch();

    public abstract void hideSearch();

    public abstract void setLoadingMore(boolean loading);
}
