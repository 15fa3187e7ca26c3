/*
 * Normalises a server host list for RxJava. Each host is changed in place, so "api.host" becomes
 * "api.host/" while "api.host/" is kept. The whole list is then emitted as a single Observable
 * item.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.ServerHost
import com.ixmevo.eyesup.models.repository.response.ListResponse
import io.reactivex.Observable
import io.reactivex.functions.Function

object ServerHostListMapper : Function<ListResponse<ServerHost>, Observable<List<ServerHost>>> {
    override fun apply(result: ListResponse<ServerHost>): Observable<List<ServerHost>> {
        // Every host name ends with a slash
        for (host in result.data) {
            var hostName = host.hostName!!
            if (hostName[hostName.lastIndex] != '/') {
                hostName += "/"
            }
            host.hostName = hostName
        }
        return Observable.fromArray(result.data)
    }
}
