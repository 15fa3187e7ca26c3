/*
 * Turns a Retrofit response for a list of announcements into a single-result callback. Success
 * delivers only the first announcement, or null when the list is empty or missing. Any failure or
 * non-success status goes to onError2.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.models.repository.data.Announcement
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AnnouncementListCallback(val callback: ResultCallback<Announcement>?): Callback<ListResponse<Announcement>> {
    override fun onFailure(call: Call<ListResponse<Announcement>>?, t: Throwable?) {
        // A transport failure reports no message, and the throwable is not passed on.
        callback?.onError2(null)
    }

    override fun onResponse(call: Call<ListResponse<Announcement>>?, response: Response<ListResponse<Announcement>>?) {
        if (response != null && response.isSuccessful) {
            callback?.onResult(response.body()?.data?.firstOrNull())
        }
        else {
            // The error body is handed to requestApi, and the message of its result, if there is
            // one, becomes the error text.
            response?.errorBody()?.string().let { errorData ->
                val res = ServerManager.instance.requestApi(errorData)
                callback?.onError2(res?.message)
            }
        }
    }
}
