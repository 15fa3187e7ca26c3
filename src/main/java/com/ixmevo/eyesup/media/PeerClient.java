/*
 * Runs one WebRTC peer connection for a call and links it to the socket signaling and the event
 * bus. The constructor builds the factory, an ICE server list from the cached server hosts, and
 * the connection. Three SDP observers then chain the steps. beginCall creates an offer, caps its
 * bandwidth, sets it locally and emits it. An incoming offer from another user is set remotely,
 * answered, capped, set locally and emitted. An incoming answer is set remotely and, outside a
 * restart, followed by a startCall message. ICE candidates go out and come in through the same
 * socket. ICE state changes drive a 15-second reconnect timer, stats polling every 3 seconds and
 * offer recreation with an ICE restart. The connection and video-call flags are static, so all
 * instances share them. cleanUp unregisters from the bus, stops the timers and disposes the native
 * objects.
 */
package com.ixmevo.eyesup.media;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.call.signaling.CallCancelPayload;
import com.ixmevo.eyesup.call.signaling.CallHangupRequest;
import com.ixmevo.eyesup.call.signaling.CallHeartbeatPayload;
import com.ixmevo.eyesup.call.signaling.CallHoldRequest;
import com.ixmevo.eyesup.call.signaling.CallRejectRequest;
import com.ixmevo.eyesup.call.signaling.CallScreenShareRequest;
import com.ixmevo.eyesup.call.signaling.CallSdpPayload;
import com.ixmevo.eyesup.call.signaling.LocalStreamHolder;
import com.ixmevo.eyesup.call.signaling.VideoState;
import com.ixmevo.eyesup.connectivity.NamespaceSocket;
import com.ixmevo.eyesup.connectivity.SocketManager;
import com.ixmevo.eyesup.labels.TimerConfig;
import com.ixmevo.eyesup.models.ServerHost;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.presenters.CallPresenter;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.service.VoipService;

import io.reactivex.Observable;
import io.reactivex.Observer;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class PeerClient {

    /**
     * Log tag shared by the media classes through companion.getTag().
     */
    private static String TAG = "VOIP-PEER";

    /**
     * Static accessors for process-wide call flags; AnswerSdpObserver and StatsStoppedObserver
     * also read the tag through it.
     */
    public static final Companion companion = new Companion();
    /**
     * Read on ICE FAILED and at timer finish to decide whether to post CallHoldRequest; on ICE
     * DISCONNECTED it is overwritten with whether the calls channel is connected.
     */
    private static boolean videoCallActive = false;
    /**
     * True from ICE CONNECTED until ICE DISCONNECTED; being static, a new instance starts with
     * whatever value the previous one left.
     */
    private static boolean connected = false;

    public static final class Companion {
        public final String getTag(){
            return TAG;
        }

        public final void setVideoCall(boolean videoCall){
            videoCallActive = videoCall;
        }

        public final boolean isVideoCall() {
            return videoCallActive;
        }

        public final boolean isConnected() {
            return connected;
        }

        public final void setConnected(boolean value) {
            connected = value;
        }

    };

    /**
     * Filled in the constructor: the first offer asks to receive audio and video, while
     * restartConstraints only asks for an ICE restart.
     */
    private MediaConstraints offerConstraints = new MediaConstraints();
    private MediaConstraints restartConstraints = new MediaConstraints();

    /**
     * Set by recreateOffer before an ICE-restart offer; while true, onAddStream posts no
     * LocalStreamHolder and onCallAnswerEvent skips startCall.
     */
    private boolean restarting;
    /**
     * Set on ICE FAILED and cleared on DISCONNECTED; while set, timeoutTimer.onFinish does
     * nothing.
     */
    private boolean iceFailed;
    /**
     * Set when applying a remote offer or the local answer fails; the next ICE CONNECTED clears it
     * and posts one CallHoldRequest, which onRecreateOfferEvent handles.
     */
    private boolean pendingRecreate;
    /**
     * JSON keys of the signaling payloads; the candidate keys are used both in onIceCandidate and
     * in addIceCandidate, so sender and receiver agree on them.
     */
    private final String typeKey = "type";
    private final String sdpKey = "sdp";
    private final String sdpMidKey = "sdpMid";
    private final String sdpMLineIndexKey = "sdpMLineIndex";
    private final String sdpCandidateKey = "sdpCandidate";
    private final String userIdKey = "userId";
    /**
     * Hold the capped SDP from creation until the set-success callback, where emitOffer and
     * emitAnswer read them.
     */
    private String localOfferSdp;
    private String localAnswerSdp;

    /**
     * Sent with every offer and answer and compared with the sender of incoming offers; null when
     * no current user exists at construction.
     */
    private final String localUserId;

    /**
     * Emits 0, 1, 2, … every 3 seconds, the first after 3 seconds, for each subscription.
     */
    private Observable<Long> statsTimer = Observable.interval(3L,
        TimeUnit.SECONDS);
    private io.reactivex.disposables.Disposable statsSubscription;

    /**
     * Written as b=AS lines, which SDP defines in kilobits per second: 333 for video on an
     * unmetered network, 233 otherwise, and 20 for audio.
     */
    private final int videoBitrateWifi = 333;
    private final int videoBitrateMobile = 233;
    private final int audioBitrate = 20;

    private final PeerConnection.Observer peerObserver;
    private final RTCStatsCollectorCallback statsCallback;
    private PeerConnectionFactory factory;
    private PeerConnection.RTCConfiguration rtcConfig;
    private PeerConnection peerConnection;
    private SdpObserver offerObserver;
    private SdpObserver remoteObserver;
    private SdpObserver answerObserver;

    public PeerClient(MediaStream localStream,
                      Context appContext,
                      EglBase eglBase,
                      WebRtcCallManager rtcClient) {
        User currentUser = UserFacade.INSTANCE.getCurrentUser();
        localUserId = currentUser != null ? currentUser.get_id() : null;

        // Built before the connection because createPeerConnection takes it; its callbacks read
        // and change this instance's flags and timer.
        peerObserver = new PeerConnection.Observer() {
            public void onAddStream(MediaStream mediaStream) {
                Log.d(companion.getTag(), "peerConnectionObserver onAddStream " + mediaStream.getId());

                // Skipped once recreateOffer has set restarting, so a restart does not post
                // another LocalStreamHolder.
                if(!isRestarting()) {
                    EventBus.getDefault().post(new LocalStreamHolder(mediaStream));
                }
            }
            public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
                Log.d(companion.getTag(), "peerConnectionObserver onAddTrack " + receiver);
            }
            public void onDataChannel(DataChannel dataChannel) {
                Log.d(companion.getTag(), "peerConnectionObserver onDataChannel " + dataChannel.id());
            }

            // Each local candidate is sent at once as an 'ice' event whose data holds sdpMid,
            // sdpMLineIndex and the candidate line.
            public void onIceCandidate(IceCandidate iceCandidate) {
                Log.d(companion.getTag(), "peerConnectionObserver onIceCandidate "+iceCandidate);
                try {
                    JSONObject payload = new JSONObject();

                    JSONObject json = new JSONObject();
                    json.put(sdpMidKey, iceCandidate.sdpMid);
                    json.put(sdpMLineIndexKey, iceCandidate.sdpMLineIndex);
                    json.put(sdpCandidateKey, iceCandidate.sdp);
                    payload.put("data", json);

                    SocketManager.INSTANCE.emit("ice", payload);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
                Log.d(companion.getTag(), "peerConnectionObserver onIceCandidatesRemoved:" + iceCandidates);
            }

            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                Log.d(companion.getTag(), "peerConnectionObserver onIceConnectionChange:" + iceConnectionState.toString());

                // The socket state is read once before the switch; the FAILED branch reads the
                // channel again for its state check.
                NamespaceSocket callsChannel = SocketManager.INSTANCE.getCallsChannel();
                Boolean wsConnected = callsChannel != null ? callsChannel.isConnected() : null;

                switch (iceConnectionState) {
                    // Posts CallHoldRequest only when the calls socket is up (connected flag true
                    // or state CONNECTED), the app is in the background, the call is a video call
                    // and it is ringing.
                    case FAILED:
                        iceFailed = true;
                        NamespaceSocket failedChannel = SocketManager.INSTANCE.getCallsChannel();
                        if((Intrinsics.areEqual(wsConnected, true) || (failedChannel != null ? failedChannel.getState() : null) == NamespaceSocket.ConnectionState.CONNECTED)) {
                            if(!EyesUpApplication.Companion.getInForeground() &&
                                companion.isVideoCall() &&
                                VoipService.CallStateHolder.INSTANCE.isRinging()) {
                                EventBus.getDefault().post(new CallHoldRequest());
                            }
                        }
                        // VideoState(true) follows every failure and VideoState(false) every
                        // connect.
                        EventBus.getDefault().post(new VideoState(true));
                        break;
                    // Cancels the timer started by an earlier disconnect and starts stats polling.
                    // pendingRecreate turns a failed negotiation into exactly one CallHoldRequest
                    // once the link is up.
                    case CONNECTED:
                        companion.setConnected(true);
                        timeoutTimer.cancel();
                        subscribeStats();

                        EventBus.getDefault().post(new CallRejectRequest());
                        EventBus.getDefault().post(new VideoState(false));
                        if (pendingRecreate) {
                            pendingRecreate = false;
                            EventBus.getDefault().post(new CallHoldRequest());
                        }
                        break;
                    // Stops stats and starts the 15-second timer; if CONNECTED does not arrive
                    // before it ends, timeoutTimer.onFinish decides whether to request a new
                    // offer.
                    case DISCONNECTED:
                        companion.setConnected(false);
                        iceFailed = false;
                        disposeStats();
                        timeoutTimer.start();
                        EventBus.getDefault().post(new CallScreenShareRequest());
                        NamespaceSocket disconnectedChannel = SocketManager.INSTANCE.getCallsChannel();
                        Boolean channelConnected = disconnectedChannel != null ? disconnectedChannel.isConnected() : null;
                        // A missing channel or an unknown state counts as not a video call.
                        companion.setVideoCall(channelConnected != null ? channelConnected : false);
                        break;
                    // Every other state, COMPLETED included, is only logged.
                    default:
                        return;
                }
            }

            public void onIceConnectionReceivingChange(boolean b) {
                Log.d(companion.getTag(), "peerConnectionObserver onIceConnectionReceivingChange "+b);

            }

            public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                Log.d(companion.getTag(), "peerConnectionObserver onIceGatheringChange "+iceGatheringState.name());

            }

            public void onRemoveStream(MediaStream mediaStream) {
                Log.d(companion.getTag(), "peerConnectionObserver onRemoveStream "+mediaStream.getId());
            }

            public void onRenegotiationNeeded() {
                Log.d(companion.getTag(), "peerConnectionObserver onRenegotiationNeeded ");
            }

            public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                Log.d(companion.getTag(), "peerConnectionObserver onSignalingChange:" + signalingState.toString() );
            }
        };

        // Singleton passed to getStats on each stats tick.
        statsCallback = (RTCStatsCollectorCallback) StatsDeliveredCallback.INSTANCE;

        Log.d(TAG, "init{}");
        EventBus.getDefault().register(this);
        // An exception while initializing or building the factory is reported and leaves factory
        // null. The connection is then null too, and construction ends with an exception below.
        try {
            PeerConnectionFactory.initialize(PeerConnectionFactory.
                InitializationOptions.
                builder(EyesUpApplication.Companion.getAppContext()).
                createInitializationOptions());

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

            // Uses software video codecs and the Java audio device module, built with hardware
            // echo cancellation and noise suppression turned off.
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new SoftwareVideoEncoderFactory())
                .setVideoDecoderFactory(new SoftwareVideoDecoderFactory())
                .setOptions(options)
                .setAudioDeviceModule(JavaAudioDeviceModule.builder(EyesUpApplication.Companion.getAppContext())
                    .setUseHardwareAcousticEchoCanceler(false)
                    .setUseHardwareNoiseSuppressor(false)
                    .createAudioDeviceModule())
                .createPeerConnectionFactory();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        // Each cached host adds one STUN server and one TURN server. The first space-separated
        // token of the TURN string is the URL; the second token carries the credentials.
        List<PeerConnection.IceServer> iceServers = new ArrayList();
        for(ServerHost serverHost :ModelCache.instance.getCachedServerHosts()){
            String stunURL = serverHost.getStunURL();
            iceServers.add(new PeerConnection.IceServer(stunURL));
            String turnURL = serverHost.getTurnURL();
            List<String> splitted = StringsKt.split((CharSequence)turnURL, new String[]{" "}, false, 0);
            if(!((Collection)splitted).isEmpty()) {
                String url = (String) CollectionsKt.first(splitted);
                String name = "";
                String pass = "";
                int i = 0;
                Iterator<String> iterator = splitted.iterator();

                while(iterator.hasNext()) {
                    String item = iterator.next();
                    int index = i++;
                    // the second entry carries the credentials as user:password
                    if(index == 1) {
                        // Brackets are removed before splitting on ':'. For example, 'turn:h:3478
                        // [u:p]' gives URL 'turn:h:3478', name 'u' and password 'p'; tokens after
                        // the second are ignored.
                        Pattern bracketPattern = Pattern.compile("[\\[\\]]");
                        item = bracketPattern.matcher((CharSequence)item).replaceAll("");
                        List<String> splitted2 = StringsKt.split((CharSequence)item, new String[]{":"}, false, 0);
                        if (!((Collection)splitted2).isEmpty()) {
                            name = (String) CollectionsKt.first(splitted2);
                            // Takes the first and last parts, so 'u:p:x' gives 'u' and 'x', and a
                            // token with no ':' puts the whole token in both.
                            pass = (String) CollectionsKt.last(splitted2);
                        }
                    }
                }

                // With a single token, the TURN server gets empty strings as credentials.
                iceServers.add(new PeerConnection.IceServer(url, name, pass));
            }
        }

        offerConstraints.mandatory.add(0,new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        offerConstraints.mandatory.add(1,new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        restartConstraints.mandatory.add(0,new MediaConstraints.KeyValuePair("IceRestart", "true"));
        rtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        // Created only when the factory was built.
        peerConnection = factory != null ? factory.createPeerConnection(rtcConfig, (PeerConnection.Observer)this.peerObserver) : null;

        // Undoes the bus registration and disposes the factory before throwing a
        // NullPointerException, so a failed constructor leaves no subscriber behind.
        if (peerConnection == null) {
            EventBus.getDefault().unregister(this);
            if (factory != null) {
                factory.dispose();
            }
            factory = (PeerConnectionFactory) null;
            Intrinsics.throwNpe();
        }

        if (peerConnection != null) {
            // The local stream is attached before any offer or answer is created, so their SDP
            // includes it.
            peerConnection.addStream(localStream);
        }

        // Serves both createOffer and the setLocalDescription that follows. Create success caps
        // the bitrates, keeps the SDP in localOfferSdp and sets it locally; set success emits the
        // offer. A failure at either step is only logged, so no offer is sent.
        offerObserver = (SdpObserver) (new SdpObserver() {
            public void onCreateFailure(String s) {
                Log.d(companion.getTag(), "sdpObserver onCreateFailure : " + s);
            }

            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.d(companion.getTag(), "sdpObserver onCreateSuccess type: " + sessionDescription.type);

                // The video cap is chosen from the network state at creation time; the audio cap
                // is fixed at 20.
                String sdp = limitSdpBandwidth(sessionDescription.description, computeVideoBitrate(), audioBitrate);
                SessionDescription _sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);
                localOfferSdp = _sessionDescription.description;

                PeerConnection peerConnection = PeerClient.this.peerConnection;
                if(peerConnection != null) {
                    peerConnection.setLocalDescription((SdpObserver) this, _sessionDescription);
                }
            }

            public void onSetFailure(String s) {
                Log.d(companion.getTag(), "sdpObserver onSetFailure : " + s);
            }

            public void onSetSuccess() {
                Log.d(companion.getTag(), "sdpObserver onSetSuccess ");

                try {
                    emitOffer();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Passed to setRemoteDescription for incoming offers. A successful set starts createAnswer
        // with empty constraints; a failed set marks pendingRecreate.
        remoteObserver = (SdpObserver) (new SdpObserver() {
            public void onCreateFailure(String s) {
                Log.d(companion.getTag(), "setRemoteSdpObserver onCreateFailure : " + s);
            }

            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.d(companion.getTag(), "setRemoteSdpObserver onCreateSuccess type: " + sessionDescription.type);

                PeerConnection peerConnection = PeerClient.this.peerConnection;
                if(peerConnection != null) {
                    peerConnection.setLocalDescription((SdpObserver) this, sessionDescription);
                }
            }

            public void onSetFailure(String s) {
                pendingRecreate = true;
                Log.d(companion.getTag(), "setRemoteSdpObserver onSetFailure : " + s);
            }

            public void onSetSuccess() {
                Log.d(companion.getTag(), "setRemoteSdpObserver onSetSuccess ");

                PeerConnection peerConnection = PeerClient.this.peerConnection;
                if(peerConnection != null) {
                    peerConnection.createAnswer(answerObserver, new MediaConstraints());
                }
            }
        });

        // Serves both createAnswer and the local set that follows: create success caps the SDP,
        // keeps it in localAnswerSdp and sets it locally; set success emits the answer; a failed
        // local set marks pendingRecreate.
        answerObserver = (SdpObserver) (new SdpObserver() {
            public void onCreateFailure(String s) {
                Log.d(companion.getTag(), "createAnswerSdpObserver onCreateFailure : " + s);
            }

            public void onCreateSuccess(SessionDescription sessionDescription) {
                Log.d(companion.getTag(), "createAnswerSdpObserver onCreateSuccess type: " + sessionDescription.type);

                String sdp = limitSdpBandwidth(sessionDescription.description, computeVideoBitrate(), audioBitrate);
                SessionDescription _sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdp);
                localAnswerSdp = _sessionDescription.description;

                PeerConnection peerConnection = PeerClient.this.peerConnection;
                if(peerConnection != null) {
                    peerConnection.setLocalDescription((SdpObserver) this, _sessionDescription);
                }

            }

            public void onSetFailure(String s) {
                pendingRecreate = true;
                Log.d(companion.getTag(), "createAnswerSdpObserver onSetFailure : " + s);
            }

            public void onSetSuccess() {
                Log.d(companion.getTag(), "createAnswerSdpObserver onSetSuccess ");

                try {
                    emitAnswer();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private final String setMediaBandwidth(String sdp, String media, int bandwidth){
        List<String> sdpLines = CollectionsKt.toMutableList(StringsKt.split((CharSequence)sdp, new String[]{"\n"}, false, 0));

        int mediaLineIndex = -1;
        int position = 0;

        // the last media line of the requested kind is used
        for (String mLineStr : sdpLines) {
            // Case-sensitive prefix match on 'm=' plus the media name.
            if(StringsKt.startsWith(mLineStr, "m=" + media, false)) {
                mediaLineIndex = position;
            }
            position++;
        }

        if(mediaLineIndex == -1) {
            return sdp;
        }

        // skip the title and connection lines following the media line
        for(mediaLineIndex++; StringsKt.startsWith(sdpLines.get(mediaLineIndex), "i=", false) || StringsKt.startsWith(sdpLines.get(mediaLineIndex), "c=", false); ++mediaLineIndex) {
        }

        // Any line starting with 'b' at that spot, such as b=AS or b=TIAS, is overwritten rather
        // than kept beside the new one.
        String mBTypeText = "b=AS:" + bandwidth;
        if(StringsKt.startsWith(sdpLines.get(mediaLineIndex), "b", false)) {
            sdpLines.set(mediaLineIndex, mBTypeText);
        } else {
            sdpLines.add(mediaLineIndex, mBTypeText);
        }
        // Rejoins with '\n' and a limit of -1, so no line is truncated.
        return CollectionsKt.joinToString((Iterable) sdpLines, (CharSequence) "\n", "", "", -1, "...", null);
    }

    /**
     * Reads the payload only when a connection exists; a missing key throws JSONException to the
     * caller.
     */
    private final void addIceCandidate(JSONObject jsonObject) throws JSONException {
        if (peerConnection != null) {
            peerConnection.addIceCandidate(new IceCandidate(jsonObject.getString(sdpMidKey), jsonObject.getInt(sdpMLineIndexKey), jsonObject.getString(sdpCandidateKey)));
        }

    }

    /**
     * Starts the answering chain through remoteObserver; after cleanUp has nulled the connection
     * it only logs.
     */
    private final void handleOffer(SessionDescription sessionDescription) {
        Log.d(TAG, "onOffer() signalingState: " + (peerConnection != null ? peerConnection.signalingState() : null));
        if(peerConnection != null){
            peerConnection.setRemoteDescription(this.remoteObserver, sessionDescription);
        }

    }

    /**
     * Applies the remote answer with a fresh AnswerSdpObserver, which only logs, so nothing
     * further happens here after the answer is set.
     */
    private final void handleAnswer(SessionDescription sessionDescription) {
        Log.d(TAG, "onAnswer() signalingState: " + (peerConnection != null ? peerConnection.signalingState() : null));

        if (peerConnection != null) {
            peerConnection.setRemoteDescription((SdpObserver) (new AnswerSdpObserver()), sessionDescription);
        }

    }

    /**
     * Disposes any earlier subscription first, so repeated CONNECTED events keep a single poller.
     * Ticks are handled on the main thread, and disposal is logged through StatsStoppedObserver.
     */
    private final void subscribeStats() {

        disposeStats();
        statsSubscription = (io.reactivex.disposables.Disposable) statsTimer
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnDispose((io.reactivex.functions.Action) StatsStoppedObserver.INSTANCE)
                .subscribeWith((Observer) createStatsObserver());
    }

    /**
     * Raw DisposableObserver: the Object onNext unboxes the tick into the long overload, which
     * requests stats only while a connection exists; errors and completion are ignored.
     */
    private final io.reactivex.observers.DisposableObserver<Long> createStatsObserver() {
        return (io.reactivex.observers.DisposableObserver) (new io.reactivex.observers.DisposableObserver() {
            @Override
            public void onNext(Object tick) {
                this.onNext(((Number) tick).longValue());
            }

            public void onNext(long tick) {

                if(peerConnection != null) {
                    peerConnection.getStats(statsCallback);
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Returns 333 only when the presenter reports the network as explicitly unmetered (false); an
     * unknown (null) or metered (true) network gives 233.
     */
    private final int computeVideoBitrate(){
        int videoBitRate = videoBitrateMobile;

        if (CallPresenter.Companion.getNetworkMetered() != null && Intrinsics.areEqual(CallPresenter.Companion.getNetworkMetered(), false)){
            videoBitRate = videoBitrateWifi;
            Log.d(TAG, "getVideoBitrate VIDEO_BITRATE_WIFI");
        }
        else {
            Log.d(TAG, "getVideoBitrate VIDEO_BITRATE for MOBILE");
        }

        return videoBitRate;
    }

    /**
     * Sends 'offer' with data {userId, type 'offer', sdp}; a receiving instance compares userId
     * with its own id in onCallOfferEvent.
     */
    private final void emitOffer() throws JSONException {
        JSONObject payload = new JSONObject();
        JSONObject sdpObject = new JSONObject();
        sdpObject.put(userIdKey, localUserId);
        sdpObject.put(typeKey, "offer");
        sdpObject.put(sdpKey, localOfferSdp);
        payload.put("data", sdpObject);

        Log.d(TAG, "sdpObserver emitOffer data: " + payload);

        SocketManager.INSTANCE.emit("offer", payload);
    }

    /**
     * Same shape as emitOffer, with type 'answer' and the capped SDP from localAnswerSdp.
     */
    private final void emitAnswer() throws JSONException {
        JSONObject payload = new JSONObject();
        JSONObject sdpObject = new JSONObject();
        sdpObject.put(userIdKey, localUserId);
        sdpObject.put(typeKey, "answer");
        sdpObject.put(sdpKey, localAnswerSdp);
        payload.put("data", sdpObject);

        Log.d(TAG, "createAnswerSdpObserver emitAnswer data: " + payload);

        SocketManager.INSTANCE.emit("answer", payload);
    }

    /**
     * Chooses by the current ICE state. DISCONNECTED or FAILED sets restarting and creates an
     * IceRestart offer, which goes through offerObserver and is emitted like the first offer.
     * CONNECTED or COMPLETED posts CallRejectRequest instead. Any other state does nothing.
     */
    private final void recreateOffer() {
        Log.d(TAG, "recreateOffer iceConnectionState: " + (peerConnection != null ? peerConnection.iceConnectionState() : null));

        // restart only if the connection got disconnected or failed
        if ((peerConnection != null ? peerConnection.iceConnectionState() : null) == PeerConnection.IceConnectionState.DISCONNECTED ||
            (peerConnection != null ? peerConnection.iceConnectionState() : null) == PeerConnection.IceConnectionState.FAILED) {
            restarting = true;
            if (peerConnection != null) {
                peerConnection.createOffer(offerObserver, restartConstraints);
            }
        } else if ((peerConnection != null? peerConnection.iceConnectionState(): null) == PeerConnection.IceConnectionState.CONNECTED ||
            (peerConnection != null? peerConnection.iceConnectionState(): null) == PeerConnection.IceConnectionState.COMPLETED) {
            EventBus.getDefault().post(new CallRejectRequest());
        }
    }

    /**
     * Caps video and then audio; each pass re-splits the text and edits only its own m= section.
     * For example, (sdp, 233, 20) gives b=AS:233 under video and b=AS:20 under audio.
     */
    public final String limitSdpBandwidth(String sdp, int videoBitRate, int audioBitrate) {
        String sdpNext = setMediaBandwidth(sdp, "video", videoBitRate);
        sdpNext = setMediaBandwidth(sdpNext, "audio", audioBitrate);
        return sdpNext;

    }

    /**
     * The field is kept after disposal; a repeated dispose on an RxJava Disposable has no further
     * effect.
     */
    public final void disposeStats() {
        if(statsSubscription != null)
            statsSubscription.dispose();
    }

    /**
     * Caller-side entry: starts the offer chain with the receive-audio-and-video constraints.
     */
    public final void beginCall() {
        Log.d(TAG, "beginCall()");
        if (peerConnection != null) {
            peerConnection.createOffer(offerObserver, offerConstraints);
        }
    }

    /**
     * Unregisters first so no bus event reaches a connection being torn down, then stops stats and
     * the timer and disposes the connection before the factory that created it. Nulling both turns
     * later calls into no-ops through their null checks.
     */
    public final void cleanUp() {
        Log.d(TAG, "cleanUp()");
        EventBus.getDefault().unregister(this);
        disposeStats();
        timeoutTimer.cancel();
        if(peerConnection != null){
            peerConnection.dispose();
        }
        peerConnection = (PeerConnection) null;
        if(factory != null) {
            factory.dispose();
        }
        factory = (PeerConnectionFactory) null;
    }

    public final boolean isRestarting() {
        return restarting;
    }

    /**
     * Emits 'startCall' with the current time in milliseconds, sent as a string.
     */
    public final void startCall() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("timestamp", String.valueOf(System.currentTimeMillis()));
        SocketManager.INSTANCE.emit("startCall", payload);
    }

    /**
     * Applies data.sdp as the remote answer, then emits startCall unless a restart is under way;
     * JSON errors are printed and the event is dropped.
     */
    @Subscribe(
        threadMode = ThreadMode.MAIN
    )
    public final void onCallAnswerEvent(CallCancelPayload event) {

        try {
            JSONObject sdpObject = event.getArgs().getJSONObject("data");
            SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.ANSWER, sdpObject.getString(sdpKey));
            handleAnswer(sessionDescription);

            if(!restarting)
                startCall();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the remote candidate found under data; a malformed payload is printed and skipped.
     */
    @Subscribe(
        threadMode = ThreadMode.MAIN
    )
    public final void onCallIceEvent(CallHeartbeatPayload event) {

        try {
            JSONObject jsonObject = event.getArgs().getJSONObject("data");
            addIceCandidate(jsonObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does not answer an offer whose userId equals localUserId. A missing data, sdp or userId
     * field throws JSONException out of the handler.
     */
    @Subscribe(
        threadMode = ThreadMode.MAIN
    )
    public final void onCallOfferEvent(CallSdpPayload event) throws JSONException {

        JSONObject sdpObject = event.getArgs().getJSONObject("data");
        SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, sdpObject.getString(sdpKey));

        if (!Intrinsics.areEqual(sdpObject.getString(userIdKey) != null ? sdpObject.getString(userIdKey) : "",  localUserId)) {
            handleOffer(sessionDescription);
        }

    }

    /**
     * Creates an ICE-restart offer whatever the ICE state, and unlike recreateOffer does not set
     * restarting.
     */
    @Subscribe(
        threadMode = ThreadMode.MAIN
    )
    public final void onRecreateAcceptOfferEvent(CallHangupRequest event) {

        if(peerConnection != null){
            peerConnection.createOffer(offerObserver, restartConstraints);
        }
    }

    /**
     * ICE FAILED, pendingRecreate on CONNECTED and the timer finish all post CallHoldRequest,
     * which arrives here. Cancelling the timer first stops it from posting again once the
     * recreation has started.
     */
    @Subscribe(
        threadMode = ThreadMode.MAIN
    )
    public final void onRecreateOfferEvent(CallHoldRequest event) {

        timeoutTimer.cancel();
        recreateOffer();
    }

    /**
     * Started on ICE DISCONNECTED; cancelled on CONNECTED, on recreation and in cleanUp. As an
     * instance field initializer it is assigned before the constructor body runs, so the peer
     * observer can always reach it.
     */
    private final CountDownTimer timeoutTimer = new CountDownTimer(15000L, TimerConfig.TIMER_INTEVAL) {
        @Override
        public void onTick(long l) {
        }

        @Override
        public void onFinish() {
            NamespaceSocket callsChannel = SocketManager.INSTANCE.getCallsChannel();
            Boolean wsConnected = callsChannel != null ? callsChannel.isConnected() : null;
            // DISCONNECTED clears iceFailed before starting the timer, so this check only stops
            // the finish when FAILED arrives during the 15-second countdown.
            if (!iceFailed) {
                // Either the connected flag or a CONNECTED state counts as the socket being up;
                // with neither, nothing is posted.
                if (!Intrinsics.areEqual(wsConnected, true)) {
                    NamespaceSocket stateChannel = SocketManager.INSTANCE.getCallsChannel();
                    if ((stateChannel != null ? stateChannel.getState() : null) != NamespaceSocket.ConnectionState.CONNECTED) {
                        return;
                    }
                }
                // Same background, video-call and ringing checks as the FAILED branch before
                // CallHoldRequest is posted.
                if(!EyesUpApplication.Companion.getInForeground() &&
                    companion.isVideoCall() &&
                    VoipService.CallStateHolder.INSTANCE.isRinging()) {
                        EventBus.getDefault().post(new CallHoldRequest());
                }
            }
        }
    };
}
