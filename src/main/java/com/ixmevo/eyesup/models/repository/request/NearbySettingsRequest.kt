/*
 * Holds a distance limit, coordinates and a visibility flag; the numbers default to zero and
 * visibility to true.
 */
package com.ixmevo.eyesup.models.repository.request

data class NearbySettingsRequest(var maxDistance: Float = 0f,
                                 var lat: Double = 0.0,
                                 var lng: Double = 0.0,
                                 var isVisible: Boolean = true)
