/*
 * Hosts a three-page pager of ContactListFragment lists under a TabLayout whose badges and
 * indicator colours change with the selected tab. onCreate resolves colours and reads the starting
 * tab from the arguments, and onViewCreated then builds the adapter, wires the tabs and registers
 * the OnlineCountPresenter. Tab selection restyles badges and posts LoadEvent or CancelEvent on
 * the EventBus. Visibility callbacks and the ToggleView methods forward reloads, refreshes and
 * resumes to the child lists, and a refresh asked for while hidden waits in pendingRefresh.
 */
package com.ixmevo.eyesup.screens.contactlist

import android.os.Bundle
import android.os.Handler
import android.support.annotation.ColorInt
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.TabsPagerAdapter
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.events.CancelEvent
import com.ixmevo.eyesup.events.LoadEvent
import com.ixmevo.eyesup.presenters.OnlineCountPresenter
import com.ixmevo.eyesup.screens.dashboard.DashboardFragment
import com.ixmevo.eyesup.screens.views.ToggleView
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import kotlinx.android.synthetic.main.tab_viewpager_layout.*
import org.greenrobot.eventbus.EventBus

class DashboardTabsFragment : BaseFragment(), ToggleView {

    private var adapter: TabsPagerAdapter? = null
    private var presenter: OnlineCountPresenter? = null

    private var tabOneColor: Int = 0
    private var tabTwoColor: Int = 0
    private var tabBlueColor: Int = 0
    private var tabLineOneColor: Int = 0
    private var tabLineTwoColor: Int = 0
    private var tabLineBlueColor: Int = 0
    private var inactiveFontColor: Int = 0

    /**
     * Set through ToggleView; it is consumed only in setUserVisibleHint, once the fragment is
     * visible and has a view.
     */
    private var pendingRefresh = false
    private var initialTab = 0
    /**
     * Updated only by tab selection and the setter, so it stays 0 when the pager opens on
     * initialTab until a tab is selected.
     */
    private var selectedTab = 0

    override fun setPendingRefresh(pending: Boolean) {
        pendingRefresh = pending
    }

    private val tabHelper = DelayedTaskScheduler()

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Without a view the adapter is not built yet, so the flag stays set until a later visible
        // call, when all three lists reload and the flag clears.
        if (isVisibleToUser && view != null && pendingRefresh) {
            (adapter?.getItem(0) as ContactListFragment).resetAndReload()
            (adapter?.getItem(1) as ContactListFragment).resetAndReload()
            (adapter?.getItem(2) as ContactListFragment).resetAndReload()
            pendingRefresh = false
        }

    }

    override fun onUserVisible(isRootFragment: Boolean) {
        // Clears every list's loaded state first, so the onTabResume that follows finds the
        // current list unloaded.
        if (isRootFragment && userVisibleHint) {
            (adapter?.getItem(0) as ContactListFragment).setLoaded(false)
            (adapter?.getItem(1) as ContactListFragment).setLoaded(false)
            (adapter?.getItem(2) as ContactListFragment).setLoaded(false)
            onTabResume()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabOneColor = ContextCompat.getColor(requireContext(), R.color.tab_one)
        tabTwoColor = ContextCompat.getColor(requireContext(), R.color.tab_two)
        tabBlueColor = ContextCompat.getColor(requireContext(), R.color.tab_blue)
        tabLineOneColor = ContextCompat.getColor(requireContext(), R.color.tab_lineOne)
        tabLineTwoColor = ContextCompat.getColor(requireContext(), R.color.tab_lineTwo)
        tabLineBlueColor = ContextCompat.getColor(requireContext(), R.color.tab_line_blue)
        inactiveFontColor = ContextCompat.getColor(requireContext(), R.color.inactive_font)
        presenter = OnlineCountPresenter(this, lifecycle)

        // Missing arguments or a missing key leave initialTab at 0.
        arguments?.let {
            initialTab = it.getInt(tabPositionKey, 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tab_viewpager_layout, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.unregister()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With three pages, a limit of 3 keeps every list attached, so getItem(0..2) calls reach
        // live fragments.
        viewPager.offscreenPageLimit = 3
        adapter = TabsPagerAdapter(
			childFragmentManager,
			requireContext(),
			arrayOf(
				ContactListFragment.newInstance(0),
				ContactListFragment.newInstance(11),
				ContactListFragment.newInstance(5)
			), arrayOf(getString(R.string.dashboard_active),
				getString(R.string.dashboard_nearby),
				getString(R.string.dashboard_suggested)
			)
        )
        viewPager.adapter = adapter

        tabLayout.setupWithViewPager(viewPager)
        tabLayout.addOnTabSelectedListener(tabListener)

        // Every call sets the shared indicator to tabLineOneColor; only the badge font differs,
        // with tab 0 active and the others inactive.
        tabLayout.getTabAt(0).styleTab(tabOneColor, tabLineOneColor, presenter?.onlineCount ?: 0)
        tabLayout.getTabAt(1).styleTab(inactiveFontColor, tabLineOneColor, presenter?.onlineCount ?: 0)
        tabLayout.getTabAt(2).styleTab(inactiveFontColor, tabLineOneColor, presenter?.onlineCount ?: 0)

        // Set after the listener is attached, so a nonzero start tab goes through onTabSelected
        // and gets its own colours.
        viewPager.currentItem = initialTab

        presenter?.register()
    }

    fun setSelectedTab(selectedTab: Int) {
        this.selectedTab = selectedTab
    }

    /**
     * Lazy because viewPager is only available after inflation; the first access is in
     * onViewCreated.
     */
    private val tabListener by lazy { object : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
        /**
         * super is not called here; the listener added by setupWithViewPager already moves the
         * pager.
         */
        override fun onTabSelected(tab: TabLayout.Tab) {
            this@DashboardTabsFragment.setSelectedTab(tab.position)
            when (tab.position) {
                0 -> {
                    tab.styleTab(tabOneColor, tabLineOneColor, presenter?.onlineCount ?: 0)
                    // Tab 0 posts LoadEvent, tab 2 posts CancelEvent, and tab 1 posts nothing.
                    EventBus.getDefault().post(LoadEvent())
                }
                1 -> {
                    tab.styleTab(tabTwoColor, tabLineTwoColor, presenter?.onlineCount ?: 0)
                }
                2 -> {
                    EyesUpApplication.analytics?.logEvent("Friends_Tap_Suggested_Tab", null)
                    tab.styleTab(tabBlueColor, tabLineBlueColor, presenter?.onlineCount ?: 0)
                    EventBus.getDefault().post(CancelEvent())
                }
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
            super.onTabUnselected(tab)
            // TabLayout dispatches unselect before select, so the new tab's styleTab then
            // overwrites this inactive indicator colour.
            tab.styleTab(inactiveFontColor, inactiveFontColor, presenter?.onlineCount ?: 0)
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
            super.onTabReselected(tab)
            // Tapping the current tab again refreshes its list instead of switching.
            refreshCurrentFragment()
        }
    } }

    override fun refreshCurrentFragment() {
        // Hidden fragments ignore refreshes; viewPager is null-checked because it is absent once
        // the view is gone.
        if (userVisibleHint) {
            viewPager?.let { viewPager ->
                val fragmentContainer: ContactListFragment? = adapter?.getItem(viewPager.currentItem) as ContactListFragment?
                fragmentContainer?.let { fragment ->
                    fragment.onRefresh()
                }
            }
        }
    }

    // Indicator colour is applied even when the tab is missing; the badge only for an existing tab
    private fun TabLayout.Tab?.styleTab(@ColorInt tabFontColor: Int, @ColorInt tabLineColor: Int, count: Int) {
        tabLayout.setSelectedTabIndicatorColor(tabLineColor)
        if (this != null) {
            tabLayout.createBadgeTab(this, tabFontColor, count).updateBadge()
        }
    }

    /**
     * Forwards the resume only to the list on the current page; the other two are not told.
     */
    override fun onTabResume() {
        super.onTabResume()
        viewPager?.let { viewPager ->
            val fragmentContainer: ContactListFragment? = adapter?.getItem(viewPager.currentItem) as ContactListFragment?
            fragmentContainer?.let { fragment ->
                fragment.onTabResume()
            }
        }
    }

    fun getSelectedTab(): Int {
        return selectedTab
    }

    fun selectTabDelayed(tabNumber: Int) {
        // Waits 200 ms; isAdded stops the switch if the fragment was detached meanwhile. For
        // example, 11 maps to page 1 and scrolls that list to top, while 2 opens page 2 unchanged.
        Handler().postDelayed({
            if (isAdded) {
                // 11 is the value the second list was created with in onViewCreated, so it opens
                // page 1.
                val page = if (tabNumber == 11) 1 else tabNumber
                viewPager.currentItem = page

                if (page == 1) {
                    val nearby = adapter?.getItem(1) as ContactListFragment
                    nearby.scrollToTop()
                }
            }
        }, 200)

    }

    override fun setActiveBadge(count: Int) {
        // Only the first tab's badge carries this count.
        tabLayout.getBadgeTabAt(0).setBadgeCount(count).updateBadge()
    }

    companion object {
        val tabPositionKey = "tab-position"

        /**
         * The tab stored here is read back in onCreate as initialTab and applied once the pager is
         * built.
         */
        fun newInstance(tab: Int): DashboardTabsFragment {
            val fragment = DashboardTabsFragment()
            val bundle = Bundle()
            bundle.putInt(tabPositionKey, tab)
            fragment.arguments = bundle
            return fragment
        }
    }
}
