/*
 * Turns a reply whose body is ignored into a Boolean result. On success it returns the value fixed
 * at construction, not anything read from the response.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BooleanResultCallback(private val callback: ResultCallback<Boolean>,
                            private val value: Boolean) : Callback<BaseResponse?> {

    override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
        if (response != null && response.isSuccessful) {
            callback.onResult(value)
        } else {
            // The elvis branch runs only when requestApi yields no parsed error, so the caller
            // then gets null; transport failures also give null.
            ServerManager.requestApi(response?.errorBody()?.string())?.let {
                callback.onError2(it.message)
            } ?: callback.onError2(null)
        }
    }

    override fun onFailure(call: Call<BaseResponse?>?, t: Throwable?) {
        callback.onError2(null)
    }
}
