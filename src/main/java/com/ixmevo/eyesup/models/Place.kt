package com.ixmevo.eyesup.models

import java.io.Serializable

/**
 * A named place from places/search or places/reverse-geocode.
 */
data class Place(var display_name: String = "", var geometry: Geometry = Geometry()) : Serializable
