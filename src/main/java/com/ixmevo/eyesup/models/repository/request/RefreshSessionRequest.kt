/*
 * Wraps a single required sessionId as a read-only request value.
 */
package com.ixmevo.eyesup.models.repository.request

data class RefreshSessionRequest(
    val sessionId: String
)
