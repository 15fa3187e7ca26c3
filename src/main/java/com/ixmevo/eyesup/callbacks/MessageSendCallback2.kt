/*
 * Settles a message send. Success removes the pending job and the cached attachment and thumbnail
 * files, then returns the server copy with the local creation time and post carried over; a
 * transport failure or HTTP error saves the local message with deliveryStatus 2 and returns it.
 * When a 2xx response has no data, the message is fetched again by localId with the same callback
 * instead. HTTP errors also call onError2 after onResult, so the callback sees both.
 */
package com.ixmevo.eyesup.callbacks

import android.content.Context
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.events.ConversationDeactivatedEvent
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.utils.FileCacheUtils
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageSendCallback2(private val pendingJob: PendingJob,
                           private val localMessage: Message,
                           private val context: Context,
                           private val callback: Callbacks.ResultCallback<Message>,
                           private val conversationId: String) : Callback<SingleResponse<Message>> {

    override fun onFailure(call: Call<SingleResponse<Message>>, t: Throwable?) {
        localMessage.deliveryStatus = 2
        ModelCache.instance.saveMessage(localMessage)
        callback.onResult(localMessage)
    }

    override fun onResponse(call: Call<SingleResponse<Message>>, response: Response<SingleResponse<Message>>?) {
        if (response != null && response.isSuccessful) {
            ServerRepository.removePending(pendingJob)
            localMessage.attachmentUrl?.let { FileCacheUtils.INSTANCE.deleteFileByType(context, localMessage.type, it) }
            localMessage.thumbnailUrl?.let { FileCacheUtils.INSTANCE.deleteFile(it) }
            val responseMessage = response.body()?.data
            if (responseMessage != null) {
                val mergedMessage = ServerRepository.mergeMessage(localMessage, responseMessage)
                // The server copy takes the merged message's localCreatedAt for both createdAt and
                // localCreatedAt, so the returned message keeps the local creation time instead of
                // the server's.
                responseMessage.createdAt = mergedMessage.localCreatedAt
                responseMessage.localCreatedAt = mergedMessage.localCreatedAt
            } else {
                ServerRepository.fetchMessage(localMessage.localId, callback, localMessage)
                return
            }
            responseMessage?.post = localMessage.post
            callback.onResult(responseMessage)
        } else {
            // Both checks must pass: the reason phrase, with null treated as empty, must contain
            // Precondition Failed in any letter case, and the status must be 412; for example, a
            // 412 with a null phrase posts no event.
            if (response != null && (response.message() ?: "").contains("Precondition Failed", true)) {
                if (response.code() == 412) {
                    EventBus.getDefault().post(ConversationDeactivatedEvent(conversationId))
                }
            }
            localMessage.deliveryStatus = 2
            ModelCache.instance.saveMessage(localMessage)
            callback.onResult(localMessage)

            val response2 = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (response2 != null) {
                callback.onError2(response2.message)
            } else {
                callback.onError2(null)
            }
        }
    }
}
