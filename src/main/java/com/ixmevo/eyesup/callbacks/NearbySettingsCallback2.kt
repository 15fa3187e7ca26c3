/*
 * Hands NearbySettings from a Retrofit SingleResponse to a ResultCallback.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.data.NearbySettings
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NearbySettingsCallback2(private val callback: Callbacks.ResultCallback<NearbySettings>) : Callback<SingleResponse<NearbySettings>> {

    override fun onResponse(call: Call<SingleResponse<NearbySettings>>, response: Response<SingleResponse<NearbySettings>>?) {
        // Retrofit's body() is null for non-2xx responses, so this check admits only successful
        // responses that carry data; all other responses make no call on the callback.
        if (response?.body() != null && response.body()?.data != null) {
            callback.onResult(response.body()?.data)
        }
    }

    override fun onFailure(call: Call<SingleResponse<NearbySettings>>?, t: Throwable?) {
        callback.onError2(null)
    }
}
