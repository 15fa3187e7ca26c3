package com.ixmevo.eyesup.screens.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.view.MenuItem
import android.view.View
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.TabsPagerAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.dialogs.AnnouncementDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.models.repository.data.Announcement
import com.ixmevo.eyesup.presenters.MainActivityPresenter
import com.ixmevo.eyesup.screens.activities.search.SearchActivity
import com.ixmevo.eyesup.screens.chat.ChatTabsFragment
import com.ixmevo.eyesup.screens.contactlist.DashboardTabsFragment
import com.ixmevo.eyesup.screens.dashboard.DashboardFragment
import com.ixmevo.eyesup.screens.dashboard.SettingsFragment
import com.ixmevo.eyesup.screens.views.AnnouncementView
import com.ixmevo.eyesup.utils.format.openInviteFriends

/**
 * The main screen: bottom tabs Dashboard (Board / Discover), Chats (Friends / Groups / Greetings),
 * Contacts (Active / Nearby / Suggested) and Settings, a floating button whose action follows the
 * tab (new post, new message, add friend, QR code), the chat and notification badges, server
 * announcements and the connection snackbars. The forced-update dialog comes from BaseActivity.
 *
 * Extras: "main_tab_position" (bottom tab), "main_dashboard_position" (Board 0 / Discover 1),
 * "chat_tab_position" and "contact_tab_position" (page inside those tabs).
 */
class MainActivity : BaseActivity(), AnnouncementView, EyesUpRecyclerView.OnEmptyListener,
        BottomNavigationView.OnNavigationItemSelectedListener {

    private lateinit var presenter: MainActivityPresenter
    private lateinit var pager: ViewPager
    private lateinit var dashboardFragment: DashboardFragment
    private lateinit var chatTabsFragment: ChatTabsFragment
    private lateinit var contactTabsFragment: DashboardTabsFragment
    private lateinit var settingsFragment: SettingsFragment
    private var fabAction = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        presenter = MainActivityPresenter(this, lifecycle, this)

        dashboardFragment = DashboardFragment.COMPANION.newInstance(intent.getIntExtra(EXTRA_DASHBOARD_POSITION, DashboardFragment.getFirstTabIndex()))
        chatTabsFragment = ChatTabsFragment.newInstance(intent.getIntExtra(EXTRA_CHAT_POSITION, ChatTabsFragment.friendsPosition))
        contactTabsFragment = DashboardTabsFragment.newInstance(intent.getIntExtra(EXTRA_CONTACT_POSITION, 0))
        settingsFragment = SettingsFragment()

        pager = findViewById(R.id.mainViewPager)
        // All four tabs stay attached, so switching keeps each tab's lists and scroll positions.
        pager.offscreenPageLimit = 3
        pager.adapter = TabsPagerAdapter(supportFragmentManager, this,
                arrayOf<BaseFragment>(dashboardFragment, chatTabsFragment, contactTabsFragment, settingsFragment))
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                onTabShown(position)
            }
        })

        val navigation = findViewById<BottomNavigationView>(R.id.bottomNavigation)
        navigation.setOnNavigationItemSelectedListener(this)
        navigation.setOnNavigationItemReselectedListener { presenter.onNavigationItemSelected(it) }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(this)
        findViewById<View>(R.id.searchButton).setOnClickListener(this)
        findViewById<View>(R.id.notificationButton).setOnClickListener(this)

        selectTab(intent.getIntExtra(EXTRA_TAB_POSITION, DASHBOARD_TAB))
        onTabShown(pager.currentItem)

        presenter.start()
        presenter.observeAnnouncements()
        presenter.clearCache()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A notification or another screen brings this one forward with the tab to show.
        if (intent.hasExtra(EXTRA_TAB_POSITION)) {
            selectTab(intent.getIntExtra(EXTRA_TAB_POSITION, DASHBOARD_TAB))
        }
        if (intent.hasExtra(EXTRA_CHAT_POSITION)) {
            chatTabsFragment.selectTab(intent.getIntExtra(EXTRA_CHAT_POSITION, 0))
        }
        if (intent.hasExtra(EXTRA_CONTACT_POSITION)) {
            contactTabsFragment.selectTabDelayed(intent.getIntExtra(EXTRA_CONTACT_POSITION, 0))
        }
        if (intent.hasExtra(EXTRA_DASHBOARD_POSITION)) {
            showDashboardPage(intent.getIntExtra(EXTRA_DASHBOARD_POSITION, DashboardFragment.getFirstTabIndex()))
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
        presenter.registerEventBus()
        // Badge counts are fetched again each time the main screen comes back.
        presenter.removeNotifsListener()
    }

    override fun onDestroy() {
        presenter.unregisterEventBus()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // Back from another tab returns to the dashboard before leaving the app.
        if (pager.currentItem != DASHBOARD_TAB) {
            selectTab(DASHBOARD_TAB)
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.fab -> presenter.onFabClicked(fabAction)
            R.id.searchButton -> startActivity(Intent(this, SearchActivity::class.java))
            R.id.notificationButton -> startActivity(Intent(this, NotificationActivity::class.java))
            else -> super.onClick(v)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val position = when (item.itemId) {
            R.id.navChats -> CHATS_TAB
            R.id.navContacts -> CONTACTS_TAB
            R.id.navSettings -> SETTINGS_TAB
            else -> DASHBOARD_TAB
        }
        if (pager.currentItem != position) pager.setCurrentItem(position, false)
        presenter.onNavigationItemSelected(item)
        return true
    }

    private fun selectTab(position: Int) {
        val itemId = when (position) {
            CHATS_TAB -> R.id.navChats
            CONTACTS_TAB -> R.id.navContacts
            SETTINGS_TAB -> R.id.navSettings
            else -> R.id.navDashboard
        }
        findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = itemId
        pager.setCurrentItem(if (position in DASHBOARD_TAB..SETTINGS_TAB) position else DASHBOARD_TAB, false)
    }

    /** The floating button follows the tab: new post, new message, add friend, QR code. */
    private fun onTabShown(position: Int) {
        fabAction = when (position) {
            CHATS_TAB -> MainActivityPresenter.newMessageAction
            CONTACTS_TAB -> MainActivityPresenter.addFriendAction
            SETTINGS_TAB -> ACTION_QR_CODE
            else -> MainActivityPresenter.newPostAction
        }
        presenter.setFabIcon(fabAction)
    }

    private fun showDashboardPage(page: Int) {
        selectTab(DASHBOARD_TAB)
        if (page == DashboardFragment.getFirstTabIndex()) {
            dashboardFragment.selectFirstTab()
        } else {
            dashboardFragment.view?.findViewById<ViewPager>(R.id.viewPager)?.currentItem = page
        }
    }

    private fun showMenu(items: IntArray, title: Int, listener: BottomMenuFragment.ItemClickListener) {
        if (!isActivityActive()) return
        val menu = BottomMenuFragment.newInstance(items, title)
        menu.setItemClickListener(listener)
        menu.show(supportFragmentManager, "main_menu")
    }

    // ---- EyesUpRecyclerView.OnEmptyListener: an empty friend list offers to add friends ----

    override fun onEmptyAction() {
        presenter.onFabClicked(MainActivityPresenter.addFriendAction)
    }

    // ---- AnnouncementView ----

    /** QR-code follow option (or camera permission granted): open the scanner. */
    override fun showRetry() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startActivity(Intent(this, QrScanActivity::class.java))
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 316)
        }
    }

    /** Retry started (5) or the dashboard is ready: the board asks the upload service for its state. */
    override fun showBadge() {
        dashboardFragment.showFirstTab()
    }

    /** Upload failed (6): the board offers retry and cancel. */
    override fun showUploadFailed() {
        dashboardFragment.hideFirstChild()
    }

    /** A post upload has started: show it on the board. */
    override fun hideBadge() {
        showDashboardPage(DashboardFragment.getFirstTabIndex())
    }

    /** New message, 1:1. */
    override fun hideLoadingState() {
        startActivity(Intent(this, NewConversationActivity::class.java))
    }

    /** New message, group. */
    override fun showEmptyState() {
        startActivity(Intent(this, GroupChatActivity::class.java))
    }

    /** Add friend: from the phone's contacts or by scanning a QR code. */
    override fun hideEmptyState() {
        showMenu(intArrayOf(R.string.mobile_contacts, R.string.scan_qr_code), R.string.add_friends,
                object : BottomMenuFragment.ItemClickListener {
                    override fun onItemClick(position: Int) {
                        presenter.onFollowOptionSelected(position)
                    }
                })
    }

    /** Add friend from the phone's contacts. */
    override fun showList() {
        openInviteFriends(this)
    }

    /** QR-code action: show my own code. */
    override fun hideList() {
        startActivity(Intent(this, QrCodeActivity::class.java))
    }

    /** Unread conversations: chat badge on. */
    override fun scrollToTop() {
        findViewById<View>(R.id.chatBadge).visibility = View.VISIBLE
    }

    /** No unread conversations: chat badge off. */
    override fun showLoadingState() {
        findViewById<View>(R.id.chatBadge).visibility = View.GONE
    }

    override fun showFooter() {
        findViewById<View>(R.id.notificationBadge).visibility = View.VISIBLE
    }

    override fun hideFooter() {
        findViewById<View>(R.id.notificationBadge).visibility = View.GONE
    }

    override fun setFabIcon(iconRes: Int) {
        findViewById<FloatingActionButton>(R.id.fab).setImageResource(iconRes)
    }

    /** New post. PostActivity returns the post to upload (request 500). */
    override fun showSearch() {
        startActivityForResult(Intent(this, PostActivity::class.java), 500)
    }

    /** Upload finished (2): the board reloads. */
    override fun hideSearch() {
        dashboardFragment.reloadFirstChild()
    }

    override fun showPicker(listener: BottomMenuFragment.ItemClickListener) {
        showMenu(intArrayOf(R.string.new_message, R.string.new_group), R.string.new_message, listener)
    }

    /** Upload progress (1). */
    override fun openScreen(resultCode: Int, resultData: Bundle) {
        dashboardFragment.updateFirstChildWithDetails(resultData.getInt("percentage"),
                resultData.getInt("totalFiles"), resultData.getInt("currentFile"),
                resultData.getInt("mediaType"), resultData.getString("upload_status"),
                resultData.getInt("que_file"))
    }

    /** Upload queue count (3). */
    override fun replaceScreen(resultCode: Int, resultData: Bundle) {
        dashboardFragment.updateFirstChild(resultCode, resultData.getInt("totalFiles"), resultData.getInt("que_file"))
    }

    override fun showPermissionDenied(messageRes: Int) {
        setLevel(messageRes)
    }

    override fun showAnnouncement(announcement: Announcement) {
        if (!isActivityActive()) return
        try {
            AnnouncementDialogFragment.newInstance(0, announcement.title, announcement.body,
                    getString(R.string.dismiss), announcement.imageUrl, "")
                    .show(supportFragmentManager, "announcement")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Socket connected. */
    override fun showHeader() {
        showConnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }

    /** Socket lost. */
    override fun hideHeader() {
        showDisconnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }

    /** Another screen sent the user to the dashboard: Board (true) or Discover (false). */
    override fun setRefreshing(isDashboard: Boolean) {
        showDashboardPage(if (isDashboard) DashboardFragment.getFirstTabIndex() else DashboardFragment.getSecondTabIndex())
    }

    companion object {
        const val EXTRA_TAB_POSITION = "main_tab_position"
        const val EXTRA_DASHBOARD_POSITION = "main_dashboard_position"
        const val EXTRA_CHAT_POSITION = "chat_tab_position"
        const val EXTRA_CONTACT_POSITION = "contact_tab_position"

        const val DASHBOARD_TAB = 0
        const val CHATS_TAB = 1
        const val CONTACTS_TAB = 2
        const val SETTINGS_TAB = 3

        /** MainActivityPresenter's ACTION_QR_CODE, which has no public getter. */
        private const val ACTION_QR_CODE = 3
    }
}
