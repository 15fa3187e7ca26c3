/*
 * Turns media-button broadcasts into a MediaButtonEvent on the default EventBus, so subscribers
 * can react to a headset or media key press without reading intents themselves.
 */
package com.ixmevo.eyesup.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.KeyEvent
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.models.events.MediaButtonEvent
import org.greenrobot.eventbus.EventBus

class MediaButtonReceiver : BroadcastReceiver() {

    private val tag = MediaButtonReceiver::class.java.simpleName

    override fun onReceive(context: Context, intent: Intent?) {
        try {
            if (intent != null) {
                val intentAction = intent.action

                if (Intent.ACTION_MEDIA_BUTTON == intentAction) {

                    if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                        // If the extra is null or not a KeyEvent, the cast throws, and the catch
                        // below logs it instead of crashing the receiver.
                        val event = intent.getParcelableExtra<Parcelable>(Intent.EXTRA_KEY_EVENT) as KeyEvent
                        // Only key-down posts, so one press that delivers both a down and an up
                        // event yields a single MediaButtonEvent.
                        if (event.action == KeyEvent.ACTION_DOWN) {
                            EventBus.getDefault().post(MediaButtonEvent())
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

}
