/*
 * Plays a looping ringtone for incoming calls, or a calling tone for outgoing calls, as a started
 * service that refuses binding. onCreate fetches the audio manager and one audio session id that
 * every player reuses. Each start command picks the sound from the intent action and decides on
 * speaker routing. It then replaces any previous player before starting the new one. The player is
 * released when the service is destroyed or its task is removed.
 */
package com.ixmevo.eyesup.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import com.ixmevo.eyesup.R

class MediaPlayerService : Service(), MediaPlayer.OnCompletionListener {

    private val tag = "MediaPlayerService"

    private var player: MediaPlayer? = null
    private lateinit var audioManager: AudioManager
    private var audioSessionId: Int = 0

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioSessionId = audioManager.generateAudioSessionId()
        audioManager.isSpeakerphoneOn = false
    }

    override fun onDestroy() {
        releasePlayer()
        super.onDestroy()
    }

    override fun onCompletion(mediaPlayer: MediaPlayer?) {
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        val action = intent?.action

        val playBackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()

        if (action != null) {
            when (action) {
                "com.ixmevo.eyesup.call.ring.incoming" -> {
                    // A wired or Bluetooth output always turns the speaker off; without one, the
                    // speaker follows the shared call state.
                    if (isHeadsetOrBluetoothConnected()) {
                        audioManager.isSpeakerphoneOn = false
                    } else {
                        audioManager.isSpeakerphoneOn = VoipService.CallStateHolder.isSpeakerOn()
                    }
                    // Releasing first stops and frees the previous tone, so switching from
                    // incoming to outgoing never leaves two players alive.
                    releasePlayer()
                    player = MediaPlayer.create(this, R.raw.ringtone, playBackAttributes, audioSessionId)
                }
                "com.ixmevo.eyesup.call.ring.outgoing" -> {
                    if (isHeadsetOrBluetoothConnected()) {
                        audioManager.isSpeakerphoneOn = false
                    } else {
                        audioManager.isSpeakerphoneOn = VoipService.CallStateHolder.isSpeakerOn()
                    }
                    releasePlayer()
                    player = MediaPlayer.create(this, R.raw.calling, playBackAttributes, audioSessionId)
                }
            }
        }

        // With an unknown or missing action no new player is made, so an existing one keeps
        // looping and is restarted if it is not playing; with no player, these null-safe calls do
        // nothing.
        player?.isLooping = true

        if (player?.isPlaying == false) {
            player?.start()
        }

        // The system will not recreate the service after killing it; a new start intent is needed
        // to play again.
        return START_NOT_STICKY
    }

    private fun releasePlayer() {
        player?.also { mp ->
            if (mp.isPlaying) {
                mp.stop()
            }
            mp.release()
        }
        player = null
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        releasePlayer()
        super.onTaskRemoved(rootIntent)
    }

    private fun isHeadsetOrBluetoothConnected(): Boolean {
        // Before API 23 the per-route flags are checked; from 23 on, any current output device of
        // a wired or Bluetooth type counts.
        return if (Build.VERSION.SDK_INT < 23) {
            audioManager.isWiredHeadsetOn || audioManager.isBluetoothScoOn || audioManager.isBluetoothA2dpOn
        } else {
            audioManager
                    .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .any {
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                        it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    }
        }
    }
}
