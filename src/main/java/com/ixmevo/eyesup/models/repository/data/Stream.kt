/*
 * Holds a stream record whose properties are all var, so callers may change it in place; only _id
 * must be passed at construction.
 */
package com.ixmevo.eyesup.models.repository.data

import com.ixmevo.eyesup.models.data.User

data class Stream(
    var _id: String,
    var channelId: String? = null,
    var streamer: User? = null,
    var thumbnailUrl: String? = null,
    var caption: String? = null,
    var viewerCount: String? = null,
    var videoUrl: String? = null,
    var isSubscribed: Boolean = false,
    var createdAt: String? = "",
    var updatedAt: String? = "",
    var isDeleted: Boolean = false
)
