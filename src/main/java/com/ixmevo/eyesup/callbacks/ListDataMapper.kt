/*
 * RxJava mapping function that wraps a user list response's data in an Observable emitting that
 * whole list as one item.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.ListResponse
import io.reactivex.Observable
import io.reactivex.functions.Function

object ListDataMapper : Function<ListResponse<User>, Observable<MutableList<User>>> {

    override fun apply(result: ListResponse<User>): Observable<MutableList<User>> = Observable.fromArray(result.data)
}
