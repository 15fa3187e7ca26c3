package com.ixmevo.eyesup.retry

import android.util.Log
import com.ixmevo.eyesup.models.data.Message
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.IOException

/**
 * Sends a message's call again when it fails on the network, up to MAX_RETRIES more times, and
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
                    enqueue(call.clone(), callback, message, attempt + 1)
                } else {
                    callback.onFailure(call, t)
                }
            }
        })
    }
}
