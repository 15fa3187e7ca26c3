/*
 * Conversation data whose participant list is read-only and may hold null entries.
 */
package com.ixmevo.eyesup.models.repository.request

data class ConversationRequest( var type: Int? = 0, var participants: List<String?>? = ArrayList<String>(), var groupPreviewImage: String? = null, var groupName: String? = null)
