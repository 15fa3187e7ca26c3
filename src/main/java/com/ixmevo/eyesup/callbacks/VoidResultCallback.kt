/*
 * Signals completion of a request whose body is ignored. Any failure, whether a rejected reply
 * without a parsable error or a transport failure, reports null to CompletionCallback.onError.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.callbacks.Callbacks.CompletionCallback
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VoidResultCallback(private val callback: CompletionCallback) : Callback<BaseResponse?> {

    override fun onFailure(call: Call<BaseResponse?>?, t: Throwable?) {
        callback.onError(null)
    }

    override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
        if (response != null && response.isSuccessful) {
            callback.onComplete()
        } else {
            // A parsed error body supplies the server's message; otherwise the elvis branch
            // reports null.
            ServerManager.requestApi(response?.errorBody()?.string())?.let {
                callback.onError(it.message)
            } ?: callback.onError(null)
        }
    }
}
