/*
 * Builds the conversation list for a ListChangeListener in two stages. In the async context it
 * reads valid conversations from ModelCache, keeps the wanted ones, drops duplicate ids and sorts
 * them newest first. It then hands that list to ConversationFilterAction through uiThread. That
 * action applies StringHelper's message filter and per-user checks before calling onItemsAdded.
 * Anko's uiThread only runs the action while the ServerRepository held by the context is still
 * referenced.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.utils.StringHelper
import org.jetbrains.anko.AsyncContext
import org.jetbrains.anko.uiThread

class ConversationListFunction(private val callback: Callbacks.ListChangeListener<Conversation>) : (AsyncContext<ServerRepository>) -> Unit {

    override fun invoke(context: AsyncContext<ServerRepository>) {
        val conversationObjects: MutableList<Conversation> = ModelCache.instance.getValidConversations().toMutableList()
        // The == false and == true checks also drop conversations whose flags are null. distinctBy
        // runs before sorting, so for a repeated _id the first copy in cache order is the one
        // kept.
        val validObjects: List<Conversation> = conversationObjects.filter {
            it.type != 2 && it.isDeleted == false && it.isInvited == true
        }.distinctBy { it._id }.sortedWith(ConversationUpdatedComparator())
        context.uiThread(ConversationFilterAction(callback, validObjects))
    }

    /**
     * Holds the list that is already filtered and sorted, so this action only does the checks that
     * need the current user.
     */
    private class ConversationFilterAction(private val callback: Callbacks.ListChangeListener<Conversation>,
                                           private val sorted: List<Conversation>) : (ServerRepository) -> Unit {

        override fun invoke(repository: ServerRepository) {
            val filteredConversations: List<Conversation> = StringHelper.filterConversationsWithMessages(sorted)
            val finalConversations: List<Conversation> = filteredConversations.filter {
                // This is read again for every conversation. With no logged-in user an empty id is
                // passed to the checks.
                val currentUserId: String = ServerRepository.getCurrentUser()?._id ?: ""
                it.isConversationValid(currentUserId) && it.conversationNotPassed(currentUserId) && it.isDeleted == false
            }
            callback.onItemsAdded(finalConversations)
        }
    }

    // Newest conversations first
    class ConversationUpdatedComparator : Comparator<Conversation> {
        /**
         * Arguments are swapped for descending order: updatedAt 5 vs 3 gives compareValues(3, 5) <
         * 0, so 5 comes first. compareValues treats null as smallest, so conversations without
         * updatedAt sort last.
         */
        override fun compare(first: Conversation, second: Conversation): Int = compareValues(second.updatedAt, first.updatedAt)
    }
}
