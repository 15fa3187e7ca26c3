package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.models.data.Post;
import com.ixmevo.eyesup.models.data.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract for a profile screen. It extends BaseView, so implementers also carry the BaseView
 * methods.
 */
public abstract interface UserProfileView extends BaseView  {

    /**
     * Takes a label together with its count, so one method serves several counters.
     */
    public abstract void showCount(String label, int count);

    public abstract void setTabPosition(int position);

    public abstract void setName(String name);

    public abstract void setBio(String bio);

    public abstract void setAvatar(String avatarUrl);

    public abstract void setCover(String coverUrl);

    public abstract void setBadgeCount(int count);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void showContent();

    public abstract void hideContent();

    public abstract void showEmpty();

    public abstract void hideEmpty();

    public abstract void scrollToTop();

    public abstract void showFollowButton();

    public abstract void hideFollowButton();

    public abstract void setColumns(int count);

    public abstract void setFollowing(boolean following);

    public abstract void showBlockButton();

    public abstract void hideBlockButton();

    public abstract void showEditButton();

    public abstract void hideEditButton();

    public abstract void showList();

    public abstract void hideList();

    public abstract void showGrid();

    public abstract void hideGrid();

    public abstract void showMenu();

    public abstract void hideMenu();

    public abstract void showPostsTab();

    public abstract void hidePostsTab();

    public abstract void showPhotoTab();

    public abstract void hidePhotoTab();

    public abstract void showFriendsTab();

    public abstract void showBadgeTab();

    public abstract void hideBadgeTab();

    public abstract void showHeader();

    public abstract void showRefresh();

    public abstract void hideRefresh();

    public abstract void markRead();

    public abstract void resetTabs();

    /**
     * caption is an int, unlike the String labels elsewhere in this interface.
     */
    public abstract void showUsers(ArrayList<User> users, int caption);

    /**
     * The one place here that takes an append flag for user lists.
     */
    public abstract void appendUsers(List<? extends User> users, boolean append);

    public abstract void setRefreshing(boolean refreshing);

    /**
     * The position is passed together with the listener, so the menu can act on that row.
     */
    public abstract void showItemMenu(BottomMenuFragment.ItemClickListener listener, int position);

    public abstract void removePost(Post post);

    public abstract void updatePost(Post post);

    public abstract void showPost(Post post);

    public abstract void showDetails();

    public abstract void updateUser(User user);

    public abstract void showSelection(BottomMenuFragment.SelectionListener listener);

    public abstract void refreshProfile();

    public abstract void showUser(User user, String label);

    public abstract void showUser(User user);

    /**
     * latitude and longitude are boxed Doubles, so callers can pass null for them.
     */
    public abstract void showLocation(String label, Double latitude, Double longitude);

    public abstract void showImages(ArrayList<String> imageUrls);

    public abstract void showSortMenu(BottomMenuFragment.SelectionListener listener);

    /**
     * Errors are keyed by field name, so several fields can show separate messages.
     */
    public abstract void showFieldError(String fieldName, String message);

    public abstract void hideDetails();

    public abstract boolean hasUnreadMessages();

    public abstract List<String> getTabs();

    public abstract boolean isOwnProfile();

    /**
     * Gives presenters access to the hosting BaseActivity.
     */
    public abstract BaseActivity getHostActivity();

    public abstract Post getSelectedPost();

    public abstract void hideHeader();
}
