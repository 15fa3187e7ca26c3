/*
 * A Runnable that logs the same event name twice, first with params and then with paramsPaste;
 * each call is skipped while the application's analytics instance is null.
 */
package com.ixmevo.eyesup.screens.activities

import android.os.Bundle
import com.ixmevo.eyesup.EyesUpApplication

internal class LogTwoEventsTask(
        private val eventName: String,
        private val params: Bundle,
        private val paramsPaste: Bundle
) : Runnable {
    override fun run() {
        EyesUpApplication.analytics?.logEvent(eventName, params)
        EyesUpApplication.analytics?.logEvent(eventName, paramsPaste)
    }
}
