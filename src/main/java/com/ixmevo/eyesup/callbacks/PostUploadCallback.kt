/*
 * Finishes uploading a locally drafted post. On success it deletes the local copy, keyed by the
 * request's localId, from ModelCache, and removes each attached image from the "images" cache
 * folder before signalling completion. On failure the draft and its files stay in place. The
 * caller then gets the parsed server message or the Throwable's message.
 */
package com.ixmevo.eyesup.callbacks

import android.content.Context
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.callbacks.Callbacks.CompletionCallback
import com.ixmevo.eyesup.models.repository.request.PostRequest
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.utils.FileCacheUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PostUploadCallback(private val request: PostRequest,
                         private val context: Context,
                         private val callback: CompletionCallback) : Callback<BaseResponse?> {

    override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
        if (response != null && response.isSuccessful) {
            ModelCache.deletePost(request.localId ?: "")
            // The request's images list must be non-null here, or the !! throws before onComplete
            // is reached.
            for (image in request.images!!)
                FileCacheUtils.INSTANCE.deleteFileInFolder(context, image, "images")
            callback.onComplete()
        } else {
            ServerManager.requestApi(response?.errorBody()?.string())?.let {
                callback.onError(it.message)
            } ?: callback.onError(null)
        }
    }

    override fun onFailure(call: Call<BaseResponse?>?, t: Throwable) {
        callback.onError(t.message)
    }
}
