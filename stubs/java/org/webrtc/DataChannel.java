// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
public class DataChannel {
    private final String label; private final int id;
    public DataChannel(String label, int id) { this.label = label; this.id = id; }
    public String label() { return label; }
    public int id() { return id; }
}
