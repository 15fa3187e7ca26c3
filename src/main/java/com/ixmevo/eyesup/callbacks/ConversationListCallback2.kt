/*
 * Delivers one page of conversations of a given type, starting at offset, to a paged-list
 * callback. Fresh results are saved into ModelCache and appended. When the request fails or
 * returns a non-success status, the first page (offset 0) falls back to the cached valid
 * conversations of the same type. That list is built on a background thread and delivered on the
 * UI thread, while later pages get no cache fallback and report an error.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.callbacks.Callbacks.PagedListCallback
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConversationListCallback2(val type: Int, val offset: Int, val callback: PagedListCallback<Conversation>) : Callback<ListResponse<Conversation>> {
    override fun onFailure(call: Call<ListResponse<Conversation>>?, error: Throwable?) {
        doAsync {
            // Only offset 0 reads the cache. For offset 20, for example, the list stays empty and
            // onError is called with a null message. Duplicates by _id are dropped here.
            var cachedItems = if (offset == 0) {
                ModelCache.instance.getValidConversations().filter {
                    it.type == type
                }.distinctBy {
                    it._id
                }
            } else {
                emptyList()
            }
            uiThread {
                if (cachedItems.isNotEmpty())
                    callback.onSuccess(cachedItems, offset)
                else
                    callback.onError(null, offset)
            }
        }
    }

    override fun onResponse(call: Call<ListResponse<Conversation>>?, response: Response<ListResponse<Conversation>>?) {
        if (response != null && response.isSuccessful)
        {
            // A missing body or data is delivered as an empty page.
            val conversations = response.body()?.data as List<Conversation>? ?: emptyList()
            // The third argument is true only for the first page.
            ModelCache.instance.saveConversations(conversations, type, offset == 0)
            callback.onAppended(conversations, offset)
        }
        else
        {
            doAsync {
                // Unlike the transport-failure path, this cached list is not deduplicated by _id.
                var cachedItems = if (offset == 0) {
                    ModelCache.instance.getValidConversations().filter {
                        it.type == type
                    }
                }
                else
                    emptyList()
                uiThread {
                    if (cachedItems.isNotEmpty())
                        callback.onSuccess(cachedItems, offset)
                    else
                    {
                        // With no cached items, the message that requestApi returns for the error
                        // body is reported along with the offset.
                        response?.errorBody()?.string().let { errData ->
                            val res = ServerManager.instance.requestApi(errData)
                            callback.onError(res?.message, offset)
                        }
                    }
                }
            }
        }
    }
}
