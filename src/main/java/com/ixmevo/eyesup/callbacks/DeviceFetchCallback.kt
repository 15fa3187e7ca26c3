/*
 * Handles a call that returns a Device. On a 2xx response it stores the device through
 * UserFacade.saveDevice before calling onResult, so the saved device is already updated when the
 * caller is notified. A transport failure or an error response goes to onError2, with the server's
 * message when requestApi yields one.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.Device
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.repository.UserFacade
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceFetchCallback(val callback: Callbacks.ResultCallback<Device>) : Callback<SingleResponse<Device>> {

    override fun onResponse(call: Call<SingleResponse<Device>>?, response: Response<SingleResponse<Device>>?) {
        if (response != null && response.isSuccessful) {
            val device = response.body()?.data as Device
            UserFacade.INSTANCE.saveDevice(device)
            callback.onResult(device)
        } else {
            // Error branch: the raw error body is passed to requestApi, and its message is
            // forwarded when that returns an object.
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError2(errorResponse.message)
            } else {
                callback.onError2(null)
            }
        }
    }

    override fun onFailure(call: Call<SingleResponse<Device>>?, t: Throwable?) {
        callback.onError2(null)
    }
}
