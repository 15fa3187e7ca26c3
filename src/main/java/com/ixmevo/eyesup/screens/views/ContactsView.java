package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for the forward screen (ForwardActivity) that ConversationPresenter drives, built on
 * BaseView.
 */
public abstract interface ContactsView extends BaseView  {

    public abstract void setupViews();

    public abstract void openMainActivity();

    public abstract void showEmptyError();

    public abstract void showConfirmDialog();

    public abstract void showUnavailableMessage();

    public abstract void finishCanceled();

    public abstract void showMessageDialog(String message);

    public abstract void showConversations(List<? extends Conversation> conversations, boolean success);

    public abstract void setLoadingMoreEnabled(boolean enabled);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void onConnectionRestored();

    public abstract void onConnectionLost();

    /**
     * showUsers replaces the shown users, and showFriends appends a page; each takes a load-more
     * flag.
     */
    public abstract void showUsers(List<? extends User> users, boolean showLoadMore);

    public abstract void showFriends(List<? extends User> users, boolean showLoadMore);

    public abstract void setPullToRefreshEnabled2(boolean enabled);

    public abstract void setListVisible(boolean isError);

    /**
     * How many conversations are listed before the friends.
     */
    public abstract void selectCount(int count);

    public abstract void selectConversation(Conversation conversation);

    public abstract void selectConversationAt(Conversation conversation, int state);

    public abstract void selectUser(User user);

    public abstract void selectUserAt(User user, int state);
}
