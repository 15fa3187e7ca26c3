package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.ListResponse
import d.d.d.e_2
import d.d.g_2

/**
 * Takes only the data list from the response and passes it to g_2.a.
 */
class UserListMapper : e_2<ListResponse<User>, g_2<List<User>>> {

    override fun a(result: ListResponse<User>): g_2<List<User>> {
        return g_2.a(result.data)
    }
}
