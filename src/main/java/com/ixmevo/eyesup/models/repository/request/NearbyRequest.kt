/*
 * Holds integer gender and filter values plus two flags; filter defaults to -1, the rest to 0 or
 * false.
 */
package com.ixmevo.eyesup.models.repository.request

data class NearbyRequest(
    var gender: Int = 0,
    var showAll: Boolean = false,
    var filter: Int = -1,
    var onlineOnly: Boolean = false
)
