/*
 * Handles a user-update call. After a 2xx response it deletes the cached profile and cover photo
 * files named in the UpdateUser request from the "images" and "compress" folders. It then saves
 * the returned user with ModelCache.saveUserWithDelay and sets it on the current device from
 * ServerRepository before calling onResult. A transport failure or an error response goes to
 * onError2.
 */
package com.ixmevo.eyesup.callbacks

import android.content.Context
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.request.UpdateUser
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.utils.FileCacheUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserUpdateCallback(private val user: UpdateUser, private val context: Context, val callback: Callbacks.ResultCallback<User>) : Callback<SingleResponse<User>> {
    override fun onFailure(call: Call<SingleResponse<User>>?, t: Throwable?) {
        callback.onError2(null)
    }

    override fun onResponse(call: Call<SingleResponse<User>>?, response: Response<SingleResponse<User>>?) {
        if (response != null && response.isSuccessful) {
            // Each photo is cleared only when the request carried a value for it, so a request
            // changing only the cover photo leaves the profile files alone.
            if (user.profilePhotoUrl != null) {
                FileCacheUtils.INSTANCE.deleteFileInFolder(context, (user.profilePhotoUrl)!!, "images")
                FileCacheUtils.INSTANCE.deleteFileInFolder(context, (user.profilePhotoUrl)!!, "compress")
            }
            if (user.coverPhotoUrl != null) {
                FileCacheUtils.INSTANCE.deleteFileInFolder(context, (user.coverPhotoUrl)!!, "images")
                FileCacheUtils.INSTANCE.deleteFileInFolder(context, (user.coverPhotoUrl)!!, "compress")
            }
            val newUser = response.body()?.data
            // With a null body or null data, the cache and device are left unchanged, yet onResult
            // is still called with null below.
            if (newUser != null) {
                ModelCache.instance.saveUserWithDelay(newUser)
                // When getCurrentDevice returns null, this assignment is skipped and only the
                // cache is updated.
                ServerRepository.getCurrentDevice()?.user = newUser
            }
            callback.onResult(newUser)
        } else {
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError2(errorResponse.message)
            } else {
                callback.onError2(null)
            }
        }
    }
}
