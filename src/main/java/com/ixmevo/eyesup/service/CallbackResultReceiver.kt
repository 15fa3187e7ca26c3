package com.ixmevo.eyesup.service

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

/**
 * Passed to a service in the "receiver" extra; each send from the service reaches the callback set
 * here, on the handler's thread.
 */
class CallbackResultReceiver(handler: Handler) : ResultReceiver(handler) {

    interface Receiver {
        fun onReceiveResult(resultCode: Int, resultData: Bundle)
    }

    private var callback: Receiver? = null

    fun setCallback(callback: Receiver?) {
        this.callback = callback
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        callback?.onReceiveResult(resultCode, resultData ?: Bundle())
    }
}
