package com.ixmevo.eyesup.screens.activities

import com.google.android.gms.e.d_2

/**
 * Failures are ignored; the SMS receiver then stays unregistered.
 */
internal object NoOpFailureListener : d_2 {
    override fun a(it: Exception) {}
}
