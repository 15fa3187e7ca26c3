/*
 * Signals completion of a request whose body is ignored, and maps failures to text for
 * CompletionCallback.onError. A transport failure passes on the Throwable's own message rather
 * than null.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.callbacks.Callbacks.CompletionCallback
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotFoundAwareCallback(private val callback: CompletionCallback) : Callback<BaseResponse?> {

    override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
        if (response != null && response.isSuccessful) {
            callback.onComplete()
        } else {
            ServerManager.requestApi(response?.errorBody()?.string())?.let {
                // Only a 404 whose error field is exactly "Not Found" reports that error text;
                // every other parsed error reports its message.
                if (it.statusCode != null && it.statusCode == 404 && it.error == "Not Found")
                    callback.onError(it.error)
                else
                    callback.onError(it.message)
            } ?: callback.onError(null)
        }
    }

    override fun onFailure(call: Call<BaseResponse?>?, t: Throwable) {
        callback.onError(t.message)
    }
}
