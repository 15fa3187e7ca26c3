/*
 * A progress listener whose callbacks all do nothing, passed by addPhoto so upload progress is
 * ignored.
 */
package com.ixmevo.eyesup.viewmodels

import com.ixmevo.eyesup.utils.ProgressRequestBody

class NoOpCallbackTwo : ProgressRequestBody.ProgressListener {
    override fun onFinished() {

    }

    override fun onProgress(progress: Int, total: Int, loaded: Int, read: Int) {

    }

    override fun onError() {

    }
}
