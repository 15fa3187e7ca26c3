/*
 * Turns incoming Firebase data messages into system notifications, badge counts and EventBus
 * events. A message with a "type" field is parsed into a Notification. Chat types (12, 4, 13) and
 * the follow and comment types are posted on EventBus, and this service's own subscribers pass
 * them on to showNotification. Other types are shown directly. A message with "pushType" is
 * treated as a call payload and routed by the state of the calls socket. The service registers
 * itself on EventBus in onCreate and leaves it in onDestroy, and its Subscribe handlers are what
 * show the bus-routed types. Rendering runs in main-thread coroutines that read ModelCache.
 */
package com.ixmevo.eyesup.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import com.crashlytics.android.Crashlytics
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.events.NotifCommentEvent
import com.ixmevo.eyesup.events.NotifFollowEvent
import com.ixmevo.eyesup.events.NotifMentionEvent
import com.ixmevo.eyesup.models.data.Notification
import com.ixmevo.eyesup.models.repository.data.NotifsCount
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.connectivity.NamespaceSocket
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.presenters.AuthStatusChecker
import com.ixmevo.eyesup.utils.format.AppUtilsKt.getResourceUri
import com.ixmevo.eyesup.utils.format.handleIncomingCallPayload
import com.ixmevo.eyesup.utils.format.TimeFormatKt.parseToMillis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.leolin.shortcutbadger.ShortcutBadger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import java.util.UUID
import org.jetbrains.anko.notificationManager

class EyesUpPushService : FirebaseMessagingService(){

    /**
     * Shared by handleBackgroundNotification and dispatchNotification to parse the same "payload"
     * JSON into Notification.
     */
    private val gson = Gson()

    /**
     * elapsedRealtime stamp of the last socket reconnect triggered by a missed-call push; starting
     * at 0 lets the first such push pass the 10-second gap check.
     */
    private var lastMissedCallTime : Long = 0


    /**
     * Builds the parts shared by every type (channel, tap intent, sound, badge), then hands off to
     * inbox or collection rendering; nothing is shown when the "notification_push" preference is
     * off.
     */
    private fun showNotification(notification: Notification) {
        val notificationPush = PreferenceStore.getBoolean(this, "notification_push", true)
        val notificationSound = PreferenceStore.getBoolean(this, "notification_sound", true)


        if(!notificationPush){
            return
        }

        var channelId = ""
        var channelName = ""

        val senderName = notification.notifierUser?.fullName

        // Wall-clock millis cut to Int, used as the PendingIntent request code so notifications
        // built in different milliseconds get separate pending intents; the truncation can make it
        // negative.
        val userId = System.currentTimeMillis().toInt()

        // Maps the type to a channel; a type not listed here keeps the initial channel values.
        when(notification.type) {
            0, 2, 1, 3, 6, 5, 7, 8, 10, 9 -> {
                channelId = getString(R.string.feed)
                channelName = getString(R.string.feed)
            }
            11 -> {
                channelId = getString(R.string.contact_capped)
                channelName = getString(R.string.contact_capped)
            }
            12, 4, 13 -> {
                channelId = getString(R.string.chat)
                channelName = getString(R.string.chat)
            }
            15, 14, 16 -> {
                channelId = "Update"
                channelName = "Update"
            }
        }
        val resultIntent = notification.getIntent(this, true)
        val resultPendingIntent = PendingIntent.getActivity(this, userId, resultIntent, 0)

        val mBuilder =  NotificationCompat.Builder(this, channelId)
            .setContentIntent(resultPendingIntent)
            .setAutoCancel(true)
            .setPriority(2)

        // From Android O the sound is attached to the channel, so the "notification_sound"
        // preference is only applied on older versions in the else branch.
        if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.O) {
            val notificationChannel =  NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            notificationChannel.setSound(getResourceUri(R.raw.notification, packageName), audioAttributes)
            //register the channel with the system
            val notificationManager = this.notificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }else {
            mBuilder.setSound(if (notificationSound) getResourceUri(R.raw.notification, packageName) else null)
        }

        notification.userNotices?.let {
            val noticeCount = NotifsCount()
            noticeCount._id = PreferenceStore.getDecryptedString(
                EyesUpApplication.appContext, "notif_id", "")
            noticeCount.unreadGreetingsConversationsCount = PreferenceStore.getInt(
                EyesUpApplication.appContext, "notif_greetings", 0)
            noticeCount.unreadNotificationsCount = PreferenceStore.getInt(
                EyesUpApplication.appContext, "notif_notification", 0)
            noticeCount.unreadGroupConversationsCount = PreferenceStore.getInt(
                EyesUpApplication.appContext, "notif_group", 0)
            noticeCount.unreadSingleConversationsCount = PreferenceStore.getInt(
                EyesUpApplication.appContext, "notif_single", 0)

            // The launcher badge takes the server-sent total when the payload carries userNotices.
            ShortcutBadger.applyCount(this, it.totalAppBadgeCount)
        }

        // Chat types get the message-list style; every other type gets a single-line notification.
        when(notification.type){
            12,
            4,
            13 ->
                showInboxNotification(notification, mBuilder)
            else ->
                showCollectionNotification(notification, mBuilder)
        }

        // Non-chat notifications are also published as the raw Notification object for any other
        // subscribers.
        when(notification.type){
            12,
            4,
            13
            -> {}
            else -> EventBus.getDefault().post(notification)
        }


    }

    /**
     * Loads how many related notifications are cached to decide whether Android should re-alert;
     * notify runs on the main thread once the cache query completes, and failures are only
     * reported to Crashlytics.
     */
    private fun showCollectionNotification(notification: Notification, mBuilder: NotificationCompat.Builder) {
        GlobalScope.launch(Dispatchers.Main) {
            try {

                // types 7 and 8 are always shown as a summary without loading the cache
                val notificationCount = when(notification.type){
                    // Missing ids fall back to empty strings and a missing type to 0 before the
                    // cache lookups.
                    5 -> ModelCache.fetchGroupNotificationsAsync(notification.groupId ?: "", notification.type ?: 0, notification.notifierUserId ?: "").await().size
                    7,
                    8 -> 4
                    else -> ModelCache.fetchConversationNotificationsAsync(notification.collectionId ?: "", notification.type ?: 0).await().size
                }

                // With more than three related items, updates only alert once; e.g. five cached
                // group notifications give 5 > 3, so replacing the shown one stays silent, and
                // types 7 and 8 (fixed at 4) are always silent on update.
                mBuilder.setOnlyAlertOnce(notificationCount > 3)

                val contentText: String?
                val title: String?
                when (notification.type) {
                    14 -> {
                        contentText = notification.androidText
                        title = notification.title
                    }
                    15 -> {
                        contentText = notification.androidText
                        title = notification.title
                    }
                    16 -> {
                        contentText = notification.androidText
                        title = notification.title
                    }
                    else -> {
                        contentText = notification.text
                        title = notification.notifierUser?.fullName
                    }
                }

                val warning = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_notif)

                mBuilder.setLargeIcon(warning).setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(title).setContentText(contentText)
                val notificationManager = this@EyesUpPushService.notificationManager
                // Tag plus fixed id 100 means a later notification with the same tag replaces this
                // one instead of stacking.
                notificationManager.notify(notification.tag, 100, mBuilder.build())
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
    }

    /**
     * Stores the incoming chat notification under a fresh random id, then reads back every cached
     * notification for its collection, so the list it renders includes the new one.
     */
    private fun showInboxNotification(notification: Notification, mBuilder: NotificationCompat.Builder) {
        GlobalScope.launch(Dispatchers.Main) {
            try{

                notification._id = UUID.randomUUID().toString()

                ModelCache.addNotification(notification)

                val notifications = ModelCache.fetchNotificationsAsync(notification.collectionId ?: "").await()

                val inboxStyle = NotificationCompat.MessagingStyle(notification.title.toString())
                inboxStyle.setConversationTitle(notification.title)

                var json: String? = ""

                // Same silencing rule as collection notifications: more than three messages in the
                // conversation means updates do not re-alert.
                mBuilder.setOnlyAlertOnce(notifications.size > 3)

                for (notif in notifications) {

                    // Captured before the fallback below, so sender and message depend on whether
                    // the server sent androidText, not on the patched value.
                    val notifJson: String? = notif.androidText
                    if (notif.androidText.isNullOrEmpty()) {
                        // This write only patches the in-memory list so the last-message check
                        // further down can read androidText.
                        notif.androidText = notif.text
                    }

                    val message = notifJson ?: notif.text
                    // Messages with no androidText are shown with a single-space sender rather
                    // than a name.
                    val sender = if (notifJson != null) notif.notifierUser?.firstName else " "
                    val date = notif.createdAt
                    // A missing creation time is passed as -1 instead of a parsed timestamp.
                    inboxStyle.addMessage(message, date?.let { parseToMillis(it) } ?: -1L, sender)
                }

                if (notifications.isNotEmpty()) {

                    // json ends up as the newest message's displayable text, preferring
                    // androidText over text.
                    json = if (notifications.last().androidText.isNullOrEmpty())
                        notifications.last().text
                    else notifications.last().androidText
                }

                val warning = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_notif)

                mBuilder.setContentTitle(notification.title).setLargeIcon(warning).setSmallIcon(R.drawable.notification_icon)

                // For type 12 a media-style message such as "Sent a photo" (matched
                // case-insensitively) is shown as plain text; anything else uses the full message
                // list.
                if ((json?.contains("sent a",true) == true ||
                                json?.contains("shared a",true) == true)
                        && notification.type == 12) {
                    mBuilder.setContentText(json)
                }else{
                    mBuilder.setStyle(inboxStyle)
                }

                val notificationManager = this@EyesUpPushService.notificationManager

                // Id 101 keeps chat notifications apart from collection ones (id 100) even when
                // they share a tag.
                notificationManager.notify(notification.tag, 101, mBuilder.build())

            }catch (e : Exception){
                Crashlytics.logException(e)
            }
        }

    }

    /**
     * Used for chat types: updates the badge at once, then posts NotifMentionEvent so messageEvent
     * shows it. A null payload is ignored, and parse errors are only printed, not reported.
     */
    private fun handleBackgroundNotification(data: String?) {

        if (data != null) {
            try {

                val notification = gson.fromJson(data, Notification::class.java)
                notification?.let{
                    it.userNotices?.let{
                        ShortcutBadger.applyCount(this, it.totalAppBadgeCount)
                    }


                }
                // Posted even if Gson returned null; messageEvent skips events whose payload is
                // null.
                EventBus.getDefault().post(NotifMentionEvent(notification))
            }
            catch (e : Exception){
                e.printStackTrace()
            }
        }
    }

    /**
     * Has no catch of its own, so a parse failure propagates to the catch in onMessageReceived.
     */
    private fun dispatchNotification(data: String?) {
        val notification = gson.fromJson(data, Notification::class.java)
        // Follow types go through replyEvent and comment types through notifCommentEvent; both end
        // in showNotification, and the rest are shown here directly.
        when(notification.type){
            6,
            8,
            10 ->
                EventBus.getDefault().post(NotifFollowEvent(notification))
            5,
            7,
            9,
            0 ->
                EventBus.getDefault().post(NotifCommentEvent(notification))
            else -> showNotification(notification)
        }

        // Types 14 to 16 are shown but never written to ModelCache.
        when(notification.type){
            14,
            15,
            16
            -> {}
            else -> ModelCache.saveNotification(notification)
        }
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)
        if (remoteMessage == null) return

        try {
            // Only handled for a logged-in user and only when the data map carries a "payload"
            // entry; everything else is ignored.
            if (remoteMessage.data.isNotEmpty() && AuthStatusChecker().isUserLoggedIn(this) && remoteMessage.data.containsKey("payload")) {

                val data = remoteMessage.data["payload"] as String
                val json = JSONObject(data)
                if (json.has("type")) {
                    when (json.getInt("type")) {
                        12,
                        4,
                        13 -> handleBackgroundNotification(data)
                        else -> dispatchNotification(data)
                    }

                    // Reconnects the calls socket on a missed-call push at most once per 10,000
                    // ms. For example, two such pushes 4 s apart reconnect only once, and the
                    // stamp is only updated when connect is actually called.
                    if (remoteMessage.data.containsKey("message_body") &&
                        remoteMessage.data["message_body"] == "missed a call" &&
                        (SystemClock.elapsedRealtime() - lastMissedCallTime) > 10000
                    ) {

                        if (SocketManager.callsChannel?.state != NamespaceSocket.ConnectionState.CONNECTED) {
                            SocketManager.connect()
                            lastMissedCallTime = SystemClock.elapsedRealtime()
                        }
                    }
                }else if (json.has("pushType")) {

                    SocketManager.callsChannel?.isConnected()

                    // When the calls socket is down, the service listens on EventBus and passes
                    // the payload to ServerManager with fromPush set; when it is up, the call
                    // payload is handled directly.
                    if(SocketManager.callsChannel?.state != NamespaceSocket.ConnectionState.CONNECTED) {
                        registerEventBus()
                        ServerManager.fromPush = true
                        ServerManager.applyEndpoint(json.toString())
                    } else {
                        handleIncomingCallPayload(this, json)
                    }
                }
            }

            remoteMessage.data
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * The isRegistered guard matters because EventBus throws if the same subscriber is registered
     * twice, and this is called from both onCreate and the pushType branch.
     */
    fun registerEventBus(){
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        // only update the token for a logged in user
        try {
            // The token is sent to the server only while a user is logged in; failures are logged
            // to Crashlytics.
            if (AuthStatusChecker().isUserLoggedIn(this))
                ServerRepository.registerDevice(newToken)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Subscribe handlers use EventBus's default posting mode, so a post from this service runs
     * showNotification synchronously on the posting thread.
     */
    @Subscribe
    fun messageEvent(event: NotifMentionEvent){
        event.payload?.let {
            showNotification(it)
        }
    }

    @Subscribe
    fun notifCommentEvent(event: NotifCommentEvent){
        event.payload?.let {
            showNotification(it)
        }
    }

    override fun onCreate() {
        super.onCreate()
        registerEventBus()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }


    @Subscribe
    fun replyEvent(event: NotifFollowEvent){
        event.payload?.let {
            showNotification(it)
            it.userNotices?.let {
                EventBus.getDefault().post(event.payload?.userNotices)
            }
        }
    }

    companion object {
        private val TAG = EyesUpPushService::class.java.simpleName
    }

}
