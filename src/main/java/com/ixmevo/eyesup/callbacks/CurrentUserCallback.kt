/*
 * Fetches the signed-in user and keeps the cached copy in step. A successful reply saves the user
 * to ModelCache without forcing a flag, and attaches it to the current device record. On a
 * rejected reply or a transport failure, it falls back to ServerRepository.getCurrentUser(), so
 * the caller still gets a locally known user. An error is reported only when no local user exists.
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

class CurrentUserCallback(private val callback: ResultCallback<User?>) : Callback<SingleResponse<User?>> {

    override fun onResponse(call: Call<SingleResponse<User?>?>?, response: Response<SingleResponse<User?>?>?) {
        val user = if (response != null && response.isSuccessful) {
            val user = response.body()?.data
            ModelCache.saveUserWithDelay(response.body()?.data, false)
            ModelCache.getCurrentDevice()?.user = user
            user
        } else {
            // Fall back to the locally known user; report the server error only when there is none
            ServerRepository.getCurrentUser() ?: run {
                ServerManager.requestApi(response?.errorBody()?.string())?.let {
                    callback.onError2(it.message)
                    // The return leaves onResponse, so the final onResult is skipped once an error
                    // has been reported.
                    return
                } ?: run {
                    callback.onError2(null)
                    return
                }
            }
        }
        callback.onResult(user)
    }

    override fun onFailure(call: Call<SingleResponse<User?>?>?, t: Throwable?) {
        ServerRepository.getCurrentUser()?.let {
            callback.onResult(it)
        } ?: run {
            callback.onError2(null)
        }
    }
}
