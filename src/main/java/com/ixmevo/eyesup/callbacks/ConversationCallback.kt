/*
 * Reports the result of a conversation request to a Callbacks.ResultCallback<Conversation>, with
 * the same success cleanup and error reporting as a create. It adds a cache fallback for transport
 * failures. Some requests can then still be answered from ModelCache, so the caller gets a
 * conversation instead of an error.
 */
package com.ixmevo.eyesup.callbacks

import android.content.Context
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.repository.request.ConversationRequest
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.utils.FileCacheUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConversationCallback(private val request: ConversationRequest, private val context: Context, private val callback: Callbacks.ResultCallback<Conversation>) : Callback<SingleResponse<Conversation>> {
    override fun onFailure(call: Call<SingleResponse<Conversation>>?, t: Throwable?) {
        // Fallback only for type 0 with exactly one participant. Example: a type 0 request for
        // [userX] fails with no network; if ModelCache holds a conversation with userX, that goes
        // to onResult. Any other type, or zero or several participants, or a cache miss, ends in
        // onError2(null).
        if (request.type == 0 && request.participants != null && request.participants!!.size == 1) {
            val cacheConversation = ModelCache.instance.getConversationByOtherUser(request.participants!![0]!!)
            if (cacheConversation != null) {
                callback.onResult(cacheConversation)
                return
            }
        }
        callback.onError2(null)
    }

    override fun onResponse(call: Call<SingleResponse<Conversation>>?, response: Response<SingleResponse<Conversation>>?) {
        if (response != null && response.isSuccessful) {
            // The preview image named in the request is removed from both cache folders only after
            // the server accepted it; the file stays on failure.
            if (request.groupPreviewImage != null) {
                FileCacheUtils.INSTANCE.deleteFileInFolder(context, request.groupPreviewImage!!, "compress")
                FileCacheUtils.INSTANCE.deleteFileInFolder(context, request.groupPreviewImage!!, "images")
            }
            val conversation = response.body()!!.data
            callback.onResult(conversation)
        } else {
            // A null requestApi result, or a null error body, ends in onError2(null) below.
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError2(errorResponse.message)
                return
            }
            callback.onError2(null)
        }
    }
}
