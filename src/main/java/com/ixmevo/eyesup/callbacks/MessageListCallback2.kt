/*
 * Passes the Message list of a Retrofit ListResponse to a ListCallback, mapping HTTP errors and
 * transport failures to onError.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageListCallback2(private val callback: Callbacks.ListCallback<Message>) : Callback<ListResponse<Message>> {

    override fun onResponse(call: Call<ListResponse<Message>>, response: Response<ListResponse<Message>>?) {
        if (response != null && response.isSuccessful) {
            // A missing body or data list reaches onSuccess as null rather than as an error.
            callback.onSuccess(response.body()?.data)
        } else {
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError(errorResponse.message)
            } else {
                callback.onError(null)
            }
        }
    }

    /**
     * Transport failures report null, the same value used when requestApi returns no object for an
     * error body.
     */
    override fun onFailure(call: Call<ListResponse<Message>>?, t: Throwable?) {
        callback.onError(null)
    }
}
