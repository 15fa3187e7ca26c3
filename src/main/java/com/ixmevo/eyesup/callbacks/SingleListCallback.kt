/*
 * Retrofit callback that, on a successful response, caches any returned users and passes the list
 * (possibly null) to onResult. A network failure reports onError2(null). An unsuccessful response
 * calls neither onResult nor onError2.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SingleListCallback(private val callback: Callbacks.ResultCallback<MutableList<User>?>) : Callback<SingleResponse<MutableList<User>>> {

    override fun onFailure(call: Call<SingleResponse<MutableList<User>>>?, t: Throwable?) {
        callback.onError2(null)
    }

    override fun onResponse(call: Call<SingleResponse<MutableList<User>>>?, response: Response<SingleResponse<MutableList<User>>>?) {
        if (response != null && response.isSuccessful) {
            val users: MutableList<User>? = response.body()?.data
            // Null data skips the cache write but is still delivered as the result.
            if (users != null) ModelCache.instance.saveUsersWithDelay(users)
            callback.onResult(users)
        }
    }
}
