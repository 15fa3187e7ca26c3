/*
 * Reports the outcome of a like request for a Post to a ResultCallback and, on success, saves that
 * same post object to ModelCache.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostLikeCallback(private val callback: Callbacks.ResultCallback<Post>, private val post: Post) : Callback<BaseResponse> {

    override fun onResponse(call: Call<BaseResponse>?, response: Response<BaseResponse>?) {
        if (response != null && response.isSuccessful) {
            callback.onResult(post)
            ModelCache.instance.savePost(post)
        } else {
            // Here the error text is the HTTP reason phrase, not a message obtained from the error
            // body through requestApi.
            callback.onError2(response?.message())
        }
    }

    override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {
        callback.onError2(null)
    }
}
