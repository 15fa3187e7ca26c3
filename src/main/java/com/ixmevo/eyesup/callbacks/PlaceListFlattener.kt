package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.Place
import com.ixmevo.eyesup.models.repository.response.ListResponse
import d.d.d.e_2
import d.d.g_2

/**
 * Passes only the response's data list to g_2.a, dropping the rest of the response.
 */
object PlaceListFlattener: e_2<ListResponse<Place>, g_2<Place>> {

	override fun a(result: ListResponse<Place>): g_2<Place> {

		return g_2.a(result.data)
	}
}
