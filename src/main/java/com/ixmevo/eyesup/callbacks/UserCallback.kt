/*
 * Returns a user from a successful reply and caches it through ModelCache.saveUserWithDelay.
 * Errors report the parsed server message or null; transport failures always report null.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCallback(private val callback: ResultCallback<User?>) : Callback<SingleResponse<User?>?> {

    override fun onResponse(call: Call<SingleResponse<User?>?>?, response: Response<SingleResponse<User?>?>?) {
        if (response != null && response.isSuccessful) {
            val user = response.body()?.data
            // The user is saved before the caller is told, and a null data field is passed to both
            // unchanged.
            ModelCache.saveUserWithDelay(user)
            callback.onResult(user)
        } else {
            ServerManager.requestApi(response?.errorBody()?.string())?.let {
                callback.onError2(it.message)
            } ?: callback.onError2(null)
        }
    }

    override fun onFailure(call: Call<SingleResponse<User?>?>?, t: Throwable?) {
        callback.onError2(null)
    }
}
