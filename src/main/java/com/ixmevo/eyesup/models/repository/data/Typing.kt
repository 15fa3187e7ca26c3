/*
 * Bundles a user's isTyping flag with a conversationId; every field may be omitted.
 */
package com.ixmevo.eyesup.models.repository.data

import com.ixmevo.eyesup.models.data.User

data class Typing(
        val conversationId: String? = null,
        val isTyping: Boolean? = false,
        val user: User? = null
)
