/*
 * Fire-and-forget callback for BaseResponse calls: failures are ignored, and a response changes no
 * state and notifies no one.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.response.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StatusCheckCallback : Callback<BaseResponse> {
    override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {}

    override fun onResponse(call: Call<BaseResponse>?, response: Response<BaseResponse>?) {
        // The result is not used
        response?.isSuccessful
    }
}
