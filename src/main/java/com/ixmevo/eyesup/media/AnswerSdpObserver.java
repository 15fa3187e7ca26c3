/*
 * Logs each outcome of applying an incoming answer as the remote description, under PeerClient's
 * shared tag. handleAnswer passes a new instance to setRemoteDescription, and no callback starts
 * any further step, so a failed answer is only logged.
 */
package com.ixmevo.eyesup.media;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class AnswerSdpObserver implements SdpObserver {

    AnswerSdpObserver() {
    }

    public void onCreateFailure(String s) {
        Log.d(PeerClient.companion.getTag(), "onAnswer sdpObserver onCreateFailure : " + s);
    }

    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d(PeerClient.companion.getTag(), "onAnswer sdpObserver onCreateSuccess sessionDescription: " + sessionDescription);
    }

    public void onSetFailure(String s) {
        Log.d(PeerClient.companion.getTag(), "onAnswer sdpObserver onSetFailure : " + s);
    }

    public void onSetSuccess() {
        Log.d(PeerClient.companion.getTag(), "onAnswer sdpObserver onSetSuccess ");
    }
}
