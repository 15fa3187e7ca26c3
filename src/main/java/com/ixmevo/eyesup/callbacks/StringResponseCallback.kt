/*
 * Passes the string data of a SingleResponse to a Callbacks.ResultCallback<String>. A transport
 * failure or an error response calls onError2 with the server's message or null.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StringResponseCallback(val callback: Callbacks.ResultCallback<String>) : Callback<SingleResponse<String>> {
    override fun onFailure(call: Call<SingleResponse<String>>?, t: Throwable?) {
        callback.onError2(null)
    }

    override fun onResponse(call: Call<SingleResponse<String>>?, response: Response<SingleResponse<String>>?) {
        if (response != null && response.isSuccessful) {
            // With a null body or null data, onResult receives null, so receivers must accept a
            // null string on success.
            callback.onResult(response.body()?.data)
        } else {
            // The raw error body goes to requestApi; its message is forwarded when that returns an
            // object.
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError2(errorResponse.message)
            } else {
                callback.onError2(null)
            }
        }
    }
}
