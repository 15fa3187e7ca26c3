// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
public class VideoSource extends MediaSource {
    private final CapturerObserver observer = new CapturerObserver() {
        public void onCapturerStarted(boolean success) {}
        public void onCapturerStopped() {}
        public void onFrameCaptured(VideoFrame frame) {}
    };
    public CapturerObserver getCapturerObserver() { return observer; }
}
