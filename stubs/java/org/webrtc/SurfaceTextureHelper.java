// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
public class SurfaceTextureHelper {
    private final String name;
    private SurfaceTextureHelper(String name) { this.name = name; }
    public static SurfaceTextureHelper create(String threadName, EglBase.Context shared) { return new SurfaceTextureHelper(threadName); }
    public void dispose() {}
}
