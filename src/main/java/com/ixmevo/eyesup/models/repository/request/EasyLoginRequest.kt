/*
 * Identifies a user by id alone, and that id is required and non-null.
 */
package com.ixmevo.eyesup.models.repository.request

data class EasyLoginRequest(
    val userId: String
)
