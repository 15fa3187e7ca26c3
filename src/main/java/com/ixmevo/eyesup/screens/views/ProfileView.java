package com.ixmevo.eyesup.screens.views;

import android.os.Bundle;

import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.models.data.User;

/**
 * Profile screen contract; it extends no base interface.
 */
public abstract interface ProfileView  {

    public abstract void setTabCount(int count);

    public abstract void setName(String name);

    public abstract void setBio(String bio);

    public abstract void setUser(User user);

    public abstract void setCount(int count);

    public abstract void setBadge(int count);

    public abstract void setColumns(int count);

    public abstract void setAvatarUrl(String avatarUrl);

    public abstract void showLoading();

    public abstract void setLoading(boolean loading);

    public abstract void showRefresh();

    public abstract void hideRefresh();

    public abstract void showFooter();

    public abstract void hideFooter();

    /**
     * The count and the icon are passed as Strings, not numbers.
     */
    public abstract void showInfo(String label, String count, String icon);

    public abstract void clearProfile();

    public abstract void refreshProfile();

    public abstract void setSelectedTab(int position);

    /**
     * openSection and openTab both take a position plus a Bundle of arguments.
     */
    public abstract void openSection(int position, Bundle arguments);

    public abstract void openTab(int position, Bundle arguments);

    public abstract void showStats();

    public abstract void hideStats();

    /**
     * The position and selected flag are passed with the listener.
     */
    public abstract void showSortMenu(BottomMenuFragment.SelectionListener listener, int position, boolean selected);

    public abstract void showTabs();

    public abstract void hideTabs();

    public abstract void showCover();

    public abstract void hideCover();

    public abstract void showHeader();

    public abstract void hideHeader();

    public abstract void showEditor();

    /**
     * The only getter here; returns the user the view holds.
     */
    public abstract User getUser();
}
