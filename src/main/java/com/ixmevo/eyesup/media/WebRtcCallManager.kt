/*
 * Builds one call's local audio and camera media on a private WebRTC factory, hands the stream to
 * a PeerClient, and routes local and remote video to two on-screen renderers. Frames never go
 * straight to a renderer: each track feeds a SinkProxy whose target is swapped as the two video
 * flags change, so layout changes need no track rewiring. EventBus events on the main thread
 * update videoEnabled and remoteVideoEnabled, attach the remote stream and end the session, and
 * each relayout goes through updateVideoLayout. The flags captureStopped and capturePaused keep
 * start and stop calls on the capturer paired across pause, resume and camera errors, and destroy
 * tears everything down in dependency order.
 */
package com.ixmevo.eyesup.media

import android.content.Context
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.call.signaling.CallMediaState
import com.ixmevo.eyesup.call.signaling.CallRenegotiateRequest
import com.ixmevo.eyesup.call.signaling.LocalStreamHolder
import com.ixmevo.eyesup.call.signaling.RemoteStreamHolder
import com.ixmevo.eyesup.call.signaling.SpeakerState
import com.ixmevo.eyesup.call.signaling.SpeakingState
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.show
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraEnumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * callAction picks the starting sink routing and capture behaviour; the values compared against it
 * are "com.ixmevo.eyesup.call.outgoing", "com.ixmevo.eyesup.call.incoming" and
 * "com.ixmevo.eyesup.call.ongoing".
 */
class WebRtcCallManager(
    private val context: Context,
    private var eglBase: EglBase?,
    var videoEnabled: Boolean,
    var remoteVideoEnabled: Boolean,
    private var localRenderer: SurfaceViewRenderer?,
    var remoteRenderer: SurfaceViewRenderer?,
    val callAction: String
) {
    //signaling session
    private var peerSession: PeerClient? = null

    // local media
    private var localStream: MediaStream? = null
    /**
     * These handles are kept so that destroy can dispose the sources, the capturer and its thread
     * helper that this instance created.
     */
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    private var capturer: VideoCapturer? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideoTrack: VideoTrack? = null
    /**
     * Set by the camera error callback; onResume reads it to restart a capturer that failed while
     * it was still marked as running.
     */
    private var capturePaused = false

    // renderer proxy
    private val remoteSink: SinkProxy = SinkProxy()
    /**
     * Renderers get video only through these proxies, so changing a target reroutes video without
     * touching the tracks.
     */
    private val localSink: SinkProxy = SinkProxy()

    // peer factory
    private val factory =
        PeerConnectionFactory.builder().createPeerConnectionFactory()

    // local stream settings.
    var mirror = true
    /**
     * Capture is requested at 480x360 and 15 fps both on first start and on every restart.
     */
    private val captureWidth = 480
    private val captureHeight = 360
    private val captureFps = 15

    private var released = false

    private var cameraEventsHandler: CameraVideoCapturer.CameraEventsHandler? = null

    /**
     * True while the capturer is not running; startCapture acts only when it is true and
     * stopCapture only when it is false, so repeated calls are no-ops.
     */
    private var captureStopped = false

    /**
     * The companion initialiser runs once per process, so the stream and track IDs use the user
     * who was signed in when the class was first loaded; with no user they end in "null".
     */
    companion object {
        private const val TAG = "VOIP-CLIENT"

        private var userId: String? = null
        private var LOCAL_STREAM_ID: String = ""
        private var LOCAL_VIDEO_TRACK_ID: String = ""
        private var LOCAL_AUDIO_TRACK_ID: String = ""

        init {
            userId = UserFacade.getCurrentUser()?._id
            LOCAL_STREAM_ID = "LOCAL_STREAM_ID_AND_$userId"
            LOCAL_VIDEO_TRACK_ID = "LOCAL_VIDEO_TRACK_ID_AND_$userId"
            LOCAL_AUDIO_TRACK_ID = "LOCAL_AUDIO_TRACK_ID_AND_$userId"
        }


        fun getLocalStreamId(): String {
            return LOCAL_STREAM_ID
        }
    }

    /**
     * Registers for bus events before any media exists, then builds the stream. captureStopped is
     * set first, so a capturer that createLocalVideoTrack does not start (an incoming call, or
     * video off) can be started later by startCapture.
     */
    init {
        EventBus.getDefault().register(this)
        cameraEventsHandler = object : CameraVideoCapturer.CameraEventsHandler{
            override fun onCameraError(errorDescription: String?) {
                capturePaused = true
            }

            override fun onCameraDisconnected() {

            }

            override fun onCameraFreezed(errorDescription: String?) {
            }

            override fun onCameraOpening(cameraName: String?) {
            }

            override fun onFirstFrameAvailable() {

            }

            override fun onCameraClosed() {

            }

        }
        captureStopped = true
        createLocalStream()
    }

    /**
     * Makes two passes over the device list so a front camera always wins: with devices [back,
     * front] the first pass returns the front capturer and the back one is tried only if no front
     * camera yields a capturer. Any exception is logged and gives null, which means audio only.
     */
    private fun findCameraCapturer(enumerator: CameraEnumerator): VideoCapturer? {
        try {
            val deviceNames = enumerator.deviceNames

            Logging.d(TAG, "Looking for front facing cameras.")
            for (deviceName in deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    Logging.d(TAG, "Creating front facing camera capturer.")
                    val videoCapturer = enumerator.createCapturer(deviceName, cameraEventsHandler)

                    if (videoCapturer != null) {
                        return videoCapturer
                    }
                }
            }

            Logging.d(TAG, "Looking for other cameras.")
            for (deviceName in deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    Logging.d(TAG, "Creating other camera capturer.")
                    val videoCapturer = enumerator.createCapturer(deviceName, cameraEventsHandler)

                    if (videoCapturer != null) {
                        return videoCapturer
                    }
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            return null
        }

        return null
    }

    /**
     * The texture helper runs capture on its own thread using the shared EGL context, and the
     * source's observer receives the frames. Capture begins here only for outgoing or other
     * non-incoming calls with video on; incoming calls wait for startCapture. The track starts
     * enabled or disabled to match videoEnabled and always feeds localSink.
     */
    private fun createLocalVideoTrack(capturer: VideoCapturer): VideoTrack? {
        try {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase?.eglBaseContext)
            videoSource = factory.createVideoSource(capturer.isScreencast)
            capturer.initialize(surfaceTextureHelper, context, videoSource!!.capturerObserver)
            if (videoEnabled && callAction != "com.ixmevo.eyesup.call.incoming") {
                capturer.startCapture(captureWidth, captureHeight, captureFps)
                captureStopped = false
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        localVideoTrack = factory.createVideoTrack(LOCAL_VIDEO_TRACK_ID, videoSource)
        localVideoTrack?.setEnabled(videoEnabled)
        localVideoTrack?.addSink(localSink)
        return localVideoTrack
    }

    /**
     * The audio track is added before the camera is looked for, so a device with no usable camera
     * still produces a stream. peerSession is created only once; later calls keep the existing
     * session.
     */
    private fun createLocalStream() {
        try {
            released = false
            localStream = factory.createLocalMediaStream(LOCAL_STREAM_ID)
            createAudioTrack()
            localStream?.addTrack(localAudioTrack)
            capturer = createCapturer()
            // If no camera is found, no video track is added and the session carries audio only.
            localVideoTrack = capturer?.let { createLocalVideoTrack(it) }
            localVideoTrack?.let { localStream?.addTrack(it) }
            if (peerSession == null) {
                peerSession = PeerClient(localStream, context, eglBase!!, this)
            }

            // Outgoing calls show the local preview in localRenderer, mirrored. Incoming calls
            // cross the routing, with remote video in localRenderer and local video in
            // remoteRenderer, each only if its flag is on. Any other callAction leaves both
            // proxies without targets until updateVideoLayout runs.
            if (callAction == "com.ixmevo.eyesup.call.outgoing") {
                localSink.setTarget(localRenderer)
                remoteSink.setTarget(remoteRenderer)
                localRenderer?.setMirror(mirror)
            } else if (callAction == "com.ixmevo.eyesup.call.incoming") {
                if (remoteVideoEnabled) {
                    remoteSink.setTarget(localRenderer)
                }
                if (videoEnabled) {
                    localSink.setTarget(remoteRenderer)
                }
            }

        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Camera2 is used when the device reports support; otherwise Camera1 is used, with texture
     * capture turned off.
     */
    private fun createCapturer(): VideoCapturer? {
        return try {
            val videoCapturer =
                if (isCamera2Supported()) {
                    Logging.d(TAG, "Creating capturer using camera2 API.")
                    Camera2Enumerator(context)
                } else {
                    Logging.d(TAG, "Creating capturer using camera1 API.")
                    val captureToTexture = false
                    Camera1Enumerator(captureToTexture)
                }
            findCameraCapturer(videoCapturer)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            null
        }
    }

    /**
     * An exception from the support check counts as no Camera2 support, so capturer creation falls
     * back to Camera1.
     */
    private fun isCamera2Supported(): Boolean {
        return try {
            Camera2Enumerator.isSupported(context)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Mandatory constraints turn on noise suppression and the echo cancellation options and turn
     * off audio mirroring. The track starts enabled, and setAudioEnabled mutes or unmutes it
     * afterwards.
     */
    private fun createAudioTrack() {
        val audioConstraints = MediaConstraints()
        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation2", "true"))
        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"))

        audioConstraints.mandatory.add(MediaConstraints.KeyValuePair("googAudioMirroring", "false"))

        audioSource = factory.createAudioSource(audioConstraints)
        localAudioTrack = factory.createAudioTrack(LOCAL_AUDIO_TRACK_ID, audioSource)
        localAudioTrack?.setEnabled(true)
    }

    /**
     * Nulling the field after cleanUp makes later calls no-ops, so both releaseCall and destroy
     * can call this.
     */
    private fun releasePeerSession() {
        if (peerSession != null) {
            peerSession?.cleanUp()
            peerSession = null
        }
    }

    fun stopPeerSession() {
        peerSession?.beginCall()
    }

    fun setAudioEnabled(enable: Boolean) {
        localAudioTrack?.setEnabled(enable)
    }


    fun releaseCall() {
        releasePeerSession()
    }

    /**
     * The order matters. Unregistering first stops events from reaching a half-destroyed object.
     * Sink targets are cleared before the renderers are released, so frames stop going to released
     * views. The capturer is stopped before it is disposed. The EGL base is released last because
     * the renderers and the capture texture helper were set up on its context.
     */
    fun destroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        releasePeerSession()
        released = true
        remoteSink.setTarget(null)
        localSink.setTarget(null)
        remoteRenderer?.release()
        remoteRenderer = null
        localRenderer?.release()
        localRenderer = null
        factory.stopAecDump()
        capturer?.let {
            try {
                it.stopCapture()
            } catch (e: InterruptedException) {
                // An interrupt while stopping capture is rethrown unchecked, and the rest of the
                // teardown is then skipped.
                throw RuntimeException(e)
            }
            captureStopped = true
            it.dispose()
            capturer = null
        }
        // The sources, the capture thread helper and the factory belong to this call alone. The
        // stream went with the peer connection, which disposes the streams added to it.
        videoSource?.dispose()
        audioSource?.dispose()
        surfaceTextureHelper?.dispose()
        factory.dispose()

        eglBase?.release()
        eglBase = null
    }

    /**
     * Only a camera capturer can switch. The callback records whether the new camera faces front,
     * and renderer work is posted to the main dispatcher because renderers are views.
     */
    fun switchCamera2() {
        val capturer = capturer
        if (capturer is CameraVideoCapturer) {
            capturer.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    mirror = isFrontCamera
                    if (callAction != "com.ixmevo.eyesup.call.outgoing") {
                        GlobalScope.launch(Dispatchers.Main) {
                            updateVideoLayout()
                        }
                    }
                    // In an outgoing call with both videos on, updateVideoLayout sends the local
                    // preview to remoteRenderer, so that is the renderer whose mirroring follows
                    // the camera.
                    if (callAction == "com.ixmevo.eyesup.call.outgoing" && remoteVideoEnabled && videoEnabled) {
                        GlobalScope.launch(Dispatchers.Main) {
                            remoteRenderer?.setMirror(mirror)
                        }
                    }
                }

                override fun onCameraSwitchError(errorDescription: String?) {
                }
            })
        }
    }

    /**
     * Picks one of four layouts from the two flags. With both on, remote video goes to
     * localRenderer and the local preview to remoteRenderer, which is shown only while the app is
     * not in the foreground. With only local video on, the preview goes to localRenderer,
     * mirrored. With only remote video on, remote video goes to localRenderer. With both off, both
     * renderers are hidden. The track's enabled state is set last to match videoEnabled.
     */
    fun updateVideoLayout() {
        try {
            if (remoteVideoEnabled && videoEnabled) {
                localRenderer?.show()
                if (!EyesUpApplication.inForeground) {
                    remoteRenderer?.show()
                }
                localSink.setTarget(remoteRenderer)
                remoteSink.setTarget(localRenderer)
                remoteRenderer?.setMirror(mirror)
                localRenderer?.setMirror(false)
            } else if (!remoteVideoEnabled && videoEnabled) {
                localRenderer?.show()
                remoteRenderer?.makeInvisible()
                localSink.setTarget(localRenderer)
                remoteSink.setTarget(remoteRenderer)
                localRenderer?.setMirror(mirror)
            } else if (remoteVideoEnabled && !videoEnabled) {
                localRenderer?.show()
                remoteRenderer?.makeInvisible()
                localSink.setTarget(remoteRenderer)
                remoteSink.setTarget(localRenderer)
                localRenderer?.setMirror(false)
            } else {
                localSink.setTarget(localRenderer)
                remoteSink.setTarget(remoteRenderer)
                localRenderer?.makeInvisible()
                remoteRenderer?.makeInvisible()
            }
            localVideoTrack?.setEnabled(videoEnabled)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * After a camera error capturePaused is set but captureStopped is still false, so stopCapture
     * first stops the failed capturer and marks it stopped; only then can startCapture restart it.
     */
    fun onResume() {
        if (capturePaused) {
            stopCapture()
        }
        startCapture()
        capturePaused = false
    }

    fun startCapture() {
        try {
            if (captureStopped) {
                capturer?.startCapture(captureWidth, captureHeight, captureFps)
                captureStopped = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed start is followed by a stop, so that captureStopped ends up true whenever
            // stopping succeeds.
            stopCapture()
        }
    }

    fun onPause() {
        stopCapture()
    }

    fun stopCapture() {
        try {
            // Only ongoing calls detach both renderers when capture stops.
            if (callAction == "com.ixmevo.eyesup.call.ongoing") {
                remoteSink.setTarget(null)
                localSink.setTarget(null)
            }
            if(!captureStopped){
                capturer?.stopCapture()
                captureStopped = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns local video on or off: the flag changes first, capture starts or stops to match, then
     * the layout is rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallCallLocalVideoUpdateEvent(event: SpeakingState) {
        try {
            videoEnabled = event.isSpeaking
            if (event.isSpeaking) {
                startCapture()
            }else{
                stopCapture()
            }
            updateVideoLayout()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Only the remote flag changes; capture is left as it is and just the layout is rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallRemoteVideoUpdateEvent(event: SpeakerState) {
        try {
            remoteVideoEnabled = event.isEnabled
            updateVideoLayout()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The event holds the remote stream. Its video frames are sent into remoteSink, so whichever
     * renderer the current layout assigns will show them, and the stream is posted again as a
     * RemoteStreamHolder for other listeners.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallOnAddStreamEvent(event: LocalStreamHolder) {
        try {
            val remoteStream = event.stream
            if (remoteStream != null) {
                // An audio-only stream has no video track; otherwise the last one is
                // taken. Capture starts only if local video is on.
                val track = remoteStream.videoTracks.lastOrNull()
                track?.addSink(remoteSink)

                if(videoEnabled){
                    startCapture()
                }
                updateVideoLayout()
                EventBus.getDefault().post(RemoteStreamHolder(remoteStream))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * A null field in the event leaves the matching flag unchanged. Neither update rebuilds the
     * layout, so the new values take effect at the next updateVideoLayout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallIncomingUpdateEvent(event: CallMediaState) {
        try {
            val video = event.video
            video?.let {
                remoteVideoEnabled = video
            }

            val audio = event.audio
            audio?.let {
                videoEnabled = audio
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Releases only the peer session; media, capture and renderers stay until destroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallEndEvent(event: CallRenegotiateRequest) {
        try {
            releaseCall()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    /**
     * Both methods hold the proxy's lock, so a frame delivered on a WebRTC thread never overlaps a
     * target swap made on the main thread. With no target, frames are dropped.
     */
    private class SinkProxy : VideoSink {
        private var target: VideoSink? = null

        @Synchronized
        fun setTarget(target: VideoSink?) {
            this.target = target
        }

        @Synchronized
        override fun onFrame(frame: VideoFrame) {
            target?.onFrame(frame)
        }
    }

}
