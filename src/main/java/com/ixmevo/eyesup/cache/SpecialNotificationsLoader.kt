/*
 * Calling the loader returns cached notifications of the given collection whose type is 12, 13 or
 * 4, in cache order; other types are left out.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.Notification

@Suppress("UNCHECKED_CAST")
class SpecialNotificationsLoader(private val collectionId: String) {
    operator fun invoke() : MutableList<Notification>{
        return DataCache.getItems(Notification::class.java).filter {
            (it as Notification).collectionId == collectionId &&
                   (it.type == 12 ||
                    it.type == 13 ||
                    it.type == 4) } as MutableList<Notification>
    }
}
