/*
 * Loads one page of posts for a feed type. Before the request is enqueued, it reads a cached
 * fallback list chosen by feedType. On success, each returned post is flagged for the friends feed
 * (type 0) or the discover feed (type 1), the matching cached feed is pruned on page 0, the posts
 * are saved, and the listener gets onItemsReplaced. On a failure or an unsuccessful response,
 * cached posts are filtered by feed type and sent through onItemsAdded. When nothing is left to
 * send, the listener gets onError2.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.utils.StringHelper
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostLoader(private val feedType: Int, private val ownerId: String,
                 private val page: Int,
                 private val listener: Callbacks.ListChangeListener<Post>,
    private val requestCall: Call<ListResponse<Post>>) : (AnkoAsyncContext<ServerRepository>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<ServerRepository>) {
        // The fallback list is fetched once here, in the async context before enqueueing, and both
        // callbacks below reuse it. Type 2 and every other type search the cache by ownerId.
        val posts = when (feedType) {
            0 -> ModelCache.instance.getFriendPosts()
            1 -> ModelCache.instance.getDiscoverPosts()
            2 -> ModelCache.instance.searchPosts(ownerId)
            else -> ModelCache.instance.searchPostsOrEmpty(ownerId)
        }
        context.uiThread {
            requestCall.enqueue(object : Callback<ListResponse<Post>> {
                override fun onFailure(call: Call<ListResponse<Post>>?, t: Throwable?) {
                    // A cancelled call gets no listener callback at all, not even an error.
                    if (call != null && !call.isCanceled) {
                        if (posts.isNotEmpty()) {
                            // Friend and discover feeds use this branch only on page 0. On later
                            // pages they fall through to the tagged-user filter in the else
                            // branch.
                            if (page == 0 && (feedType == 1 || feedType == 0)) {
                                listener.onItemsAdded(StringHelper.filterPostsWithId(posts))
                            } else if (feedType == 2) {
                                listener.onItemsAdded(
                                        StringHelper.filterPostsWithId(posts.filter {
                                            it.ownerId == ownerId
                                        }))
                            } else {
                                // This keeps posts in which ownerId is among the tagged users. The
                                // contains check uses a new User(ownerId) as the probe, and the
                                // result is not passed through filterPostsWithId.
                                val mPosts = posts
                                        .filter {
                                            it.taggedUsers.isNotEmpty() &&
                                                    it.taggedUsers.contains(User(ownerId))
                                        }
                                // Here an empty filtered list reports an error. The matching
                                // branch in onResponse passes an empty list on through
                                // onItemsAdded instead.
                                if (mPosts.isNotEmpty())
                                    listener.onItemsAdded(mPosts)
                                else
                                    listener.onError2(null)
                            }
                        } else
                            listener.onError2(null)
                    }
                }

                override fun onResponse(call: Call<ListResponse<Post>>?, response: Response<ListResponse<Post>>?) {
                    if (response != null && response.isSuccessful) {
                        val items = response.body()?.data
                        if (!items.isNullOrEmpty()) {
                            // The flags are set as the string "true". Feed types other than 0 and
                            // 1 get no flag.
                            for (item in items) {
                                when (feedType) {
                                    0 -> item.showInFriends = "true"
                                    1 -> item.showInDiscover = "true"
                                }
                            }
                            // Pruning runs only when the first page has data, so an empty first
                            // page leaves the cached feed untouched. It also runs before
                            // savePosts.
                            if (page == 0) {
                                when {
                                    feedType == 1 -> ModelCache.instance.pruneDiscoverPosts()
                                    feedType == 0 -> ModelCache.instance.pruneFriendPosts()
                                }
                            }
                            ModelCache.instance.savePosts(items)
                        }
                        // A successful response with a missing or empty body still replaces the
                        // list, using an empty list.
                        listener.onItemsReplaced(items ?: emptyList())
                    } else {
                        // This is the same fallback as in onFailure, except that there is no
                        // cancellation check and an empty tagged-user result is still sent as
                        // items.
                        if (posts.isNotEmpty()) {
                            if (page == 0 && (feedType == 1 || feedType == 0))
                                listener.onItemsAdded(StringHelper.filterPostsWithId(posts))
                            else if (feedType == 2)
                                listener.onItemsAdded(
                                        StringHelper.filterPostsWithId(posts.filter {
                                            it.ownerId == ownerId
                                        }))
                            else
                                listener.onItemsAdded(
                                        posts.filter {
                                            it.taggedUsers.isNotEmpty() &&
                                                    it.taggedUsers.contains(User(ownerId))
                                        })
                        } else
                            ServerManager.instance.requestApi(response?.errorBody()?.string())?.run {
                                listener.onError2(message)
                            } ?: listener.onError2(null)
                    }
                }
            })
        }
    }
}
