/*
 * Holds a possibly null Retrofit message request with its ids, message and an optional result
 * callback, and treats entries with the same id as equal.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import retrofit2.Call

data class MessageCall(val call : Call<SingleResponse<Message>>?, val id : String, val conversationId : String, val message : Message) {
    var callback : ResultCallback<Message>? = null

    // Two calls are equal when they share the same id
    override fun equals(other: Any?) : Boolean {
        val otherCall = other as MessageCall
        return id == otherCall.id
    }

    /**
     * Hashes only id, so hash-based sets and maps stay consistent with equals.
     */
    override fun hashCode() : Int {
        return id.hashCode()
    }
}
