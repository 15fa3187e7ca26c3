package com.ixmevo.eyesup.retry

import android.util.Log
import com.ixmevo.eyesup.models.data.Message
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Sends a message's call again when it fails on the network, up to MAX_RETRIES more times (1, 2, 3 s apart), and
 * hands the callback only the final outcome: the first response, or the last failure.
 */
object ResponseRetrier {

    private const val MAX_RETRIES = 3

    fun <T> enqueueWithRetry(call: Call<T>, callback: Callback<T>, message: Message) {
        enqueue(call, callback, message, 0)
    }

    private fun <T> enqueue(call: Call<T>, callback: Callback<T>, message: Message, attempt: Int) {
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                callback.onResponse(call, response)
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // A cancelled call or a non-network error is final; a used call is cloned to send again.
                if (t is IOException && !call.isCanceled && attempt < MAX_RETRIES) {
                    Log.w("ResponseRetrier", "resending message ${message.localId} (${attempt + 1})")
                    // A second more each time: a failure while the server was away starts a server check
                    // (ServerManager's recheck, 2 s), and the call fails at once until that check passes.
                    Timer(true).schedule((attempt + 1) * 1000L) { enqueue(call.clone(), callback, message, attempt + 1) }
                } else {
                    callback.onFailure(call, t)
                }
            }
        })
    }
}
