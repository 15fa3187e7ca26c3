/*
 * Sorts elements by Message.createdAt in ascending order; each element must be a Message, or the
 * cast throws ClassCastException.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.Message

class MessageComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o1 as Message).createdAt, (o2 as Message).createdAt)
    }
}
