// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
public class Camera1Enumerator extends StandInCameraEnumerator {
    public Camera1Enumerator() {}
    public Camera1Enumerator(boolean captureToTexture) {}
}
