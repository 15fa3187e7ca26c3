package com.ixmevo.eyesup.presenters

import com.ixmevo.eyesup.callbacks.Callbacks

/**
 * Callback that ignores both completion and errors.
 */
class EmptyCallback : Callbacks.CompletionCallback {

    override fun onComplete() {
        //Do nothing
    }

    /**
     * Errors are dropped without any trace.
     */
    override fun onError(err: String?) {
        //Do nothing
    }
}
