package com.ixmevo.eyesup.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Vibrator

/**
 * Vibrates in a ringing pattern while a call rings; CallPresenter starts it and stops it when the
 * call is answered, declined or ends.
 */
class VibrateService : Service() {

    private var vibrator: Vibrator? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        // Off 0 ms, on 1000 ms, off 1000 ms, repeated from index 0 until the service stops.
        vibrator?.vibrate(longArrayOf(0, 1000, 1000), 0)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        vibrator?.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
