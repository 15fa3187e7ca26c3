package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for the conversation list screens (BaseConversationsFragment), built on BaseView.
 */
public abstract interface ConversationListView extends BaseView  {

    public abstract void onVisible();

    /** Type 1 opens a new one-to-one chat, type 2 a new group. */
    public abstract void openCreateScreen(int type);

    public abstract void setupRecyclerView(boolean fetchData);

    public abstract void fetchConversations();

    /**
     * resId is a boxed Integer, so callers may pass null for a menu without the mute entry.
     */
    public abstract void showMessageOptions(BottomMenuFragment.ItemClickListener itemClickListener, Integer inviteMessage);

    public abstract void showDeleteDialog(Conversation conversation);

    /** Replaces the list with a first page. */
    public abstract void showConversationList(List<Conversation> conversationList, boolean addingData);

    /** Adds a later page. */
    public abstract void showConversations(List<Conversation> response);

    public abstract void updateConversation(Conversation conversation);

    public abstract void addOrUpdateConversation(Conversation conversation);

    /** Removes the conversation from the list. */
    public abstract void notifyConversationChanged(Conversation conversation);

    public abstract void onUserUpdated(User user);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void showErrorOrEmpty();

    public abstract void updateViewState(boolean isRefreshing);

    public abstract void setLoadMoreEnabled(boolean enabled);

    public abstract void resetVisibleLoaded();

    public abstract void refreshAdapter();
}
