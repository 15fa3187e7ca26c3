/*
 * Pairs a sender User with an acceptance flag; every field is nullable and has a default.
 */
package com.ixmevo.eyesup.models.repository.data

import com.ixmevo.eyesup.models.data.User

data class Request(
    val _id: String? = "",
    val sender: User? = null,
    val isAccepted: Boolean? = false,
    val createdAt: String? = "",
    val updatedAt: String? = ""
)
