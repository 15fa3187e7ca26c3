/*
 * Singleton Runnable that logs the password-eye tap analytics event when run, and does nothing
 * when the application has no analytics instance.
 */
package com.ixmevo.eyesup.screens.activities.signup;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixmevo.eyesup.EyesUpApplication;

final class PasswordEyeClickTracker implements Runnable {
    public static final PasswordEyeClickTracker INSTANCE = new PasswordEyeClickTracker();

    PasswordEyeClickTracker() {
    }

    @Override
    public final void run() {
        FirebaseAnalytics analytics = EyesUpApplication.Companion.getAnalytics();
        if (analytics != null) {
            analytics.logEvent("Ca_Password_Capture_Tap_Password_Eye", null);
        }

    }
}
