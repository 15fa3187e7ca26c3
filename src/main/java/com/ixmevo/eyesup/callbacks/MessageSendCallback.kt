/*
 * Retrofit callback for sending a message. On success it saves the message the server returned,
 * passes it to the result callback and cancels that conversation's notification. If the send fails
 * or the response is unsuccessful and a local message exists, it drops the pending job and marks
 * the message with deliveryStatus 2. Unless the message is deleted, it saves it, then returns it
 * through onResult. Without a local message it reports onError2. For an unsuccessful response that
 * error carries the parsed server message.
 */
package com.ixmevo.eyesup.callbacks

import android.app.NotificationManager
import android.content.Context
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageSendCallback(private val callback: Callbacks.ResultCallback<Message?>,
                          private val message: Message?,
                          private val pendingJob: PendingJob?) : Callback<SingleResponse<Message>> {

    override fun onFailure(call: Call<SingleResponse<Message>>?, t: Throwable?) {
        if (message != null) {
            // The pending job is removed whether or not the message was deleted, so it is not
            // retried after this failure.
            if (pendingJob != null) ServerRepository.removePending(pendingJob)
            if (!message.isDeleted) {
                // A message deleted in the meantime is left unsaved so it is not stored again. The
                // caller still receives it through onResult.
                message.deliveryStatus = 2
                ModelCache.instance.saveMessage(message)
            }
            callback.onResult(message)
        } else {
            callback.onError2(null)
        }
    }

    override fun onResponse(call: Call<SingleResponse<Message>>?, response: Response<SingleResponse<Message>>?) {
        if (response != null && response.isSuccessful) {
            val returnedMessage: Message? = response.body()?.data
            // The server's copy is saved and returned even when it is null. The notification step
            // below is skipped in that case.
            ModelCache.instance.saveMessage(returnedMessage)
            callback.onResult(returnedMessage)
            if (returnedMessage != null) {
                val conversationId: String? = returnedMessage.conversationId
                if (conversationId != null) {
                    val application: EyesUpApplication? = EyesUpApplication.instance
                    val notificationManager: NotificationManager = application
                            ?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // Cancels the notification posted with tag conversationId + "2" and id 102.
                    // For example, conversation "abc" gives tag "abc2". Only a notification with
                    // both the same tag and the same id is removed.
                    notificationManager.cancel(conversationId + "2", 102)
                }
            }
        } else {
            // Same handling as onFailure: with a local message the caller gets that message back
            // instead of an error.
            if (message != null) {
                if (pendingJob != null) ServerRepository.removePending(pendingJob)
                if (!message.isDeleted) {
                    message.deliveryStatus = 2
                    ModelCache.instance.saveMessage(message)
                }
                callback.onResult(message)
            } else {
                val errorString: String? = response?.errorBody()?.string()
                val error: BaseResponse? = ServerManager.instance.requestApi(errorString)
                if (error != null) callback.onError2(error.message) else callback.onError2(null)
            }
        }
    }
}
