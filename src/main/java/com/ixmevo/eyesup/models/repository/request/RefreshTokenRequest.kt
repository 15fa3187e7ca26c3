/*
 * Carries both an access token and a refresh token; neither may be null.
 */
package com.ixmevo.eyesup.models.repository.request

data class RefreshTokenRequest(
    val accessToken: String,
    val refreshToken: String
)
