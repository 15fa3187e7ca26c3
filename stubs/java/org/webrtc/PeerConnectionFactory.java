// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
import android.content.Context;
import org.webrtc.audio.AudioDeviceModule;
/** Creates the stand-in PeerConnection, streams, sources and tracks. */
public class PeerConnectionFactory {
    public static class Options { public int networkIgnoreMask; public boolean disableEncryption; public boolean disableNetworkMonitor; }
    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }
        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public Builder setFieldTrials(String fieldTrials) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }
    /**
     * Every setter ignores its argument, so options, encoders, decoders and the audio device
     * module have no effect.
     */
    public static class Builder {
        public Builder setOptions(Options options) { return this; }
        public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }
    /**
     * This does nothing, while WebRTC's initialize loads the native library and must run before a
     * factory is built.
     */
    public static void initialize(InitializationOptions options) {}
    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) { return new PeerConnection(config, observer); }
    public MediaStream createLocalMediaStream(String label) { return new MediaStream(label); }
    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
    public void stopAecDump() {}
    public void dispose() {}
}
