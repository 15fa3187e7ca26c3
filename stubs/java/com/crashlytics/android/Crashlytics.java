// Stand-in for Crashlytics (com.crashlytics.android, not served): reports go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;
import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static final String TAG = "Crashlytics";
    private final CrashlyticsCore core;
    Crashlytics(CrashlyticsCore core) { this.core = core; }
    public CrashlyticsCore getCore() { return core; }

    /**
     * Only writes to Logcat; real Crashlytics records a non-fatal report for upload.
     */
    public static void logException(Throwable throwable) {
        if (throwable != null) Log.e(TAG, "non-fatal: " + throwable, throwable);
    }
    public static void log(String message) { Log.i(TAG, String.valueOf(message)); }

    public static class Builder {
        private CrashlyticsCore core = new CrashlyticsCore.Builder().build();
        public Builder core(CrashlyticsCore core) { this.core = core; return this; }
        public Crashlytics build() { return new Crashlytics(core); }
    }
}
