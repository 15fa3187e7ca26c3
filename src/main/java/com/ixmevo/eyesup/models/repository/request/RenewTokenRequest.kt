/*
 * Carries only the access token, unlike RefreshTokenRequest, which also sends a refresh token.
 */
package com.ixmevo.eyesup.models.repository.request

data class RenewTokenRequest(
    val accessToken: String
)
