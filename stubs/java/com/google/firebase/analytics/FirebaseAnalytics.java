// Stand-in for Firebase Analytics (not served): logEvent writes the event to android.util.Log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private FirebaseAnalytics() {}
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }
    /**
     * Only logs to Logcat; real Analytics sends the event, and getInstance ignores its context
     * here.
     */
    public void logEvent(String name, Bundle params) { Log.i("FirebaseAnalytics", "event " + name + (params == null ? "" : " " + params)); }
    public void setUserId(String id) { Log.i("FirebaseAnalytics", "userId " + id); }
}
