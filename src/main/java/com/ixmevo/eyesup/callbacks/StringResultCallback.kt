/*
 * Turns a reply whose body is ignored into a String result. On success it returns the nullable
 * value fixed at construction.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StringResultCallback(private val callback: ResultCallback<String?>,
                           private val value: String?) : Callback<BaseResponse?> {

    override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
        if (response != null && response.isSuccessful) {
            callback.onResult(value)
        } else {
            // The caller gets the parsed server message, or null when the error body cannot be
            // parsed.
            ServerManager.requestApi(response?.errorBody()?.string())?.let {
                callback.onError2(it.message)
            } ?: callback.onError2(null)
        }
    }

    override fun onFailure(call: Call<BaseResponse?>?, t: Throwable?) {
        callback.onError2(null)
    }
}
