/*
 * On a 2xx response, replaces a list listener's items with the users from a ListResponse through
 * onItemsReplaced. A transport failure passes the throwable's own message. With a null listener,
 * every notification is skipped.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserListCallback2(val callback: Callbacks.ListChangeListener<User>?) : Callback<ListResponse<User>> {
    override fun onFailure(call: Call<ListResponse<User>>?, t: Throwable?) {
        callback?.onError2(t?.message)
    }

    override fun onResponse(call: Call<ListResponse<User>>?, response: Response<ListResponse<User>>?) {
        if (response != null && response.isSuccessful) {
            callback?.onItemsReplaced(response.body()?.data)
        } else {
            // No separate null branch is needed: a null requestApi result gives onError2(null)
            // through the safe call.
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            callback?.onError2(errorResponse?.message)
        }
    }
}
