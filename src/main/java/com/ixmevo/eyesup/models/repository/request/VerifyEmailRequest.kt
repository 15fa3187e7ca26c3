/*
 * Carries one code, held as a string, in an immutable request object.
 */
package com.ixmevo.eyesup.models.repository.request

data class VerifyEmailRequest(
    val code: String
)
