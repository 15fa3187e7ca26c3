/*
 * Accepts a BaseResponse call's response or failure and does nothing with either, so a request can
 * be enqueued without any handling of its result.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.response.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EmptyCallback : Callback<BaseResponse> {

    override fun onResponse(call: Call<BaseResponse>?, response: Response<BaseResponse>?) {
        //do nothing
    }

    override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {
        //do nothing
    }
}
