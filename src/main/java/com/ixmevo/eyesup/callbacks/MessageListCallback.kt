/*
 * Handles one page of a conversation's messages fetched at a given offset and keeps ModelCache in
 * step with the server. On success the page replaces the cached messages (a full replace only at
 * offset 0), sent messages are removed from ServerRepository, the listener gets onItemsReplaced,
 * and the first page also starts ModelCache.fetchMessagesAsync. On a network failure or an error
 * status, the cache is read off the UI thread through doAsync, and the result returns through
 * uiThread.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageListCallback(

	private val conversationId: String,
	private val offset: Int,
	private val listener: Callbacks.ListChangeListener<Message>,
	private val extra: String

): Callback<ListResponse<Message>> {
	override fun onFailure(call: Call<ListResponse<Message>>?, t: Throwable?) {

		doAsync {

			// Fall back to the cached messages for the first page only
			val messages = if (offset == 0) ModelCache.getSortedMessages(conversationId, refresh = true) else ArrayList<Message>()

			uiThread {

				if (messages.isNotEmpty())
					listener.onItemsAdded(messages)
				else
					listener.onError2(null)
			}
		}
	}

	override fun onResponse(call: Call<ListResponse<Message>>?, response: Response<ListResponse<Message>>?) {

		if (response?.isSuccessful == true) {

			// A missing body or data list becomes an empty list, so the cache update and the
			// listener still run.
			val messages = response.body()?.data as List<Message>? ?: emptyList()
			ModelCache.replaceConversationMessages(messages, conversationId, (offset == 0))
			ServerRepository.removeSentMessages(conversationId, messages)

			listener.onItemsReplaced(messages)
			if (offset == 0) ModelCache.fetchMessagesAsync(conversationId, listener, extra)

		} else {

			doAsync {

				// The error body is parsed only when this fallback is empty. For example, an error
				// at offset 20 always takes that path.
				val posts = if (offset == 0) ModelCache.getSortedMessages(conversationId, refresh = true) else ArrayList<Message>()

				uiThread {

					if (posts.isNotEmpty())
						listener.onItemsAdded(posts)
					else {

						val body = response?.errorBody()?.string()
						val message = ServerManager.requestApi(body)

						if (message != null)
							listener.onError2(message.message)
						else
							listener.onError2(null)
					}
				}
			}

		}
	}
}
