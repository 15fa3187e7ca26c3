/*
 * Turns each stats report into latency events. For every candidate-pair entry whose
 * currentRoundTripTime is a Double, it posts a CallEndState LATENCY_UPDATE with that time in whole
 * milliseconds. A report with several such pairs posts one event per pair, and entries of other
 * types are ignored.
 */
package com.ixmevo.eyesup.media;

import com.ixmevo.eyesup.call.signaling.CallEndState;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

final class StatsDeliveredCallback implements RTCStatsCollectorCallback {
    public static final StatsDeliveredCallback INSTANCE = new StatsDeliveredCallback();

    StatsDeliveredCallback() {
    }

    @Override
    public final void onStatsDelivered(RTCStatsReport statsReport) {
        Map<String, RTCStats> statsMap = statsReport.getStatsMap();

        for (Map.Entry<String, RTCStats> entry : statsMap.entrySet()) {
            String rtcKey = entry.getKey();
            RTCStats rtcStats = entry.getValue();
            if (Intrinsics.areEqual(rtcStats.getType(), "candidate-pair")) {
                Map<String, Object> members = rtcStats.getMembers();
                if (members.containsKey("currentRoundTripTime")) {
                    Object roundTripTime = members.get("currentRoundTripTime");
                    if (roundTripTime instanceof Double) {
                        // seconds to milliseconds
                        double latencyMillis = ((Number) roundTripTime).doubleValue() * 1000;
                        // The int cast truncates toward zero, so 0.0425 seconds gives 42.5 and is
                        // posted as 42; the other event fields are null, empty or zero.
                        EventBus.getDefault().post(
                                new CallEndState(CallEndState.CallEvent.LATENCY_UPDATE, null,
                                null, null, null, "", "", 0L,
                                (int) latencyMillis, null, null
                                ));
                    }
                }
            }
        }

    }
}
