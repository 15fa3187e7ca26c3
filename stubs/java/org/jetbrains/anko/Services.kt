// Stand-in for Anko's ServicesKt (not served): system-service getters on Context.
@file:JvmName("ServicesKt")
package org.jetbrains.anko

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.telephony.TelephonyManager
import android.view.WindowManager

val Context.notificationManager: NotificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
val Context.telephonyManager: TelephonyManager get() = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
val Context.windowManager: WindowManager get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
val Context.audioManager: AudioManager get() = getSystemService(Context.AUDIO_SERVICE) as AudioManager
