/*
 * Static setter that injects a ReportRepository into a ReportViewModel by direct field assignment.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.callbacks.ReportRepository;

public final class ReportBinder {
    public static void setReportCallback(ReportViewModel target, ReportRepository callback) {
        target.reportRepo = callback;
    }
}
