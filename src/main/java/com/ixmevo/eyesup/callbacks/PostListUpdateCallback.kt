/*
 * Handles a BaseResponse call that changes a post. On 2xx it publishes a PostListUpdatedEvent on
 * the default EventBus, then calls onComplete. A transport failure or an error response calls
 * onError. The completion callback is optional: with null, the event is still posted and errors
 * are dropped.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.events.PostListUpdatedEvent
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * postRef is read only when the response arrives, so the event carries whatever post the reference
 * holds at that moment.
 */
class PostListUpdateCallback(private val postRef: Ref.ObjectRef<Post>, private val callback: Callbacks.CompletionCallback?) : Callback<BaseResponse> {
    override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {
        callback?.onError(null)
    }

    override fun onResponse(call: Call<BaseResponse>?, response: Response<BaseResponse>?) {
        if (response != null && response.isSuccessful) {
            // The event is posted before onComplete, so subscribers see the update before the
            // caller is told it finished.
            EventBus.getDefault().post(PostListUpdatedEvent(postRef.element))
            callback?.onComplete()
        } else {
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback?.onError(errorResponse.message)
                return
            }
            callback?.onError(null)
        }
    }
}
