// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
/** The stand-in device has a front and a back camera; their capturers open, start and stop without frames. */
public class StandInCameraEnumerator implements CameraEnumerator {
    public String[] getDeviceNames() { return new String[] {"front", "back"}; }
    public boolean isFrontFacing(String name) { return "front".equals(name); }
    public boolean isBackFacing(String name) { return "back".equals(name); }
    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) { return new Capturer(name, events); }
    static final class Capturer implements CameraVideoCapturer {
        private String name; private final CameraEventsHandler events; private CapturerObserver observer; private boolean running;
        Capturer(String name, CameraEventsHandler events) { this.name = name; this.events = events; }
        public void initialize(SurfaceTextureHelper h, android.content.Context c, CapturerObserver o) { observer = o; }
        /**
         * Reports a successful start but never calls onFrameCaptured, unlike the WebRTC camera
         * capturers, which then deliver frames to the observer.
         */
        public void startCapture(int w, int h, int fps) {
            if (running) return; running = true;
            if (events != null) events.onCameraOpening(name);
            if (observer != null) observer.onCapturerStarted(true);
        }
        public void stopCapture() {
            if (!running) return; running = false;
            if (observer != null) observer.onCapturerStopped();
            if (events != null) events.onCameraClosed();
        }
        public void changeCaptureFormat(int w, int h, int fps) {}
        public void dispose() { stopCapture(); }
        public boolean isScreencast() { return false; }
        public void switchCamera(CameraSwitchHandler handler) {
            name = "front".equals(name) ? "back" : "front";
            if (handler != null) handler.onCameraSwitchDone("front".equals(name));
        }
    }
}
