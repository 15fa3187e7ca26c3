// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(String id) { super(id); }
    public void setVolume(double volume) {}
}
