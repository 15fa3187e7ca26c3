package com.ixmevo.eyesup.screens.views;

/**
 * The contacts tabs as OnlineCountPresenter drives them: the online badge, a refresh of the shown
 * page, and a reload of all pages when next visible.
 */
public abstract interface ToggleView  {

    public abstract void setPendingRefresh(boolean pending);

    public abstract void refreshCurrentFragment();

    public abstract void setActiveBadge(int count);
}
