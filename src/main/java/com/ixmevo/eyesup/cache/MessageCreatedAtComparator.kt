/*
 * Orders cache models oldest first by createdAt; any argument that is not a Message, null
 * included, makes the cast fail.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.DataModel
import com.ixmevo.eyesup.models.data.Message

class MessageCreatedAtComparator: Comparator<DataModel?>{

    override fun compare(o1: DataModel?, o2: DataModel?): Int {
        return compareValues((o1 as Message).createdAt, (o2 as Message).createdAt)
    }
}
