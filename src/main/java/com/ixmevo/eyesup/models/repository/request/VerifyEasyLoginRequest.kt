/*
 * Carries a single userId string in one immutable request object.
 */
package com.ixmevo.eyesup.models.repository.request

data class VerifyEasyLoginRequest(
    val userId: String
)
