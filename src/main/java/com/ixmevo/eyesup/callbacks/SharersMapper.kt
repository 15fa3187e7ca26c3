package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.data.Sharer
import com.ixmevo.eyesup.models.repository.response.ListResponse
import io.reactivex.functions.Function
import io.reactivex.Observable

object SharersMapper: Function<ListResponse<Sharer>, Observable<List<Sharer>>> {

	override fun apply(result: ListResponse<Sharer>): Observable<List<Sharer>> {

		// The spread one-element array passes the entire list as a single item to Observable.a.
		return Observable.fromArray(*arrayOf(result.data))
	}
}
