package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import retrofit2.Call

/**
 * A message send that has not settled yet: its Retrofit call (so it can be cancelled), the
 * message's localId and conversation, and the caller's callback once the send is queued.
 * ServerRepository.pendingMessages holds these until the server answers.
 */
data class PendingJob(val call: Call<SingleResponse<Message>>?,
                      val localId: String,
                      val conversationId: String,
                      val message: Message) {
    var callback: Callbacks.ResultCallback<Message>? = null
}
