package com.ixmevo.eyesup.labels

import android.content.Intent
import android.provider.Settings

/** Timer lengths in milliseconds, and the system screens that keep the app from being put to sleep. */
object TimerConfig {

    /** How long a lost connection lasts before the disconnected bar shows. */
    const val TIMER_DISCONNECTION: Long = 5000L
    const val TIMER_INTEVAL: Long = 1000L

    /** How long the follow buttons stay locked after a tap, against follow spam. */
    const val MAX_TIMER_SPAM_FOLLOW: Long = 3000L
    const val MID_TIMER_SPAM_FOLLOW: Long = 2000L
    const val LOW_TIMER_SPAM_FOLLOW: Long = 1000L

    @JvmField
    val LAUNCH_INTENTS = listOf(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))

    /** Offsets back from the index that closes a three-post grid row, in row order; the last pair for a two-post row. */
    @JvmField
    val GRID_GROUP_INDEXES = intArrayOf(2, 1, 0)
    @JvmField
    val GRID_LAST_GROUP_INDEXES = intArrayOf(1, 0)

    /** File extensions of videos Android's media framework can't play, left out of the galleries. */
    @JvmField
    val EXCLUDED_MEDIA_VIDEO_SUFFIX = listOf("avi", "flv", "wmv")
}
