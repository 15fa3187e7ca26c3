// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
import java.util.ArrayList; import java.util.HashMap; import java.util.List; import java.util.Map;
import java.util.concurrent.ExecutorService; import java.util.concurrent.Executors;
/**
 * Keeps the offer/answer state machine: createOffer/createAnswer build an SDP from the local
 * streams, set*Description report success, the remote SDP yields a remote MediaStream
 * (onAddStream), a local host candidate is reported, and once both sides are set ICE goes
 * CHECKING then CONNECTED. Callbacks run on one signaling thread, as in WebRTC.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public static class IceServer {
        public final String uri, username, password;
        public IceServer(String uri) { this(uri, "", ""); }
        public IceServer(String uri, String username, String password) { this.uri = uri; this.username = username; this.password = password; }
        @Override public String toString() { return uri; }
    }
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }
    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "webrtc-standin-signaling"); t.setDaemon(true); return t; });
    private static int sessionCounter;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription local, remote;
    private MediaStream remoteStream;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private final long sessionId;
    private int version;

    /**
     * The config is ignored and no ICE server is ever contacted; sessionId only numbers the o=
     * line of buildSdp.
     */
    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
        synchronized (PeerConnection.class) { sessionId = 1000 + (++sessionCounter); }
    }

    public synchronized boolean addStream(MediaStream stream) { return localStreams.add(stream); }
    public synchronized void removeStream(MediaStream stream) { localStreams.remove(stream); }
    public SignalingState signalingState() { return signalingState; }
    public IceConnectionState iceConnectionState() { return iceState; }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        SIGNALING.execute(() -> {
            if (remote == null || remote.type != SessionDescription.Type.OFFER) sdpObserver.onCreateFailure("no remote offer");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            if (iceState == IceConnectionState.CLOSED) { sdpObserver.onSetFailure("closed"); return; }
            local = sdp;
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // One fixed loopback host candidate is reported at once, where WebRTC gathers
            // candidates from the network and ICE servers over time.
            observer.onIceCandidate(new IceCandidate("audio", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            maybeConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        SIGNALING.execute(() -> {
            if (iceState == IceConnectionState.CLOSED) { sdpObserver.onSetFailure("closed"); return; }
            remote = sdp;
            changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            sdpObserver.onSetSuccess();
            if (remoteStream == null) {
                remoteStream = parseRemoteStream(sdp.description);
                observer.onAddStream(remoteStream);
            }
            maybeConnect();
        });
    }

    /**
     * The candidate is ignored and the call always returns true; it only re-runs maybeConnect on
     * the signaling thread.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        SIGNALING.execute(this::maybeConnect);
        return true;
    }

    /**
     * The report holds a single invented candidate-pair entry whose state follows iceState, far
     * less than WebRTC's stats report.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        SIGNALING.execute(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, Object> members = new HashMap<>();
            boolean up = iceState == IceConnectionState.CONNECTED || iceState == IceConnectionState.COMPLETED;
            members.put("state", up ? "succeeded" : "in-progress");
            Map<String, RTCStats> map = new HashMap<>();
            map.put("RTCIceCandidatePair_standin", new RTCStats(now, "candidate-pair", "RTCIceCandidatePair_standin", members));
            callback.onStatsDelivered(new RTCStatsReport(now, map));
        });
    }

    /**
     * WebRTC closes before returning, but this only queues the close, so signalingState() can
     * still show the old state right after the call.
     */
    public void close() {
        SIGNALING.execute(() -> { if (iceState != IceConnectionState.CLOSED) { changeIce(IceConnectionState.CLOSED); changeSignaling(SignalingState.CLOSED); } });
    }

    /**
     * This only closes, while WebRTC's dispose also frees the native connection.
     */
    public void dispose() { close(); }

    private void maybeConnect() {
        // The connection is faked: once both descriptions are set and signaling is STABLE,
        // CHECKING and CONNECTED fire back to back with no connectivity checks.
        if (local != null && remote != null && signalingState == SignalingState.STABLE
                && (iceState == IceConnectionState.NEW || iceState == IceConnectionState.DISCONNECTED || iceState == IceConnectionState.FAILED)) {
            changeIce(IceConnectionState.CHECKING);
            observer.onIceConnectionReceivingChange(true);
            changeIce(IceConnectionState.CONNECTED);
        }
    }

    private void changeSignaling(SignalingState s) { if (signalingState != s) { signalingState = s; observer.onSignalingChange(s); } }
    private void changeIce(IceConnectionState s) { if (iceState != s) { iceState = s; observer.onIceConnectionChange(s); } }

    /** A minimal SDP naming the local streams and tracks (one m= section per kind). */
    private synchronized String buildSdp() {
        StringBuilder b = new StringBuilder();
        b.append("v=0\r\no=- ").append(sessionId).append(" ").append(++version).append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        StringBuilder audio = new StringBuilder(), video = new StringBuilder();
        for (MediaStream s : localStreams) {
            for (AudioTrack t : s.audioTracks) audio.append("a=msid:").append(s.getId()).append(" ").append(t.id()).append("\r\n");
            for (VideoTrack t : s.videoTracks) video.append("a=msid:").append(s.getId()).append(" ").append(t.id()).append("\r\n");
        }
        b.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:audio\r\na=sendrecv\r\na=rtpmap:111 opus/48000/2\r\n").append(audio);
        b.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:video\r\na=sendrecv\r\na=rtpmap:96 VP8/90000\r\n").append(video);
        return b.toString();
    }

    /**
     * The remote stream comes from a=msid lines rather than negotiated media: after m=audio, the
     * line a=msid:s1 t1 gives stream s1 an audio track t1, and an SDP with no msid line gets a
     * stream named remote with one audio and one video track.
     */
    private static MediaStream parseRemoteStream(String sdp) {
        MediaStream stream = null; String kind = "";
        for (String line : (sdp == null ? "" : sdp).split("\r?\n")) {
            if (line.startsWith("m=")) kind = line.substring(2).split(" ")[0];
            else if (line.startsWith("a=msid:")) {
                String[] p = line.substring(7).trim().split(" ");
                if (stream == null) stream = new MediaStream(p[0]);
                String trackId = p.length > 1 ? p[1] : p[0] + "_" + kind;
                if ("audio".equals(kind)) stream.addTrack(new AudioTrack(trackId));
                else if ("video".equals(kind)) stream.addTrack(new VideoTrack(trackId));
            }
        }
        if (stream == null) { stream = new MediaStream("remote"); stream.addTrack(new AudioTrack("remote_audio")); stream.addTrack(new VideoTrack("remote_video")); }
        return stream;
    }
}
