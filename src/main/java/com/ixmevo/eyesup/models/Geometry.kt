package com.ixmevo.eyesup.models

import java.io.Serializable

/**
 * A GeoJSON point: coordinates are [longitude, latitude].
 */
data class Geometry(var coordinates: List<Double> = ArrayList(), var type: String = "Point") : Serializable
