package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.data.User
import java.util.Comparator

class UserFullNameComparator<in T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Both arguments must be User or the cast throws; null full names sort first.
        return compareValues((o1 as User).fullName, (o2 as User).fullName)
    }

}
