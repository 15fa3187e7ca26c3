/*
 * Forwards one page of suggested users to the paged callback, passing the same page number with
 * every outcome. A successful response goes to onAppended with its data, which may be null. An
 * unsuccessful response reports the message the server manager reads from the error body, or null
 * when it yields nothing.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.data.SuggestedUser
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SuggestedUsersCallback(private val callback: Callbacks.PagedListCallback<SuggestedUser>,
                             private val page: Int) : Callback<ListResponse<SuggestedUser>> {

    override fun onFailure(call: Call<ListResponse<SuggestedUser>>?, t: Throwable?) {
        // A transport failure supplies a literal message string instead of asking the server
        // manager.
        callback.onError("", page)
    }

    override fun onResponse(call: Call<ListResponse<SuggestedUser>>?,
                            response: Response<ListResponse<SuggestedUser>>?) {
        if (response != null && response.isSuccessful) {
            val items = response.body()?.data
            callback.onAppended(items, page)
        } else {
            ServerManager.instance.requestApi(response?.errorBody()?.string())?.run {
                callback.onError(message, page)
            } ?: callback.onError(null, page)
        }
    }
}
