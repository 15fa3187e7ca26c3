/*
 * Runs the main screen: it turns button taps, menu picks, upload results and EventBus events into
 * calls on the AnnouncementView, and keeps badge counts and announcements current. Callbacks from
 * UserFacade, UploadService and PermissionHelper check that the Lifecycle is at least CREATED
 * before they touch the view. start() gets the push token and registers for EventBus events, and
 * unregisterEventBus() stops them. notifsListener and onEvent both feed updateBadgeCounts, so
 * badge counts reach the view either from the presenter's own fetch or from a NotifsCount posted
 * elsewhere. Clicks on the floating button share one lastClickTime window through isClickAllowed.
 */
package com.ixmevo.eyesup.presenters

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.view.MenuItem
import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.events.DismissEvent
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.events.DashboardRedirectEvent
import com.ixmevo.eyesup.models.events.DashboardTabSelectedEvent
import com.ixmevo.eyesup.models.events.MainNavChatSelectedEvent
import com.ixmevo.eyesup.models.events.MainNavContactSelectedEvent
import com.ixmevo.eyesup.models.events.MainNavDashboardSelectedEvent
import com.ixmevo.eyesup.models.repository.data.Announcement
import com.ixmevo.eyesup.models.repository.data.NotifsCount
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.activities.MainActivity
import com.ixmevo.eyesup.screens.views.AnnouncementView
import com.ixmevo.eyesup.service.CallbackResultReceiver
import com.ixmevo.eyesup.service.UploadService
import com.ixmevo.eyesup.utils.CacheSizeTask
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.PermissionHelper
import me.leolin.shortcutbadger.ShortcutBadger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * Implements CallbackResultReceiver.Receiver so that resultReceiver, once given to UploadService
 * in onActivityResult, delivers upload results to onReceiveResult.
 */
class MainActivityPresenter(context: Context, lifecycle: Lifecycle, view: AnnouncementView) : CallbackResultReceiver.Receiver {
    private val context: Context
    private val view: AnnouncementView
    private val lifecycle: Lifecycle
    private val tag = "MainActivityPresenter"
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the presenter must be
     * built on a thread that has one, such as the main thread.
     */
    val resultReceiver = CallbackResultReceiver(Handler())
    // Mis-clicking prevention, using threshold of 1000 ms
    private var lastClickTime: Long = 0
    /**
     * Stays empty until the first navigation pick; onNavigationItemSelected compares each new
     * title with it.
     */
    private var selectedNavTitle: String = ""

    companion object {
        /** The main tab last selected, read by screens that send the user back to it. */
        var tabPosition: Int = 0
            /**
             * Only onDashboardTabSelectedEvent writes this; other code can only read it.
             */
            private set

        /** The bottom tabs a notification opens: Chats, and Contacts (whose second tab is Nearby). */
        val chatTabPosition: Int
            get() = MainActivity.CHATS_TAB

        val nearbyTabPosition: Int
            get() = MainActivity.CONTACTS_TAB

        /**
         * These getters expose the private action codes so callers can pass them to setFabIcon and
         * onFabClicked; ACTION_QR_CODE has no getter.
         */
        val newPostAction: Int
            get() = ACTION_NEW_POST
        val newMessageAction: Int
            get() = ACTION_NEW_MESSAGE
        val addFriendAction: Int
            get() = ACTION_ADD_FRIEND

        private val ACTION_NEW_POST = 0
        private val ACTION_NEW_MESSAGE = 1
        private val ACTION_ADD_FRIEND = 2
        private val ACTION_QR_CODE = 3
    }

    init {
        this.context = context
        this.view = view
        this.lifecycle = lifecycle
    }

    /**
     * Handed to view.showPicker when the new-message action fires. Rows 0 and 1 log the same
     * analytics event, each under a different bundle key, and other positions do nothing.
     */
    private val chatMenuListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(position: Int) {
            val bundle = Bundle()
            when (position) {
                0 -> {
                    bundle.putString("New_Message", "Yes")
                    // Obtain the FirebaseAnalytics instance.
                    EyesUpApplication.analytics?.logEvent("Conversations_Tap_Create_Message", bundle)
                    view.hideLoadingState()
                }
                1 -> {
                    bundle.putString("Group_Chat", "Yes")
                    // Obtain the FirebaseAnalytics instance.
                    EyesUpApplication.analytics?.logEvent("Conversations_Tap_Create_Message", bundle)
                    view.showEmptyState()
                }
            }
        }

    }

    fun onResume() {
    }

    /**
     * Follows the same pattern as chatMenuListener: both handled positions log
     * "Friends_Tap_Follow_People" with their own key, and any other position is ignored.
     */
    fun onFollowOptionSelected(position: Int) {
        val bundle = Bundle()
        when (position) {
            0 -> {
                bundle.putString("Mobile_Contacts", "Yes")
                // Obtain the FirebaseAnalytics instance.
                EyesUpApplication.analytics?.logEvent("Friends_Tap_Follow_People", bundle)
                view.showList()
            }
            1 -> {
                bundle.putString("Qr_Code", "Yes")
                // Obtain the FirebaseAnalytics instance.
                EyesUpApplication.analytics?.logEvent("Friends_Tap_Follow_People", bundle)
                view.showRetry()
            }
        }
    }

    /**
     * Drops results that arrive when the lifecycle is below CREATED. On success it updates badges
     * and then posts the same NotifsCount on EventBus, so if this presenter is registered, onEvent
     * runs updateBadgeCounts a second time with that object.
     */
    private val notifsListener = object : Callbacks.ResultCallback<NotifsCount> {
        override fun onResult(result: NotifsCount?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)
                    && result != null) {
                processNotifsCount(result)
                EventBus.getDefault().post(result)
            }
        }

        // A null message is dropped before the lifecycle check, so no error is shown for it.
        override fun onError2(msg: String?) {
            msg ?: return
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.showError(msg)
            }
        }
    }

    private fun processNotifsCount(notifs: NotifsCount?) {
        notifs?.let { updateBadgeCounts(it) }
    }

    /**
     * The conversation branch needs all three unread counts to be non-null. For example, group 0,
     * single 2 and greetings 0 calls scrollToTop, and all zeros calls showLoadingState. If any
     * count is null, that branch is skipped, but the footer and launcher badge still update.
     */
    private fun updateBadgeCounts(notifs: NotifsCount) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (notifs.unreadGroupConversationsCount != null
                    && notifs.unreadSingleConversationsCount != null
                    && notifs.unreadGreetingsConversationsCount != null) {
                val unreadGroupCount = notifs.unreadGroupConversationsCount?.toInt() ?: 0
                val unreadSingleCount = notifs.unreadSingleConversationsCount?.toInt() ?: 0
                val unreadGreetingsCount = notifs.unreadGreetingsConversationsCount?.toInt() ?: 0

                if (unreadSingleCount > 0 || unreadGroupCount > 0 || unreadGreetingsCount > 0)
                    view.scrollToTop()
                else
                    view.showLoadingState()
            }

            // The footer is touched only when unreadNotificationsCount is present: 3 calls
            // showFooter, 0 calls hideFooter.
            notifs.unreadNotificationsCount?.let {
                if (it.toInt() > 0)
                    view.showFooter()
                else
                    view.hideFooter()
            }

            // Runs on every call that passes the lifecycle check, even when the other counts were
            // null.
            ShortcutBadger.applyCount(context, notifs.totalAppBadgeCount)
        }
    }

    /**
     * An unknown action code returns early and leaves the icon as it was. ACTION_NEW_MESSAGE also
     * runs checkPushPreference before its drawable is chosen.
     */
    fun setFabIcon(action: Int) {
        val resId = when (action) {
            ACTION_NEW_POST -> R.drawable.new_post_selector
            ACTION_ADD_FRIEND -> R.drawable.add_friend_selector
            ACTION_QR_CODE -> R.drawable.qr_code_selector
            ACTION_NEW_MESSAGE -> {
                checkPushPreference()
                R.drawable.new_message_selector
            }
            else -> {
                return
            }
        }
        view.setFabIcon(resId)
    }

    private fun checkPushPreference() {
        // fetch the notifications count if notification push is disabled locally
        if (!PreferenceStore.getBoolean(context, "notification_push", true)) {
            removeNotifsListener()
        }
    }

    /**
     * The token comes back asynchronously to PushTokenListener. Only exceptions thrown while
     * setting up the request are caught here, and they are only printed.
     */
    private fun fetchFcmToken() {
        try {
            FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(PushTokenListener())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * An upload starts only for request 500 with RESULT_OK, non-null data and a non-empty
     * EXTRA_POST_ID. Null data, a missing extra or an empty id end without any call.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (requestCode == 500) {
                if (Activity.RESULT_OK == resultCode) {
                    try {
                        if (data == null) {
                        } else if (data.hasExtra("EXTRA_POST_ID")) {
                            val postId = data.getStringExtra("EXTRA_POST_ID")
                            if (!TextUtils.isEmpty(postId)) {
                                // The callback is set before the service starts, so any result the
                                // service sends back reaches onReceiveResult.
                                resultReceiver.setCallback(this)
                                val intent = Intent(Intent.ACTION_SYNC, null, context, UploadService::class.java)
                                intent.action = "com.ixmevo.eyesup.post"
                                // Add post id and receiver for upload
                                intent.putExtra("EXTRA_POST_ID", postId)
                                intent.putExtra("receiver", resultReceiver)
                                // From Android 8.0 on, background apps cannot use startService, so
                                // startForegroundService is used when
                                // EyesUpApplication.inForeground is false.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !EyesUpApplication.inForeground) {
                                    UploadService.foregroundStarted = false
                                    context.startForegroundService(intent)
                                } else {
                                    context.startService(intent)
                                }

                                view.hideBadge()
                            }
                        }
                    } catch (ex: Exception) {
                        // Any exception in this block is logged to Crashlytics and not rethrown,
                        // so the result is dropped quietly.
                        Crashlytics.logException(ex)
                    }

                }
            }
        }
    }

    fun onFabClicked(action: Int) {
        try {
            // isClickAllowed runs first, so a click that then fails the foreground test still uses
            // up the 1000 ms window. If instance is null, `!!` throws, and
            // the catch below logs it.
            if (isClickAllowed() && EyesUpApplication.instance?.foreground!!) {
                // An action code outside the four cases does nothing, yet it still uses up the
                // click window.
                when (action) {
                    ACTION_NEW_POST -> {
                        EyesUpApplication.analytics?.logEvent("Board_Tap_Create_Post_Icon", null)
                        view.showSearch()
                    }
                    ACTION_NEW_MESSAGE -> {
                        view.showPicker(chatMenuListener)
                    }
                    ACTION_ADD_FRIEND -> {
                        view.hideEmptyState()
                    }
                    ACTION_QR_CODE -> {
                        view.hideList()
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            Crashlytics.logException(ex)
        }

    }

    /**
     * Codes 1 and 3 pass both the code and the bundle on to the view, while 2, 5 and 6 ignore the
     * bundle. Any other code, such as 4, is ignored, as is every result that arrives below
     * CREATED.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            when (resultCode) {
                1 -> {
                    view.openScreen(resultCode, resultData)
                }
                2 -> {
                    view.hideSearch()
                }
                3 -> {
                    view.replaceScreen(resultCode, resultData)
                }
                5 -> {
                    view.showBadge()
                }
                6 -> {
                    view.showUploadFailed()
                }

            }
        }
    }

    /**
     * Token fetch and EventBus registration are independent; registerEventBus can be called again
     * safely because it checks for an existing registration.
     */
    fun start() {
        fetchFcmToken()
        registerEventBus()
    }

    /**
     * Request 316 is gated on the lifecycle, but 319 is not. For 319 the activity must be a
     * BaseActivity, or the cast throws ClassCastException.
     */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 316 && lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            PermissionHelper.INSTANCE.dispatchPermissionResult(activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    view.showRetry()
                }

                override fun onShowRationale() {
                    view.showPermissionDenied(PermissionHelper.INSTANCE.getCameraStorageMessage(permissions, grantResults))
                }

                override fun onPermanentlyDenied() {
                    view.showTitle(R.string.enable_camera_access_in_settings)
                }
            })
        } else if (requestCode == 319) {
            // PermissionCallbackImpl acts only when every permission is granted; rationale and
            // permanent denial do nothing.
            PermissionHelper.INSTANCE.dispatchPermissionResult(activity as BaseActivity, permissions, grantResults, PermissionCallbackImpl(activity))
        }
    }

    /**
     * Fetches the notification count through UserFacade with notifsListener as the callback. Both
     * checkPushPreference and the socket-connected event reach the view through this path.
     */
    fun removeNotifsListener() {
        UserFacade.INSTANCE.fetchNotifsCount(notifsListener)
    }

    fun registerEventBus() {
        val eventBus = EventBus.getDefault()
        // EventBus throws if the same subscriber registers twice, so the check makes repeated
        // start() calls harmless.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this)
        }
    }

    fun unregisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

    private class PermissionCallbackImpl(private val activity: Activity) : PermissionHelper.PermissionCallback {

        override fun onAllGranted() {
            MediaUtils.openLocationSettings(activity as BaseActivity)
        }

        override fun onShowRationale() {}

        override fun onPermanentlyDenied() {}
    }
    /**
     * A null result passes a null token on to ServerRepository.registerDevice.
     */
    private class PushTokenListener : OnSuccessListener<InstanceIdResult> {

        override fun onSuccess(result: InstanceIdResult?) {
            val refreshedToken = result?.token
            ServerRepository.registerDevice(refreshedToken)
        }
    }
    fun observeAnnouncements() {
        UserFacade.INSTANCE.fetchAnnouncement(announcementListener)
    }

    /**
     * Errors are ignored. An announcement is shown only when its _id differs from the stored one,
     * and that id is then stored, so fetching the same announcement again shows nothing, while a
     * new _id shows once and replaces the stored id.
     */
    private val announcementListener = object : Callbacks.ResultCallback<Announcement> {
        override fun onError2(msg: String?) { }

        override fun onResult(result: Announcement?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                val announcementId = PreferenceStore.getDecryptedString(context, "announcement_id", "")
                if (result != null && result._id != announcementId) {
                    view.showAnnouncement(result)
                    PreferenceStore.putEncryptedString(context, "announcement_id", result._id)
                }
            }
        }
    }
    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from the main
     * thread, so the poster does not wait for this handler.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun oSocketCompletelyConnected(event: TelemetryTag) {
        // show the header and fetch the notifications count
        view.showHeader()
        removeNotifsListener()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDashBoardCreated(event: DismissEvent) {
        view.showBadge()
    }

    /**
     * Only events whose isEnabled is false hide the header; events with it true are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        if (!event.isEnabled) {
            view.hideHeader()
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NotifsCount) {
        updateBadgeCounts(event)
    }
    /**
     * An event is posted only on the first pick or when the same title is picked again. For
     * example, Chats then Chats posts MainNavChatSelectedEvent on the second tap, while Dashboard
     * then Chats posts nothing. The title is saved either way, so a third tap on Chats does post.
     * The cast throws if the title is not a String.
     */
    fun onNavigationItemSelected(item: MenuItem) {
        val title = item.title as String
        if (selectedNavTitle.isEmpty() || selectedNavTitle == title) {
            when {
                title == context.getString(R.string.main_nav_dashboard) -> EventBus.getDefault().post(MainNavDashboardSelectedEvent())
                title == context.getString(R.string.main_nav_chats) -> EventBus.getDefault().post(MainNavChatSelectedEvent())
                title == context.getString(R.string.main_nav_contacts) -> EventBus.getDefault().post(MainNavContactSelectedEvent())
            }
        }
        selectedNavTitle = title
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDashboardRedirectEvent(event: DashboardRedirectEvent) {
        view.setRefreshing(event.isDashboard)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDashboardTabSelectedEvent(event: DashboardTabSelectedEvent) {
        tabPosition = event.tabPosition
    }
    fun clearCache()
    {
        // Builds the path from the parent of filesDir plus "/cache" and hands that directory to
        // CacheSizeTask.
        var file = EyesUpApplication.appContext.filesDir
        var parentDirectory = file.parentFile.absolutePath
        var cache = parentDirectory.plus("/cache")
        var cacheDirectory = File(cache)
        var cacheSizeTask = CacheSizeTask()
        cacheSizeTask.execute(cacheDirectory)
    }
    /* Check if clicks are within the allowed threshold value */
    fun isClickAllowed(): Boolean {
        // mis-clicking prevention
        val now = SystemClock.elapsedRealtime()
        // For example, if the last accepted click was at 5000 ms, a click at 5600 is rejected and
        // lastClickTime stays at 5000, so rejected clicks do not extend the window. A click at
        // 6000 is accepted and starts a new window.
        if (now - lastClickTime < 1000) {
            return false
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }
}
