/*
 * Stamps a ServerHealth response with its endpoint, retrieval time and round trip, then saves it
 * in ModelCache; a null body saves nothing.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.ServerHealth
import io.reactivex.functions.Consumer
import retrofit2.Response

class ServerHealthCallback(

	private val endpoint: String,
	private val retrievedTime: Long?,
	private val startTime: Long

): Consumer<Response<ServerHealth>> {

	override fun accept(response: Response<ServerHealth>) {

		val serverHealth = response.body()

		serverHealth?.apply {

			this.endpoint = this@ServerHealthCallback.endpoint
			// Without a given retrievedTime the current time is used. With a startTime of 1000 and
			// a retrievedTime of 1250, the round trip is 250.
			this.retrievedTime = this@ServerHealthCallback.retrievedTime ?: System.currentTimeMillis()
			this.rountrip = (this.retrievedTime as Long) - startTime

			ModelCache.saveServerHealth(this)
		}
	}
}
