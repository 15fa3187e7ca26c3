package com.ixmevo.eyesup.repository

import android.content.Context
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.models.data.Message

/**
 * The chat upload service's view of messages: the stored copies, sending and deleting, and the
 * pending send jobs. The work is ServerRepository's, on the messages ModelCache keeps.
 */
object MessageRepository {

    /** By server id when one is given, else by local id. */
    fun getMessage(id: String? = null, localId: String? = null): Message? =
            ServerRepository.getMessage(localId, id)

    fun deleteMessage(id: String, callback: Callbacks.ResultCallback<Message>) =
            ServerRepository.deleteMessage(id, callback)

    fun sendMessage(context: Context, conversationId: String, message: Message, callback: Callbacks.ResultCallback<Message>) =
            ServerRepository.sendMessage(context, conversationId, message, callback)

    /** Cancels every send job still waiting for the server. */
    fun cancelPending() {
        for (job in ServerRepository.pendingMessages.toList()) {
            job.call?.cancel()
            ServerRepository.removePending(job)
        }
    }

    fun cancelSending(localId: String) = ServerRepository.cancelMessage(localId)

    /** The messages still being sent (status -1). */
    fun getUploadingMessages(): List<Message> = ServerRepository.getFailedMessages()

    fun markUploadsFailed(messages: List<Message>) = ServerRepository.markMessagesFailed(messages)

    /** Cancels the conversation's send jobs and drops it and its messages from the cache. */
    fun deleteConversationMessages(conversationId: String) {
        ServerRepository.cancelConversationMessages(conversationId)
        ServerRepository.deleteConversationLocal(conversationId)
    }

    fun deleteLocalMessage(localId: String) {
        ServerRepository.removeMessage(localId)
    }
}
