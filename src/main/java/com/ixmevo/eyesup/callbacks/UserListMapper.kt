package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.ListResponse
import io.reactivex.functions.Function
import io.reactivex.Observable

/**
 * Takes only the data list from the response and passes it to Observable.a.
 */
class UserListMapper : Function<ListResponse<User>, Observable<List<User>>> {

    override fun apply(result: ListResponse<User>): Observable<List<User>> {
        return Observable.just(result.data)
    }
}
