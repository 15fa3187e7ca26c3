/*
 * Extends the user picker contract for follower, friend, following, blocked and tagged user lists.
 * It adds a title setter for each list, and options and confirmations for block, unblock, unfollow
 * and follower removal. It also adds search typing state and connected or disconnected display.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.models.data.User;

public abstract interface UserDetailView extends UserPickerView  {

    public abstract void showUserOptions(User user);

    public abstract void filterUsers(String query);

    public abstract void showUnblockConfirmation(User user);

    public abstract void hideLoadingMore();

    public abstract void setSearchTypingState(int state);

    public abstract void showTaggedUsersTitle();

    public abstract void updateRecyclerState();

    public abstract void setupViews();

    /**
     * Called when a user leaves the list, unlike onUserUpdated inherited from UserPickerView.
     */
    public abstract void onUserRemoved(User user);

    public abstract void setFollowersTitle();

    public abstract void setFriendsTitle();

    public abstract void setFollowingTitle();

    /**
     * follow is passed on to the presenter once the unfollow is confirmed.
     */
    public abstract void showUnfollowConfirmation(User user, boolean follow);

    public abstract void setBlockedTitle();

    public abstract void showConnectedState();

    public abstract void showDisconnectedState();

    public abstract void showRemoveFollowerConfirmation(User user);

    public abstract void setAdapterLoading(boolean check);

    public abstract void dismissUnblockDialog();

    public abstract void showBlockConfirmation(User user);
}
