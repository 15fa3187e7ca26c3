package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.adapters.UserTagAdapter;
import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for the contact picker (SelectContactsActivity), built on BaseView.
 */
public abstract interface UserListView extends BaseView  {

    public abstract void initViews();

    /** Private chat: "To:" and a send button. */
    public abstract void setupSelectMode();

    /** Tagging users: "People:" and a done button. */
    public abstract void setupDoneMode();

    /** Adding members to a group. */
    public abstract void setupGroupChatMode();

    public abstract void setRightButtonEnabled(boolean enabled);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void setLoadingMoreEnabled(boolean enabled);

    /**
     * Shows a page of contacts; a final page that leaves the list empty shows the empty state.
     */
    public abstract void showContacts(List<User> results, boolean isFinal);

    public abstract UserTagAdapter getAdapter();

    public abstract List<User> getSelectedUsers();

    /** Toggles the contact in both the tag strip and the list. */
    public abstract void removeContact(User contact);

    public abstract void addSelectedContact(User user);

    public abstract void requestReplace();

    public abstract void returnSelectedFriends();

    public abstract void showTaggedUserError();

    public abstract void showProgressDialog(String message);

    public abstract void showMessageDialog(String message);

    public abstract void onConnectionRestored();

    public abstract void onConnectionLost();
}
