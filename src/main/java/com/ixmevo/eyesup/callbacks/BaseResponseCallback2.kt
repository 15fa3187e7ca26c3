/*
 * Adapts a Retrofit call whose body is ignored to a completion listener: a successful HTTP status
 * calls onComplete, while a network failure or an error status calls onError with a message or
 * null.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BaseResponseCallback2(

	private val listener: Callbacks.CompletionCallback

): Callback<BaseResponse> {
	override fun onFailure(call: Call<BaseResponse>?, e: Throwable?) {

		listener.onError(e?.message)
	}

	override fun onResponse(call: Call<BaseResponse>?, response: Response<BaseResponse>?) {

		if (response?.isSuccessful == true) {

			listener.onComplete()

		} else {

			// The error body is read as a string and parsed by ServerManager.requestApi; if that
			// yields nothing, onError gets null.
			val raw = response?.errorBody()?.string()
			val message = ServerManager.requestApi(raw)

			if (message != null)
				listener.onError(message.message)
			else
				listener.onError(null)
		}
	}

}
