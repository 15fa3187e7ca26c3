/*
 * Retrofit callback that passes the users from a successful response to onResult without writing
 * them to ModelCache. An unsuccessful response has its error body parsed by
 * ServerManager.requestApi and reports the parsed message through onError2, or null when parsing
 * yields nothing. A network failure always reports onError2(null).
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SingleListResultCallback(private val callback: Callbacks.ResultCallback<MutableList<User>?>) : Callback<SingleResponse<MutableList<User>>> {

    override fun onFailure(call: Call<SingleResponse<MutableList<User>>>?, t: Throwable?) {
        callback.onError2(null)
    }

    override fun onResponse(call: Call<SingleResponse<MutableList<User>>>?, response: Response<SingleResponse<MutableList<User>>>?) {
        if (response != null && response.isSuccessful) {
            val users: MutableList<User>? = response.body()?.data
            // A missing body or data field gives a null result here rather than an error.
            callback.onResult(users)
        } else {
            val errorString: String? = response?.errorBody()?.string()
            val error: BaseResponse? = ServerManager.instance.requestApi(errorString)
            if (error != null) callback.onError2(error.message) else callback.onError2(null)
        }
    }
}
