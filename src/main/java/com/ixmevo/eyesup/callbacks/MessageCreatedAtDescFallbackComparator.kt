/*
 * Sorts messages by createdAt, newest first. Because compareValues ranks null lowest, messages
 * without a createdAt end up last.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.Message
import java.util.Comparator

class MessageCreatedAtDescFallbackComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as Message).createdAt, (o1 as Message).createdAt)
    }

}
