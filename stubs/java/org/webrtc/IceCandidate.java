// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
public class IceCandidate {
    public final String sdpMid; public final int sdpMLineIndex; public final String sdp; public final String serverUrl = "";
    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) { this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp; }
    @Override public String toString() { return sdpMid + ":" + sdpMLineIndex + ":" + sdp; }
}
