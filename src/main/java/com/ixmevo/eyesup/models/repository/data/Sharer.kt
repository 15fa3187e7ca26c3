/*
 * Holds a nullable _id and a nullable owner User, both optional at construction.
 */
package com.ixmevo.eyesup.models.repository.data

import com.ixmevo.eyesup.models.data.User

data class Sharer(
        val _id: String? = "",
        val owner: User? = null
)
