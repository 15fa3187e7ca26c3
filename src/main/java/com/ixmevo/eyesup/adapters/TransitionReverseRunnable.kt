/*
 * Fades a highlighted row's TransitionDrawable background back to its first layer over 1000 ms.
 */
package com.ixmevo.eyesup.adapters

import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable

internal class TransitionReverseRunnable(private val background: Drawable) : Runnable {
    override fun run() {
        (background as TransitionDrawable).reverseTransition(1000)
    }
}
