/*
 * Fetches one user's profile and falls back to the cached user for userId when the network cannot
 * supply it. A transport failure or an unsuccessful response returns the cached user through
 * onResult if one exists; otherwise it reports onError2. A user from a successful response is
 * saved to the cache before it is reported.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserProfileCallback(private val callback: Callbacks.ResultCallback<User>,
                          private val userId: String) : Callback<SingleResponse<User>> {

    override fun onFailure(call: Call<SingleResponse<User>>?, t: Throwable?) {
        // Transport failures never carry a message; only onResponse asks the server manager for
        // one.
        val user = ModelCache.instance.getUserById(userId)
        if (user != null)
            callback.onResult(user)
        else
            callback.onError2(null)
    }

    override fun onResponse(call: Call<SingleResponse<User>>?, response: Response<SingleResponse<User>>?) {
        if (response != null && response.isSuccessful) {
            val user = response.body()?.data
            // A successful response without a user reports an error.
            if (user != null) {
                // The cache is written before onResult, so the cache already holds this user by
                // the time the callback runs.
                ModelCache.instance.saveUserWithDelay(user, false)
                callback.onResult(user)
            } else {
                callback.onError2(null)
            }
        } else {
            // The cache is checked before the error body is read, so a cached user hides any
            // server error message.
            val mUser = ModelCache.instance.getUserById(userId)
            if (mUser != null)
                callback.onResult(mUser)
            else
                ServerManager.instance.requestApi(response?.errorBody()?.string())?.run {
                    callback.onError2(message)
                } ?: callback.onError2(null)
        }
    }
}
