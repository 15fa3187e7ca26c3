/*
 * Handles the network fetch of one conversation and falls back to the cache. A successful response
 * is saved to ModelCache and delivered. On a transport failure or a non-success status, the active
 * cached copy for conversationId is looked up on a background thread. If one is found, it is
 * delivered on the UI thread as if it were fresh, so the caller sees onError2 only when no cached
 * copy exists.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConversationCallback3(val callback: ResultCallback<Conversation>, private val conversationId: String): Callback<SingleResponse<Conversation>> {
    override fun onFailure(call: Call<SingleResponse<Conversation>>?, error: Throwable?) {
        doAsync {
            // The cache is read off the main thread, and uiThread posts the result back so the
            // callback runs on the UI thread.
            val cachedItem = ModelCache.instance.getActiveConversation(conversationId)
            uiThread {
                if (cachedItem != null)
                    callback.onResult(cachedItem)
                else
                    callback.onError2(error?.message)
            }
        }
    }

    override fun onResponse(call: Call<SingleResponse<Conversation>>?, response: Response<SingleResponse<Conversation>>?) {
        if (response != null && response.isSuccessful) {
            val conversation = response.body()?.data
            // The body's data may be null, and it is passed to saveConversation and onResult
            // unchanged.
            ModelCache.instance.saveConversation(conversation)
            callback.onResult(conversation)
        }
        else {
            doAsync {
                val cachedItem = ModelCache.instance.getActiveConversation(conversationId)
                uiThread {
                    if (cachedItem != null)
                        callback.onResult(cachedItem)
                    else {
                        // The error text is the message that requestApi returns for the error
                        // body.
                        response?.errorBody()?.string().let { errorData ->
                            val res = ServerManager.instance.requestApi(errorData)
                            callback.onError2(res?.message)
                        }
                    }
                }
            }
        }
    }
}
