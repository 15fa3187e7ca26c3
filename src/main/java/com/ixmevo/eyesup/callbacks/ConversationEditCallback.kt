/*
 * Finishes a conversation edit request. On every path it first removes the request's group preview
 * image from the "compress" and "images" cache folders through FileCacheUtils. After that it
 * reports either the edited Conversation or an error. Both onResponse and onFailure repeat the
 * same cleanup step, so the local copies are dropped whether the edit succeeds, is rejected or
 * never reaches the server.
 */
package com.ixmevo.eyesup.callbacks

import android.content.Context
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.repository.request.ConversationEditRequest
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.utils.FileCacheUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConversationEditCallback(private val request: ConversationEditRequest,
                               private val context: Context,
                               private val callback: ResultCallback<Conversation>) : Callback<SingleResponse<Conversation?>> {

    override fun onResponse(call: Call<SingleResponse<Conversation?>?>?, response: Response<SingleResponse<Conversation?>?>?) {
        // The cleanup runs before the status check, so a rejected edit also loses its local
        // preview files; a null groupPreviewImage skips it entirely.
        request.groupPreviewImage?.let {
            FileCacheUtils.INSTANCE.deleteFileInFolder(this@ConversationEditCallback.context, it, "compress")
            FileCacheUtils.INSTANCE.deleteFileInFolder(this@ConversationEditCallback.context, it, "images")
        }
        if (response != null && response.isSuccessful) {
            // A successful reply must carry the edited conversation in its data field for the cast
            // to non-null Conversation to hold.
            callback.onResult(response.body()?.data as Conversation)
        } else {
            ServerManager.requestApi(response?.errorBody()?.string())?.let {
                callback.onError2(it.message)
            } ?: callback.onError2(null)
        }
    }

    override fun onFailure(call: Call<SingleResponse<Conversation?>?>?, t: Throwable?) {
        request.groupPreviewImage?.let {
            FileCacheUtils.INSTANCE.deleteFileInFolder(this@ConversationEditCallback.context, it, "compress")
            FileCacheUtils.INSTANCE.deleteFileInFolder(this@ConversationEditCallback.context, it, "images")
        }
        callback.onError2(null)
    }
}
