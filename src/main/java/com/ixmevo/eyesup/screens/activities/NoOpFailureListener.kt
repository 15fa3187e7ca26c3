/*
 * A single shared failure listener that discards any exception it is given.
 */
package com.ixmevo.eyesup.screens.activities

import com.google.android.gms.tasks.OnFailureListener

internal object NoOpFailureListener : OnFailureListener {
    override fun onFailure(it: Exception) {}
}
