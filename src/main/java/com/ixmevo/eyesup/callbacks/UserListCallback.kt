/*
 * Reports a user list through onItemsReplaced, sorted with UserFullNameComparator. Failures go to
 * onError2: null for a transport failure, and for an unsuccessful response the message the server
 * manager derives from the error body, or null.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserListCallback(private val listener: Callbacks.ListChangeListener<User>) : Callback<ListResponse<User>> {
    override fun onFailure(call: Call<ListResponse<User>>?, t: Throwable?) {
        listener.onError2(null)
    }

    override fun onResponse(call: Call<ListResponse<User>>?, response: Response<ListResponse<User>>?) {
        if (response != null && response.isSuccessful) {
            val items = response.body()?.data

            //sort users alphabetically by their full name
            listener.onItemsReplaced(items?.sortedWith(UserFullNameComparator()))
        } else
            ServerManager.instance.requestApi(response?.errorBody()?.string())?.run {
                listener.onError2(message)
            } ?: listener.onError2(null)
    }
}
