package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for the conversation list screen, built on BaseView.
 */
public abstract interface ConversationListView extends BaseView  {

    public abstract void openUser(User user);

    public abstract void openConversation(Conversation conversation);

    /**
     * Takes a resource id, while showEmpty takes no message.
     */
    public abstract void showEmptyRes(int messageRes);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void showEmpty();

    public abstract void hideEmpty();

    /**
     * resId is a boxed Integer, so callers may pass null.
     */
    public abstract void showItemMenu(BottomMenuFragment.ItemClickListener listener, Integer resId);

    public abstract void setConversations(List<? extends Conversation> conversations);

    public abstract void refreshList();

    /**
     * Takes the list with an isVisible flag; setConversations takes the list alone.
     */
    public abstract void showConversations(List<? extends Conversation> conversationList, boolean isVisible);

    public abstract void addConversation(Conversation conversation);

    public abstract void updateConversation(Conversation conversation);

    public abstract void removeConversation(Conversation conversation);

    public abstract void setRefreshing(boolean visible);

    public abstract void setLoadingMore(boolean isVisible);

    public abstract void setSearchVisible(boolean visible);

    public abstract void clearList();
}
