/*
 * Orders posts newest first, because compareValues gets the arguments swapped, o2 before o1.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.Post

class PostCreatedAtDescComparator: Comparator<Post> {

    override fun compare(o1: Post, o2: Post): Int {
        return compareValues(o2.createdAt, o1.createdAt)
    }
}
