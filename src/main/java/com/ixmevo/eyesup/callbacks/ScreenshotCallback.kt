/*
 * Tracks screenshot uploads that fail at the transport level in a list stored under the
 * screenshots key of PreferenceStore. A transport failure appends a Screenshot built from fileName
 * and localId, and a later successful upload for that localId removes every entry carrying it.
 * HTTP errors only report an error and leave the list unchanged.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.models.repository.data.Screenshot
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ScreenshotCallback(private val localId: String, private val callback: Callbacks.CompletionCallback, private val fileName: String) : Callback<BaseResponse> {

    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>?) {
        if (response != null && response.isSuccessful) {
            var screenshotList = PreferenceStore.getList(EyesUpApplication.appContext, Screenshot::class.java, "screenshots") as List<Screenshot>
            screenshotList = screenshotList.toMutableList()
            // Filtering drops all entries with this localId, so duplicates left by repeated
            // failures go together; for example, two failed attempts followed by one success leave
            // no entry for it.
            if (screenshotList.isNotEmpty()) {
                screenshotList = screenshotList.filter { s -> s.localId != localId }
                PreferenceStore.saveListReporting(EyesUpApplication.appContext, Screenshot::class.java, screenshotList, "screenshots")
            }
            callback.onComplete()
        } else {
            val errorResponse = ServerManager.instance.requestApi(response?.errorBody()?.string())
            if (errorResponse != null) {
                callback.onError(errorResponse.message)
            } else {
                callback.onError(null)
            }
        }
    }

    override fun onFailure(call: Call<BaseResponse>?, t: Throwable?) {
        // The callback is told first; the list is then read, extended with one entry and written
        // back, with no check for an existing entry for this localId.
        callback.onError(null)

        val screenshot = Screenshot(fileName, localId)

        var screenshotList = PreferenceStore.getList(EyesUpApplication.appContext, Screenshot::class.java, "screenshots") as List<Screenshot>
        screenshotList = screenshotList.toMutableList()
        screenshotList.add(screenshot)

        PreferenceStore.saveListReporting(EyesUpApplication.appContext, Screenshot::class.java, screenshotList, "screenshots")
    }
}
