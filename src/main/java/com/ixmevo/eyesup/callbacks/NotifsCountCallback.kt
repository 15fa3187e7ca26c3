/*
 * Delivers the NotifsCount payload of a Retrofit response to a ResultCallback, and calls onError2
 * with no message when the call fails at the network level.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.data.NotifsCount
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotifsCountCallback(

	private val listener: Callbacks.ResultCallback<NotifsCount>

): Callback<SingleResponse<NotifsCount>> {

	override fun onFailure(call: Call<SingleResponse<NotifsCount>>?, t: Throwable?) {

		listener.onError2(null)
	}

	override fun onResponse(call: Call<SingleResponse<NotifsCount>>?, response: Response<SingleResponse<NotifsCount>>?) {

		// onResult fires only for a non-null body and data, whatever the HTTP status.
		response?.body()?.data?.let {

			listener.onResult(it)
		}

	}
}
