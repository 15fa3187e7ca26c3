/*
 * Maps a BaseResponse call onto a Callbacks.CompletionCallback: onComplete for a 2xx response,
 * onError for a transport failure or an error response, with the server's message when one can be
 * taken from the error body.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResultOnlyCallback(private val callback: Callbacks.CompletionCallback) : Callback<BaseResponse> {
    override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {
        callback.onError(null)
    }

    override fun onResponse(call: Call<BaseResponse>?, response: Response<BaseResponse>?) {
        if (response != null && response.isSuccessful) {
            callback.onComplete()
        } else {
            // A null or non-2xx response lands here; a null result from requestApi falls through
            // to onError(null).
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError(errorResponse.message)
                return
            }
            callback.onError(null)
        }
    }
}
