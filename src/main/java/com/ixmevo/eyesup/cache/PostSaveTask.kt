/*
 * Runnable that passes one post, possibly null, to ModelCache.savePost.
 */
package com.ixmevo.eyesup.cache

import com.ixmevo.eyesup.models.data.Post

class PostSaveTask(private val post: Post?) : Runnable {

    override fun run() {
        ModelCache.savePost(post)
    }

}
