/*
 * Requests and abandons transient audio focus for a given usage and content type, and can mute and
 * restore the music stream. On API 26 and later, one AudioFocusRequest is built at construction
 * and reused for both requesting and abandoning. Older versions use the legacy calls with this
 * object as the listener. Losing focus, permanently or transiently, abandons focus.
 */
package com.ixmevo.eyesup.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * A helper class to manage audio focus.
 */

class AudioFocusHelper(
        private val context: Context,
        private val audioUsage: Int,
        private val contentType: Int
) : AudioManager.OnAudioFocusChangeListener {

    private val tag = AudioFocusHelper::class.java.simpleName

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val audioAttributes = AudioAttributes.Builder()
            .setUsage(audioUsage)
            .setContentType(contentType)
            .build()

    /**
     * Null below API 26, where only the legacy focus calls are used.
     */
    private var focusRequest: AudioFocusRequest? = null

    /**
     * Volume to restore on unmute; it starts at 0 until the first mute records the current value.
     */
    private var savedVolume: Int = 0

    private var muted = false

    init {
        buildFocusRequest()
    }

    private fun buildFocusRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Delayed gain is accepted, so a request may answer AUDIOFOCUS_REQUEST_DELAYED and
            // grant focus later through the listener.
            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build()
        }
    }

    private fun requestFocusResult(): Int {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            audioManager.requestAudioFocus(focusRequest)

        } else {
            audioManager.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            )
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> abandonFocus()

            AudioManager.AUDIOFOCUS_GAIN -> {

            }

            else -> {

            }
        }

    }

    fun requestFocus() {
        when (requestFocusResult()) {

            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
            }

            AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
            }

            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> {
            }
        }
    }

    fun setMuted(mute: Boolean) {
        if (mute) {
            val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // Only the first mute in a row saves the volume: at 7, mute saves 7 and sets 0; a
            // second mute reads 0 but keeps 7; unmute restores 7.
            if (!muted) savedVolume = volume
            muted = true
            // Flags 0 change the volume without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        } else {
            muted = false
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
        }
    }

    fun abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest)
        } else {
            audioManager.abandonAudioFocus(this)
        }
    }
}
