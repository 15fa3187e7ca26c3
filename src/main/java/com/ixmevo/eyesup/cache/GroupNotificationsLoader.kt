/*
 * Calling the loader filters cached notifications to those matching group id, notified user id and
 * type together, all by equality, and returns them in cache order.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.Notification

@Suppress("UNCHECKED_CAST")
class GroupNotificationsLoader(private val groupId: String, private val notifiedUserId: String,
                               private val type: Int) {
    operator fun invoke() : MutableList<Notification>{
        return DataCache.getItems(Notification::class.java).filter {
            (it as Notification).groupId == groupId &&
                    it.notifiedUserId == notifiedUserId &&
                    it.type == type } as MutableList<Notification>
    }
}
