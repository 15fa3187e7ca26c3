/*
 * Holds an email and a password, both required and never null.
 */
package com.ixmevo.eyesup.models.repository.request

data class LoginRequest(
    val email: String,
    val password: String
)
