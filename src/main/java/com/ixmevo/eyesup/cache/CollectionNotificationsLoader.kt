/*
 * Calling the loader filters all cached notifications to those with the given collection id and
 * type, and returns the matches in cache order.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.Notification

@Suppress("UNCHECKED_CAST")
class CollectionNotificationsLoader(private val collectionId: String,
                                    private val type: Int) {
    operator fun invoke() : MutableList<Notification>{
        return DataCache.getItems(Notification::class.java).filter {
            (it as Notification).collectionId == collectionId &&
                    it.type == type } as MutableList<Notification>
    }
}
