/*
 * Handles the server's reply to blocking or unblocking one user. On success it sets the user's
 * isBlocked flag to the requested value and saves the user to ModelCache. It also refreshes any
 * cached search suggestion for that user, then returns the user through the ResultCallback. An
 * HTTP error or a transport failure goes to onError2 instead.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import java.util.Date
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BlockUserCallback(private val user: User,
                        private val blocked: Boolean,
                        private val callback: ResultCallback<User>) : Callback<BaseResponse?> {

    override fun onResponse(call: Call<BaseResponse?>?, response: Response<BaseResponse?>?) {
        if (response != null && response.isSuccessful) {
            user.isBlocked = blocked
            ModelCache.saveUserWithDelay(user)
            ModelCache.getSearchSuggestionForUser(user._id ?: "")?.let {
                it.user = user
                // The suggestion gets the updated user and a fresh createdAt, held as
                // Date.toString() text, before it is saved again.
                it.createdAt = Date().toString()
                ModelCache.saveSearchSuggestion(it)
            }
            callback.onResult(user)
        } else {
            // If ServerManager.requestApi can parse the error body, the server's message is passed
            // on; otherwise null is.
            ServerManager.requestApi(response?.errorBody()?.string())?.let {
                callback.onError2(it.message)
            } ?: callback.onError2(null)
        }
    }

    override fun onFailure(call: Call<BaseResponse?>?, t: Throwable?) {
        callback.onError2(null)
    }
}
