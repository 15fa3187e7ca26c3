package com.ixmevo.eyesup.models;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Representation of server health
 * @property endpoint streaming endpoint
 * @property latency latency
 * @property connections connection count
 * @property rountrip round trip time
 * @property isCurrent whether this is the current server
 * @property osAvgUsagePercentage average host system usage
 */
public class ServerHealth extends DataModel {
    private String endpoint;
    private String latency;
    private Integer connections;
    private Long retrievedTime;
    private Long rountrip;
    private Boolean isCurrent;
    private String sessionId;
    private Double osAvgUsagePercentage;

    /**
     * Mask 255 covers bits 0 to 7, one per field: endpoint, latency and sessionId become "", the
     * rest null.
     */
    public ServerHealth() {
        // every bit of the mask set: all fields take their defaults
        this(null, null, null,
                null, null, null, null,
                null, 255, null);
    }

    public ServerHealth(String endpoint, String latency, Integer connections, Long retrievedTime, Long rountrip, Boolean isCurrent, String sessionId, Double osAvgUsagePercentage) {
        Intrinsics.checkParameterIsNotNull(endpoint, "endpoint");
        Intrinsics.checkParameterIsNotNull(sessionId, "sessionId");
        this.endpoint = endpoint;
        this.latency = latency;
        this.connections = connections;
        this.retrievedTime = retrievedTime;
        this.rountrip = rountrip;
        this.isCurrent = isCurrent;
        this.sessionId = sessionId;
        this.osAvgUsagePercentage = osAvgUsagePercentage;
    }

    /**
     * Bits follow parameter order: 1 endpoint, 2 latency, 4 connections, 8 retrievedTime, 16
     * rountrip, 32 isCurrent, 64 sessionId, 128 osAvgUsagePercentage. Strings default to "", the
     * rest to null; marker is never read.
     */
    public ServerHealth(String endpoint, String latency, Integer connections, Long retrievedTime, Long rountrip, Boolean isCurrent, String sessionId, Double osAvgUsagePercentage, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : endpoint,
                (mask & 2) != 0 ? "" : latency,
                (mask & 4) != 0 ? null : connections,
                (mask & 8) != 0 ? null : retrievedTime,
                (mask & 16) != 0 ? null : rountrip,
                (mask & 32) != 0 ? null : isCurrent,
                (mask & 64) != 0 ? "" : sessionId,
                (mask & 128) != 0 ? null : osAvgUsagePercentage);
    }

    /**
     * Equality depends on endpoint alone; latency, sessionId and the measurements are ignored.
     * Null or a non-ServerHealth object is never equal.
     */
    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;
        if (other != null && (other instanceof ServerHealth)) {
            ServerHealth otherServerHealth = (ServerHealth) other;
            // StringsKt.contains is tried with the endpoints in both orders and either passing counts, so
            // swapping receiver and argument gives the same answer.
            if (StringsKt.contains((CharSequence) otherServerHealth.endpoint, (CharSequence) endpoint, false) || StringsKt.contains((CharSequence) endpoint, (CharSequence) otherServerHealth.endpoint, false)) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * Endpoints match by containment, and "" is contained in every endpoint, so a single shared
     * value is the only hash that agrees with equals.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public final Integer getConnections() {
        return connections;
    }

    public final String getEndpoint() {
        return endpoint;
    }

    public final String getLatency() {
        return latency;
    }

    public final Double getOsAvgUsagePercentage() {
        return osAvgUsagePercentage;
    }

    public final Long getRetrievedTime() {
        return retrievedTime;
    }

    public final Long getRountrip() {
        return rountrip;
    }

    public final String getSessionId() {
        return sessionId;
    }

    public final Boolean isCurrent() {
        return isCurrent;
    }

    public final void setConnections(Integer connections) {
        this.connections = connections;
    }

    public final void setCurrent(Boolean isCurrent) {
        this.isCurrent = isCurrent;
    }

    public final void setEndpoint(String endpoint) {
        Intrinsics.checkParameterIsNotNull(endpoint, "<set-?>");
        this.endpoint = endpoint;
    }

    public final void setLatency(String latency) {
        this.latency = latency;
    }

    public final void setOsAvgUsagePercentage(Double osAvgUsagePercentage) {
        this.osAvgUsagePercentage = osAvgUsagePercentage;
    }

    public final void setRetrievedTime(Long retrievedTime) {
        this.retrievedTime = retrievedTime;
    }

    public final void setRountrip(Long rountrip) {
        this.rountrip = rountrip;
    }

    public final void setSessionId(String sessionId) {
        Intrinsics.checkParameterIsNotNull(sessionId, "<set-?>");
        this.sessionId = sessionId;
    }
}
