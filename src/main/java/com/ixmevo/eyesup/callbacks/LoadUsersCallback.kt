/*
 * Retrofit callback that delivers a user list to a ListChangeListener. A successful response
 * replaces the listener's items with the returned users sorted by fullName. An unsuccessful
 * response falls back to adding cached users. Only when the cache is empty does it parse the error
 * body and report onError2. A network failure reports onError2(null) first and then still adds any
 * cached users.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoadUsersCallback(private val callback: Callbacks.ListChangeListener<User>) : Callback<ListResponse<User>> {

    override fun onFailure(call: Call<ListResponse<User>>?, t: Throwable?) {
        // The error is sent before the cache fallback, so the listener may get onError2 and then
        // onItemsAdded for the same request.
        callback.onError2(null)
        val users: MutableList<User> = ModelCache.instance.getUsers().toMutableList()
        if (users.isNotEmpty()) {
            callback.onItemsAdded(users.sortedWith(LoadUsersNameComparator()))
        }
    }

    override fun onResponse(call: Call<ListResponse<User>>?, response: Response<ListResponse<User>>?) {
        if (response != null && response.isSuccessful) {
            val users: MutableList<User>? = response.body()?.data
            // A missing body or data field passes null to onItemsReplaced rather than an empty
            // list.
            callback.onItemsReplaced(users?.sortedWith(LoadUsersSuccessComparator()))
        } else {
            val users: MutableList<User> = ModelCache.instance.getUsers().toMutableList()
            if (users.isNotEmpty()) {
                callback.onItemsAdded(users.sortedWith(LoadUsersFallbackComparator()))
            } else {
                val errorString: String? = response?.errorBody()?.string()
                val error: BaseResponse? = ServerManager.instance.requestApi(errorString)
                if (error != null) callback.onError2(error.message) else callback.onError2(null)
            }
        }
    }

    class LoadUsersNameComparator : Comparator<User> {
        /**
         * All three comparators order by fullName in ascending order, with null names placed first
         * by compareValues.
         */
        override fun compare(first: User, second: User): Int = compareValues(first.fullName, second.fullName)
    }

    class LoadUsersSuccessComparator : Comparator<User> {
        override fun compare(first: User, second: User): Int = compareValues(first.fullName, second.fullName)
    }

    class LoadUsersFallbackComparator : Comparator<User> {
        override fun compare(first: User, second: User): Int = compareValues(first.fullName, second.fullName)
    }
}
