/*
 * Lists the users tied to an id, read from the launch intent together with a comment flag and a
 * liker count, under the likes title, and lets the viewer follow or unfollow each of them.
 * UserListPresenter2 loads the users and calls back through the UserView methods, which push the
 * rows into a FriendsAdapter and move the EyesUpRecyclerView between its view states. initViews
 * reads this.presenter for the current user id and registers it as the search, pull and refresh
 * listener, so it must be called only after onCreate has assigned the presenter. Follow and
 * unfollow requests go back through the presenter, and the matching adapter row is updated in
 * place.
 */
package com.ixmevo.eyesup.screens.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.FriendsAdapter;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager;
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView;
import com.ixmevo.eyesup.customviews.EyesUpSearchView;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.network.NetworkUtils;
import com.ixmevo.eyesup.presenters.UserListPresenter2;
import com.ixmevo.eyesup.screens.views.UserView;
import com.ixmevo.eyesup.utils.format.IntentsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LikesActivity extends BaseActivity implements FriendsAdapter.MessageListener, FriendsAdapter.FriendActionListener, UserView {

    private static final String TAG = LikesActivity.class.getSimpleName();

    private FriendsAdapter adapter;
    private UserListPresenter2 presenter;

    /**
     * Set after an error toast and cleared only when showUsersWithFlag delivers a page, so a run
     * of failed loads toasts once; showUsers does not clear it.
     */
    private boolean errorShown;
    /**
     * Map from view id to the View found for it, created on first use by findCachedViewById.
     */
    private HashMap viewCache;

    /**
     * Holder with no state of its own, built once when the class loads.
     */
    public static final LikesActivityCompanion Companion = new LikesActivityCompanion(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_connections);
        // The comment flag defaults to false and the liker count to 0 when the intent lacks them;
        // all three values go straight to the presenter.
        String id = this.getIntent().getStringExtra("EXTRA_ID");
        boolean isComment = this.getIntent().getBooleanExtra("EXTRA_IS_COMMENT", false);
        TextView textView = (TextView) this.findCachedViewById(R.id.titleText);
        textView.setText((CharSequence) this.getString(R.string.likes));
        int likers = this.getIntent().getIntExtra("EXTRA_LIKERS_COUNT", 0);
        // Assigned once here; every later use of this.presenter, including initViews and the
        // static getPresenter, relies on this assignment.
        this.presenter = new UserListPresenter2((UserView) this, id, isComment, likers, this.getLifecycle());
        UserListPresenter2 presenter = this.presenter;
        // reload runs before onRefresh2, and the results of both come back through the UserView
        // callbacks in this class.
        presenter.reload();
        presenter = this.presenter;
        presenter.onRefresh2();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserListPresenter2 presenter = this.presenter;
        // Undoes the presenter's registration once the screen is destroyed.
        presenter.unregister();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void showUsersWithFlag(boolean append, List<? extends User> usersList) {
        // A delivered page clears errorShown, so the next failure shows its toast again.
        this.errorShown = false;
        FriendsAdapter adp = this.adapter;

        adp.setUsers(append, usersList);
    }

    @Override
    public void updateUser(User user, boolean isAdd) {
        FriendsAdapter friendsAdapter = this.adapter;

        // Updates the row only when the user is already listed, matched by equals through indexOf,
        // or when this is not an add. Example: isAdd true for a user missing from getAllUsers does
        // nothing, while isAdd false always reaches the adapter.
        if (friendsAdapter.getAllUsers().indexOf(user) > -1 || !isAdd) {
            FriendsAdapter currentAdapter = this.adapter;

            // mask 2: the boolean argument takes its default value
            currentAdapter.updateUser(user, false);
        }

    }


    /**
     * Always resets the recycler to view state 1 first, then turns on the load-more spinner only
     * when loading is true; hideProgress is what turns that spinner off.
     */
    @Override
    public void setLoading(boolean loading) {
        // mask 2: the boolean argument takes its default value
        EyesUpRecyclerView.updateViewStateDefault((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler), 1, false, 0, 2, null);

        if (loading) {
            ((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler)).updateLoadMoreProgress(true);
        }

    }

    @Override
    public void setRefreshing(boolean enabled) {
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler)).setLoadingMoreEnable(enabled);
    }

    @Override
    public void setLevel(int level) {
        // Falls back to view state 2 when there is no network or no row is displayed; with rows on
        // screen and a connection, the list stays as it is.
        if (!NetworkUtils.hasNetworkConnection((Context) this) || this.getCount() == 0) {
            EyesUpRecyclerView recycler = ((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler));

            if (recycler != null) {
                // mask 2: the boolean argument takes its default value
                EyesUpRecyclerView.updateViewStateDefault(recycler, 2, false, 0, 2, null);
            }
        }

        // The generic fetch-error text is used no matter which level is passed.
        if (!this.errorShown) {
            String string = this.getString(R.string.error_fetching_data);
            IntentsKt.showToast((BaseActivity) this, string);
        }

        this.errorShown = true;
    }

    /**
     * Asks for confirmation before an unfollow, naming the user by first name through the
     * unfollow_message format. Nothing is shown when the activity is no longer active, and any
     * exception while building or showing the dialog is printed and swallowed.
     */
    private void showUnfollowDialog(final User user, final boolean following) {
        try {
            if (this.isActivityActive()) {
                String format = getString(R.string.unfollow_message);
                Object[] formatArgs = new Object[]{user.getFirstName()};
                String message = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
                final AlertDialogFragment dialog = AlertDialogFragment.newTextInstanceWithLabels(message, 2, R.string.unfollow, R.string.cancel_, "", true);
                dialog.setCancelable(true);
                dialog.setListener((AlertDialogFragment.ButtonListener) new AlertDialogFragment.ButtonListener() {
                    @Override
                    public void onPositiveClick(String tag) {
                        UserListPresenter2 presenter = getPresenter(LikesActivity.this);
                        String userId = user.get_id();
                        // A missing id is sent as an empty string rather than null.
                        if (userId == null) {
                            userId = "";
                        }

                        // Sends the request first, then updates the local User (following as
                        // passed, friend cleared) and redraws its row without waiting for a reply.
                        presenter.followUser(userId, following);
                        user.setFollowing(following);
                        user.setFriend(false);
                        // mask 2: the boolean argument takes its default value
                        getAdapter(LikesActivity.this).updateUser(user, false);
                    }

                    @Override
                    public void onNegativeClick(String tag) {
                        dialog.dismiss();
                    }
                });
                dialog.show(this.getSupportFragmentManager(), "error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets what the recycler shows when a search finds nothing: the empty_search.json animation
     * with the empty-search title and description strings; no recycler means no change.
     */
    private void showEmptySearchView() {
        EyesUpRecyclerView recycler = (EyesUpRecyclerView) this.findCachedViewById(R.id.recycler);
        if (recycler != null) {
            String emptyTitle = this.getString(R.string.empty_search_title);
            String emptyDescription = this.getString(R.string.empty_search_description);
            // mask 952: every argument after the descriptions except the first boolean takes its default value
            EyesUpRecyclerView.configureEmptyViewDefault(recycler, "empty_search.json", emptyTitle, emptyDescription, null, 0, 0, false, false, false, false, 952, null);
        }
    }

    @Override
    public void onFriendAction(User user, boolean follow) {
        // Follows go straight to the presenter; an unfollow first passes through
        // showUnfollowDialog, so the request is sent only when the positive button is pressed,
        // with follow still false.
        if (follow) {
            UserListPresenter2 presenter = this.presenter;

            String userId = user.get_id();

            presenter.followUser(userId != null ? userId : "", follow);

        } else {
            this.showUnfollowDialog(user, follow);
        }
    }

    @Override
    public void hideProgress() {
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler)).updateLoadMoreProgress(false);
    }

    public static final class LikesActivityCompanion {
        private LikesActivityCompanion() {}

        public LikesActivityCompanion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public void showUsers(List<? extends User> usersList) {
        FriendsAdapter friendsAdapter = this.adapter;

        friendsAdapter.appendUsers(usersList);
    }

    @Override
    public void showMessage(int messageId) {
        // Calls BaseActivity's setLevel and skips this class's override, so no toast bookkeeping
        // or view-state change happens here.
        super.setLevel(messageId);
    }

    /**
     * Wires the back button, the search box and the list. The presenter serves as the search
     * listener and also receives the recycler's pull and refresh events, so search and paging both
     * run through it.
     */
    @Override
    public void initViews() {
        ((ImageButton) this.findCachedViewById(R.id.toolbarLeftButton)).setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                LikesActivity.this.onBackPressed();
            }
        }));
        ((EyesUpSearchView) this.findCachedViewById(R.id.listSearch)).setHint(R.string.search);
        EyesUpSearchView searchView = (EyesUpSearchView) this.findCachedViewById(R.id.listSearch);
        UserListPresenter2 presenter = this.presenter;

        searchView.setSearchListener((EyesUpSearchView.SearchListener) presenter);
        Context context = (Context) this;
        presenter = this.presenter;

        String currentUserId = presenter.getCurrentUserId();
        List emptyUserList = (List) (new ArrayList());
        FriendsAdapter.FriendActionListener friendActionListener = (FriendsAdapter.FriendActionListener) this;
        FriendsAdapter.MessageListener messageListener = (FriendsAdapter.MessageListener) this;
        RequestManager requestManager = this.getGlideRequestManager();
        // The adapter starts from a fresh empty list and gets this activity as both the
        // friend-action and the message listener; rows arrive later through showUsers and
        // showUsersWithFlag.
        this.adapter = new FriendsAdapter(context, currentUserId, emptyUserList, null, true, 4, friendActionListener, null, false, null, messageListener, requestManager);
        FriendsAdapter friendsAdapter = this.adapter;

        // Sorting by name is off, so rows keep the order in which the presenter delivers them.
        friendsAdapter.setSortByName(false);
        EyesUpRecyclerView recycler = (EyesUpRecyclerView) this.findCachedViewById(R.id.recycler);
        if (recycler != null) {
            FriendsAdapter currentAdapter = this.adapter;

            recycler.setAdapter((RecyclerView.Adapter) currentAdapter);
        }

        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler)).setHasFixedSize(true);
        EyesUpRecyclerView listView = (EyesUpRecyclerView) this.findCachedViewById(R.id.recycler);
        Context baseContext = this.getBaseContext();
        listView.setLayoutManager((RecyclerView.LayoutManager) (new EyesUpLinearLayoutManager(baseContext, 1, false)));
        Context applicationContext = this.getApplicationContext();
        DividerItemDecoration divider = new DividerItemDecoration(applicationContext, 1);
        // The divider drawable is replaced only when shape_list_item_decor resolves; otherwise
        // DividerItemDecoration keeps its default.
        Drawable shapeDivider = ContextCompat.getDrawable(context, R.drawable.shape_list_item_decor);
        if (shapeDivider != null) {
            divider.setDrawable(shapeDivider);
        }

        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler)).addItemDecoration((RecyclerView.ItemDecoration) divider);
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler)).setPullEventListener((EyesUpRecyclerView.PullEventListener) this.presenter);
        // Pull-to-refresh is switched on only when the recycler view exists.
        recycler = (EyesUpRecyclerView) this.findCachedViewById(R.id.recycler);
        if (recycler != null) {
            recycler.setPullToRefreshEnabled(true);
        }

        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler)).setRefreshEventListener((EyesUpRecyclerView.RefreshEventListener) this.presenter);
        // The empty-search look is set once, after the adapter and listeners are in place.
        this.showEmptySearchView();
    }

    @Override
    public int getCount() {
        FriendsAdapter friendsAdapter = this.adapter;

        // Counts the displayed users rather than getAllUsers, so the count follows what is on
        // screen.
        return ((Collection) friendsAdapter.getDisplayedUsers()).size();
    }

    @Override
    public void showEmpty2() {
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler)).setLoadingMore(false);
        // Leaves the view state alone when no row is displayed; with rows present it moves to
        // state 3 and passes the row count.
        if (this.getCount() > 0) {
            // mask 2: the boolean argument takes its default value
            EyesUpRecyclerView.updateViewStateDefault((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler), 3, false, this.getCount(), 2, null);
        }
    }

    /**
     * Same state-3 update as showEmpty2 but with no count check, so it also runs with 0 rows.
     */
    @Override
    public void hideEmpty() {
        // mask 2: the boolean argument takes its default value
        EyesUpRecyclerView.updateViewStateDefault((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler), 3, false, this.getCount(), 2, null);
    }

    @Override
    public void showProgress() {
        // Only shows the connected banner on the coordinator layout; the list spinner is driven by
        // setLoading and hideProgress.
        this.showConnected((CoordinatorLayout) this.findCachedViewById(R.id.coordinatorParent));
    }

    @Override
    public View findCachedViewById(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(viewId);
        // On a miss it calls findViewById and stores the result. A null result is stored too, but
        // get then returns null again, so the next call repeats the lookup instead of remembering
        // the miss.
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }

    /**
     * Static accessors that the dialog listener in showUnfollowDialog uses to reach the private
     * presenter and adapter.
     */
    public static final UserListPresenter2 getPresenter(LikesActivity activity) {
        UserListPresenter2 presenter = activity.presenter;

        return presenter;
    }

    public static final FriendsAdapter getAdapter(LikesActivity activity) {
        FriendsAdapter adapter = activity.adapter;

        return adapter;
    }
}
