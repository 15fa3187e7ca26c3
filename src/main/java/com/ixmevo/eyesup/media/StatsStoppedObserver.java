/*
 * Logs under the PeerClient tag when stats polling is disposed; the single shared instance is
 * passed to doOnDispose in subscribeStats.
 */
package com.ixmevo.eyesup.media;

import android.util.Log;

final class StatsStoppedObserver implements io.reactivex.functions.Action {
    public static final StatsStoppedObserver INSTANCE = new StatsStoppedObserver();

    StatsStoppedObserver() {
    }

    @Override
    public final void run() {
        Log.d(PeerClient.companion.getTag(), "Get Stats Stopped");
    }
}
