/*
 * Reports the result of a conversation-create call to a Callbacks.ResultCallback<Conversation>. On
 * a 2xx response it first deletes the request's group preview image from the "compress" and
 * "images" cache folders, then passes the returned conversation to onResult. A transport failure
 * or an error response goes to onError2 with the server's message or null. The request and context
 * are kept only for that cleanup.
 */
package com.ixmevo.eyesup.callbacks

import android.content.Context
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.repository.request.ConversationAddRequest
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.utils.FileCacheUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConversationAddCallback(private val request: ConversationAddRequest, private val context: Context, val callback: Callbacks.ResultCallback<Conversation>) : Callback<SingleResponse<Conversation>> {
    override fun onFailure(call: Call<SingleResponse<Conversation>>?, t: Throwable?) {
        callback.onError2(null)
    }

    override fun onResponse(call: Call<SingleResponse<Conversation>>?, response: Response<SingleResponse<Conversation>>?) {
        if (response != null && response.isSuccessful) {
            // Cleanup runs only on success, so after a failed create the local image files stay in
            // place.
            if (request.groupPreviewImage != null) {
                FileCacheUtils.INSTANCE.deleteFileInFolder(context, request.groupPreviewImage!!, "compress")
                FileCacheUtils.INSTANCE.deleteFileInFolder(context, request.groupPreviewImage!!, "images")
            }
            val conversation = response.body()!!.data
            callback.onResult(conversation)
        } else {
            // requestApi gets the raw error body; a non-null result supplies the message,
            // otherwise the caller gets null.
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError2(errorResponse.message)
                return
            } else {
                callback.onError2(null)
            }
        }
    }
}
