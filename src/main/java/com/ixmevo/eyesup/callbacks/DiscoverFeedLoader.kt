/*
 * Enqueues a prepared discover-feed request from the UI thread and sends its result to the reply
 * callback, using the model cache both as a store and as a fallback. A successful response tags
 * each item with a filter key built as prefix, a dash, then type, saves the items and reports them
 * through onUpdated. A failed or unsuccessful request for page 0 that was not cancelled instead
 * reports the cached items with a matching key through onSuccess. In every other case onError is
 * called, with a message from the server manager or with null.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.DiscoverFeed
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DiscoverFeedLoader(private val filterPrefix: String, private val filterType: Int,
                         private val page: Int, private val callback: Callbacks.ReplyCallback<DiscoverFeed>,
    private val requestCall: Call<ListResponse<DiscoverFeed>>) : (AnkoAsyncContext<ServerRepository>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<ServerRepository>) {
        context.uiThread {
            requestCall.enqueue(object : Callback<ListResponse<DiscoverFeed>> {
                override fun onFailure(call: Call<ListResponse<DiscoverFeed>>?, t: Throwable?) {
                    // Only the first page falls back to the cache. A cancelled call or a later
                    // page reports onError(null). Example: filterPrefix "discover" with filterType
                    // 2 selects cached items whose filter is "discover-2".
                    if (page == 0 && call != null && !call.isCanceled) {
                        val list = ModelCache.instance.getDiscoverFeeds()
                                .filter {
                                    it.filter == "$filterPrefix-$filterType"
                                }
                        callback.onSuccess(list, page, filterPrefix, filterType)
                    } else
                        callback.onError(null)
                }

                override fun onResponse(call: Call<ListResponse<DiscoverFeed>>?,
                                        response: Response<ListResponse<DiscoverFeed>>?) {
                    if (response != null && response.isSuccessful) {
                        val list = response.body()?.data
                        if (!list.isNullOrEmpty()) {
                            // The key is stamped before saving so that the fallback above can find
                            // these items again. The second argument to saveDiscoverFeeds is true
                            // only for page 0.
                            list?.forEach { it.filter = "$filterPrefix-$filterType" }
                            ModelCache.instance.saveDiscoverFeeds(list, page == 0)
                        }
                        // A successful response with no data still reports onUpdated, with an
                        // empty list.
                        callback.onUpdated(list ?: emptyList(), page, filterPrefix, filterType)
                    } else {
                        if (page == 0 && call != null && !call.isCanceled) {
                            val list = ModelCache.instance.getDiscoverFeeds()
                                    .filter {
                                        it.filter == "$filterPrefix-$filterType"
                                    }
                            callback.onSuccess(list, page, filterPrefix, filterType)
                        } else
                            ServerManager.instance.requestApi(response?.errorBody()?.string())?.run {
                                callback.onError(message)
                            } ?: callback.onError(null)
                    }
                }
            })
        }
    }
}
