/*
 * Wraps a single mutable integer position, with no range check applied here.
 */
package com.ixmevo.eyesup.models.repository.request

data class PhotoPositionChangeRequest(var position: Int)
