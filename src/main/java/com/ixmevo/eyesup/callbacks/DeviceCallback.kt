/*
 * Returns the Device from a successful reply, or an error message otherwise. If both the HTTP
 * status message and the parsed server message read "Unauthorized", ignoring case, the caller
 * receives "renew" instead of the server's text.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.models.data.Device
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceCallback(private val callback: ResultCallback<Device>) : Callback<SingleResponse<Device?>> {

    override fun onResponse(call: Call<SingleResponse<Device?>?>?, response: Response<SingleResponse<Device?>?>?) {
        if (response != null && response.isSuccessful) {
            callback.onResult(response.body()?.data as Device)
        } else {
            ServerManager.requestApi(response?.errorBody()?.string())?.let {
                // When both the HTTP status and the server error say Unauthorized, ask for a renewal
                val msg = if (response?.message().equals("Unauthorized", ignoreCase = true) &&
                        it.message.equals("Unauthorized", ignoreCase = true)) "renew"
                else it.message
                // For example, status "Unauthorized" with server message "unauthorized" gives
                // "renew", while status "Forbidden" with "Unauthorized" passes "Unauthorized"
                // through.
                callback.onError2(msg)
            } ?: callback.onError2(null)
        }
    }

    override fun onFailure(call: Call<SingleResponse<Device?>?>?, t: Throwable?) {
        callback.onError2(null)
    }
}
