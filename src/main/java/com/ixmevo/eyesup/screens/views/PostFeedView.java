package com.ixmevo.eyesup.screens.views;

import android.os.Bundle;

import com.ixmevo.eyesup.customviews.dialogs.BottomMenuDialog;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.customviews.dialogs.FilterBottomMenuFragment;
import com.ixmevo.eyesup.models.data.DiscoverFeed;
import com.ixmevo.eyesup.models.data.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract for a post feed screen. It also inherits onIntEvent, so feed views receive index events
 * as well.
 */
public abstract interface PostFeedView extends IntEventView  {

    /**
     * This overload takes an append flag; the one-argument showPosts further down takes none.
     */
    public abstract void showPosts(List<? extends Post> postList, boolean append);

    public abstract void removePost(Post post);

    public abstract void updatePost(Post post, int position);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void showRetry();

    public abstract void hideRetry();

    public abstract void hidePostMenu();

    public abstract void refresh();

    public abstract void onResumeView();

    public abstract void onPauseView();

    /**
     * Takes a position as well as the Bundle; saveState below only takes the Bundle.
     */
    public abstract void restoreState(int position, Bundle state);

    public abstract void saveState(Bundle bundle);

    public abstract void showEmpty();

    public abstract void hideEmpty();

    public abstract void showPostMenu(Post post);

    public abstract void showPostDetail(Post post);

    public abstract void sharePost(Post post);

    /**
     * items and checkedIds are both int arrays; the chosen entry is reported through the
     * SelectionListener.
     */
    public abstract void showSelection(int[] items, String title, int[] checkedIds, BottomMenuFragment.SelectionListener listener);

    public abstract void showDialog();

    public abstract void hideDialog();

    public abstract void showProgress();

    public abstract void hideProgress();

    /**
     * Identifies the post by its id and a group position rather than by a Post object.
     */
    public abstract void updateLikes(long postId, int groupPosition, boolean loading);

    public abstract void showSwipe();

    public abstract void hideSwipe();

    public abstract void setActive(boolean b);

    public abstract void setEmptyVisible(boolean b);

    public abstract void clearPosts();

    public abstract void showPosts(List<? extends Post> postList);

    public abstract void setSwipeEnabled(boolean enabled);

    public abstract void setLoadingMore(boolean loading);

    public abstract void setRefreshing(boolean loading);

    public abstract void setPostLiked(Post post, boolean liked);

    public abstract void setLocked(boolean locked);

    public abstract void scrollToTop();

    public abstract void showNotice(String notice);

    public abstract void showNoticeAt(String notice, int position);

    public abstract void showError(String error);

    public abstract void showErrorAt(String error, int position);

    /**
     * Posts arrive grouped as a list of lists. Overloads with and without an append flag exist, as
     * they do for showDiscover.
     */
    public abstract void showPostGroups(ArrayList<List<Post>> list);

    public abstract void showPostGroups(ArrayList<List<Post>> list, boolean append);

    public abstract void appendPostGroups(ArrayList<List<Post>> list, boolean append);

    public abstract void showDiscover(ArrayList<List<DiscoverFeed>> list);

    public abstract void showDiscover(ArrayList<List<DiscoverFeed>> list, boolean append);

    public abstract void appendDiscover(ArrayList<List<DiscoverFeed>> list, boolean append);

    /**
     * displayNames and userNames are separate lists passed side by side; selectedUserName marks
     * the current filter.
     */
    public abstract void showFilters(ArrayList<String> displayNames, ArrayList<String> userNames, String selectedUserName, FilterBottomMenuFragment.OnItemSelectedListener listener);

    /**
     * optionTypes is an int array passed alongside the option list; the selection is reported
     * through the listener.
     */
    public abstract void showOptions(ArrayList<String> list, int[] optionTypes, String caption, BottomMenuDialog.OnItemSelectedListener listener);

    /**
     * Moves one item from one index to another.
     */
    public abstract void moveItem(int from, int to);
}
