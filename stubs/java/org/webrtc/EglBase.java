// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
public class EglBase {
    public interface Context {}
    private final Context context = new Context() {};
    public static EglBase create() { return new EglBase(); }
    public static EglBase create(Context shared) { return new EglBase(); }
    public Context getEglBaseContext() { return context; }
    public void release() {}
}
