package com.ixmevo.eyesup.models;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Representation of a server host
 * @property [hostName] - the server host name
 * @property [isActive] - active state
 * @property [stunURL] - STUN URL
 * @property [turnURL] - TURN URL
 * @property [osAvgUsagePercentage] - Operating System usage percentage
 */
public class ServerHost extends DataModel {
    private String hostName;
    /**
     * An Integer rather than a flag type, and may be null; its mask default is null.
     */
    private Integer isActive;
    private String stunURL;
    private String turnURL;
    private Double osAvgUsagePercentage;

    /**
     * Mask 31 covers bits 0 to 4: hostName, stunURL and turnURL become "", isActive and
     * osAvgUsagePercentage null.
     */
    public ServerHost() {
        // every bit of the mask set: all fields take their defaults
        this(null, null, null,
                null, null, 31, null);
    }

    public ServerHost(String hostName, Integer isActive, String stunURL, String turnURL, Double osAvgUsagePercentage) {
        Intrinsics.checkParameterIsNotNull(hostName, "hostName");
        Intrinsics.checkParameterIsNotNull(stunURL, "stunURL");
        Intrinsics.checkParameterIsNotNull(turnURL, "turnURL");
        this.hostName = hostName;
        this.isActive = isActive;
        this.stunURL = stunURL;
        this.turnURL = turnURL;
        this.osAvgUsagePercentage = osAvgUsagePercentage;
    }

    /**
     * Bits follow parameter order: 1 hostName, 2 isActive, 4 stunURL, 8 turnURL, 16
     * osAvgUsagePercentage. marker is never read.
     */
    public ServerHost(String hostName, Integer isActive, String stunURL, String turnURL, Double osAvgUsagePercentage, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : hostName,
                (mask & 2) != 0 ? null : isActive,
                (mask & 4) != 0 ? "" : stunURL,
                (mask & 8) != 0 ? "" : turnURL,
                (mask & 16) != 0 ? null : osAvgUsagePercentage);
    }

    /**
     * Equal when hostName passes StringsKt.contains in either argument order, so the result is the same from both
     * sides; the URLs, isActive and usage are ignored.
     */
    @Override
    public boolean equals(Object other) {
        boolean isEqual = false;
        if (other != null && (other instanceof ServerHost)) {
            ServerHost otherHost = (ServerHost) other;
            if (StringsKt.contains((CharSequence) otherHost.hostName, (CharSequence) hostName, false) || StringsKt.contains((CharSequence) hostName, (CharSequence) otherHost.hostName, false)) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * Constant, because equality by containment can match any two host names (the empty
     * name is contained in every other), so no narrower hash keeps equal hosts together.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    public final String getHostName() {
        return hostName;
    }

    public final Double getOsAvgUsagePercentage() {
        return osAvgUsagePercentage;
    }

    public final String getStunURL() {
        return stunURL;
    }

    public final String getTurnURL() {
        return turnURL;
    }

    public final Integer isActive() {
        return isActive;
    }

    public final void setActive(Integer isActive) {
        this.isActive = isActive;
    }

    public final void setHostName(String hostName) {
        Intrinsics.checkParameterIsNotNull(hostName, "<set-?>");
        this.hostName = hostName;
    }

    public final void setOsAvgUsagePercentage(Double osAvgUsagePercentage) {
        this.osAvgUsagePercentage = osAvgUsagePercentage;
    }

    public final void setStunURL(String stunURL) {
        Intrinsics.checkParameterIsNotNull(stunURL, "<set-?>");
        this.stunURL = stunURL;
    }

    public final void setTurnURL(String turnURL) {
        Intrinsics.checkParameterIsNotNull(turnURL, "<set-?>");
        this.turnURL = turnURL;
    }
}
