/*
 * Carries a gender string with a latitude and longitude that both default to 0.0.
 */
package com.ixmevo.eyesup.models.repository.request

data class NearByGenderRequest(
    var gender: String? = "",
    var lat: Double = 0.0,
    var long: Double = 0.0
)
