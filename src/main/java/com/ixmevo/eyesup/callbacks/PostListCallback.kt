/*
 * Receives a page of Posts, caches them in ModelCache and passes them to a ListCallback, or
 * reports an error text when the request fails.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostListCallback(private val callback: Callbacks.ListCallback<Post>) : Callback<ListResponse<Post>> {

    override fun onResponse(call: Call<ListResponse<Post>>, response: Response<ListResponse<Post>>?) {
        if (response != null && response.isSuccessful) {
            // A missing body or data is delivered as an empty list.
            val list = response.body()?.data as List<Post>? ?: emptyList()
            // Saving happens before onSuccess runs, and an empty list is still handed to
            // savePosts.
            ModelCache.instance.savePosts(list)
            callback.onSuccess(list)
        } else {
            // For a null or failed response, requestApi gets the error body text; if it returns an
            // object, that object's message becomes the error.
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError(errorResponse.message)
            } else {
                callback.onError(null)
            }
        }
    }

    override fun onFailure(call: Call<ListResponse<Post>>?, t: Throwable?) {
        callback.onError(null)
    }
}
