package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.CommentParent

class CommentParentsSaveTask(private val list: List<CommentParent>?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // A null list leaves the cache untouched.
        if(list == null) return

        val allParents = (DataCache.getItems(CommentParent::class.java) as List<CommentParent>).toMutableList()
        // Appended as given, with no check for duplicates of cached parents.
        allParents.addAll(list)
        DataCache.putItems(CommentParent::class.java, allParents)
    }
}
