/*
 * Callback for BaseResponse calls whose outcome nobody needs: both onFailure and onResponse do
 * nothing, so success and every error are silently dropped.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.response.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SilentCallback : Callback<BaseResponse> {
    override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {}

    override fun onResponse(call: Call<BaseResponse>?, response: Response<BaseResponse>?) {

    }
}
