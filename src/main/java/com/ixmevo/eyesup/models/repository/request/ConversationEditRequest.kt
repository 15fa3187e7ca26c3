/*
 * Describes changes to an existing conversation: participants to add or remove, plus an optional
 * new group name or image.
 */
package com.ixmevo.eyesup.models.repository.request

/**
 * Each instance gets its own empty add and kick lists, so changing one request never alters
 * another.
 */
data class ConversationEditRequest(/* optional */var addParticipants: MutableList<String>? = ArrayList(),
                              /* optional */var kickParticipants: MutableList<String>? = mutableListOf(),
                              /* optional */var groupPreviewImage: String? = null,
                              /* optional */var groupName: String? = null)
