/*
 * Runs as a doAsync block. It reads cached notifications on the background thread, then on the UI
 * thread enqueues a Retrofit request for one page at the given offset and limit. Successful data
 * replaces the cache (fully at offset 0) and goes to onItemsReplaced. On failure the cached list
 * goes to onItemsAdded, or onError2 is called.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Notification
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NotificationsFetchAction(

	private val offset: Int,
	private val limit: Int,
	private val listener: Callbacks.ListChangeListener<Notification>

): (AnkoAsyncContext<ServerRepository>) -> Unit {

	override fun invoke(receiver: AnkoAsyncContext<ServerRepository>) {

		// Cached notifications serve as a fallback for the first page only
		val b = if (offset == 0) ModelCache.getNotifications() else ArrayList<Notification>()

		receiver.uiThread {

			ServerManager.apiService.getNotifications(offset, limit).enqueue(object : Callback<ListResponse<Notification>> {

				override fun onFailure(call: Call<ListResponse<Notification>>?, e: Throwable?) {

					if (b.isNotEmpty())
						listener.onItemsAdded(b)
					else
						listener.onError2(null)
				}

				override fun onResponse(call: Call<ListResponse<Notification>>?, response: Response<ListResponse<Notification>>?) {

					val data = response?.body()?.data
					// A successful status with a null data list is handled like an error, so the
					// cache is left unchanged.
					if (response?.isSuccessful == true && data != null) {

						ModelCache.replaceNotifications(data as List<Notification>, (offset == 0))
						listener.onItemsReplaced(data)

					} else {

						if (b.isNotEmpty())
							listener.onItemsAdded(b)
						else {

							// The error body is parsed only when there is no cached fallback. At
							// offset 5, b is empty, so every error reaches this branch.
							val raw = response?.errorBody()?.string()
							val message = ServerManager.requestApi(raw)

							if (message != null)
								listener.onError2(message.message)
							else
								listener.onError2(null)
						}

					}
				}
			})
		}
	}
}
