package com.ixmevo.eyesup.screens.activities

import android.os.Bundle
import com.ixmevo.eyesup.EyesUpApplication

internal class LogTwoEventsTask(
        private val eventName: String,
        private val params: Bundle,
        private val paramsPaste: Bundle
) : Runnable {
    /**
     * Logs the same event name twice, first with params and then with paramsPaste.
     */
    override fun run() {
        EyesUpApplication.getFirebaseAnalytics()?.logEvent(eventName, params)
        EyesUpApplication.getFirebaseAnalytics()?.logEvent(eventName, paramsPaste)
    }
}
