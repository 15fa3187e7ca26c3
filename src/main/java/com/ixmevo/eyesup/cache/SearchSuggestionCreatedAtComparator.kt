/*
 * Orders search suggestions newest first by swapping the arguments to compareValues; a null
 * argument or one of another type makes the cast fail.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.DataModel
import com.ixmevo.eyesup.models.data.SearchSuggestion

class SearchSuggestionCreatedAtComparator: Comparator<DataModel?> {

    override fun compare(o1: DataModel?, o2: DataModel?): Int {
        return compareValues((o2 as SearchSuggestion).createdAt, (o1 as SearchSuggestion).createdAt)
    }
}
