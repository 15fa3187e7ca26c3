package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User

//sort user by their full name
class UserNameSortComparator<T> : Comparator<T> {
    /**
     * Any T other than User throws ClassCastException. compareValues puts null names first.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as User).fullName, (b as User).fullName)
}
