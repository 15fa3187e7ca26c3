/*
 * Runnable that stores in result.element the cached posts with the given ownerId, newest first; a
 * null ownerId matches posts whose ownerId is null.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.Post
import kotlin.jvm.internal.Ref

@Suppress("UNCHECKED_CAST")
class OwnerPostsTask(private val result: Ref.ObjectRef<List<Post>>,
                     private val ownerId: String?) : Runnable {

    override fun run() {
        val ownerPosts = DataCache.getItems(Post::class.java).filter { (it as Post).ownerId == ownerId } as List<Post>
        result.element = ownerPosts.sortedWith(PostCreatedAtDescComparator()).toMutableList()
    }
}
