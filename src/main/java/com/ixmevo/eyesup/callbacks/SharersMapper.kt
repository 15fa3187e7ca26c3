package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.data.Sharer
import com.ixmevo.eyesup.models.repository.response.ListResponse
import d.d.d.e_2
import d.d.g_2

object SharersMapper: e_2<ListResponse<Sharer>, g_2<List<Sharer>>> {

	override fun a(result: ListResponse<Sharer>): g_2<List<Sharer>> {

		// The spread one-element array passes the entire list as a single item to g_2.a.
		return g_2.a(*arrayOf(result.data))
	}
}
