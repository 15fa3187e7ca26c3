/*
 * Runs after the app itself is updated. If the device is online and a user is logged in, it
 * requests the notification count and posts the result on the default EventBus. It then cancels
 * every notification this app is showing.
 */
package com.ixmevo.eyesup.service

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.models.repository.data.NotifsCount
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.presenters.AuthStatusChecker
import com.ixmevo.eyesup.repository.UserFacade
import org.greenrobot.eventbus.EventBus

class UpdateReceiver : BroadcastReceiver() {

    private val tag = UpdateReceiver::class.java.simpleName

    /**
     * One listener per receiver instance; it posts only non-null counts and does nothing on error.
     */
    private val notifsCountListener = NotifsCountListener()

    override fun onReceive(context: Context, intent: Intent) {

        val action = intent.action

        if (action == Intent.ACTION_MY_PACKAGE_REPLACED) {

            // fetch notifs when auth'd
            if (NetworkUtils.hasNetworkConnection(context)
                    && AuthStatusChecker().isUserLoggedIn(context)) {
                UserFacade.INSTANCE.fetchNotifsCount(notifsCountListener)
            }

            // clear stale notifications
            try {
                val app = EyesUpApplication.instance
                // If the application instance is null, the cast to NotificationManager throws and
                // is logged below instead of crashing the receiver.
                val notifManager = app?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notifManager.cancelAll()
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
    }

    class NotifsCountListener : Callbacks.ResultCallback<NotifsCount?> {

        override fun onError2(err: String?) {

        }

        override fun onResult(notifsCount: NotifsCount?) {
            notifsCount?.let { notifs ->
                EventBus.getDefault().post(notifs)
            }
        }
    }
}
