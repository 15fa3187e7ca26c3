/*
 * Orders items newest first by createdAt, casting each to Message, so any non-Message element
 * throws.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.Message
import java.util.Comparator

class MessageCreatedAtDescComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as Message).createdAt, (o1 as Message).createdAt)
    }

}
