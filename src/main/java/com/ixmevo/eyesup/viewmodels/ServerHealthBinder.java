/*
 * Static setter that injects a ReportRepository into a ServerHealthViewModel's reportRepo field
 * directly.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.callbacks.ReportRepository;

public final class ServerHealthBinder {
    public static void setServerHealthCallback(ServerHealthViewModel target, ReportRepository callback) {
        target.reportRepo = callback;
    }
}
