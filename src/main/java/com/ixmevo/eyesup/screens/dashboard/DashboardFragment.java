/*
 * Hosts a two-page dashboard of feed fragments in a view pager whose tab strip changes colour per
 * tab, and forwards upload, filter and refresh requests to those child feeds. onCreateView reads
 * the starting tab from the arguments, and onViewCreated then builds the pager adapter, links the
 * tab layout and styles the starting tab. Tab selections go through one shared listener that
 * restyles tabs, posts a DashboardTabSelectedEvent and may reload the second feed. EventBus events
 * arrive between onCreate and onDestroy, so every handler looks views and children up again and
 * tolerates their absence. The needsRefresh flag carries a missed refresh of the second page until
 * that tab is next selected.
 */
package com.ixmevo.eyesup.screens.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.TabsPagerAdapter;
import com.ixmevo.eyesup.base.BaseFragment;
import com.ixmevo.eyesup.customviews.EyesUpBadgeTabLayout;
import com.ixmevo.eyesup.events.StopEvent;
import com.ixmevo.eyesup.events.SyncEvent;
import com.ixmevo.eyesup.models.events.DashboardTabSelectedEvent;
import com.ixmevo.eyesup.models.events.MainNavDashboardSelectedEvent;
import com.ixmevo.eyesup.utils.MediaUtils;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Dashboard navigation.
 */
public class DashboardFragment extends BaseFragment {

    private final String tag = "DashboardFragment";

    // Set when posts were refreshed while the second tab was not showing.
    private boolean needsRefresh;

    private TabsPagerAdapter pagerAdapter;
    private TabLayout.ViewPagerOnTabSelectedListener tabPageListener;

    private int tabOneColor;
    private int tabTwoColor;
    private int tabBlueColor;
    private int tabLineOneColor;
    private int tabLineTwoColor;
    private int tabLineBlueColor;
    private int inactiveFontColor;

    private int initialTab;

    /**
     * Maps a view id to its View from the current layout; emptied in onDestroyView so views from a
     * destroyed layout are not handed out again.
     */
    private HashMap viewCache;

    public static final Companion COMPANION = new Companion();

    private static String TAB_POSITION_KEY = "tab-position";
    private static final int FIRST_TAB_INDEX = 0;
    private static int SECOND_TAB_INDEX = 1;

    /**
     * Gives static access to the same factory and constants as the outer static methods, which it
     * simply delegates to.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Stores the page under the tab-position key, which onCreateView later reads back into
         * initialTab.
         */
        public final DashboardFragment newInstance(int page) {
            DashboardFragment fragment = new DashboardFragment();
            Bundle bundle = new Bundle();
            bundle.putInt(getTabPositionKey(), page);
            fragment.setArguments(bundle);
            return fragment;
        }

        public final String getTabPositionKey() {
            return DashboardFragment.getTabPositionKey();
        }

        public final int getFirstTabIndex() {
            return DashboardFragment.getFirstTabIndex();
        }

        public final int getSecondTabIndex() {
            return DashboardFragment.getSecondTabIndex();
        }
    }

    public static final String getTabPositionKey() {
        return TAB_POSITION_KEY;
    }

    public static final int getFirstTabIndex() {
        return FIRST_TAB_INDEX;
    }

    public static final int getSecondTabIndex() {
        return SECOND_TAB_INDEX;
    }

    public DashboardFragment() {
        // One listener instance is kept for the fragment's life and attached to the tab layout in
        // every onViewCreated.
        tabPageListener = new TabLayout.ViewPagerOnTabSelectedListener((ViewPager) findViewById(R.id.viewPager)) {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
               applyTabStyleForTab(tab);
                // Selecting position 0 asks the first feed to reload its presenter; selecting
                // position 1 runs a discover reload only when a refresh was missed while that page
                // was hidden.
                if (tab.getPosition() == 0) {
                    showFirstTab();
                } else if (tab.getPosition() == 1) {
                    Fragment fragment = DashboardFragment.this.pagerAdapter != null
                            ? DashboardFragment.this.pagerAdapter.getFragment(1) : null;
                    if (fragment != null && fragment instanceof PostFeedFragment) {
                        PostFeedFragment postFeedFragment = (PostFeedFragment) fragment;
                        if (postFeedFragment.isAdded()) {
                            // The flag is cleared only after a reload has actually run, so if the
                            // child is not yet added the pending refresh is kept for the next
                            // selection.
                            if (DashboardFragment.this.needsRefresh) {
                                postFeedFragment.reloadDiscover();
                                DashboardFragment.this.needsRefresh = false;
                            }
                        }
                    }
                }
                MediaUtils.hideKeyboard(getContext(), DashboardFragment.this.getView());
                // The event carries the selected position, e.g. 1 when the second tab is chosen.
                EventBus.getDefault().post(new DashboardTabSelectedEvent(tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                if (tab != null) {
                    EyesUpBadgeTabLayout tabLayout = (EyesUpBadgeTabLayout) findViewById(R.id.tabLayout);
                    if (tabLayout != null) {
                        // Repaints the tab that lost selection in the inactive font colour with a
                        // zero badge value.
                        EyesUpBadgeTabLayout.BadgeTab badgeTab = tabLayout.createBadgeTab(tab,
                                inactiveFontColor,
                                0);
                        if (badgeTab != null) {
                            badgeTab.updateBadge();
                        }
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                // Tapping the tab that is already selected refreshes the visible feed rather than
                // switching pages.
                refreshCurrentTab();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colours are resolved once here, so the tab styling methods only read ints and never need
        // a Context.
        tabOneColor = ContextCompat.getColor(requireContext(), R.color.tab_one);
        tabTwoColor = ContextCompat.getColor(requireContext(), R.color.tab_two);
        tabBlueColor = ContextCompat.getColor(requireContext(), R.color.tab_blue);
        tabLineOneColor = ContextCompat.getColor(requireContext(), R.color.tab_lineOne);
        tabLineTwoColor = ContextCompat.getColor(requireContext(), R.color.tab_lineTwo);
        tabLineBlueColor = ContextCompat.getColor(requireContext(), R.color.tab_line_blue);
        inactiveFontColor = ContextCompat.getColor(requireContext(), R.color.inactive_font);
        // Registration happens here and is undone in onDestroy, so events can arrive while no view
        // exists; handlers therefore check for null views and children.
        registerEventBus();
    }

    /**
     * Refreshes the child at the pager's current item, e.g. the second feed when item 1 is
     * showing; does nothing without an attached view, pager or adapter.
     */
    public void refreshCurrentTab() {
        if (isViewAttached()) {
            ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
            if (viewPager != null) {
                int currentPosition = viewPager.getCurrentItem();
                PostFeedFragment fragment = pagerAdapter != null
                        ? (PostFeedFragment) pagerAdapter.getFragment(currentPosition) : null;
                if (fragment != null) {
                    fragment.refreshFeed();
                }
            }
        }
    }

    /**
     * The tag argument is not passed on; only the two account ids reach the first feed's filter.
     */
    public final void updateFirstChild(int tag, int twitterAccountId, int fbAccountId) {
        Fragment child = pagerAdapter != null ? pagerAdapter.getFragment(0) : null;
        if ((child != null) && (child instanceof PostFeedFragment)) {
            PostFeedFragment fragment = (PostFeedFragment) child;
            if (fragment.isAdded()) {
                fragment.applyFilter(twitterAccountId, fbAccountId);
            }
        }
    }

    /**
     * Forwards the full upload status to the first feed, but only once that child is added to its
     * host.
     */
    public final void updateFirstChildWithDetails(int tag, int twitterAccountId, int fbAccountId, int isSuccessful, String message, int reloadProgress) {
        Fragment child = pagerAdapter != null ? pagerAdapter.getFragment(0) : null;
        if ((child != null) && (child instanceof PostFeedFragment)) {
            PostFeedFragment fragment = (PostFeedFragment) child;
            if (fragment.isAdded()) {
                fragment.updateUploadProgress(tag, twitterAccountId, fbAccountId, isSuccessful, message, reloadProgress);
            }
        }
    }

    /**
     * Falls back to page 0 when the layout or pager is not available.
     */
    public final Integer getCurrentPage() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    public final void selectFirstTab() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        if (viewPager != null) {
            viewPager.setCurrentItem(FIRST_TAB_INDEX);
        }
    }

    /**
     * Picks a text colour and an indicator colour by tab position: 0 gives tab_one/tab_lineOne, 1
     * gives tab_two/tab_lineTwo, 2 gives tab_blue/tab_line_blue. A null tab or any other position
     * returns without changing anything.
     */
    public final void applyTabStyleForTab(TabLayout.Tab tabs) {
        Integer index = tabs != null ? tabs.getPosition() : null;
        int toApply;
        int lineColorToApply;
        if (index != null && index.intValue() == 0) {
            toApply = tabOneColor;
            lineColorToApply = tabLineOneColor;
        } else if (index != null && index.intValue() == 1) {
            toApply = tabTwoColor;
            lineColorToApply = tabLineTwoColor;
        } else if (index != null && index.intValue() == 2) {
            toApply = tabBlueColor;
            lineColorToApply = tabLineBlueColor;
        } else {
            return;
        }

        applyTabColors(tabs, toApply, lineColorToApply);
    }

    private void applyTabColors(TabLayout.Tab tabs, int toApply, int lineColorToApply) {

        // The indicator colour is applied even when the tab itself is null.
        EyesUpBadgeTabLayout tablayout = (EyesUpBadgeTabLayout) findViewById(R.id.tabLayout);
        if (tablayout != null) {
            tablayout.setSelectedTabIndicatorColor(lineColorToApply);
        }

        if (tabs != null) {
            EyesUpBadgeTabLayout badgeTabLayout = (EyesUpBadgeTabLayout) findViewById(R.id.tabLayout);
            if (badgeTabLayout != null) {
                // Rebuilds the tab view in the chosen colour with a badge value of 0 and then
                // redraws its badge.
                EyesUpBadgeTabLayout.BadgeTab badgeTab = badgeTabLayout.createBadgeTab(tabs, toApply, 0);
                if (badgeTab != null) {
                    badgeTab.updateBadge();
                }
            }
        }
    }

    public final void reloadFirstChild() {
        Fragment child = pagerAdapter != null ? pagerAdapter.getFragment(0) : null;
        if ((child != null) && (child instanceof PostFeedFragment)) {
            PostFeedFragment fragment = (PostFeedFragment) child;
            if (fragment.isAdded()) {
                fragment.hideProgressAndRefresh();
            }
        }
    }

    /**
     * Despite its name this shows the upload-failed state on the first feed rather than hiding it.
     */
    public final void hideFirstChild() {
        Fragment child = pagerAdapter != null ? pagerAdapter.getFragment(0) : null;
        if ((child != null) && (child instanceof PostFeedFragment)) {
            PostFeedFragment fragment = (PostFeedFragment) child;
            if (fragment.isAdded()) {
                fragment.showUploadFailed();
            }
        }
    }

    public final void showFirstTab() {
        Fragment child = pagerAdapter != null ? pagerAdapter.getFragment(0) : null;
        if ((child != null) && (child instanceof PostFeedFragment)) {
            PostFeedFragment fragment = (PostFeedFragment) child;
            if (fragment.isAdded()) {
                fragment.reloadPresenter();
            }
        }
    }

    /**
     * Looks the id up in the cache first; on a miss it searches the current root view and caches
     * the result. Without a root view it returns null and caches nothing. A null lookup result is
     * stored, but because get then yields null the next call searches again.
     */
    public View findViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            View currentView = getView();
            if (currentView == null) {
                return null;
            }

            view = currentView.findViewById(id);
            viewCache.put(id, view);
        }
        return view;

    }

    public void clearCachedViews() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Checks first so that calling this more than once never registers the fragment twice, which
     * EventBus rejects with an exception.
     */
    public final void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public final void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // A limit of 2 keeps both pages alive off screen, so the second feed stays added and can
        // take discover reloads while the first tab is showing.
        viewPager.setOffscreenPageLimit(2);
        FragmentManager childFragmentManager = getChildFragmentManager();
        Context context = requireContext();

        // Page 0 is a plain feed; page 1 is created with the starting tab as well, and the two
        // titles follow the same order.
        pagerAdapter = new TabsPagerAdapter(
                childFragmentManager,
                context,
                new BaseFragment[]{PostFeedFragment.factory.create(0),
                        PostFeedFragment.factory.create(1, 1, initialTab)},
                new String[]{getString(R.string.dashboard_board), getString(R.string.dashboard_discover)});

        ViewPager viewPager2 = (ViewPager) findViewById(R.id.viewPager);
        viewPager2.setAdapter(pagerAdapter);

        ((EyesUpBadgeTabLayout) findViewById(R.id.tabLayout)).setupWithViewPager((ViewPager) findViewById(R.id.viewPager));
        ((EyesUpBadgeTabLayout) findViewById(R.id.tabLayout)).addOnTabSelectedListener(tabPageListener);
        ViewPager viewPager3 = (ViewPager) findViewById(R.id.viewPager);
        // initialTab comes from onCreateView, which runs before this method; the tab's style is
        // applied by hand because selecting a page here is not relied on to fire the shared
        // listener.
        viewPager3.setCurrentItem(initialTab);
        applyTabStyleForTab(((EyesUpBadgeTabLayout) findViewById(R.id.tabLayout)).getTabAt(initialTab));
    }

    /**
     * MAIN_ORDERED queues the event on the main thread, so it is handled after the current
     * main-thread work finishes instead of inside the poster's call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onPostRefreshedEvent(StopEvent event) {
        Fragment fragment = pagerAdapter != null ? pagerAdapter.getFragment(1) : null;
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Reloads now only when the second page is current and this fragment is visible to the
        // user; otherwise the refresh is remembered in needsRefresh and replayed when tab 1 is
        // next selected.
        if (viewPager != null && (viewPager.getCurrentItem() == 1) && this.getUserVisibleHint()) {
            if (fragment != null && fragment instanceof PostFeedFragment) {
                PostFeedFragment postFeedFragment = (PostFeedFragment) fragment;
                if (postFeedFragment.isAdded()) {
                    postFeedFragment.reloadDiscover();
                }
            }
        } else {
            needsRefresh = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed layout, so the cache is cleared before a new view
        // is created.
        clearCachedViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onAllServersDownEvent(SyncEvent event) {
        // The root view can be null here, since the fragment stays registered after its view is
        // destroyed.
        View currentView = getView();
        showServersDown(currentView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMainTabSelectedEvent(MainNavDashboardSelectedEvent event) {
        refreshCurrentTab();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_dashboard, container, false);

        Bundle arguments = getArguments();

        if (arguments != null) {
            // A missing key yields 0 from Bundle.getInt, so the first tab is the default; without
            // arguments initialTab keeps its previous value.
            initialTab = arguments.getInt(TAB_POSITION_KEY);
        }
        return inflate;
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        // Each time this fragment's menu becomes visible the first feed reloads its presenter;
        // hiding it does nothing.
        if (visible) {
            showFirstTab();
        }
    }
}
