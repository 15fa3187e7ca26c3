package com.ixmevo.eyesup.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Tracks whether the screen is off; EyesUpApplication registers it for SCREEN_OFF and
 * USER_PRESENT (the user unlocked the device).
 */
object ScreenStateReceiver : BroadcastReceiver() {

    var screenOff = false

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_SCREEN_OFF -> screenOff = true
            Intent.ACTION_USER_PRESENT -> screenOff = false
        }
    }
}
