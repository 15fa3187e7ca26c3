/*
 * Shows the user's notifications in a list and keeps that list in step with a
 * NotificationsViewModel through LiveData observers. onCreate builds the toolbar, adapter and
 * recycler, asks for page 0 and then registers the observers; the notifications observer copies
 * each list into ModelCache and the adapter unless the view model's newMessage flag is set.
 * Pull-to-load, refresh and a low-memory resume all reload from page 0. Clearing takes two steps,
 * a bottom menu and then a confirmation dialog. Scroll callbacks update the view model's
 * indicator-pending flag, and onPause saves the cached notifications to preferences.
 */
package com.ixmevo.eyesup.screens.activities

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.support.v4.app.NotificationManagerCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.NotificationAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.cache.DataCache
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.animators.CommentItemAnimator
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.labels.TimerConfig
import com.ixmevo.eyesup.models.data.Notification
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.screens.views.ToggleView2
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.viewmodels.NotificationsViewModel
import kotlinx.android.synthetic.main.activity_notification.*

class NotificationActivity : BaseActivity(), View.OnClickListener, EyesUpRecyclerView.PullEventListener, EyesUpRecyclerView.RefreshEventListener, EyesUpRecyclerView.OnVerticalScrollListener, BottomMenuFragment.ItemClickListener, ToggleView2 {

    // Created in onCreate before any observer or click handler can touch it.
    private lateinit var adapter: NotificationAdapter
    private var viewModel: NotificationsViewModel? = null
    // Set when a follow starts and cleared only by spamTimer's onFinish.
    private var followInProgress: Boolean = false
    private val spamTimer: CountDownTimer
    // Time of the last accepted click, in SystemClock.elapsedRealtime milliseconds.
    private var lastClickTime = 0L

    init {
        // Blocks repeated follow requests until the timer runs out
        spamTimer = object : CountDownTimer(TimerConfig.MAX_TIMER_SPAM_FOLLOW, TimerConfig.TIMER_INTEVAL) {
            override fun onFinish() {
                followInProgress = false
            }

            // Tick callbacks are not needed; only onFinish matters.
            override fun onTick(millisUntilFinished: Long) =
                    Unit
        }
    }

    // Must run after the adapter and recycler are set up. LiveData hands each observer its latest
    // value once the activity is active, so values set by loadPage(0) before this call still
    // arrive.
    private fun observeViewModel() {
        viewModel?.hasMore?.observe(this, Observer { hasMore ->
            recycler.setLoadingMoreEnable(hasMore!!)
        })

        viewModel?.notifications?.observe(this, Observer { notifications ->
            viewModel?.run {
                // newMessage is set true after a clear, so later lists are ignored and the cleared
                // screen is not refilled. onRefresh2 sets it back to false.
                if (!newMessage) {
                    if (notifications != null) {
                        ModelCache.instance.replaceNotifications(notifications, true)

                        adapter.notificationDiffer.replaceAll(notifications)
                        adapter.notifyDataSetChanged()

                        if (notifications.isNotEmpty()) {
                            // Only a non-empty list triggers refreshIfStale.
                            viewModel?.refreshIfStale()

                            val right = toolbarRightButton
                            right.show()

                            // The empty view is given blank texts and no animation file, and its
                            // container is then hidden so it can't show behind the items.
                            recycler?.configureEmptyView("", "", "", "", R.drawable.shape_round_blue, R.color.text_empty_blue_selector, false, false, true, false)
                            recycler?.findViewById<View>(R.id.emptyViewContainer)?.hide()
                        } else {
                            // With no items the right toolbar button is hidden, so the clear menu
                            // can't be opened.
                            recycler?.updateViewState(3, true, 0)

                            val right = toolbarRightButton
                            right.makeInvisible()
                        }
                    }
                }
            }
            // Runs for every emission, including null lists and ignored ones, so the load-more
            // progress always stops.
            hideLoadingState()
        })

        viewModel?.listResetEvent?.observe(this, Observer {
            recycler.scrollToPosition(0)
        })

        viewModel?.showNotification?.observe(this, Observer<Boolean> { showLaunched ->
            if (showLaunched != null && showLaunched) {
                hideLoadingState()

                // Passes the item count from before the state change to the recycler.
                val previousSize = adapter.notificationDiffer.size()
                recycler.updateViewState(3, showLaunched, previousSize)
            }
        })

        viewModel?.showLoading?.observe(this, Observer<Boolean> { showLoading ->
            if (showLoading != null && showLoading) {
                // Passes the item count from before the state change to the recycler.
                val previousSize = adapter.notificationDiffer.size()
                recycler.updateViewState(1, true, previousSize)
            }
        })

        viewModel?.showRequestError?.observe(this, Observer<Boolean> { showError ->
            if (showError != null && showError) {
                // Passes the item count from before the state change to the recycler.
                val previousSize = adapter.notificationDiffer.size()
                recycler.updateViewState(2, true, previousSize)
            }
        })

        viewModel?.showNewMessageIndicator?.observe(this, Observer<Boolean> { shouldShow ->
            if (shouldShow != null) {
                // The indicator shows only when shouldShow is true and the list is scrolled past
                // its first item. When no position is available, the fallback of 0 keeps it
                // hidden.
                val firstVisibleItem = recycler?.linearLayoutManager?.findFirstVisibleItemPosition() ?: 0
                newMessageTextView.setVisibleIf(firstVisibleItem > 0 && shouldShow)
            }
        })

        viewModel?.currentUser?.observe(this, Observer<User> { user ->
            if (user != null) {
                adapter.updateNotifierUser(user)
            }
        })
    }

    // Reaching the top marks the indicator as pending and hides it.
    override fun onReachTop() {
        viewModel?.setIndicatorPending(true)
        viewModel?.showNewMessageIndicator?.value = false
    }

    override fun onReachBottom() {
    }

    // The pending flag is cleared only when item 0 is the first visible item. Smaller upward
    // scrolls leave it as it is.
    override fun onScrolledUp(distance: Int) {
        val firstVisibleItem = recycler?.linearLayoutManager?.findFirstVisibleItemPosition() ?: 0
        if (firstVisibleItem == 0) {
            viewModel?.setIndicatorPending(false)
        }
    }

    override fun onScrolledDown(distance: Int) {
        viewModel?.setIndicatorPending(true)
    }

    fun onNotificationClicked(item: Any?) {
        // Throws ClassCastException if the adapter passes anything other than a Notification, null
        // included.
        val notification = item as Notification

        startActivity(notification.getIntent(this))
        viewModel?.markAsRead(notification)
        // Removes any system-tray notification posted under the item's tag and under its
        // collection id, both with id 100.
        NotificationManagerCompat.from(this).cancel(notification.tag, 100)
        NotificationManagerCompat.from(this).cancel(notification.collectionId, 100)
    }

    fun onFollowClicked(item: Any?) {
        // While a follow is in progress, a second tap shows an error instead of sending another
        // request.
        if (!followInProgress) {
            followInProgress = true

            spamTimer.start()

            // The cast happens after the guard, so a bad item still leaves followInProgress set
            // until the timer finishes.
            val notification = item as Notification

            viewModel?.selectNotification(notification)

            viewModel?.markAsRead(notification)
        } else {
            errorDialog(R.string.follow_error)
        }
    }

    private fun showEmptyState() {
        recycler?.apply {
            val title = getString(R.string.empty_notifications_title)
            val description = getString(R.string.empty_notifications_description)
            configureEmptyView("empty_notifications.json", title,
                    description, "", R.drawable.shape_round_blue, R.color.text_empty_blue_selector, false, false, true, false
            )
        }
    }

    // Pull-to-load always reloads from the first page rather than appending.
    override fun onPullLoad() {
        viewModel?.setLoading(true)
        viewModel?.loadPage(0)
    }

    private fun showClearDialog() {
        // Returns early when the activity is not active, so the menu fragment is not shown.
        if (!isActivityActive()) {
            return
        }

        val bottomMenu: BottomMenuFragment

        try {
            // Any exception while building or showing the menu is only printed.
            bottomMenu = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.clear_notifications), R.string.title_activity_notification, intArrayOf(1))

            bottomMenu.setItemClickListener(this)
            bottomMenu.show(supportFragmentManager, bottomMenu.tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // The menu has a single row, so any position leads to the confirmation.
    override fun onItemClick(position: Int) {
        showClearConfirmation()
    }

    override fun finish() {
        super.finish()
        // Uses the stay animation on exit; onStart applies the same pair on entry.
        overridePendingTransition(R.anim.stay, R.anim.stay)
    }

    override fun onClick(v: View) {
        // Throttled clicks return here, before BaseActivity's onClick sees them.
        if (!isClickAllowed())
            return

        super.onClick(v)

        when (v.id) {
            R.id.newMessageTextView -> {
                viewModel?.listResetEvent?.clear()
                viewModel?.showNewMessageIndicator?.value = false
            }
            R.id.toolbarLeftButton, R.id.closeImageView -> onBackPressed()
            R.id.toolbarRightButton -> {
                // Clearing needs a connection, so the menu is offered only when one is present.
                if (NetworkUtils.hasNetworkConnection(this)) {
                    showClearDialog()
                } else {
                    errorDialog(R.string.restriction_no_internet)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)

        // Scoped to this activity, so the same view model is kept across configuration changes.
        viewModel = ViewModelProviders.of(this).get(NotificationsViewModel::class.java)
        viewModel?.setScreen(this)

        setupToolbar()

        adapter = NotificationAdapter(this, glideRequestManager)

        recycler.setAdapter(adapter)
        recycler.setHasFixedSize(true)
        // The item animator goes on the inner RecyclerView found by id and is skipped when that
        // view is not found.
        recycler.findViewById<RecyclerView>(R.id.eyesUpRecycler)
                ?.setItemAnimator(CommentItemAnimator())
        recycler.setLayoutManager(EyesUpLinearLayoutManager(baseContext, RecyclerView.VERTICAL, false))
        recycler.pullEventListener = this
        recycler.refreshEventListener = this
        recycler.onVerticalScrollListener = this
        // Load-more stays off until the hasMore observer turns it on.
        recycler.setLoadingMoreEnable(false)

        // Drops any old items and shows the empty state while the first page loads.
        adapter.notificationDiffer.clear()
        showEmptyState()

        viewModel?.loadPage(0)
        observeViewModel()
    }

    override fun onStart() {
        super.onStart()
        overridePendingTransition(R.anim.stay, R.anim.stay)
        viewModel?.refreshIfStale()
    }

    fun hideLoadingState() {
        recycler.updateLoadMoreProgress(false)
        recycler.setLoadingMore(false)
    }

    fun setupToolbar() {
        setToolbarLeftIcon(R.drawable.notification_selector)

        val rightButton = toolbarRightButton
        rightButton.makeInvisible()
        toolbarRightButton?.setImageResource(R.drawable.more_icon_selector)

        setTitleColor(R.color.black)
        setTitleRes(R.string.title_activity_notification)
        showTitleView()

        toolbarLeftButton.setOnClickListener(this)
        closeImageView.setOnClickListener(this)
        toolbarRightButton.setOnClickListener(this)
        newMessageTextView.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()

        // After a low-memory flag, the list jumps to the top and reloads fully. The flag is reset
        // either way.
        if (viewModel?.lowMemory == true) {
            scrollToTop()
            onRefresh2()
        }

        viewModel?.lowMemory = false
    }

    fun scrollToTop() {
            recycler.findViewById<RecyclerView>(R.id.eyesUpRecycler)
                    .scrollToPosition(0)
        }

    override fun onRefresh2() {
        // isRefreshing blocks a second refresh while one is running.
        if (!recycler.isRefreshing) {
            recycler.isRefreshing = true

            viewModel?.setOffset(0)
            // Setting newMessage back to false lets the notifications observer apply lists again
            // after a clear.
            viewModel?.newMessage = false
            viewModel?.loadPage(0)
        }
    }

    override fun onPause() {
        super.onPause()
        // The result is cast to List<Notification> without a check.
        val notifications = DataCache.getItems(Notification::class.java) as List<Notification>

        // Only a non-empty cache is saved, under the key "notification_data", so an empty cache
        // leaves the previously saved list in place.
        if (notifications.isNotEmpty()) {
            PreferenceStore.saveListReporting(
                    EyesUpApplication.appContext,
                    Notification::class.java,
                    notifications,
                    "notification_data")
        }
    }

    override fun showToggle() {
        showConnected(coordinatorParent)
    }

    override fun hideToggle() {
        showDisconnected(coordinatorParent)
    }

    fun showClearConfirmation() {
        if (!isActivityActive()) {
            return
        }

        try {
            val dialog = AlertDialogFragment.newTextInstanceWithLabels(getString(R.string.confirmation_clear_notification),
                    2, R.string.clear, R.string.cancel_, "", true)
            // With cancelling off, only the two buttons can close the dialog.
            dialog.isCancelable = false
            dialog.setListener(object : AlertDialogFragment.ButtonListener {
                override fun onPositiveClick(tag: String) {
                    // newMessage is set before clearing so that any list emitted during the clear
                    // is ignored by the observer.
                    viewModel?.newMessage = true
                    viewModel?.clearNotifications()
                    adapter.notificationDiffer.clear()
                    adapter.notifyDataSetChanged()
                    recycler.updateViewState(3, false, 0)

                    // The empty animation is shown again, and showEmptyState then refills the
                    // empty view's title, description and animation file.
                    recycler?.findViewById<LottieAnimationView>(R.id.emptyAnimationView)?.show()

                    val right = toolbarRightButton
                    right.makeInvisible()

                    showEmptyState()
                }

                override fun onNegativeClick(tag: String) {
                    dialog.dismiss()
                }
            })

            dialog.show(supportFragmentManager, "error")
        } catch (e: Exception) {
            // A failure to build or show the dialog only reports an error message; nothing is
            // cleared.
            showError("Failed to clear notifications")
            e.printStackTrace()
        }
    }

    fun isClickAllowed(): Boolean {
        // For example, with lastClickTime at 5000, a click at 5600 is rejected because the gap is
        // 600. A rejected click does not move lastClickTime, so a click at 6100 is accepted. The
        // first click is accepted once more than 1000 ms have passed since boot.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
            return false
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }
}
