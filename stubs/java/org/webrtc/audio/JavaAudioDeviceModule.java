// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc.audio;
import android.content.Context;
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public static Builder builder(Context context) { return new Builder(); }
    public static class Builder {
        public Builder setUseHardwareAcousticEchoCanceler(boolean on) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean on) { return this; }
        public AudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(); }
    }
    public void release() {}
}
