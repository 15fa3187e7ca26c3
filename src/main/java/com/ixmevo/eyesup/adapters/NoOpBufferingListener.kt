/*
 * A buffering listener that ignores every update it receives.
 */
package com.ixmevo.eyesup.adapters

import android.media.MediaPlayer

internal object NoOpBufferingListener : MediaPlayer.OnBufferingUpdateListener {

    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {
        // No opp.
    }
}
