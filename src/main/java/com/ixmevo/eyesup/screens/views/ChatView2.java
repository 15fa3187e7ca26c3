/*
 * Declares what a presenter needs from a chat screen's view. It can read the picked members, the
 * user adapter and a Fragment, fill, extend or add to the user list, and show a conversation or an
 * image. It can also toggle the loading, empty, retry, swipe and search states. All members are
 * abstract, so an implementer supplies each one alongside BaseView's.
 */
package com.ixmevo.eyesup.screens.views;

import android.net.Uri;
import android.support.v4.app.Fragment;

import com.ixmevo.eyesup.adapters.UserTagAdapter;
import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.models.data.Conversation;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for the new group chat screen (GroupChatActivity), built on BaseView.
 */
public abstract interface ChatView2 extends BaseView  {

    public abstract void initViews();

    /**
     * Returns the users picked so far.
     */
    public abstract List<User> getMembers();

    public abstract UserTagAdapter getAdapter();

    /**
     * The fragment that receives picker results, or null when the activity does.
     */
    public abstract Fragment getPresenter();

    /**
     * Replaces the shown users; hasMore and isFirstPage carry whether more pages remain and
     * whether this batch is the first page.
     */
    public abstract void showUsers(List<User> list, boolean hasMore, boolean isFirstPage);

    /**
     * Takes the same arguments as showUsers, for a batch that goes after the users already shown
     * instead of replacing them.
     */
    public abstract void appendUsers(List<User> list, boolean hasMore, boolean isFirstPage);

    public abstract void addUser(User user);

    public abstract void showConversation(Conversation conversation);

    public abstract void showImage(Uri photo);

    public abstract void showPhotoOptions(BottomMenuFragment.ItemClickListener listener);

    public abstract void showLoadingView();

    public abstract void hideLoadingView();

    public abstract void showEmptyView();

    public abstract void setRefreshing(boolean enabled);

    /**
     * Takes a plain int count, separate from the member list returned by getMembers.
     */
    public abstract void setCount(int count);

    public abstract void setVisible(boolean visible);

    public abstract void setLoading(boolean loading);

    public abstract void setActive(boolean active);

    public abstract void showToast(String message);

    public abstract void showMessageCount(int source);

    public abstract void setPosition(int position);

    public abstract void showSearch();

    public abstract void clearSearch();

    public abstract void showRetry();

    public abstract void hideRetry();

    public abstract void showSwipe();

    public abstract void hideSwipe();

    public abstract void onBackPressed();
}
