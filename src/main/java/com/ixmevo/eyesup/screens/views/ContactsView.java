package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for the contacts screen, built on BaseView.
 */
public abstract interface ContactsView extends BaseView  {

    public abstract void showSearch();

    public abstract void setSearchVisible(boolean visible);

    public abstract void setQuery(String query);

    public abstract void hideSearch();

    public abstract void openUser(User user);

    /**
     * Overloads with and without a position exist for both openUser and openConversation.
     */
    public abstract void openUser(User user, int position);

    public abstract void openConversation(Conversation conversation);

    public abstract void openConversation(Conversation chat, int position);

    public abstract void showConversations(List<? extends Conversation> conversations, boolean success);

    public abstract void showPermissionRequest();

    public abstract void showRetry();

    /**
     * showContacts replaces the shown contacts, and appendContacts adds new ones; each takes a
     * read flag.
     */
    public abstract void showContacts(List<? extends User> allContacts, boolean readOnly);

    public abstract void appendContacts(List<? extends User> newContacts, boolean read);

    public abstract void setRefreshing(boolean visible);

    public abstract void setLoadingMore(boolean refreshing);

    public abstract void hidePermissionRequest();

    public abstract void hideRetry();

    /**
     * Errors here are given as a resource id.
     */
    public abstract void showErrorRes(int messageRes);

    public abstract void clearContacts();

    public abstract void hideEmptyContacts();

    public abstract void showEmptyContacts();

    public abstract void refreshContacts();
}
