/*
 * Base RecyclerView adapter that gives subclasses one click gate per adapter, timed with
 * SystemClock.elapsedRealtime.
 */
package com.ixmevo.eyesup.adapters;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;

public abstract class ClickDebounceAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {
    private long lastClickTime;

    // Allows at most one click per second
    public final boolean isClickAllowed() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false;
        }
        // Set only on allowed clicks: a click at 0 ms is allowed, one at 600 is refused and one at
        // 1000 is allowed.
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
