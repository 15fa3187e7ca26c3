/*
 * Compares items, cast to User, by ascending fullName; null names sort before the others.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User

class UserNameOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as User).fullName, (b as User).fullName)
    }
}
