package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.Place
import com.ixmevo.eyesup.models.repository.response.ListResponse
import d.d.d.e_2
import d.d.g_2

object PlaceListFlattenerAlt: e_2<ListResponse<Place>, g_2<Place>> {

	override fun a(result: ListResponse<Place>): g_2<Place> {

		// Unlike SharersMapper, the list is passed directly rather than as a single vararg
		// element.
		return g_2.a(result.data)
	}
}
