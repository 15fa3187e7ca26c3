/*
 * Holds one required localId, declared var so it can be reassigned after construction.
 */
package com.ixmevo.eyesup.models.repository.request

data class ScreenshotRequest(
    var localId: String
)
