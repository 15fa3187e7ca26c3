/*
 * A Runnable that, when run, logs one analytics event with the given name and bundle, skipped if
 * analytics is null.
 */
package com.ixmevo.eyesup.screens.activities

import android.os.Bundle
import com.ixmevo.eyesup.EyesUpApplication

internal class LogEventTask(private val eventName: String, private val params: Bundle) : Runnable {
    override fun run() {
        EyesUpApplication.analytics?.logEvent(eventName, params)
    }
}
