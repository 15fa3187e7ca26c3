/*
 * When run, starts an asynchronous getConversation request and routes its outcome to the given
 * ConversationCallback3.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.network.ServerManager

class ConversationFetchRunnable(val conversationId: String, val callback: ConversationCallback3): Runnable
{
    override fun run() {
        ServerManager.apiService.getConversation(conversationId).enqueue(callback)
    }
}
