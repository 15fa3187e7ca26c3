/*
 * Runnable that passes one conversation, possibly null, to ModelCache.saveConversation when run.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.Conversation

class ConversationSaveTask(private val conversation: Conversation?) : Runnable {

    override fun run() {
        val cache = ModelCache

        cache.saveConversation(conversation)
    }
}
