/*
 * Runs the search screen: a toolbar search view above a container that holds a suggestions
 * fragment as its base page, with a results fragment pushed on the back stack when results are
 * shown. Typed text reaches onSearchQueryChanged, which after a delay pops any results page and
 * forwards the query to the suggestions fragment; a submit forwards it at once. The paths share
 * three fields: resultsFragment tracks the pushed page, fragmentPushed tells the touch and clear
 * handlers to pop it, and textWatcherEnabled lets setSearchText mute one delayed update. Lifecycle
 * methods manage the keyboard, focus and transitions, and socket events toggle a banner.
 */
package com.ixmevo.eyesup.screens.activities.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.EyesUpSearchView;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.screens.search.results.SearchSuggestionFragment;
import com.ixmevo.eyesup.screens.search.results.SearchTabsFragment;
import com.ixmevo.eyesup.service.VoipService;
import com.ixmevo.eyesup.utils.MediaUtils;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SearchActivity extends BaseActivity implements View.OnClickListener, EyesUpSearchView.SearchListener, EyesUpSearchView.SearchTouchedListener {
    /**
     * Created together with the activity and kept for its whole life; onCreate commits it as the
     * base page, and every later query goes to this same instance.
     */
    private final SearchSuggestionFragment suggestionsFragment = new SearchSuggestionFragment();
    /**
     * Cleared by setSearchText and set back to true by the next delayed run, whether or not that
     * run updated anything.
     */
    private boolean textWatcherEnabled = true;
    /**
     * Set on submit; while true, delayed query updates are skipped, and touching or clearing the
     * field pops one back-stack entry.
     */
    private boolean fragmentPushed;
    /**
     * Non-null while a results page created by this activity is expected on the back stack.
     */
    private SearchTabsFragment resultsFragment;
    private HashMap viewCache46;

    public void onSearchTouched() {
        // Pops only when a submit set the flag, then resets it so a second touch pops nothing
        // more.
        if (this.fragmentPushed) {
            this.getSupportFragmentManager().popBackStack();
        }

        this.fragmentPushed = false;
        AutoCompleteTextView searchView = (AutoCompleteTextView) ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).findCachedViewById(R.id.searchView);
        ViewUtilsKt.showKeyboard((View) searchView, (Context) this);
        searchView = (AutoCompleteTextView) ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).findCachedViewById(R.id.searchView);
        AutoCompleteTextView currentSearchView = (AutoCompleteTextView) ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).findCachedViewById(R.id.searchView);
        // Moves the cursor to the end of the current text.
        searchView.setSelection(currentSearchView.getText().length());
        FirebaseAnalytics analytics = EyesUpApplication.Companion.getAnalytics();
        // The analytics instance may be absent, so the event is logged only when one exists.
        if (analytics != null) {
            analytics.logEvent("General_Tap_Search_Field", (Bundle) null);
        }

    }

    /**
     * Replaces the container with a new results page and adds it to the back stack under the
     * results tag, so Back or popBackStack returns to the suggestions.
     */
    public final void setSearchQuery(String query) {
        this.resultsFragment = SearchTabsFragment.Companion.newInstance(query);
        SearchTabsFragment fragment = this.resultsFragment;
        if (fragment != null) {
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(SearchTabsFragment.Companion.getBackStackTag()).commit();
        }

    }

    /**
     * Both flags are read when the delayed task runs, not when it is scheduled, so a submit or
     * setSearchText within the 300 ms window still takes effect. A change made by setSearchText is
     * scheduled while the flag is false; when it runs, it skips the update and turns the flag back
     * on.
     */
    public void onSearchQueryChanged(final String query, boolean immediate) {
        // Delayed so fast typing is collapsed; skipped once after the text was set from code
        this.getSubscriptions().schedule(Void.class, (Runnable) (new Runnable() {
            public final void run() {
                if (SearchActivity.this.textWatcherEnabled && !SearchActivity.this.fragmentPushed) {
                    // The fragment work is posted to the UI thread before the fragment manager is
                    // touched.
                    SearchActivity.this.runOnUiThread((Runnable) (new Runnable() {
                        public final void run() {
                            SearchTabsFragment resultsFragment = SearchActivity.this.resultsFragment;
                            if (resultsFragment != null) {
                                // A new keystroke discards any results page so the suggestions
                                // show again.
                                SearchActivity.this.getSupportFragmentManager().popBackStack();
                                SearchActivity.this.resultsFragment = null;
                            }
                            SearchActivity.this.suggestionsFragment.onSearchQueryChanged(query, false);
                        }
                    }));
                }
                SearchActivity.this.textWatcherEnabled = true;
            }
        }), 300L, TimeUnit.MILLISECONDS);
    }

    public final void setSearchText(String query) {
        // The flag is cleared before the text is set, so any query change this causes is scheduled
        // while the flag is false.
        this.textWatcherEnabled = false;
        ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).setSearchText(query);
    }

    public void onSearchSubmitted(String query) {
        // An empty submission is ignored and leaves every flag unchanged.
        boolean isNotEmpty = query.length() > 0;
        if (isNotEmpty) {
            // The flag is set first so that an update still pending from typing is skipped when it
            // runs.
            this.fragmentPushed = true;
            SearchTabsFragment resultsFragment = this.resultsFragment;
            if (resultsFragment != null) {
                this.getSupportFragmentManager().popBackStack();
                this.resultsFragment = null;
            }
            // The suggestions fragment receives the query first as a change and then as a
            // submission, in that order.
            this.suggestionsFragment.onSearchQueryChanged(query, false);
            this.suggestionsFragment.onSearchSubmitted(query);
        }
    }

    /**
     * findViewById runs only when the map holds no non-null view for the id; a null result is
     * stored but looked up again on the next call.
     */
    public View findCachedViewById(int viewId) {
        if (this.viewCache46 == null) {
            this.viewCache46 = new HashMap();
        }

        View view = (View) this.viewCache46.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache46.put(viewId, view);
        }

        return view;
    }

    /**
     * Unlike a touch, a clear neither shows the keyboard nor logs analytics; it only pops a
     * submitted results page and moves the cursor to the end.
     */
    public void onClearClicked() {
        if (this.fragmentPushed) {
            this.getSupportFragmentManager().popBackStack();
        }

        this.fragmentPushed = false;
        AutoCompleteTextView searchView = (AutoCompleteTextView) ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).findCachedViewById(R.id.searchView);
        AutoCompleteTextView currentSearchView = (AutoCompleteTextView) ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).findCachedViewById(R.id.searchView);
        searchView.setSelection(currentSearchView.getText().length());
    }

    /**
     * super.onClick runs first for every view; only the toolbar left button is handled here.
     */
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.toolbarLeftButton) {
            if (this.resultsFragment != null) {
                SearchTabsFragment fragment = this.resultsFragment;
                // A resumed results page is closed with Back and the keyboard reopened, so the
                // activity stays; otherwise the keyboard is hidden and the activity finishes.
                if (fragment != null && fragment.isResumed()) {
                    this.onBackPressed();
                    AutoCompleteTextView searchView = (AutoCompleteTextView) ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).findCachedViewById(R.id.searchView);
                    ViewUtilsKt.showKeyboard((View) searchView, (Context) this);
                    return;
                }
            }

            AutoCompleteTextView searchView = (AutoCompleteTextView) ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).findCachedViewById(R.id.searchView);
            ViewUtilsKt.hideKeyboard((View) searchView, (Context) this);
            this.finish();
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_search);
        this.setLeftButtonIcon(R.drawable.back_icon_selector);
        ((ImageButton) this.findCachedViewById(R.id.toolbarLeftButton)).setOnClickListener((View.OnClickListener) this);
        String query = this.getIntent().getStringExtra("EXTRA_SEARCHED");
        // When the intent carries no query, the field keeps its text from the layout.
        if (query != null) {
            ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).setSearchText(query);
        }

        ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).setSearchListener((EyesUpSearchView.SearchListener) this);
        ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).setSearchTouchedListener((EyesUpSearchView.SearchTouchedListener) this);
        // 3 = EditorInfo.IME_ACTION_SEARCH
        ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).setImeOptions(3);
        // Committed without the back stack, so the suggestions remain the page that every pop
        // returns to.
        this.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, this.suggestionsFragment).commit();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, a missing extra is passed on as null.
        String query = intent.getStringExtra("EXTRA_SEARCHED");
        ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).setSearchText(query);
    }

    protected void onPause() {
        super.onPause();
        // Passing 0 for both animations removes the transition; onStart does the same.
        this.overridePendingTransition(0, 0);
    }

    protected void onResume() {
        super.onResume();
        // During an active call the soft keyboard is kept hidden rather than focusing the search
        // field.
        if (VoipService.CallStateHolder.isRunning() && EyesUpApplication.Companion.getVoipActive()) {
            // 3 = SOFT_INPUT_STATE_ALWAYS_HIDDEN
            this.getWindow().setSoftInputMode(3);
        } else {
            ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).requestSearchFocus();
        }

    }

    /**
     * EventBus queues delivery on the main thread in posting order, so the banner can be changed
     * directly.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        this.showConnected((CoordinatorLayout) this.findCachedViewById(R.id.coordinatorParent));
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        // Only a flag that reports disabled shows the banner.
        if (!event.isEnabled()) {
            this.showDisconnected((CoordinatorLayout) this.findCachedViewById(R.id.coordinatorParent));
        }

    }

    protected void onStart() {
        super.onStart();
        this.overridePendingTransition(0, 0);
        Context context = (Context) this;
        AutoCompleteTextView searchView = (AutoCompleteTextView) ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).findCachedViewById(R.id.searchView);
        // The keyboard is hidden on start; onResume may then focus the field again.
        MediaUtils.hideKeyboard(context, searchView);
    }

    protected void onStop() {
        super.onStop();
        AutoCompleteTextView searchView = (AutoCompleteTextView) ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).findCachedViewById(R.id.searchView);
        ViewUtilsKt.hideKeyboard((View) searchView, (Context) this);
    }

    /**
     * Builds the results page from the text currently in the search view.
     */
    public final void showSearchedResults() {
        String query = ((EyesUpSearchView) this.findCachedViewById(R.id.toolbarSearchView)).getSearchedText();
        this.resultsFragment = SearchTabsFragment.Companion.newInstance(query);
        SearchTabsFragment fragment = this.resultsFragment;
        if (fragment != null) {
            // commitAllowingStateLoss lets this run even after the state has been saved, where
            // commit would throw, at the cost that the change can be lost if the activity is
            // restored.
            this.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).addToBackStack(SearchTabsFragment.Companion.getBackStackTag()).commitAllowingStateLoss();
        }

    }

    /**
     * Adds no methods of its own and only names the search listener type under this activity.
     */
    public interface SearchEventListener extends EyesUpSearchView.SearchListener {
    }
}
