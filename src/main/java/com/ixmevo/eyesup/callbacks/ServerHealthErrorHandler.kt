package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.ServerHealth
import d.d.d.d_2

class ServerHealthErrorHandler(

	private val endpoint: String

): d_2<Throwable> {

	/**
	 * Any error, including a null one, saves an unhealthy entry stamped with the current time.
	 */
	override fun a(t: Throwable?) {

		// Record the endpoint as unreachable
		ModelCache.saveServerHealth(ServerHealth(endpoint, "", null, System.currentTimeMillis(), healthy = false))
	}
}
