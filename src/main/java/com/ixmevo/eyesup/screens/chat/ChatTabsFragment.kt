package com.ixmevo.eyesup.screens.chat

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.TabsPagerAdapter
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.models.events.MainNavChatSelectedEvent
import com.ixmevo.eyesup.models.repository.data.NotifsCount
import kotlinx.android.synthetic.main.tab_viewpager_layout.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Main "Chats" tab: Friends / Groups / Greetings conversation lists, each tab with an unread badge
 * from the server's notice counts. Group invitations are listed (with accept / ignore) on the
 * Groups tab.
 */
class ChatTabsFragment : BaseFragment() {

    private var adapter: TabsPagerAdapter? = null
    private var initialTab = 0
    private var lastCounts: NotifsCount? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { initialTab = it.getInt(tabPositionKey, 0) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.tab_viewpager_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewPager.offscreenPageLimit = 3
        adapter = TabsPagerAdapter(childFragmentManager, requireContext(),
                arrayOf(FriendsFragment(), GroupsFragment(), GreetingsFragment()),
                arrayOf(getString(R.string.chat_tab_friends),
                        getString(R.string.chat_tab_groups),
                        getString(R.string.chat_tab_greetings)))
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Tapping the current tab scrolls its list back to the top.
                currentList()?.scrollToTop()
            }
        })
        viewPager.currentItem = initialTab
        lastCounts?.let { showCounts(it) }
        EventBus.getDefault().let { if (!it.isRegistered(this)) it.register(this) }
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    private fun currentList(): BaseConversationsFragment? =
            viewPager?.let { adapter?.getItem(it.currentItem) as BaseConversationsFragment? }

    /** Opens one of the three lists (FRIENDS, GROUPS, GREETINGS positions). */
    fun selectTab(position: Int) {
        if (position in 0..2) {
            if (view != null) viewPager.currentItem = position else initialTab = position
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(counts: NotifsCount) {
        lastCounts = counts
        if (view != null) showCounts(counts)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChatNavReselected(event: MainNavChatSelectedEvent) {
        currentList()?.scrollToTop()
    }

    private fun showCounts(counts: NotifsCount) {
        val perTab = arrayOf(counts.unreadSingleConversationsCount,
                counts.unreadGroupConversationsCount, counts.unreadGreetingsConversationsCount)
        for (i in perTab.indices) {
            // A count the server left out keeps the badge as it is.
            val count = perTab[i] ?: continue
            tabLayout.getBadgeTabAt(i).setBadgeCount(count).updateBadge()
        }
    }

    companion object COMPANION {
        const val tabPositionKey = "chat_tab_position"
        val friendsPosition = 0
        val invitesPosition = 1
        val greetingsPosition = 2

        /** The start tab is stored under [tabPositionKey]. */
        fun newInstance(tab: Int): ChatTabsFragment {
            val fragment = ChatTabsFragment()
            val bundle = Bundle()
            bundle.putInt(tabPositionKey, tab)
            fragment.arguments = bundle
            return fragment
        }
    }
}
