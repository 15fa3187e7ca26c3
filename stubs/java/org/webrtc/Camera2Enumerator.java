// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
import android.content.Context;
public class Camera2Enumerator extends StandInCameraEnumerator {
    public Camera2Enumerator(Context context) {}
    public static boolean isSupported(Context context) { return true; }
}
