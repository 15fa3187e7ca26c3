package com.ixmevo.eyesup.device;

import android.os.SystemClock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The phone's clock since boot (elapsedRealtime): as on a device it runs in real time, also while the
 * main looper's clock (uptimeMillis, caught up at each settle) stands between two steps, so a timer
 * thread that reads it after waiting 2 s sees 2 s gone. The phone has been up an hour, so the app's
 * "more than a second since the last try" checks (against 0) hold at start, as on a device.
 */
@Implements(SystemClock.class)
public class ShadowDeviceSystemClock extends ShadowPausedSystemClock {
    private static final long BOOT = System.nanoTime() - 3_600_000_000_000L;

    @Implementation
    protected static long elapsedRealtime() {
        return elapsedRealtimeNanos() / 1_000_000;
    }

    @Implementation
    protected static long elapsedRealtimeNanos() {
        return System.nanoTime() - BOOT;
    }
}
