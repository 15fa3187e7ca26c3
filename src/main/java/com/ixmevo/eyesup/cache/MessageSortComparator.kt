/*
 * Sorts messages ascending by createdAt; compareValues places null before any value.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.Message

class MessageSortComparator : Comparator<Message> {

    override fun compare(o1: Message, o2: Message): Int {
        return compareValues(o1.createdAt, o2.createdAt)
    }
}
