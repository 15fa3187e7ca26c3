/*
 * Orders items by ascending createdAt after casting each to Message; null dates sort first.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.Message

class MessageCreatedAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Message).createdAt, (b as Message).createdAt)
}
