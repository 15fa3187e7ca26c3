package com.ixmevo.eyesup.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixmevo.eyesup.network.NetworkUtils

/**
 * Keeps the device's connection state for the app: EyesUpApplication registers it for
 * CONNECTIVITY_CHANGE and seeds it; ServerManager2 marks the connection lost (pendingDisconnect)
 * or back when its server checks fail or succeed.
 */
object ConnectivityReceiver : BroadcastReceiver() {

    var connected = false

    var pendingDisconnect = false

    fun isNetworkReady(): Boolean = connected

    override fun onReceive(context: Context, intent: Intent?) {
        connected = NetworkUtils.hasNetworkConnection(context)
        if (connected) pendingDisconnect = false
    }
}
