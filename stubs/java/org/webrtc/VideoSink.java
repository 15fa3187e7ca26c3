// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
public interface VideoSink { void onFrame(VideoFrame frame); }
