/*
 * Handles a device login call with the same success path as a device fetch: save through
 * UserFacade, then onResult. Error responses go to onError2. On a transport failure the caller is
 * told first, then certain failure kinds schedule a server recheck through ServerManager.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.Device
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceLoginCallback(val callback: Callbacks.ResultCallback<Device>) : Callback<SingleResponse<Device>> {

    override fun onResponse(call: Call<SingleResponse<Device>>?, response: Response<SingleResponse<Device>>?) {
        if (response != null && response.isSuccessful) {
            val device = response.body()?.data as Device
            UserFacade.INSTANCE.saveDevice(device)
            callback.onResult(device)
            return
        } else {
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError2(errorResponse.message)
                return
            }
        }
        // Reached only for a null or non-2xx response when requestApi returned null.
        callback.onError2(null)
    }

    override fun onFailure(call: Call<SingleResponse<Device>>?, t: Throwable?) {
        // The caller is notified before any recheck is scheduled; the recheck does not change what
        // the caller receives.
        callback.onError2(null)
        if (t != null) {
            // Matching is by text. An SSL handshake failure whose localized message mentions
            // ExtCertPathValidatorException schedules a recheck tagged "Login". An unknown-host
            // failure schedules one tagged "Login 2". Any other failure schedules nothing.
            if (t.toString().contains("SSLHandshakeException") && t.localizedMessage.contains("ExtCertPathValidatorException")) {
                ServerManager.instance.scheduleRecheck("Login")
            } else if (t.toString().contains("UnknownHostException")) {
                ServerManager.instance.scheduleRecheck("Login 2")
            }
        }
    }
}
