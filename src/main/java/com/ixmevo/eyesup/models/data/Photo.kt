/*
 * Mutable, Serializable record of a photo: ids, position, optional URL and retry flag.
 */
package com.ixmevo.eyesup.models.data

import java.io.Serializable

data class Photo(
	var _id: String = "",
	var position: Int = 0,
	var photoUrl: String? = null,
	var localId: String = "",
	var isRetry: Boolean = false) : Serializable
