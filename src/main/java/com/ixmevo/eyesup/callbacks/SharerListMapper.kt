package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.data.Sharer
import com.ixmevo.eyesup.models.repository.response.ListResponse
import io.reactivex.functions.Function
import io.reactivex.Observable

/**
 * Takes only the data list from the response and passes it to Observable.a.
 */
class SharerListMapper : Function<ListResponse<Sharer>, Observable<List<Sharer>>> {

    override fun apply(result: ListResponse<Sharer>): Observable<List<Sharer>> {
        return Observable.just(result.data)
    }
}
