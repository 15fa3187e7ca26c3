/*
 * Describes a conversation to create, with type defaulting to 0, an empty mutable participant list
 * and null group name and image.
 */
package com.ixmevo.eyesup.models.repository.request

/**
 * localId defaults to an empty string and cannot be null.
 */
data class ConversationAddRequest(/* optional */var type: Int? = 0,
                                  var participants: MutableList<String>? = mutableListOf(),
                                  var groupPreviewImage: String? = null,
                                  var groupName: String? = null,/* optional */var localId: String = "")
