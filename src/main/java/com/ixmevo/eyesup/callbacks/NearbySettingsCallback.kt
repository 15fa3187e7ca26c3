/*
 * Delivers the NearbySettings payload of a Retrofit response to a ResultCallback; a network-level
 * failure calls onError2 with no message.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.data.NearbySettings
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NearbySettingsCallback(

	private val listener: Callbacks.ResultCallback<NearbySettings>

): Callback<SingleResponse<NearbySettings>> {

	override fun onFailure(call: Call<SingleResponse<NearbySettings>>?, t: Throwable?) {

		listener.onError2(null)
	}

	override fun onResponse(call: Call<SingleResponse<NearbySettings>>?, response: Response<SingleResponse<NearbySettings>>?) {

		// onResult fires only when both the body and its data are non-null, whatever the HTTP
		// status.
		response?.body()?.data?.let {

			listener.onResult(it)
		}

	}
}
