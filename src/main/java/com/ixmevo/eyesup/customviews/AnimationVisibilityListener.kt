/*
 * Ties the animationContainer layout of a PostLayoutView to an animator's lifecycle: show() is
 * called on start, and hide() on both end and cancel. Repeats change nothing, and the container is
 * looked up by id on every callback.
 */
package com.ixmevo.eyesup.customviews

import android.animation.Animator
import android.widget.RelativeLayout

import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.show

class AnimationVisibilityListener(private val postLayoutView: PostLayoutView) : Animator.AnimatorListener{

    /**
     * Cancel hides too, so an interrupted animation does not leave the container shown.
     */
    override fun onAnimationCancel(animation: Animator?) {
        postLayoutView.findViewById<RelativeLayout>(R.id.animationContainer).hide()
    }

    override fun onAnimationEnd(animation: Animator?) {
        postLayoutView.findViewById<RelativeLayout>(R.id.animationContainer).hide()
    }

    override fun onAnimationStart(animation: Animator?) {
        postLayoutView.findViewById<RelativeLayout>(R.id.animationContainer)
                .show()
    }

    override fun onAnimationRepeat(animation: Animator?) {

    }
}
