// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
import java.util.concurrent.CopyOnWriteArrayList;
public class VideoTrack extends MediaStreamTrack {
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
    public VideoTrack(String id) { super(id); }
    public void addSink(VideoSink sink) { if (sink != null) sinks.addIfAbsent(sink); }
    public void removeSink(VideoSink sink) { sinks.remove(sink); }


}
