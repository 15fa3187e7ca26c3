/*
 * Sorts items oldest first by casting both to Message and comparing createdAt; a null date sorts
 * first.
 */
package com.ixmevo.eyesup.presenters

import com.ixmevo.eyesup.models.data.Message
import java.util.Comparator

/**
 * Compares messages by their creation date.
 */
class CreatedAtComparator<T> : Comparator<T> {

    override fun compare(lhs: T, rhs: T): Int {
        return compareValues(((lhs) as Message).createdAt, ((rhs) as Message).createdAt)
    }
}
