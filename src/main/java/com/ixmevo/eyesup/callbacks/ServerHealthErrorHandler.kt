/*
 * Turns any error from a health check into a ServerHealth record for the endpoint, built with the
 * current time and a false flag, and saves it in ModelCache.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.ServerHealth
import io.reactivex.functions.Consumer

class ServerHealthErrorHandler(

	private val endpoint: String

): Consumer<Throwable> {

	override fun accept(t: Throwable?) {

		// Record the endpoint as unreachable
		ModelCache.saveServerHealth(ServerHealth(endpoint, "", null, System.currentTimeMillis(), null, false, null, null))
	}
}
