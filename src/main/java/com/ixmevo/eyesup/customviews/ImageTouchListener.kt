/*
 * Records which post images were touched, read from the view's imageView tag, which must hold
 * PostImages. It then passes the event to the gesture detector and always consumes it.
 */
package com.ixmevo.eyesup.customviews

import android.view.MotionEvent
import android.view.View

import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.PostImages

class ImageTouchListener(private val postLayoutView: PostLayoutView) : View.OnTouchListener{

    override fun onTouch(view: View, event: MotionEvent?): Boolean {
        postLayoutView.currentPostImages = view.getTag(R.id.imageView) as PostImages
        postLayoutView.gestureDetector.onTouchEvent(event)
        return true
    }
}
