/*
 * Declares the callbacks a presenter uses to drive a screen's view. Paired show and hide methods
 * toggle the badge, loading, empty, list, footer, search and header states, while the rest pass
 * data or callbacks in. Every method is abstract, so an implementing view must supply each one on
 * top of what BaseView requires.
 */
package com.ixmevo.eyesup.screens.views;

import android.os.Bundle;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.models.repository.data.Announcement;

/**
 * Contract for the main screen, driven by MainActivityPresenter: badges, the floating action
 * button, upload results and announcements.
 */
public abstract interface AnnouncementView extends BaseView  {

    public abstract void showRetry();

    public abstract void showBadge();

    public abstract void showUploadFailed();

    public abstract void hideBadge();

    public abstract void showLoadingState();

    public abstract void hideLoadingState();

    public abstract void showEmptyState();

    public abstract void hideEmptyState();

    public abstract void showList();

    public abstract void hideList();

    public abstract void scrollToTop();

    public abstract void showFooter();

    public abstract void hideFooter();

    public abstract void setFabIcon(int iconRes);

    public abstract void showSearch();

    public abstract void hideSearch();

    /**
     * The caller supplies the listener, so whatever happens when an item is picked is decided by
     * the caller rather than by the view.
     */
    public abstract void showPicker(BottomMenuFragment.ItemClickListener listener);

    /**
     * Upload results from UploadService, with their result code and data.
     */
    public abstract void openScreen(int resultCode, Bundle resultData);

    /**
     * Takes the same result code and bundle pair as openScreen, so one result can be routed to
     * either method.
     */
    public abstract void replaceScreen(int resultCode, Bundle resultData);

    public abstract void showPermissionDenied(int messageRes);

    public abstract void showAnnouncement(Announcement announcement);

    public abstract void showHeader();

    public abstract void hideHeader();

    public abstract void setRefreshing(boolean isDashboard);
}
