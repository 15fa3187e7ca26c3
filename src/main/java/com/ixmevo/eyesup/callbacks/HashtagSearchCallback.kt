/*
 * Forwards the SearchHashtag list of a Retrofit ListResponse to a ListCallback, using onSuccess on
 * a 2xx response and onError otherwise.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.SearchHashtag
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hands the found hashtags to a ListCallback.
 */
class HashtagSearchCallback(private val callback: Callbacks.ListCallback<SearchHashtag>) : Callback<ListResponse<SearchHashtag>> {

    override fun onResponse(call: Call<ListResponse<SearchHashtag>>, response: Response<ListResponse<SearchHashtag>>?) {
        if (response != null && response.isSuccessful) {
            // Null when the body or its data is missing; onSuccess receives that null unchanged.
            val list = response.body()?.data
            callback.onSuccess(list)
        } else {
            // For a null or failed response the error body text is given to requestApi; when an
            // object comes back, its message is the error text.
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError(errorResponse.message)
            } else {
                callback.onError(null)
            }
        }
    }

    override fun onFailure(call: Call<ListResponse<SearchHashtag>>?, t: Throwable?) {
        callback.onError(null)
    }
}
