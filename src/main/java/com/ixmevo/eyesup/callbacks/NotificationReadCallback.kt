/*
 * After the server accepts a read-state change, records the new hasRead value on the notification
 * and saves it to ModelCache.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Notification
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationReadCallback(private val notification: Notification,
                               private val hasRead: Boolean) : Callback<BaseResponse> {

    override fun onResponse(call: Call<BaseResponse>?, response: Response<BaseResponse>?) {
        if (response != null && response.isSuccessful) {
            notification.hasRead = hasRead
            ModelCache.instance.saveNotification(notification)
        }
    }

    /**
     * On a transport failure, or on an unsuccessful response, the notification keeps its old
     * hasRead value and nothing is saved.
     */
    override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {
        //do nothing
    }
}
