/*
 * Applies a post's notification mute setting once the server accepts it. The caller gets true
 * first; then the post's notificationsMuted flag is set to the requested value and the post is
 * saved to ModelCache.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostMuteCallback(private val callback: ResultCallback<Boolean?>,
                       private val post: Post,
                       private val value: Boolean) : Callback<BaseResponse?> {

    override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
        if (response != null && response.isSuccessful) {
            callback.onResult(true)
            post.notificationsMuted = value
            ModelCache.savePost(post)
        } else {
            // Errors report the HTTP status message, not a parsed error body.
            callback.onError2(response?.message())
        }
    }

    override fun onFailure(call: Call<BaseResponse?>?, t: Throwable?) {
        callback.onError2(null)
    }
}
