/*
 * Shows posts for one hashtag taken from the launching intent, in two pager tabs that each hold a
 * post feed for the same query. onCreate turns the extra into a '#'-prefixed title and a bare
 * query, then setupPager builds the fragments, adapter and tab strip. A tab listener swaps active
 * and inactive icons by position and refreshes the current feed on reselect. Views are found
 * through a per-activity id cache, and socket status events toggle a connection banner on the
 * coordinator root.
 */
package com.ixmevo.eyesup.screens.activities.search;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.TabsPagerAdapter;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.base.BaseFragment;
import com.ixmevo.eyesup.customviews.EyesUpBadgeTabLayout;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.screens.dashboard.PostFeedFragment;
import com.ixmevo.eyesup.utils.StringHelper;

import kotlin.text.StringsKt;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class HashtagPostsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Read only once, in setupPager, where it is passed to the tab layout's setTabIcons.
     */
    private int tabIconRes;
    /**
     * Built in setupPager; scrollToTop asks it for the fragment of the page currently shown.
     */
    private TabsPagerAdapter pagerAdapter;
    /**
     * Lazily created map from view id to View that backs findCachedViewById.
     */
    private HashMap viewCache45;

    private final void setupPager(String query) {
        FragmentManager supportFragmentManager = this
                .getSupportFragmentManager();

        Context context = (Context) this;
        // Both tabs load the same query and differ only in the second argument (1 for the first
        // tab, 0 for the second); the first tab lines up with the grid icons and the second with
        // the list icons below.
        BaseFragment[] fragments = new BaseFragment[]{(BaseFragment) PostFeedFragment.Factory.newInstance(5, 1, query),
                (BaseFragment) PostFeedFragment.Factory.newInstance(5, 0, query)};

        this.pagerAdapter = new TabsPagerAdapter(supportFragmentManager, context, fragments);
        ((EyesUpBadgeTabLayout) this.findCachedViewById(R.id.tabLayout)).setIconResources(new Integer[]
                {Integer.valueOf(R.drawable.grid_active), Integer.valueOf(R.drawable.list_active)},
                new Integer[]{Integer.valueOf(R.drawable.grid_inactive), Integer.valueOf(R.drawable.list_inactive)});
        ViewPager viewPager = (ViewPager) this.findCachedViewById(R.id.viewPager);

        TabsPagerAdapter adapter = this.pagerAdapter;

        // The adapter is set before setupWithViewPager so the tab layout can build one tab per
        // adapter page.
        viewPager.setAdapter(adapter);
        ((EyesUpBadgeTabLayout) this.findCachedViewById(R.id.tabLayout))
                .setupWithViewPager((ViewPager) this.findCachedViewById(R.id.viewPager));
        EyesUpBadgeTabLayout tabLayout = (EyesUpBadgeTabLayout) this.findCachedViewById(R.id.tabLayout);
        ViewPager pager = (ViewPager) findCachedViewById(R.id.viewPager);
        // Each override calls super, so the default pager behaviour of switching to the tapped tab
        // is kept and the icon swap by position is added on top.
        TabLayout.ViewPagerOnTabSelectedListener tabListener = new TabLayout.ViewPagerOnTabSelectedListener((ViewPager) pager) {
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                ((EyesUpBadgeTabLayout) HashtagPostsActivity.this
                        .findCachedViewById(R.id.tabLayout)).setSelectedTabIcon(tab.getPosition());
            }

            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                ((EyesUpBadgeTabLayout) HashtagPostsActivity.this
                        .findCachedViewById(R.id.tabLayout)).setUnSelectedTabIcon(tab.getPosition());
            }

            // Reselecting the tab already shown leaves the pager where it is and hands off to
            // scrollToTop.
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                HashtagPostsActivity.this.scrollToTop();
            }
        };

        tabLayout.addOnTabSelectedListener(tabListener);
        tabLayout = (EyesUpBadgeTabLayout) findCachedViewById(R.id.tabLayout);
        // A height of 0 hides the sliding underline, so the active and inactive icons are the only
        // cue for the selected tab.
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout = (EyesUpBadgeTabLayout) this.findCachedViewById(R.id.tabLayout);

        int tabIcons = this.tabIconRes;
        tabLayout.setTabIcons(tabIcons);
        ((EyesUpBadgeTabLayout) this.findCachedViewById(R.id.tabLayout)).applyDividers();
        Toolbar toolbar = (Toolbar) findCachedViewById(R.id.toolbar);
        toolbar.setBackground(ContextCompat
                .getDrawable(context, R.drawable.shape_line_bottom_divider));
    }

    /**
     * Calls findViewById only on a cache miss. A null result is stored too, but get then returns
     * null and the next call searches again, so a view added later is still found. Lookups only
     * work once setContentView has run.
     */
    public View findCachedViewById(int viewId) {
        if (this.viewCache45 == null) {
            this.viewCache45 = new HashMap();
        }

        View view = (View) this.viewCache45.get(Integer.valueOf(viewId));
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache45.put(Integer.valueOf(viewId), view);
        }

        return view;
    }

    public void onClick(View v) {
        // Only the callStatusText view goes to the base activity; any other click, such as the
        // toolbar left button wired in onCreate, acts as Back.
        if (v.getId() == R.id.callStatusText) {
            super.onClick(v);
        } else {
            this.onBackPressed();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_hashtag_post);
        // A null or empty extra finishes the activity before any view setup, so setupPager never
        // runs.
        String hashtag = this.getIntent().getStringExtra("EXTRA_HASHTAG");
        String query;
        String title;
        if (TextUtils.isEmpty((CharSequence) hashtag)) {
            this.finish();
            return;
        } else {
            // Example: "#cats" keeps "#cats" as the title and substringAfter gives the query
            // "cats"; "cats" becomes the title "#cats" with the query "cats". Only the first '#'
            // is removed, so "##cats" queries "#cats".
            if (hashtag.charAt(0) == '#') {
                title = String.valueOf(hashtag);
                query = StringsKt.substringAfter(title, '#', title);
            } else {
                title = '#' + hashtag;
                query = hashtag;
            }
        }

        // Only the title is truncated; the feeds receive the full query.
        title = StringHelper.INSTANCE.truncateTitle(title, false);
        this.setToolbarTitle(title);
        this.showLeftButton();
        this.setLeftButtonIcon(R.drawable.back_icon_selector);
        ((ImageButton) this.findCachedViewById(R.id.toolbarLeftButton)).setOnClickListener((View.OnClickListener) this);
        this.setupPager(query);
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
        // Only a flag whose isEnabled() is false shows the disconnected banner; an enabled flag is
        // ignored.
        if (!event.isEnabled()) {
            this.showDisconnected((CoordinatorLayout) this.findCachedViewById(R.id.coordinatorParent));
        }
    }

    /** Reselecting a tab refreshes that page's feed from the top, as on the dashboard. */
    private void scrollToTop() {
        ViewPager viewPager = (ViewPager) findCachedViewById(R.id.viewPager);
        // Both nulls are guarded, so a reselect before the pager exists does nothing; the fragment
        // at the current page index is the one refreshed.
        BaseFragment fragment = viewPager != null && this.pagerAdapter != null ? this.pagerAdapter.getFragment(viewPager.getCurrentItem()) : null;
        if (fragment instanceof PostFeedFragment) {
            ((PostFeedFragment) fragment).refreshFeed();
        }
    }

    /**
     * Writes to the layout's own titleText view.
     */
    private void setToolbarTitle(String title) {
        ((TextView) findCachedViewById(R.id.titleText)).setText(title);
    }
}
