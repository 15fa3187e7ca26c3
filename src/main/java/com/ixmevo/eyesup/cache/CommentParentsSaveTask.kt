package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.CommentParent

class CommentParentsSaveTask(private val list: List<CommentParent>?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // A null list leaves the cache untouched.
        if(list == null) return

        // Appended as given, with no check for duplicates of cached parents. Each append holds the
        // cache's lock, so a parent added meanwhile is kept.
        list.forEach { DataCache.addItem(CommentParent::class.java, it) }
    }
}
