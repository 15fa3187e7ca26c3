/*
 * Declares what a post feed screen must offer. It covers a flat post list, grid rows of posts or
 * discover items, and loading, refresh and empty states. It also covers post menus and edit
 * actions, country and sorting filters, and upload progress. It extends IntEventView, so an
 * implementer also handles onIntEvent. setPostRows and setDiscoverRows each come in a form with
 * and one without an animate flag.
 */
package com.ixmevo.eyesup.screens.views;

import android.os.Bundle;

import com.ixmevo.eyesup.customviews.dialogs.BottomMenuDialog;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.customviews.dialogs.FilterBottomMenuFragment;
import com.ixmevo.eyesup.models.data.DiscoverFeed;
import com.ixmevo.eyesup.models.data.Post;

import java.util.ArrayList;
import java.util.List;

public abstract interface PostFeedView extends IntEventView  {

    /**
     * Replaces the listed posts; animate asks for the change to be animated.
     */
    public abstract void setPosts(List<? extends Post> postList, boolean animate);

    /**
     * Appends posts to the single-post list.
     */
    public abstract void addPosts(List<? extends Post> postList);

    public abstract void insertPost(Post post, boolean scroll);

    public abstract void updatePost(Post post);

    public abstract void displayPost(Post post);

    public abstract void scrollToPost(Post post, int position);

    public abstract void showLoading();

    public abstract void hideLoading();

    public abstract void hideRefreshing();

    public abstract void setRefreshing(boolean loading);

    public abstract void setHasMore(boolean hasMore);

    public abstract void showEmpty();

    public abstract void showError(int errorRes);

    public abstract void showRetryOption();

    public abstract void reloadFeed();

    public abstract void showReconnectedFeed();

    public abstract void startFeedLoad(long delay, int index, boolean showLoading);

    public abstract void setGridMode(boolean grid);

    public abstract void setFabVisible(boolean visible);

    public abstract void setNewMessageIndicator(boolean visible);

    public abstract void showNewMessages();

    public abstract void showOwnPostPrompt();

    /**
     * items lists the menu entries and checkedIds the ones shown as checked; the user's choice
     * comes back through listener.
     */
    public abstract void showPostMenu(int[] items, String title, int[] checkedIds, BottomMenuFragment.SelectionListener listener);

    public abstract void hideMenus();

    public abstract void confirmDeletePost();

    public abstract void confirmRemoveTag();

    public abstract void editPost(Post post);

    public abstract void forwardPost(String postId);

    public abstract void reportPost(Post post);

    /**
     * Posts arrive grouped as a list of lists (grid rows). tailReady tells whether the last row
     * is complete.
     */
    public abstract void setPostRows(ArrayList<List<Post>> list);

    /**
     * The one-argument form plus an animate flag, matching setPosts.
     */
    public abstract void setPostRows(ArrayList<List<Post>> list, boolean animate);

    public abstract void addPostRows(ArrayList<List<Post>> list, boolean tailReady);

    public abstract void setDiscoverRows(ArrayList<List<DiscoverFeed>> list);

    /**
     * The one-argument form plus an animate flag, like the post-row overload.
     */
    public abstract void setDiscoverRows(ArrayList<List<DiscoverFeed>> list, boolean animate);

    public abstract void addDiscoverRows(ArrayList<List<DiscoverFeed>> list, boolean tailReady);

    /**
     * displayNames and flag names are separate lists passed side by side; selectedTitle marks
     * the current filter.
     */
    public abstract void setCountryDropdown(ArrayList<String> displayNames, ArrayList<String> flagNames, String selectedTitle, FilterBottomMenuFragment.OnItemSelectedListener listener);

    public abstract void showCountryLoading();

    public abstract void hideCountryLoading();

    /**
     * flagRes is an int resource for the flag shown beside title, matching an entry from the flag
     * names given to setCountryDropdown.
     */
    public abstract void setFilterTitle(String title, int flagRes);

    /**
     * iconRes is the icon list passed alongside the option list; the selection is reported
     * through the listener.
     */
    public abstract void showSortingMenu(ArrayList<String> list, List<Integer> iconRes, String caption, BottomMenuDialog.OnItemSelectedListener listener);

    /**
     * label and iconRes mirror one entry of the option and icon lists passed to showSortingMenu.
     */
    public abstract void setSortingOption(String label, int iconRes);

    public abstract void setUploadVisible(boolean visible);

    public abstract void setTitle(String title);

    /**
     * Takes max and progress as ints; updateUploadProgress is the Bundle-based counterpart.
     */
    public abstract void setUploadProgress(int max, int progress);

    public abstract void showCompressing();

    public abstract void hideCompressing();

    /**
     * Takes a result code and Bundle as a pair; handleUploadError, updateUploadProgress and
     * handleUploadDone cover the separate outcomes directly.
     */
    public abstract void handleUploadResult(int resultCode, Bundle resultData);

    public abstract void handleUploadError();

    public abstract void updateUploadProgress(Bundle resultData);

    public abstract void handleUploadDone();
}
