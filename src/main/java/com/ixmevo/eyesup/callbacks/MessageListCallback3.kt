/*
 * Loads the messages of one conversation into a list listener, with ModelCache as the fallback. A
 * successful response is added to the cache and replaces the listener's items. On a failure or a
 * non-success status, offset 0 builds a cached list off the main thread and delivers it on the UI
 * thread through onItemsAdded. Later offsets report onError2 instead.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.callbacks.Callbacks.ListChangeListener
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageListCallback3(val listener: ListChangeListener<Message>, val offset: Int, val conversationId: String) : Callback<ListResponse<Message>>
{
    override fun onFailure(call: Call<ListResponse<Message>>?, error: Throwable?)
    {
        doAsync {
            // Cached messages are kept only if they are not deleted, have type 2, and have a
            // deliveryStatus that is neither 2 nor -1. They are then ordered newest first.
            var cachedItems = if (offset == 0) {
                ModelCache.instance.getSortedMessages(conversationId).filter {
                    !it.isDeleted && it.type == 2 && it.deliveryStatus != 2 && it.deliveryStatus != -1
                }.sortedWith(MessageCreatedAtDescComparator())
            } else {
                emptyList()
            }
            uiThread {
                if (cachedItems.isNotEmpty()) {
                    listener.onItemsAdded(cachedItems)
                } else {
                    // A transport failure with no cached messages passes no message.
                    listener.onError2(null)
                }
            }
        }
    }

    override fun onResponse(call: Call<ListResponse<Message>>?, response: Response<ListResponse<Message>>?)
    {
        if (response != null && response.isSuccessful)
        {
            val messages = response.body()?.data
            // A null data list is cached as an empty list, but onItemsReplaced still receives the
            // original value, which may be null.
            ModelCache.instance.addMessages(messages?.toList() ?: emptyList<Message>())
            listener.onItemsReplaced(messages)
        }
        else
        {
            doAsync {
                var cachedItems = if (offset == 0)
                {
                    ModelCache.instance.getSortedMessages(conversationId).filter {
                        !it.isDeleted && it.type == 2 && it.deliveryStatus != 2 && it.deliveryStatus != -1
                    }.sortedWith(MessageCreatedAtDescFallbackComparator())
                }
                else
                    emptyList()
                uiThread {
                    if (cachedItems.isNotEmpty())
                        listener.onItemsAdded(cachedItems)
                    else
                    {
                        // A failure with no usable cache reports the message that requestApi
                        // returns for the error body.
                        response?.errorBody()?.string().let { errData ->
                            listener.onError2(ServerManager.instance.requestApi(errData)?.message)
                        }
                    }
                }
            }
        }
    }
}
