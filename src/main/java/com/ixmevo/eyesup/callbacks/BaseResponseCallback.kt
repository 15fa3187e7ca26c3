/*
 * Retrofit callback for a request about one conversation. A successful response removes that
 * conversation from ModelCache and then calls onComplete. Otherwise the error body is parsed by
 * ServerManager.requestApi and its message is reported, or null if nothing parsed.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BaseResponseCallback(private val conversationId: String,
                           private val callback: Callbacks.CompletionCallback?) : Callback<BaseResponse> {

    override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {
        // A network failure carries no server message, so the error is always null here.
        callback?.onError(null)
    }

    override fun onResponse(call: Call<BaseResponse>?, response: Response<BaseResponse>?) {
        if (response != null && response.isSuccessful) {
            // The cache entry is deleted before onComplete runs, so the cache no longer holds the
            // conversation when the caller is told.
            ModelCache.instance.deleteConversation(conversationId)
            callback?.onComplete()
        } else {
            val errorString: String? = response?.errorBody()?.string()
            val error: BaseResponse? = ServerManager.instance.requestApi(errorString)
            if (error != null) callback?.onError(error.message) else callback?.onError(null)
        }
    }
}
