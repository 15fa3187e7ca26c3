/*
 * Passes a fetched user list to a list listener, sorted with UserFullNameComparator, replacing its
 * current items. Transport failures report onError2 without a message. Non-success statuses report
 * the message that requestApi returns for the error body.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.callbacks.Callbacks.ListChangeListener
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserListCallback5(val listener: ListChangeListener<User>) : Callback<ListResponse<User>> {
    override fun onFailure(call: Call<ListResponse<User>>?, error: Throwable?) {
        listener.onError2(null)
    }

    override fun onResponse(call: Call<ListResponse<User>>?, response: Response<ListResponse<User>>?) {
        if (response != null && response.isSuccessful) {
            // If the body or its data is missing, the safe calls skip sorting and onItemsReplaced
            // receives null.
            listener.onItemsReplaced( response.body()?.data?.sortedWith(UserFullNameComparator()))
        }
        else {
            response?.errorBody()?.string().let { errorData ->
                listener.onError2(ServerManager.instance.requestApi(errorData)?.message)
            }
        }
    }
}
