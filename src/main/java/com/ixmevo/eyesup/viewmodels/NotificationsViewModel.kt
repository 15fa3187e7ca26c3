/*
 * Holds the notification list and related screen state, filling it from ServerRepository pages,
 * from the local DataCache and from EventBus events. loadPage passes this object as the listener,
 * so server results come back through onItemsAdded, onItemsReplaced or onError2, which reset the
 * loading and retry state and move offset forward. Socket connect and disconnect events switch the
 * disconnected flag: while it is set, selectNotification and markAsRead do nothing, and a
 * reconnect starts a fresh load. The object registers on the default EventBus when it is built and
 * unregisters in onCleared.
 */
package com.ixmevo.eyesup.viewmodels

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ixmevo.eyesup.cache.DataCache
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.events.ResumeEvent
import com.ixmevo.eyesup.events.ToggleEvent
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.livedata.SingleLiveEvent
import com.ixmevo.eyesup.models.data.Notification
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.repository.data.NotifsCount
import com.ixmevo.eyesup.screens.views.ToggleView2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NotificationsViewModel : ViewModel(), Callbacks.ListChangeListener<Notification> {

    val notifications = MutableLiveData<MutableList<Notification>>()
    val currentUser = MutableLiveData<User>()
    val listResetEvent = SingleLiveEvent<Unit>()
    val hasMore = MutableLiveData<Boolean>()

    private var eventBus: EventBus = EventBus.getDefault()
    /**
     * Linear search by equality. It returns -1 when the list is null or has no equal item, which
     * makes onEvent add the notification at the top instead of replacing an entry.
     */
    private fun indexOfNotification(notification: Notification): Int {
        val size: Int = if (notifications.value != null) notifications.value!!.size else 0
        for (i in 0 until size)
            if (notification == notifications.value!![i])
                return i
        return -1
    }

    private fun showPendingIndicator() {
        if (indicatorPending)
            showNewMessageIndicator.setValue(true)
    }

    /**
     * Count of items already fetched. It is sent with each fetchNotifications request and advanced
     * by onItemsReplaced, so after setOffset(0) the next page replaces the list instead of being
     * appended.
     */
    private var offset: Int = 0
    var lowMemory:Boolean =false
    val showLoading: SingleLiveEvent<Boolean> by lazy { SingleLiveEvent<Boolean>() }
    val showNotification: SingleLiveEvent<Boolean> by lazy { SingleLiveEvent<Boolean>() }
    val showRequestError: SingleLiveEvent<Boolean> by lazy { SingleLiveEvent<Boolean>() }
    val showNewMessageIndicator: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>() }

    fun setOffset(offset: Int) {
        this.offset = offset
    }

    var newMessage: Boolean = false
    /**
     * Guards selectNotification, markAsRead and the reload on reconnect. It is set true only
     * through setLoading and cleared when a page arrives or when retries give up.
     */
    private var loading: Boolean = false
    private var screen: ToggleView2? = null
    private var indicatorPending: Boolean = false

    init {
        eventBus.register(this)
        // Posted rather than set, so observers receive false later on the main thread.
        hasMore.postValue(false)
    }

    fun selectNotification(notification: Notification) {
        if (disconnected || loading)
            return
        val modifiedNotification = notification.copy()
        // Applies the follow before the server answers: the notifier is marked as followed, is
        // marked as a friend only if they already follow back, and is published to currentUser.
        val notifierUser = modifiedNotification.notifierUser
        notifierUser?.isFollowing = true
        notifierUser?.isFriend = notifierUser?.isFollower ?: false
        modifiedNotification.notifierUser = notifierUser
        currentUser.setValue(notifierUser)
        // notifierUserId!! throws if the id is null. On success, the entry equal to the original
        // notification is swapped for a copy that carries the server's User, and the list is
        // reassigned so observers fire. Errors are ignored, which leaves the early currentUser
        // value in place.
        ServerRepository.setFollowing(notification.notifierUserId!!, true, object : Callbacks.ResultCallback<User> {
            override fun onResult(user: User?) {
                val index: Int = if (notifications.value != null) notifications.value!!.indexOf(notification) else -1
                if (index > -1 && user != null) {
                    newMessage = false
                    val notification1 = notification.copy()
                    notification1.notifierUser = user
                    notifications.value = notifications.value!!.also { it[index] = notification1 }
                }
            }

            override fun onError2(message: String?) {}
        })
    }

    fun setScreen(toggleView: ToggleView2?) {
        screen = toggleView
    }

    private var disconnected: Boolean = false
    var retryCount: Int = 0

    override fun onCleared() {
        eventBus.unregister(this)
    }

    /**
     * Retries loadPage(0) on the main looper after 3 s, and each retry raises retryCount after it
     * sends the request. An error that arrives once retryCount exceeds 3 instead resets the count,
     * ends loading and raises showRequestError. The setValue call requires this callback to run on
     * the main thread.
     */
    override fun onError2(message: String?) {
        val handler = Handler(Looper.getMainLooper())
        if (retryCount > 3) {
            retryCount = 0
            loading = false
            showRequestError.value = true
        } else {
            handler.postDelayed(object : Runnable {
                override fun run() {
                    loadPage(0)
                    retryCount += 1
                }
            }, 3000)
        }
    }

    fun markAsRead(notification: Notification) {
        if (disconnected || loading)
            return
        ServerRepository.markNotification(notification, true)
        if ((notifications.value?.indexOf(notification) ?: -1) > -1)
            newMessage = false
    }

    /**
     * Replaces the whole list with items (null items give a null list) and sets hasMore false, so
     * a cached list reports no further pages. A non-empty old list is first cleared in place, and
     * an empty list is emitted before the new one.
     */
    override fun onItemsAdded(items: List<Notification>?) {
        if (notifications.value != null) {
            if (notifications.value!!.size != 0) {
                notifications.value?.clear()
                notifications.value = ArrayList()
            }
        }
        retryCount = 0
        notifications.value = items?.toMutableList()
        hasMore.value = false
        showNotification.value = false
        showRequestError.value = false
        loading = false
    }

    fun setLoading(value: Boolean) {
        loading = value
    }

    /**
     * i is passed to the server as the second argument, next to offset. Reconnects pass the
     * current list size and retries pass 0.
     */
    fun loadPage(i: Int) {
        ServerRepository.fetchNotifications(offset, i, this)
    }

    /**
     * Null items are ignored. With offset 0 the page replaces the list through postValue;
     * otherwise it is appended. offset then grows by the page size, and hasMore is true only for a
     * page of 20 or more items. For example, 20 items move offset from 0 to 20 and keep paging on,
     * while 7 items end paging.
     */
    override fun onItemsReplaced(items: List<Notification>?) {
        if (items != null) {
            retryCount = 0
            loading = false
            if (offset == 0) {
                notifications.value?.clear()
                notifications.postValue(ArrayList(items))
                listResetEvent.clear()
            } else
                notifications.value?.addAll(items.toList())

            // Reassigning the same list lets observers see the changes made in place.
            notifications.value = notifications.value
            showNotification.value = true
            offset += items.size
            hasMore.postValue(items.size >= 20)
            showRequestError.value = false
            loading = false
        }

    }

    fun setIndicatorPending(pending: Boolean) {
        if (indicatorPending != pending)
            indicatorPending = pending
    }

    private var lastRefreshTime = 0L

    /**
     * Runs at most once per 2000 ms of elapsedRealtime. It marks notifications seen on the server
     * and posts a NotifsCount with zero unread to EventBus subscribers.
     */
    fun refreshIfStale() {
        if (SystemClock.elapsedRealtime() - lastRefreshTime > 2000) {
            showLoading.value = true
            ServerRepository.markNotificationsSeen(true)
            val notificationsCount = NotifsCount()
            notificationsCount.unreadNotificationsCount = 0
            eventBus.post(notificationsCount)
            lastRefreshTime = SystemClock.elapsedRealtime()
        }
    }

    /**
     * Empties the list locally before the server call. That call passes no callback, so a server
     * failure is not reported here.
     */
    fun clearNotifications() {
        notifications.value?.clear()
        notifications.value = ArrayList()
        showNotification.value = true
        ServerRepository.clearAllNotifications(null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notification: Notification) {
        newMessage = false
        // An equal entry is replaced in place; otherwise the notification goes to the top. If the
        // list is null, the safe call skips the add.
        val index = indexOfNotification(notification)
        if (index > -1)
            notifications.value!![index] = notification
        else
            notifications.value?.add(0, notification)
        // this is observed
        notifications.value = notifications.value

        showNotification.value = false
        showPendingIndicator()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEyesUpOnLowMemory(event: ResumeEvent) {
        lowMemory = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFriendUpdateEvent(event: FriendUpdateEvent) {
        currentUser.value = event.user
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onRefetchLocalEvent(event: ToggleEvent) {
        // cached notifications of type 12 are left out
        onItemsAdded((DataCache.getItems(Notification::class.java) as List<Notification>).filter { it.type != 12 })
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        // Reloads with the current list size only when no load is in progress. It then clears
        // disconnected so user actions work again.
        screen?.showToggle()
        if (!loading) {
            newMessage = false
            loadPage(notifications.value?.size ?: 0)
        }
        disconnected = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        // The toggle is hidden and lowMemory is set only when the event is not enabled.
        // disconnected is set in every case, which blocks selectNotification and markAsRead.
        if (!event.isEnabled) {
            screen?.hideToggle()
            lowMemory = true
        }
        disconnected = true
    }
}
