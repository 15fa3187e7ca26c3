/*
 * Holds a channel's id, country, image URL, streamer count and timestamps, all nullable, and makes
 * it Parcelable. The Parcel constructor reads fields in exactly the order writeToParcel writes
 * them.
 */
package com.ixmevo.eyesup.models.repository.data

import android.os.Parcel
import android.os.Parcelable

data class Channel(
		var _id: String? = "",
		var country: String? = "",
		var imageUrl: String? = "",
		var streamersCount: Int? = 0,
		var createdAt: String? = "",
		var updatedAt: String? = ""
) : Parcelable {
	@Suppress("unused")
	// Parcelable.Creator
	companion object {
		// The name has to be CREATOR
		@JvmField
		val CREATOR = object : Parcelable.Creator<Channel> {
			override fun createFromParcel(source: Parcel) = Channel(source)
			override fun newArray(size: Int) = arrayOfNulls<Channel>(size)
		}
	}

	@Suppress("unused")
	// Parcelable.Creator
	constructor(source: Parcel) : this(
			source.readString(),
			source.readString(),
			source.readString(),
			source.readValue(Int::class.java.classLoader) as Int?,
			source.readString(),
			source.readString()
	)

	// Parcelable
	override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
		// Keep this order matched to the Parcel constructor's reads, or values land in the wrong
		// fields.
		writeString(_id)
		writeString(country)
		writeString(imageUrl)
		// Uses writeValue rather than writeInt so a null count survives and comes back through
		// readValue.
		writeValue(streamersCount)
		writeString(createdAt)
		writeString(updatedAt)
	}

	// Parcelable
	override fun describeContents() = 0
}
