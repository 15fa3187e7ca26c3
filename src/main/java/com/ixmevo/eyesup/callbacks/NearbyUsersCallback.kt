/*
 * Reports a page of nearby users to a PageRangeCallback, always passing back the request's offset
 * and the gender from the NearbyRequest so the caller can match results to its query. A 429 or
 * flagged response is retried after three seconds by cloning the call and enqueuing it with this
 * same callback. Other errors are parsed into a message for onError.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.request.NearbyRequest
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import android.os.Handler
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NearbyUsersCallback(

	private val listener: Callbacks.PageRangeCallback<User>,
	private val offset: Int,
	private val request: NearbyRequest,
	private val retried: Ref.BooleanRef

): Callback<ListResponse<User>> {

	override fun onFailure(call: Call<ListResponse<User>>?, e: Throwable?) {

		listener.onError("", offset, request.gender)
	}

	override fun onResponse(call: Call<ListResponse<User>>?, response: Response<ListResponse<User>>?) {

		if (response?.isSuccessful == true) {

			val nearbysResponse = response.body()
			listener.onSuccess(nearbysResponse?.data, offset, request.gender)

		} else {

			// Rate limited: retry the same request once after a short delay
			if ((response?.code() == 429 || retried.element) && ServerRepository.nearbyEnabled) {

				Handler().postDelayed({

					// Clearing ServerRepository.nearbyEnabled before re-enqueuing makes an error
					// on the retry skip this branch, unless something sets the flag again.
					ServerRepository.nearbyEnabled = false
					call?.clone()?.enqueue(this)

				}, 3000)

			} else {

				val body = response?.errorBody()?.string()
				val message = ServerManager.requestApi(body)
				if (message != null)
					listener.onError(message.message, offset, request.gender)
				else
					listener.onError(null, offset, request.gender)
			}

		}
	}

}
