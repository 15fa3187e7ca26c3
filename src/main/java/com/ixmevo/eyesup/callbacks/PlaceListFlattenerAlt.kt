/*
 * Flattens a ListResponse of places into an Observable that emits each Place in the data list on
 * its own, dropping the rest of the response.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.Place
import com.ixmevo.eyesup.models.repository.response.ListResponse
import io.reactivex.functions.Function
import io.reactivex.Observable

object PlaceListFlattenerAlt: Function<ListResponse<Place>, Observable<Place>> {

	override fun apply(result: ListResponse<Place>): Observable<Place> {

		return Observable.fromIterable(result.data)
	}
}
