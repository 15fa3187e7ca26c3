// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
public class RtpReceiver {
    private final MediaStreamTrack track;
    public RtpReceiver(MediaStreamTrack track) { this.track = track; }
    public MediaStreamTrack track() { return track; }
    public String id() { return track == null ? "" : track.id(); }
}
