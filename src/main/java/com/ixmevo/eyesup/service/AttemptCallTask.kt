/*
 * When run, emits the payload as an "attemptCall" socket event, unless the shared call state
 * already shows the call ended.
 */
package com.ixmevo.eyesup.service

import com.ixmevo.eyesup.connectivity.SocketManager
import org.json.JSONObject

internal class AttemptCallTask(private val payload: JSONObject) : Runnable {
    override fun run() {
        if (VoipService.CallStateHolder.getCallAction() != "com.ixmevo.eyesup.call.end") {
            SocketManager.emit("attemptCall", payload)
        }
    }
}
