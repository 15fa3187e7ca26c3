package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.repository.data.Sharer
import com.ixmevo.eyesup.models.repository.response.ListResponse
import d.d.d.e_2
import d.d.g_2

/**
 * Takes only the data list from the response and passes it to g_2.a.
 */
class SharerListMapper : e_2<ListResponse<Sharer>, g_2<List<Sharer>>> {

    override fun a(result: ListResponse<Sharer>): g_2<List<Sharer>> {
        return g_2.a(result.data)
    }
}
