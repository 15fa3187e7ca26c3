package com.ixmevo.eyesup.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixmevo.eyesup.models.events.HeadsetPlugEvent
import org.greenrobot.eventbus.EventBus

/**
 * Posts a HeadsetPlugEvent on the default EventBus for each HEADSET_PLUG broadcast; the extra
 * "state" is 1 when a headset is plugged in, 0 when it is pulled out.
 */
class HeadsetPlugReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null && Intent.ACTION_HEADSET_PLUG == intent.action) {
            EventBus.getDefault().post(HeadsetPlugEvent(intent.getIntExtra("state", 0) == 1))
        }
    }
}
