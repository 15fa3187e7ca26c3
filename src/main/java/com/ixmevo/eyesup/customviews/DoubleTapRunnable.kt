/*
 * Runnable that later hands its post to the view's double-tap listener, if one is set.
 */
package com.ixmevo.eyesup.customviews

import com.ixmevo.eyesup.models.data.Post

class DoubleTapRunnable(private val post: Post, private val listener: GestureListener) : Runnable{

    override fun run() {
        listener.postLayoutView.onImageDoubleTapListener?.onDoubleTapPost(post)
    }
}
