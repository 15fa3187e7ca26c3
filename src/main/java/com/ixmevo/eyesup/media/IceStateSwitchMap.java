/*
 * Maps each PeerConnection.IceConnectionState ordinal to a case number, filled once at class load:
 * CONNECTED 1, DISCONNECTED 2, FAILED 3, and every other state 0, the array default.
 */
package com.ixmevo.eyesup.media;

import org.webrtc.PeerConnection;

public final class IceStateSwitchMap {
    public static final int[] $SwitchMap$org$webrtc$PeerConnection$IceConnectionState = new int[PeerConnection.IceConnectionState.values().length];

    static {
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState[PeerConnection.IceConnectionState.CONNECTED.ordinal()] = 1;
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState[PeerConnection.IceConnectionState.DISCONNECTED.ordinal()] = 2;
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState[PeerConnection.IceConnectionState.FAILED.ordinal()] = 3;
    }
}
