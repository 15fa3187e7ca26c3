/*
 * Delivers the single Conversation from a Retrofit SingleResponse to a ResultCallback, sending
 * every failure through onError2 instead of onResult.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConversationCallback2(private val callback: Callbacks.ResultCallback<Conversation>) : Callback<SingleResponse<Conversation>> {

    override fun onResponse(call: Call<SingleResponse<Conversation>>, response: Response<SingleResponse<Conversation>>?) {
        if (response != null && response.isSuccessful) {
            // A successful response with no body or no data is reported through onError2 with no message.
            response.body()?.data?.let { conversation ->
                callback.onResult(conversation)
            } ?: callback.onError2(null)
        } else {
            // Reached for a null or non-2xx response; the error body text is handed to
            // ServerManager's requestApi, and the message of the object it returns, if any,
            // becomes the error, else null is passed.
            val response2 = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (response2 != null) {
                callback.onError2(response2.message)
            } else {
                callback.onError2(null)
            }
        }
    }

    /**
     * Network or conversion failures carry no message, and the throwable is not forwarded.
     */
    override fun onFailure(call: Call<SingleResponse<Conversation>>?, t: Throwable?) {
        callback.onError2(null)
    }
}
