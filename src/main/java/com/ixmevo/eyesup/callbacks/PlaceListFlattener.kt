package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.Place
import com.ixmevo.eyesup.models.repository.response.ListResponse
import io.reactivex.functions.Function
import io.reactivex.Observable

/**
 * passes only the response's data list to Observable.fromIterable, dropping the rest of the response.
 */
object PlaceListFlattener: Function<ListResponse<Place>, Observable<Place>> {

	override fun apply(result: ListResponse<Place>): Observable<Place> {

		return Observable.fromIterable(result.data)
	}
}
