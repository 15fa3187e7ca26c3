/*
 * Shows the users who shared a post, with search, pull to refresh and paging. onCreate reads the
 * post id and share count from the intent and builds a SharersPresenter with this activity as its
 * SharerListView. It then hands the presenter to the search box, to the list's pull and refresh
 * events and to the adapter as its click listener, and onPostCreate starts the first load. The
 * presenter calls back through the view methods here to replace or append sharers, switch loading
 * indicators, report errors and open screens for an id. Bus registration made in onCreate is
 * undone in onDestroy.
 */
package com.ixmevo.eyesup.screens.activities;

import android.arch.lifecycle.Lifecycle;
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
import com.ixmevo.eyesup.adapters.SharerAdapter;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager;
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView;
import com.ixmevo.eyesup.customviews.EyesUpSearchView;
import com.ixmevo.eyesup.models.repository.data.Sharer;
import com.ixmevo.eyesup.network.NetworkUtils;
import com.ixmevo.eyesup.presenters.SharersPresenter;
import com.ixmevo.eyesup.screens.views.SharerListView;
import com.ixmevo.eyesup.utils.format.IntentsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SharerActivity extends BaseActivity implements SharerListView {
    /**
     * Assigned in onCreate. Each read goes through a null check that throws an
     * uninitialized-property exception, so every callback that touches it relies on onCreate
     * having completed.
     */
    private SharerAdapter adapter;
    private SharersPresenter presenter;
    /**
     * setLevel sets this after its toast and setSharers clears it, so at most one error toast
     * appears between two successful deliveries.
     */
    private boolean errorShown;
    /**
     * Map from view id to the view found for it; it is created on the first findCachedViewById
     * call.
     */
    private HashMap viewCache;

    /**
     * Configures the list's empty state with an animation asset and the localized title and
     * description. It is skipped when the layout has no recycler.
     */
    private final void setupEmptySearchView() {
        EyesUpRecyclerView view = (EyesUpRecyclerView) findCachedViewById(R.id.recycler);
        if (view != null) {
            String string = getString(R.string.empty_search_title);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.empty_search_title)");
            String string1 = getString(R.string.empty_search_description);
            Intrinsics.checkExpressionValueIsNotNull(string1, "getString(R.string.empty_search_description)");
            EyesUpRecyclerView.configureEmptyViewDefault(view, "empty_search.json", string, string1, null, 0, 0, false, false, false, false, 952, null);
        }
    }

    /**
     * Called with the id of the profile to show; a null id fails the parameter check and throws.
     */
    @java.lang.Override
    public void openProfile(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        IntentsKt.openContactProfile(this, id, true);
    }

    /**
     * Appends the given page to the sharers the adapter already holds, while setSharers may
     * replace them.
     */
    @java.lang.Override
    public void addSharers(List<Sharer> usersList) {
        Intrinsics.checkParameterIsNotNull(usersList, "usersList");
        SharerAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }
        adapter.addSharers(usersList);
    }

    @java.lang.Override
    public void showLoading(boolean loading) {
        // The list state is updated on every call whatever the flag. Load-more progress is only
        // switched on here, when loading is true; hideLoadingMore switches it off.
        EyesUpRecyclerView.updateViewStateDefault((EyesUpRecyclerView) findCachedViewById(R.id.recycler), 1, false, 0, 2, null);
        if (loading) {
            ((EyesUpRecyclerView) findCachedViewById(R.id.recycler)).updateLoadMoreProgress(true);
        }
    }

    @java.lang.Override
    public void setSharers(boolean reset, List<Sharer> usersList) {
        Intrinsics.checkParameterIsNotNull(usersList, "usersList");
        // A successful delivery clears the error flag, so the next failure reaching setLevel shows
        // its toast again.
        this.errorShown = false;
        SharerAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }
        // The adapter decides from the reset flag whether to replace or extend its contents.
        adapter.resetSharers(reset, usersList);
    }

    @java.lang.Override
    public void openDetailedProfile(String id) {
        // Opens the comments screen for the given id, with both flags set to true.
        Intrinsics.checkParameterIsNotNull(id, "id");
        IntentsKt.openComments(this, id, true, true);
    }

    @java.lang.Override
    public void setLoadingMoreEnabled(boolean enabled) {
        ((EyesUpRecyclerView) findCachedViewById(R.id.recycler)).setLoadingMoreEnable(enabled);
    }

    @java.lang.Override
    public void setupViews() {
        ((ImageButton) findCachedViewById(R.id.toolbarLeftButton)).setOnClickListener((View.OnClickListener) new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                SharerActivity.this.onBackPressed();
            }
        });
        ((EyesUpSearchView) findCachedViewById(R.id.listSearch)).setHint(R.string.search);
        EyesUpSearchView view2 = (EyesUpSearchView) findCachedViewById(R.id.listSearch);
        SharersPresenter presenter = this.presenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        // The presenter must exist before setupViews runs, because it is installed as the search,
        // pull and refresh listener. onCreate builds it first for this reason.
        view2.setSearchListener((EyesUpSearchView.SearchListener) presenter);
        ((EyesUpRecyclerView) findCachedViewById(R.id.recycler)).setHasFixedSize(true);
        ((EyesUpRecyclerView) findCachedViewById(R.id.recycler)).setLayoutManager((RecyclerView.LayoutManager) new EyesUpLinearLayoutManager(getBaseContext(), 1, false));
        // Divider between rows. If the custom drawable cannot be loaded, the decoration keeps its
        // default drawable.
        DividerItemDecoration decoration = new DividerItemDecoration(getApplicationContext(), 1);
        Drawable drawable = ContextCompat.getDrawable((Context) this, R.drawable.shape_list_item_decor);
        if (drawable != null) {
            decoration.setDrawable(drawable);
        }
        ((EyesUpRecyclerView) findCachedViewById(R.id.recycler)).addItemDecoration((RecyclerView.ItemDecoration) decoration);
        EyesUpRecyclerView view3 = (EyesUpRecyclerView) findCachedViewById(R.id.recycler);
        if (view3 != null) {
            view3.setPullToRefreshEnabled(true);
        }
        EyesUpRecyclerView view4 = (EyesUpRecyclerView) findCachedViewById(R.id.recycler);
        SharersPresenter presenter2 = this.presenter;
        if (presenter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        view4.setPullEventListener((EyesUpRecyclerView.PullEventListener) presenter2);
        EyesUpRecyclerView view5 = (EyesUpRecyclerView) findCachedViewById(R.id.recycler);
        SharersPresenter presenter3 = this.presenter;
        if (presenter3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        view5.setRefreshEventListener((EyesUpRecyclerView.RefreshEventListener) presenter3);
        // The empty state is configured last, after the adapter-independent list setup.
        setupEmptySearchView();
    }

    @java.lang.Override
    public void hideLoadingMore() {
        ((EyesUpRecyclerView) findCachedViewById(R.id.recycler)).updateLoadMoreProgress(false);
        ((EyesUpRecyclerView) findCachedViewById(R.id.recycler)).setLoadingMore(false);
    }

    /**
     * Looks up a view once per id. The first call for an id misses the map, calls findViewById and
     * stores the result; later calls return the stored view. A stored null reads back as a miss,
     * so that id is looked up again on the next call.
     */
    @java.lang.Override
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @java.lang.Override
    public void onNetworkConnected() {
        // Connection status is shown on the coordinator layout that wraps the screen.
        showConnected((CoordinatorLayout) findCachedViewById(R.id.coordinatorParent));
    }

    @java.lang.Override
    public void onNetworkDisconnected() {
        showDisconnected((CoordinatorLayout) findCachedViewById(R.id.coordinatorParent));
    }

    @java.lang.Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        // The content view must be set before any view lookup, or the lookups would find nothing.
        setContentView(R.layout.activity_connections);
        TextView view = (TextView) findCachedViewById(R.id.titleText);
        Intrinsics.checkExpressionValueIsNotNull(view, "titleText");
        view.setText((CharSequence) getString(R.string.shares));
        // EXTRA_POST_ID is required: if it is missing, the null check on postId throws. A missing
        // EXTRA_SHARES_COUNT defaults to 0.
        String stringExtra = getIntent().getStringExtra("EXTRA_POST_ID");
        int intExtra = getIntent().getIntExtra("EXTRA_SHARES_COUNT", 0);
        SharerListView sharerView = (SharerListView) this;
        Intrinsics.checkExpressionValueIsNotNull(stringExtra, "postId");
        Lifecycle lifecycle = getLifecycle();
        Intrinsics.checkExpressionValueIsNotNull(lifecycle, "lifecycle");
        this.presenter = new SharersPresenter(sharerView, stringExtra, lifecycle, intExtra);
        SharersPresenter presenter = this.presenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        // Registered here and unregistered in onDestroy.
        presenter.registerBus();
        // setupViews reads only the presenter, not the adapter, so it can run before the adapter
        // exists.
        setupViews();
        Context context = (Context) this;
        ArrayList<Sharer> sharers = new ArrayList<>();
        SharersPresenter presenter1 = this.presenter;
        if (presenter1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        View.OnClickListener listener = (View.OnClickListener) presenter1;
        RequestManager glide = getGlideRequestManager();
        // The adapter starts empty and takes the presenter as its click listener, so row clicks
        // reach the presenter.
        this.adapter = new SharerAdapter(context, sharers, listener, glide);
        EyesUpRecyclerView view1 = (EyesUpRecyclerView) findCachedViewById(R.id.recycler);
        // The adapter is attached only if the recycler exists. It is created either way, so later
        // callbacks always find it.
        if (view1 != null) {
            SharerAdapter adapter = this.adapter;
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
            }
            view1.setAdapter((RecyclerView.Adapter) adapter);
        }
        SharerAdapter adapter2 = this.adapter;
        if (adapter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }
        adapter2.notifyDataSetChanged();
    }

    @java.lang.Override
    protected void onDestroy() {
        super.onDestroy();
        SharersPresenter presenter = this.presenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        presenter.unregisterBus();
    }

    @java.lang.Override
    protected void onPostCreate(Bundle saveInstanceState) {
        super.onPostCreate(saveInstanceState);
        SharersPresenter presenter = this.presenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        // The page is reset before the refresh is triggered, so the first request runs against the
        // reset page. Because onPostCreate follows onCreate, the views and adapter exist by then.
        presenter.resetPage();
        SharersPresenter presenter2 = this.presenter;
        if (presenter2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("presenter");
        }
        presenter2.onRefresh2();
    }

    @java.lang.Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Handles a failed load. Example: online with 5 sharers shown leaves the list state alone and
     * only the toast may appear. Offline, or with 0 sharers, the list is switched to state 2 with
     * the current count (0 in the second case).
     */
    @java.lang.Override
    public void setLevel(int level) {
        // Switch the list state when offline or when nothing has been loaded yet
        boolean updateState = !NetworkUtils.hasNetworkConnection((Context) this);
        if (!updateState) {
            SharerAdapter adapter = this.adapter;
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
            }
            updateState = adapter.getSharers().size() == 0;
        }
        if (updateState) {
            EyesUpRecyclerView view = (EyesUpRecyclerView) findCachedViewById(R.id.recycler);
            SharerAdapter adapter2 = this.adapter;
            if (adapter2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("adapter");
            }
            EyesUpRecyclerView.updateViewStateDefault(view, 2, false, adapter2.getSharers().size(), 2, null);
        }
        // Toast only once until new data arrives
        if (!errorShown) {
            String string = getString(R.string.error_fetching_data);
            Intrinsics.checkExpressionValueIsNotNull(string, "getString(R.string.error_fetching_data)");
            IntentsKt.showToast(this, string);
        }
        this.errorShown = true;
    }

    @java.lang.Override
    public void showLoadingMore() {
        EyesUpRecyclerView view = (EyesUpRecyclerView) findCachedViewById(R.id.recycler);
        SharerAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }
        EyesUpRecyclerView.updateViewStateDefault(view, 3, false, adapter.getSharers().size(), 2, null);
    }

    @java.lang.Override
    public int getSharersCount() {
        SharerAdapter adapter = this.adapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("adapter");
        }
        return adapter.getItemCount();
    }
}
