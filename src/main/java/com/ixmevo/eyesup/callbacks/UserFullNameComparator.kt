/*
 * Orders items by ascending fullName after casting each to User; null names sort first.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User

class UserFullNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as User).fullName, (b as User).fullName)
}
