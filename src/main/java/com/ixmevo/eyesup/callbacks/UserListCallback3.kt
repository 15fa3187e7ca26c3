/*
 * Routes a page of Users from a Retrofit ListResponse to a ListChangeListener, calling
 * onItemsPaged with the page for a PagedListChangeListener and onItemsReplaced otherwise.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserListCallback3(private val callback: Callbacks.ListChangeListener<User>, private val page: Int?) : Callback<ListResponse<User>> {

    override fun onResponse(call: Call<ListResponse<User>>, response: Response<ListResponse<User>>?) {
        if (response != null && response.isSuccessful) {
            // A missing body or data list is passed along as null, not as an error or an empty
            // list.
            val list = response.body()?.data
            if (callback is Callbacks.PagedListChangeListener) {
                callback.onItemsPaged(list, page)
            } else {
                callback.onItemsReplaced(list)
            }
        } else {
            // Null or failed responses reach here; the error body text goes to requestApi, and if
            // an object comes back its message is sent through onError2.
            val response2 = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (response2 != null) {
                callback.onError2(response2.message)
            } else {
                callback.onError2(null)
            }
        }
    }

    override fun onFailure(call: Call<ListResponse<User>>?, t: Throwable?) {
        callback.onError2(null)
    }
}
