/*
 * Replaces the cached server data with a newly fetched host list. It clears ModelCache's server
 * data, adds a trailing slash to each host name, saves and replaces the hosts, and emits the whole
 * list as one Observable item.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.ServerHost
import com.ixmevo.eyesup.models.repository.response.ListResponse
import io.reactivex.functions.Function
import io.reactivex.Observable

object ServerHostsMapper: Function<ListResponse<ServerHost>, Observable<List<ServerHost>>> {

	override fun apply(result: ListResponse<ServerHost>): Observable<List<ServerHost>> {

		ModelCache.clearServerData()

		// Make sure every host name ends with a slash
		for (serverHost in result.data) {

			// A host name of "node" becomes "node/", while "node/" stays as it is.
			with (serverHost) { hostName = if (hostName!![hostName!!.lastIndex] == '/') hostName else "$hostName/" }
		}

		ModelCache.saveServerHosts(result.data)
		ModelCache.replaceServerHosts(result.data)

		return Observable.fromArray(*arrayOf(result.data))
	}
}
