/*
 * Turns the outcome of a Retrofit call that returns a BaseResponse into a CompletionCallback: a
 * 2xx response reports completion, and anything else reports an error.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActionCallback2(private val callback: Callbacks.CompletionCallback) : Callback<BaseResponse> {

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>?) {
        if (response != null && response.isSuccessful) {
            callback.onComplete()
        } else {
            // Reached for a null or non-2xx response; the error body text goes to ServerManager's
            // requestApi, and when that returns an object its message is reported, otherwise
            // onError gets null.
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError(errorResponse.message)
            } else {
                callback.onError(null)
            }
        }
    }

    override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {
        callback.onError(null)
    }
}
