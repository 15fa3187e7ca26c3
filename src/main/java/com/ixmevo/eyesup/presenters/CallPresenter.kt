/*
 * Drives a call screen by turning the state string in VoipService.CallStateHolder and the launch
 * intent's extras into calls on UserActionsView. The activity calls initCall first, which
 * registers for EventBus events, reads the extras, prepares sensors, permissions and a network
 * callback. After that, bindVoipService, onForegrounded, onBackgrounded and onDestroyCall follow
 * the screen's lifecycle. Call progress arrives mostly as EventBus events, chiefly CallEndState in
 * onCallEvent, which update the shared video, audio and reconnecting flags and then redraw through
 * updateCallStatus on the UI thread. Taps arrive in onClick and become calls on the bound service
 * or Intents whose action strings are sent to VoipService with startService, while a self-posting
 * Handler counts call seconds and a proximity listener holds a screen-off wake lock during
 * audio-only calls.
 */
package com.ixmevo.eyesup.presenters

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Rational
import android.view.View
import app.user.UserRequestManager
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.connectivity.NamespaceSocket
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.events.LogoutEvent
import com.ixmevo.eyesup.call.signaling.AudioState
import com.ixmevo.eyesup.call.signaling.CallAcceptRequest
import com.ixmevo.eyesup.call.signaling.CallEndState
import com.ixmevo.eyesup.call.signaling.CallMissedRequest
import com.ixmevo.eyesup.call.signaling.CallTransferRequest
import com.ixmevo.eyesup.call.signaling.NullableFlag
import com.ixmevo.eyesup.call.signaling.SpeakerState
import com.ixmevo.eyesup.call.signaling.SpeakingState
import com.ixmevo.eyesup.call.signaling.TimeMessage
import com.ixmevo.eyesup.labels.TimerConfig
import com.ixmevo.eyesup.media.WebRtcCallManager
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.AccountEvent
import com.ixmevo.eyesup.models.events.CallMinimizeEvent
import com.ixmevo.eyesup.models.events.HeadsetPlugEvent
import com.ixmevo.eyesup.models.events.MediaButtonEvent
import com.ixmevo.eyesup.service.HeadsetPlugReceiver
import com.ixmevo.eyesup.service.MediaButtonReceiver
import com.ixmevo.eyesup.service.MediaPlayerService
import com.ixmevo.eyesup.service.VibrateService
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.PermissionHelper
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.disableTemporarily
import com.ixmevo.eyesup.utils.format.TimeFormatKt
import com.ixmevo.eyesup.utils.format.openChatWithUser
import com.ixmevo.eyesup.utils.format.showToast
import com.ixmevo.eyesup.screens.views.UserActionsView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.webrtc.EglBase
import org.webrtc.SurfaceViewRenderer

/**
 * Acts as its own proximity listener, Handler callback for the duration tick, click listener for
 * the screen's buttons and result callback for user lookups, so this one instance is handed to
 * each of those sources.
 */
class CallPresenter : SensorEventListener, Handler.Callback, View.OnClickListener, Callbacks.ResultCallback<User> {

    /**
     * Set only from serviceConnection once bindVoipService succeeds; every use goes through ?. so
     * calls made before binding do nothing.
     */
    private var voipService: VoipService? = null
    /**
     * Tracked by setServiceBound from the connection callbacks and from unbindVoipService.
     */
    private var serviceBound = false
    /**
     * Created 500 ms after createCallController runs and null until then, so each use is
     * null-checked.
     */
    private var callController: WebRtcCallManager? = null


    /**
     * Receives the user fetched by userLoader in readIntentExtras. A caller stores it as the
     * callee, and anyone else stores it as the caller; a null result reaches the else branch and
     * returns there, so showUser only ever gets a non-null user.
     */
    override fun onResult(result: User?) {
        if (isCaller && result != null) {
            calleeUser = result
        } else {
            if (result == null) return
            callerUser = result
        }
        view.showUser(result)
    }

    /**
     * Lookup failures are ignored, so a failed fetch leaves the other party's details unshown.
     */
    override fun onError2(msg: String) {
    }

    private val activity: BaseActivity
    private val view: UserActionsView


    /**
     * Set in initCall. onForegrounded registers it inside a try that swallows any exception, while
     * onDestroyCall checks isInitialized before unregistering it.
     */
    private lateinit var mediaButtonComponent: ComponentName

    /**
     * Only fetches the audio manager and builds the two service intents; the bus, sensors,
     * permissions and network callback are set up later by initCall.
     */
    constructor(activity: BaseActivity, view: UserActionsView) {
        this.activity = activity
        this.view = view
        audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mediaPlayerIntent = Intent(activity, MediaPlayerService::class.java)
        vibrateIntent = Intent(activity, VibrateService::class.java)

    }

    /**
     * setStateAndSync sets this Intent's action to the ring kind before starting the service, and
     * both stop paths stop the service through this same Intent.
     */
    private val mediaPlayerIntent: Intent

    private val vibrateIntent: Intent



    /*******************************************
     * Start or Stop Music and Ringing Service *
     */

    /**
     * Stop Music or Ringing Service *
     */
    private fun stopCallServices() {
        // Called from onDestroyCall. A service is stopped if ringing was started or if
        // resolveActivity finds a match for its Intent. An exception is printed and swallowed, so
        // onDestroyCall goes on with its remaining steps, though a failure on the first stop skips
        // the second.
        try {
            if (ringServiceRunning
                || mediaPlayerIntent.resolveActivity(activity.packageManager) != null
            ) activity.stopService(mediaPlayerIntent)
            if (ringServiceRunning
                || vibrateIntent.resolveActivity(activity.packageManager) != null
            )
                activity.stopService(vibrateIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Used by setStateAndSync only for the callee, when the ringer mode is vibrate or normal.
     */
    private fun startVibrateService() {
        activity.startService(vibrateIntent)
    }

    /**
     * Init sensors *
     */
    private fun initSensors() {
        // Called from initCall. powerManager must be set here before createWakeLock runs, because
        // that method dereferences it with !!.
        sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
    }

    /**
     * Checks for a proximity sensor, creating the sensor manager if needed *
     */
    private fun hasProximitySensor(): Boolean {
        // Returns early once a sensor is cached. Otherwise it creates sensorManager if initSensors
        // has not run and queries again, so on a device with no proximity sensor every register or
        // unregister call repeats the lookup.
        if (proximitySensor != null) return true
        if (!::sensorManager.isInitialized)
            sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        return proximitySensor != null
    }

    /**
     * Reuses the cached lock. A new one is made only after releaseWakeLock has cleared the field,
     * and this lock type turns the screen off while something is near the proximity sensor.
     */
    private fun createWakeLock() {
        if (wakeLock == null)
            wakeLock = powerManager!!.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "tag")

    }

    /**
     * Clears the field only when the lock was held, so a lock that was created but never acquired
     * stays cached for the next createWakeLock.
     */
    private fun releaseWakeLock() {
        if (wakeLock != null && wakeLock!!.isHeld) {
            wakeLock!!.release()
            wakeLock = null
        }
    }


    /**
     * Shows the controls and asks the view to schedule hiding them; isControlsVisible lets
     * onCallScreenTap switch between the shown and hidden states.
     */
    private fun resetControlsVisibility() {
        view.scheduleControlsHide()
        isControlsVisible = true
    }

    /**
     * Finishes the call screen and opens a chat. When calleeUser is null, fallbackUserId from the
     * last FAIL event is used as the id and the remaining arguments are null.
     */
    private fun openUserProfile() {
        activity.finish()

        openChatWithUser(
            activity, calleeUser?._id ?: fallbackUserId, calleeUser?.isFriend,
            calleeUser?.fullName, calleeUser?.firstName
        )
    }

    /**
     * Used by the accept button and by a media button press while a call is incoming.
     */
    private fun checkPermissionsAndAccept() {
        if (MediaUtils.hasCameraAudioPermissions(activity)) {
            tryAcceptCall()
        } else {
            // A result under request code 313 goes to the branch in handlePermissionResult that
            // accepts the call. The rationale is shown at once, without waiting for that result.
            MediaUtils.requestCameraAudioPermissions(activity, 313)
            view.showPermissionRationale()
        }
    }

    /**
     * Used by the redial button once the calls socket is connected. It asks the service to place
     * the call again and redraws from whatever state the holder reports next.
     */
    private fun rejoinCall() {
        voipService?.placeCall()
        updateCallState()
    }

    /**
     * Checks the permissions again before accepting, so nothing happens if they were revoked
     * between checks.
     */
    private fun tryAcceptCall() {
        if (MediaUtils.hasCameraAudioPermissions(activity)) {
            acceptCall()
        }
    }

    /**
     * Used by the fail panel's end button. It resets the service's call, releases the WebRTC
     * controller and closes the screen without sending VoipService an end action.
     */
    private fun hangUpAndFinish() {
        voipService?.resetCall()
        if (callController != null)
            callController!!.releaseCall()
        activity.finish()
    }

    /**
     * Silences ringing first, then hands the accept to VoipService as an Intent action. The
     * presenter's own state changes only when the resulting CallEndState events arrive.
     */
    private fun acceptCall() {
        stopRingingServices()
        val intent = Intent(activity, VoipService::class.java)
        intent.action =
            "com.ixmevo.eyesup.call.accept"
        activity.startService(intent)
    }

    /**
     * Does nothing until the delayed creation in createCallController has run.
     */
    private fun switchCamera() {
        if (callController != null)
            callController!!.switchCamera2()
    }

    private fun toggleMic() {
        voipService?.toggleMicrophone()
    }

    private fun toggleCamera() {
        voipService?.toggleVideo(false)
    }

    /**
     * Toggles only when the service is bound and reports no headset. A null service or a connected
     * headset both show the loudspeaker error toast instead.
     */
    private fun toggleLoudspeaker() {
        if (voipService != null && voipService!!.isHeadsetConnected() == false)
            voipService?.toggleSpeaker()
        else {
            val error_name = activity.getString(R.string.error_loudspeaker)
            showToast(activity, error_name)
        }

    }




    /**
     * User Permission Handle , Accept or Decline *
     */
    fun handlePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Receives the activity's permission results. Code 313 comes from
        // checkPermissionsAndAccept and accepts the call once every permission is granted, while
        // code 315 comes from checkCallPermissions and only creates the controller. A denial ends
        // the call in both cases, except that a permanent denial under 315 shows an error message
        // instead.
        if (requestCode == 313) {
            PermissionHelper.INSTANCE.dispatchPermissionResult(
                activity, permissions, grantResults,
                object : PermissionHelper.PermissionCallback {
                    override fun onAllGranted() {
                        // The controller is requested before acceptCall, but createCallController
                        // builds it only 500 ms later.
                        createCallController()
                        acceptCall()
                    }

                    override fun onShowRationale() {
                        endCall()
                    }

                    override fun onPermanentlyDenied() {
                        endCall()
                    }
                })
        } else if (requestCode == 315) {
            PermissionHelper.INSTANCE.dispatchPermissionResult(
                activity, permissions, grantResults,
                object : PermissionHelper.PermissionCallback {
                    override fun onAllGranted() {
                        createCallController()
                    }

                    override fun onShowRationale() {
                        endCall()
                    }

                    override fun onPermanentlyDenied() {
                        view.showErrorRes(PermissionHelper.INSTANCE.getCameraAudioMessage(permissions, grantResults))
                    }
                })
        }
    }






    /*********************************
     * WebRTC Call External Settings *
     */

    /**
     * Create Call Controller Call Type *
     */
    private fun createCallController() {
        // Skips creation if a controller already exists or the holder's state is empty. The
        // controller is built 500 ms later on the main looper from the video flags, renderers,
        // eglBase and state as they are at that moment, so the setters must have run by then. The
        // try covers only the scheduling; the constructor runs later inside the Runnable, outside
        // it.
        try {
            // Check Call State
            if (callController == null && VoipService.CallStateHolder.getState().isNotEmpty()) {
                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                    override fun run() {
                        callController = WebRtcCallManager(
                            activity, eglBase, isLocalVideo, isRemoteVideo, localRenderer, remoteRenderer,
                            VoipService.CallStateHolder.getState()
                        )
                    }
                }, 500)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    /**
     * Check Picture in Picture
     */
    private fun isPipAllowed(): Boolean {
        // Asks AppOpsManager whether picture-in-picture is allowed for this app's uid, and answers
        // false below API 19. enterPipOrMinimize only calls it on API 26 and up.
        if (Build.VERSION.SDK_INT >= 19) {
            val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            return appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                Process.myUid(),
                activity.packageName
            ) == AppOpsManager.MODE_ALLOWED
        }
        return false
    }

    /**
     * Records whether the active network is metered, then watches for changes. On API 24 and up it
     * follows the default network, and below that any network with cellular or Wi-Fi transport;
     * networkCallback keeps the companion's networkMetered flag current.
     */
    private fun registerNetworkCallback() {
        connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        networkMetered = connectivityManager?.isActiveNetworkMetered
        if (Build.VERSION.SDK_INT >= 24) {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } else {
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            connectivityManager?.registerNetworkCallback(request, networkCallback)
        }
    }

    /**
     * If initCall never ran, connectivityManager is still null and this does nothing.
     */
    private fun unregisterNetworkCallbacks() {
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Starts a short recording to check that the microphone can be used
     */
    private fun testMicrophone() {
        // Mono capture at 44100 Hz with a 44100-byte buffer, used only as a probe. The finally
        // block releases the recorder even when startRecording throws; the exception is then
        // treated as an unavailable microphone.
        val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC, 44100,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100
        )
        var micAvailable = false
        try {
            // The microphone counts as available only if the recorder was stopped before
            // startRecording and is recording after it. For example, a recorder that fails to
            // enter the recording state leaves micAvailable false.
            val wasStopped = audioRecord.recordingState == AudioRecord.RECORDSTATE_STOPPED
            audioRecord.startRecording()
            if (audioRecord.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop()
            } else {
                micAvailable = wasStopped
            }
            audioRecord.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            audioRecord.release()
        }
        // Only warns with a toast; the call continues either way.
        if (!micAvailable) {
            val error = activity.getString(R.string.callStartingError_mic)
            showToast(activity, error)
        }
    }




    /**
     * TickMessage *
     */

    private val tickMessageWhat = 9640
    /**
     * Elapsed call time in milliseconds. A START_CALL_TIMER event seeds it, and each tick in
     * handleMessage adds 1000.
     */
    private var callDurationMs: Long = 0
    /**
     * Handler(callback) binds to the looper of the thread that builds the presenter and delivers
     * its messages to handleMessage.
     */
    private val tickHandler: Handler = Handler(this)



    /**
     * Updates the status text and video views for the given remote and local video state
     */
    private fun updateCallStatus(status: Boolean, state: Boolean) {
        // Runs on the UI thread and does nothing while the call is marked as reconnecting. Every
        // caller passes the remote video flag as status and the local one as state. With
        // (false,false) it shows the controls, shows the centre views and, if ongoing, the ongoing
        // text. With (true, either) it hides the centre views and calls setIncomingVideo(false).
        // With (false,true) it calls setIncomingVideo(true) and shows a camera-off text naming the
        // other party.
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                if (!isReconnecting()) {
                    if (!status && !state) {
                        resetControlsVisibility()
                        view.setIncomingVideo(true)
                        view.setCenterViewsVisible(true)
                        if (VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.ongoing")
                            view.setStatusRes(R.string.call_status_ongoing_call)
                    } else {
                        view.setCenterViewsVisible(false)
                        // If it was video call and normal call, and no remote video then display user avatar and name + ,
                        // show text "camera is off" -- each user is caller and callee !
                        if (status && state || status && !state) {
                            view.setIncomingVideo(false)
                        } else if (!status && state) {

                            view.setIncomingVideo(true)

                            // Uses the other party's first name, or a single space when that user
                            // or name is null.
                            val names = (if (isCaller) calleeUser else callerUser)?.firstName ?: " "
                            // Chooses between two string resources by whether the name ends in a
                            // lowercase 's'. For example, a name ending in 's' uses camera_is_off,
                            // and any other name uses camera_s_is_off.
                            val cameraIsOffText =
                                if (names.get(names.length - 1) == 's') activity.getString(
                                    R.string.camera_is_off,
                                    names
                                ) else activity.getString(R.string.camera_s_is_off, names)
                            view.setStatusText(cameraIsOffText)
                        }
                    }
                }
            }
        })
    }

    /**
     * Starts ringing only once. ringServiceRunning is set before the ringer-mode checks, so later
     * calls do nothing until stopRingingServices clears it, even when no service was started. The
     * callee gets nothing in silent mode, vibration alone in vibrate mode, and vibration plus the
     * media player in normal mode. The caller starts the media player in all three of those modes,
     * and any other ringer mode starts nothing.
     */
    private fun setStateAndSync(state: String) {
        if (!ringServiceRunning) {
            ringServiceRunning = true
            // Carries the ring kind chosen by updateCallState, either the outgoing or the incoming
            // ring action.
            mediaPlayerIntent.action = state
            val mRingerMode = audioManager.ringerMode
            if (mRingerMode == AudioManager.RINGER_MODE_SILENT) {
                if (!isCaller)
                    return
            } else if (mRingerMode == AudioManager.RINGER_MODE_VIBRATE) {
                if (!isCaller) {
                    startVibrateService()
                    return
                }
            } else if (mRingerMode == AudioManager.RINGER_MODE_NORMAL) {
                if (!isCaller)
                    startVibrateService()
            } else {
                return
            }
            activity.startService(mediaPlayerIntent)
        }
    }


    /**
     * Maps the holder's state string to the view. Outgoing and incoming start ringing and return,
     * ongoing stops ringing and lays out the audio and video controls, and end shows the failure
     * panel. Only no-answer and not-available fall through to showStatusText and mark the state
     * handled; any other string, empty included, changes nothing.
     */
    private fun updateCallState() {
        val state: String
        when (VoipService.CallStateHolder.getState()) {
            "com.ixmevo.eyesup.call.outgoing" -> {
                isCaller = true
                view.setCallActive(false)
                view.showContacting() // Enable decline cancel button
                view.setVideoVisible(isLocalVideo)
                setStateAndSync("com.ixmevo.eyesup.call.ring.outgoing")

                // The timer starts only if the holder reports none running. While it runs,
                // callTimerStarted makes the caller's end buttons in onClick do nothing, and its
                // onFinish marks the holder's timer expired.
                if (!VoipService.CallStateHolder.isTimerStarted()) {
                    callTimerHandler.start()
                    callTimerStarted = true
                }
                return
            }
            "com.ixmevo.eyesup.call.incoming" -> {
                isCaller = false
                view.showIncomingCall()
                view.setAcceptVideoIcon(isRemoteVideo)
                setStateAndSync("com.ixmevo.eyesup.call.ring.incoming")
                return
            }
            "com.ixmevo.eyesup.call.no.answer" -> {
                state = activity.getString(R.string.no_answer)
            }
            "com.ixmevo.eyesup.call.not.available" -> {
                state = activity.getString(R.string.call_status_busy)
            }
            "com.ixmevo.eyesup.call.end" -> {
                view.showCallFailed(R.string.call_ended)
                return
            }
            "com.ixmevo.eyesup.call.ongoing" -> {
                stopRingingServices()
                view.setCallActive(true)
                view.showConnectedDelayed()
                view.setVideoVisible(isRemoteVideo)
                view.setCamIcon(isLocalVideo)
                view.setSwitchCamEnabled(isLocalVideo)
                updateCallStatus(isRemoteVideo, isLocalVideo)
                return
            }
            else -> return
        }
        view.showStatusText(state)
        VoipService.CallStateHolder.setStateHandled(true)
    }

    /**
     * Guarded by ringServiceRunning, so it only stops services when setStateAndSync has run since
     * the last stop. Clearing the flag lets the next setStateAndSync ring again.
     */
    private fun stopRingingServices() {
        if (ringServiceRunning) {
            ringServiceRunning = false
            activity.stopService(mediaPlayerIntent)
            activity.stopService(vibrateIntent)
        }
    }

    /**
     * True from the first setStateAndSync until stopRingingServices.
     */
    private var ringServiceRunning = false

    private var connectivityManager: ConnectivityManager? = null

    /**
     * On each newly available network it copies the active network's metered flag into the
     * companion when the value changed. networkLost is set when a network is lost and cleared when
     * one becomes available.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        private var networkLost = false

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            val metered = connectivityManager?.isActiveNetworkMetered
            if (metered != getNetworkMetered()) {
                setNetworkMetered(metered)
            }
            networkLost = false
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            networkLost = true
        }
    }

    /**
     * Read from EXTRA_IS_MAIN and reset to false when the extras lack that key.
     */
    private var launchedFromMain = false
    /**
     * Limits testMicrophone to one run, on whichever STARTED, ACCEPTED or START_CALL_TIMER event
     * reaches it first.
     */
    private var micCheckPending = true
    /**
     * Registered in onForegrounded and unregistered in onBackgrounded, where an
     * IllegalArgumentException from unregistering a receiver that is not registered is caught.
     */
    private val headsetReceiver = HeadsetPlugReceiver()
    private var audioManager: AudioManager
    private var isMic = true
    /**
     * Seeded from EXTRA_SPEAKER_ON and updated by UPDATED events. onHeadsetPlugEvent restores it
     * to the speakerphone when a headset is unplugged.
     */
    private var speakerIsOn = false
    /**
     * Holds the remoteAudio value from UPDATED events, which also drives the view's pause state
     * and setAudioEnabled on the controller.
     */
    private var isCamera3PVisible = true
    /**
     * Runs for TimerConfig.MAX_TIMER_SPAM_FOLLOW milliseconds with ticks every
     * TimerConfig.TIMER_INTEVAL. The ticks do nothing, so only onFinish has an effect, and
     * onDestroyCall cancels it.
     */
    private var callTimerHandler: CountDownTimer = object : CountDownTimer(
        TimerConfig.MAX_TIMER_SPAM_FOLLOW,
        TimerConfig.TIMER_INTEVAL
    ) {
        override fun onTick(millisUntilFinished: Long) {

        }

        override fun onFinish() {

            callTimerStarted = false
            VoipService.CallStateHolder.setTimerExpired(true)
        }
    }
    private var callTimerStarted = false

    /**
     * Set from a FAIL event's userId, or an empty string when the event has none. openUserProfile
     * uses it when calleeUser is null.
     */
    private var fallbackUserId: String = ""
    /**
     * callerId and calleeId are filled from the EXRA_CALLER_ID and EXRA_CALLEE_ID extras. They are
     * used only to fetch the other party when the intent carried no User.
     */
    private var callerId: String = ""
    private var calleeId: String = ""

    /**
     * Fetches a user by id and reports the result back through onResult or onError2.
     */
    private val userLoader = UserRequestManager()


    /**
     * Webrtc Call
     */
    private var isLocalVideo = false
    /**
     * Both video flags start from the intent extras and then follow bus events. They decide the
     * audio or video layout, proximity screen-off, tap behaviour and picture-in-picture.
     */
    private var isRemoteVideo = false
    /**
     * Only stored by setMinimized and exposed through isMinimized.
     */
    private var isMinimized = false


    /**
     * eglBase and both renderers come from the screen through the setters. They must be set before
     * the delayed controller creation reads them.
     */
    private var eglBase: EglBase? = null
    private  var localRenderer: SurfaceViewRenderer? = null
    private  var remoteRenderer: SurfaceViewRenderer? = null
    /**
     * Starts from EXTRA_IS_CALLER, and updateCallState overwrites it for the outgoing and incoming
     * states.
     */
    private var isCaller = false

    /**
     * Filled from the parcelled extras or from onResult; updateCallStatus and onResult pick
     * between the two by isCaller.
     */
    private var callerUser: User? = null
    private var calleeUser: User? = null


    /**
     * Proximity sensor
     */
    private lateinit var sensorManager: SensorManager
    private var proximitySensor: Sensor? = null
    private var powerManager: PowerManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * onSensorChanged counts readings from -4 to 4 inclusive as near. For example, 0 and 3 count
     * as near, while 5 counts as far.
     */
    private val proximityThreshold = 4
    /**
     * Tracks whether the call controls are shown, so onCallScreenTap knows whether a tap should
     * show or hide them.
     */
    private var isControlsVisible = true


    /**
     * Set by the reconnecting and socket-disconnect events and cleared by the rejoin and dropped
     * events. While it is true, updateCallStatus skips every view update.
     */
    private var isCallDropped = false

    private val logTag = "RTCCallPresenter"

    private val serviceConnection = object : ServiceConnection {
        // The binder is cast to VoipService.ServiceBinder, so this must bind to VoipService. An
        // outgoing call connects its socket only once the service is bound.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            setVoipService((binder as VoipService.ServiceBinder).getService())
            setServiceBound(true)
            if (VoipService.CallStateHolder.getState() ==
                "com.ixmevo.eyesup.call.outgoing"
            )
                getVoipService()?.startCallSocket()
        }

        // Only the bound flag is cleared here; voipService keeps its reference.
        override fun onServiceDisconnected(name: ComponentName?) {
            setServiceBound(false)
        }
    }

    fun setVoipService(voipService: VoipService?) {
        this.voipService = voipService
    }


    fun getEglBase(): EglBase? {
        return eglBase
    }

    fun setEglBase(eglBase: EglBase) {
        this.eglBase = eglBase
    }

    fun setMinimized(minimized: Boolean) {
        isMinimized = minimized
    }

    fun getLocalRenderer():SurfaceViewRenderer?{
        return localRenderer
    }

    fun setLocalRenderer(localRenderer:SurfaceViewRenderer) {
        this.localRenderer = localRenderer
    }

    fun setRemoteRenderer(remoteRenderer: SurfaceViewRenderer) {
        this.remoteRenderer = remoteRenderer
    }

    fun setServiceBound(serviceBound: Boolean) {
        this.serviceBound = serviceBound
    }

    fun getRemoteRenderer(): SurfaceViewRenderer? {
        return remoteRenderer
    }


    fun isCaller(): Boolean {
        return isCaller
    }

    fun isLocalVideo(): Boolean {
        return isLocalVideo
    }

    fun isRemoteVideo(): Boolean {
        return isRemoteVideo
    }

    fun isMinimized(): Boolean {
        return isMinimized
    }

    fun hasLocalVideo(): Boolean = isLocalVideo

    fun hasRemoteVideo(): Boolean = isRemoteVideo

    /**
     * Reports isCallDropped, which updateCallStatus checks before touching the view.
     */
    fun isReconnecting(): Boolean {
        return isCallDropped
    }

    /**
     * Each tick adds one second, posts the formatted time on EventBus, shows it, and schedules the
     * next tick 1000 ms later. The chain runs until onDestroyCall removes pending ticks. For
     * example, a START_CALL_TIMER duration of 61000 becomes 62000 at the first tick; messages with
     * any other what code are also reported as handled.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == tickMessageWhat) {
            callDurationMs += 1000
            EventBus.getDefault().post(TimeMessage(TimeFormatKt.formatHourMinuteSecond(callDurationMs)))
            view.setTimerText(TimeFormatKt.formatHourMinuteSecond(callDurationMs))
            tickHandler.sendEmptyMessageDelayed(tickMessageWhat, 1000)
        }
        return true
    }


    fun getVoipService(): VoipService? {
        return voipService
    }

    /**
     * Must run before the lifecycle methods. readIntentExtras already calls updateCallState and
     * may start ringing, and initSensors creates the power manager that the wake lock needs before
     * permissions are checked or requested.
     */
    fun initCall() {
        EventBus.getDefault().register(this)
        readIntentExtras()
        initSensors()
        checkCallPermissions()

        // Built here so that onForegrounded can register it with the audio manager.
        mediaButtonComponent = ComponentName(activity.packageName, MediaButtonReceiver::class.java.name)
        registerNetworkCallback()
    }

    /**
     * Without permissions, below API 26 it neither requests them nor creates the controller. A
     * request made with code 315 is answered in handlePermissionResult.
     */
    private fun checkCallPermissions() {
        if (MediaUtils.hasCameraAudioPermissions(activity)) {
            createCallController()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MediaUtils.requestCameraAudioPermissions(activity, 315)
        }
    }

    /**
     * Each extra overrides its field only when its key is present, except EXTRA_IS_MAIN, whose
     * absence resets launchedFromMain to false. The other party is then shown from the parcelled
     * User or, without one, fetched by id, and updateCallState draws the holder's current state.
     */
    fun readIntentExtras() {
        if (activity.intent.extras != null) {
            val extras = activity.intent.extras
            if (extras!!.containsKey("EXTRA_IS_CALLER")) {
                isCaller = activity.intent.getBooleanExtra("EXTRA_IS_CALLER", false)
            }
            if (extras!!.containsKey("EXTRA_USER_CALLER")) {
                callerUser = activity.intent.getParcelableExtra<Parcelable>("EXTRA_USER_CALLER") as User
            }
            if (extras!!.containsKey("EXTRA_USER_CALLEE")) {
                calleeUser = activity.intent.getParcelableExtra<Parcelable>("EXTRA_USER_CALLEE") as User
            }
            if (extras!!.containsKey("EXTRA_HAS_REMOTE_VIDEO")) {
                isRemoteVideo = activity.intent.getBooleanExtra("EXTRA_HAS_REMOTE_VIDEO", false)
            }
            if (extras!!.containsKey("EXTRA_HAS_LOCAL_VIDEO")) {
                isLocalVideo = activity.intent.getBooleanExtra("EXTRA_HAS_LOCAL_VIDEO", false)
            }
            if (extras!!.containsKey("EXTRA_SPEAKER_ON")) {
                speakerIsOn = activity.intent.getBooleanExtra("EXTRA_SPEAKER_ON", false)
            }
            if (extras!!.containsKey("EXRA_CALLEE_ID")) {
                calleeId = extras!!.getString("EXRA_CALLEE_ID")!!
            }
            if (extras!!.containsKey("EXRA_CALLER_ID")) {
                callerId = extras!!.getString("EXRA_CALLER_ID")!!
            }
            if (extras!!.containsKey("EXTRA_IS_MAIN")) {
                launchedFromMain = activity.intent.getBooleanExtra("EXTRA_IS_MAIN", false)
            } else {
                launchedFromMain = false
            }
        }

        if (isCaller) {
            if (calleeUser != null) {
                view.showUser(calleeUser!!)
            } else {
                userLoader.getUserById(calleeId, this)
            }
        } else {
            if (callerUser != null) {
                view.showUser(callerUser!!)
            } else {
                userLoader.getUserById(callerId, this)
            }
        }

        updateCallState()
    }

    /**
     * Called from onForegrounded; proximity readings then arrive in onSensorChanged at the normal
     * rate.
     */
    fun registerSensorListener() {
        if (hasProximitySensor())
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun unregisterSensorListener() {
        if (hasProximitySensor())
            sensorManager.unregisterListener(this, proximitySensor)
    }

    /**
     * Acts only during an ongoing call. In an audio-only call each tap shows the controls and
     * restarts their auto-hide, while with video on either side a tap hides visible controls and
     * shows hidden ones.
     */
    fun onCallScreenTap() {
        if (VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.ongoing") {
            if (!isRemoteVideo && !isLocalVideo || !isControlsVisible) {
                resetControlsVisibility()
            } else {
                view.hideContentControls()
                isControlsVisible = false
            }

        }
    }

    /**
     * Stops ringing, posts NullableFlag(false) on the bus, and sends VoipService an end action. A
     * callee still in the incoming state sends decline instead, and the ended panel shows at once
     * without waiting for the service.
     */
    fun endCall() {
        stopRingingServices()
        EventBus.getDefault().post(NullableFlag(false))
        val intent = Intent(activity, VoipService::class.java)
        intent.action =
            if (isCaller || VoipService.CallStateHolder.getState() != "com.ixmevo.eyesup.call.incoming")
                "com.ixmevo.eyesup.call.end"
            else
                "com.ixmevo.eyesup.call.decline"
        activity.startService(intent)
        view.showCallFailed(R.string.call_ended)
    }


    /**
     * On logout it ends the call through the service and closes the screen, and other account
     * event types are ignored. No thread mode is given, so EventBus delivers it on the posting
     * thread.
     */
    @Subscribe
    fun onAccountEvent(accountEvent: AccountEvent) {
        when (accountEvent.type) {
            AccountEvent.Type.LOGOUT -> {
                val intent = Intent(activity, VoipService::class.java)
                intent.action = "com.ixmevo.eyesup.call.end"
                activity.startService(intent)
                view.finish()
            }
            else -> {
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * Updates only the local video flag from the event's isSpeaking() value, and the view is
     * redrawn only by a later status update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallCallLocalVideoUpdateEvent(localVideoUpdateEvent: SpeakingState) {
        try {
            isLocalVideo = localVideoUpdateEvent.isSpeaking()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the reconnecting flag and shows the dropped state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallDroppedEvent(droppedEvent: CallMissedRequest) {
        try {
            isCallDropped = false
            view.showCallDropped()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Handles the main call lifecycle events. updateStatus starts true, and every branch clears it
     * except STARTED and an UPDATED event that carries localVideo, so only those two redraw
     * through updateCallStatus at the end.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallEvent(event: CallEndState) {
        var updateStatus = true
        when (event.event) {
            CallEndState.CallEvent.FAIL -> {
                // Keeps the failing user's id for the message button and marks the holder's state
                // handled, as updateCallState does for the no-answer and busy states.
                fallbackUserId = event.userId ?: ""
                stopRingingServices()
                view.showStatusText(event.message)
                updateStatus = false
                VoipService.CallStateHolder.setStateHandled(true)
            }
            // Moves the holder to ongoing and redraws through updateCallState, which stops ringing
            // again; the second stop does nothing because the flag is already clear.
            CallEndState.CallEvent.STARTED -> {
                if (micCheckPending)
                    testMicrophone()
                micCheckPending = false

                VoipService.CallStateHolder.setState("com.ixmevo.eyesup.call.ongoing")
                stopRingingServices()
                updateCallState()
            }

            // Sets the holder to the accept state, shows connecting, and stops an existing
            // controller's peer session.
            CallEndState.CallEvent.ACCEPTED -> {
                if (micCheckPending)
                    testMicrophone()
                micCheckPending = false
                VoipService.CallStateHolder.setState("com.ixmevo.eyesup.call.accept")
                view.setStatusRes(R.string.call_status_connecting)
                if (callController != null) {
                    callController!!.stopPeerSession()

                }
                updateStatus = false
            }

            // Each field applies only when it is non-null, so a partial update leaves the other
            // flags alone. A remoteVideo value redraws at once, while the final redraw happens
            // only when localVideo is present.
            CallEndState.CallEvent.UPDATED -> {
                if (event.remoteVideo != null) {
                    isRemoteVideo = event.remoteVideo!!
                    updateCallStatus(isRemoteVideo, isLocalVideo)
                }
                if (event.localAudio != null) {
                    isMic = event.localAudio!!
                    view.setMicIcon(isMic)
                }
                if (event.speakerOn != null) {
                    speakerIsOn = event.speakerOn!!
                    view.setSpeakerIcon(speakerIsOn)
                }
                if (event.remoteAudio != null) {
                    isCamera3PVisible = event.remoteAudio!!
                    view.onVideoPauseChanged(isCamera3PVisible)
                    if (callController != null)
                        callController!!.setAudioEnabled(isCamera3PVisible)
                }
                if (event.localVideo != null) {
                    isLocalVideo = event.localVideo!!
                    view.setCamIcon(isLocalVideo)
                    view.setSwitchCamEnabled(isLocalVideo)
                } else {
                    updateStatus = false
                }
            }
            // Ignored while the timer is already on screen, so a repeated event neither resets the
            // duration nor starts a second tick chain.
            CallEndState.CallEvent.START_CALL_TIMER -> {
                if (!view.isTimerShown()) {
                    callDurationMs = event.duration ?: 0L
                    view.showTimer()
                    tickHandler.sendEmptyMessageDelayed(tickMessageWhat, 1000)
                    if (micCheckPending)
                        testMicrophone()
                    micCheckPending = false
                }
                updateStatus = false
            }
            // In the no-answer state the view and the controller are left untouched.
            CallEndState.CallEvent.ENDED -> {
                if (VoipService.CallStateHolder.getState() != "com.ixmevo.eyesup.call.no.answer") {
                    view.showCallFailed(R.string.call_ended)
                    if (callController != null)
                        callController!!.releaseCall()
                }

                updateStatus = false
            }

            CallEndState.CallEvent.LATENCY_UPDATE -> {
                view.showLatency(event.latency)
                updateStatus = false
            }
            else -> updateStatus = false
        }
        if (updateStatus) {
            updateCallStatus(isRemoteVideo, isLocalVideo)
        }
    }


    /**
     * Marks the call as dropped, which blocks updateCallStatus, and passes the event's isEnabled()
     * value to setReconnecting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallReconnectingEvent(reconnectingEvent: AudioState) {
        try {
            isCallDropped = true
            view.setReconnecting(reconnectingEvent.isEnabled())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Clears the dropped flag before redrawing, because updateCallStatus does nothing while the
     * flag is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallRejoinedEvent(rejoinedEvent: CallTransferRequest) {
        try {
            isCallDropped = false
            view.hideDimView()
            updateCallStatus(isRemoteVideo, isLocalVideo)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Updates only the remote video flag and does not redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallRemoteVideoUpdateEvent(remoteVideoUpdateEvent: SpeakerState) {
        try {
            isRemoteVideo = remoteVideoUpdateEvent.isEnabled()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Routes each button. Mic, camera and speaker toggles are ignored while the holder reports
     * calling, ringing or connecting, and several buttons disable themselves for 800 ms to absorb
     * repeated taps.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.minimizeBtn -> {
                // Stores the tap time in the companion, where getLastClickTime can read it.
                lastClickTime = SystemClock.elapsedRealtime()
                enterPipOrMinimize()
            }

            R.id.switchCamBtn -> {
                v.disableTemporarily(800)
                switchCamera()
            }
            R.id.micBtn, R.id.micBtn2 -> {
                v.disableTemporarily(800)
                if (!VoipService.CallStateHolder.isCalling() &&
                    !VoipService.CallStateHolder.isRinging() && !VoipService.CallStateHolder.isConnecting()) {
                    toggleMic()
                }
            }

            R.id.camBtn -> {
                v.disableTemporarily(800)
                if (!VoipService.CallStateHolder.isCalling() && !VoipService.CallStateHolder.isRinging() && !VoipService.CallStateHolder.isConnecting())
                    toggleCamera()
            }
            R.id.speakerBtn -> {
                if (!VoipService.CallStateHolder.isCalling() && !VoipService.CallStateHolder.isRinging() && !VoipService.CallStateHolder.isConnecting())
                    toggleLoudspeaker()
            }

            // The caller's end buttons do nothing while callTimerStarted is true, which lasts from
            // the outgoing ring until callTimerHandler finishes.
            R.id.callerEndBtn, R.id.callerEndBtn2 -> {

                if (callTimerStarted)
                    return
                endCall()
            }
            R.id.callEndBtn -> endCall()
            R.id.failEndButton -> hangUpAndFinish()
            R.id.failMessageButton -> openUserProfile()
            // Redial is refused with an error when the holder reports another call in progress or
            // the calls socket is not connected. Otherwise rejoinCall places the call again.
            R.id.failRedialButton -> {
                val errorToShow: Int

                if (VoipService.CallStateHolder.isCallInProgress()) {
                    errorToShow = R.string.error_incoming_call

                } else if (SocketManager.callsChannel?.state == NamespaceSocket.ConnectionState.CONNECTED) {
                    rejoinCall()
                    return
                } else {
                    errorToShow = R.string.error_offline_call
                }

                view.showErrorRes(errorToShow)
            }
            R.id.callAcceptBtn -> {
                // Disabled at once so one tap cannot send two accepts, and it is not re-enabled
                // here.
                v.setEnabled(false)
                checkPermissionsAndAccept()
            }
        }
    }


    /**
     * Plugging a headset in forces the speakerphone off, and unplugging restores speakerIsOn. In
     * video calls the service reroutes audio and in audio calls it turns the speaker off, and a
     * plugged headset turns the speaker off in both cases.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHeadsetPlugEvent(headsetUpdateEvent: HeadsetPlugEvent) {
        audioManager.isSpeakerphoneOn = if (headsetUpdateEvent.plugged) false else speakerIsOn
        if (isLocalVideo) {
            voipService?.routeAudio()
        } else {
            voipService?.disableSpeakerphone()
            voipService?.disableSpeaker()
        }
        if (headsetUpdateEvent.plugged)
            voipService?.disableSpeaker()
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it.
     * During an ongoing call with the app in the foreground, the task goes to the back without
     * finishing, which with false happens only if this activity is the task's root.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onLockEvent(event: LogoutEvent) {
        if (EyesUpApplication.inForeground && VoipService.CallStateHolder.getState() ==
            "com.ixmevo.eyesup.call.ongoing") {

            activity.moveTaskToBack(false)
        }
    }

    /**
     * A media button press answers an incoming call and ends the call in any other state, outgoing
     * included.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMediaButtonEvent(mediaButtonEvent: MediaButtonEvent) {
        val callState = VoipService.CallStateHolder.getState()
        if (callState != "com.ixmevo.eyesup.call.incoming")
            endCall()
        else
            checkPermissionsAndAccept()
    }

    /**
     * Holds the screen-off wake lock while the sensor reads near during an ongoing audio-only
     * call, and any other reading, state or video flag releases it. For example, a reading of 0
     * with both video flags false acquires the lock, and a later reading of 5 releases it; the
     * lock has no timeout.
     */
    @SuppressLint("WakelockTimeout")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onSensorChanged(event: SensorEvent) {
        val sensor = event.sensor
        if (sensor.type == Sensor.TYPE_PROXIMITY) {

            if (event.values[0] >= -proximityThreshold && event.values[0] <= proximityThreshold &&
                VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.ongoing" && !isLocalVideo && !isRemoteVideo
            ) {
                createWakeLock()
                if (!wakeLock!!.isHeld) {
                    wakeLock!!.acquire()
                }
            } else {
                releaseWakeLock()
            }
        }
    }

    /**
     * Only an ongoing call is marked as reconnecting; in any other state the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketDisconnectedEvent(socketDisconnectedEvent: CallAcceptRequest) {

        if (VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.ongoing") {
            isCallDropped = true
            view.setReconnecting(isCallDropped)
        }
    }

    /**
     * Tears down in order: it stops the ring services and the caller timer, unregisters the media
     * button, and clears the holder state if it is still outgoing or ongoing. It then tells
     * VoipService the screen is gone, removes pending ticks, releases the wake lock, and
     * unregisters the network callback and the bus.
     */
    fun onDestroyCall() {
        stopCallServices()
        callTimerHandler.cancel()
        if (this::mediaButtonComponent.isInitialized)
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent)
        if (VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.outgoing" ||
            VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.ongoing"
        )
            VoipService.CallStateHolder.setState("")
        // Tell the service that the call screen is being destroyed
        val intent = Intent(activity, VoipService::class.java)
        intent.action = "com.ixmevo.eyesup.call.activity.destroy"
        activity.startService(intent)
        tickHandler.removeMessages(tickMessageWhat)
        releaseWakeLock()
        unregisterNetworkCallbacks()
        unregisterFromBus()
    }

    /**
     * Destroys the controller as well as leaving EventBus. The isRegistered check lets it run
     * again after the presenter has already unregistered.
     */
    fun unregisterFromBus() {

        if (callController != null) {
            callController!!.destroy()
        }

        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
    }

    /**
     * Acts only in the ongoing, accept, outgoing or incoming states. Picture-in-picture is used on
     * API 26 and up for an ongoing call with video on either side when the app op allows it, and
     * otherwise the task moves to the back. Any exception also falls back to moving the task back
     * and is logged.
     */
    fun enterPipOrMinimize() {

        try {

            if (VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.ongoing" ||
                VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.accept" ||
                VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.outgoing" ||
                VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.incoming"
            ) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && VoipService.CallStateHolder.getState() ==
                    "com.ixmevo.eyesup.call.ongoing" && isPipAllowed() && (isRemoteVideo || isLocalVideo)

                ) {
                    view.hideOngoingControls()
                    val displayMetrics = activity.resources.displayMetrics
                    // Built from the screen width over its height in pixels.
                    val aspectRatio = Rational(
                        displayMetrics.widthPixels,
                        displayMetrics.heightPixels
                    )
                    // For example, a 1080 by 2340 screen gives 1080/2340. The platform throws
                    // IllegalArgumentException for ratios outside its allowed range, and the catch
                    // below then moves the task back.
                    val params = PictureInPictureParams.Builder().setAspectRatio(aspectRatio).build()

                    activity.enterPictureInPictureMode(params)
                } else
                    activity.moveTaskToBack(true)

                return
            }
        } catch (e: Exception) {
            activity.moveTaskToBack(true)
            Crashlytics.logException(e)
        }

    }

    /**
     * Unbinding a connection that is not bound throws IllegalArgumentException, so each call here
     * must follow a bindVoipService.
     */
    fun unbindVoipService() {
        activity.unbindService(serviceConnection)
        setServiceBound(false)
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. voipService is set later, in
     * onServiceConnected, not by the time this returns.
     */
    fun bindVoipService() {
        val intent = Intent(activity, VoipService::class.java)
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Resumes what onBackgrounded paused: proximity listening, the headset plug receiver, the
     * media button receiver with its errors ignored, the service's minimized state and the
     * controller.
     */
    fun onForegrounded() {
        registerSensorListener()
        val intentFilter = IntentFilter("android.intent.action.HEADSET_PLUG")
        activity.registerReceiver(headsetReceiver, intentFilter)
        try {
            audioManager.registerMediaButtonEventReceiver(mediaButtonComponent)
        } catch (e: Exception) {

        }


        if (voipService != null)
            voipService?.onCallMinimize(CallMinimizeEvent(false))
        if (callController != null)
            callController!!.onResume()
    }

    /**
     * Tells the service the call is minimized unless the keyguard is up, and with the keyguard up
     * only for an ongoing call. The controller pauses, and the sensor and the headset receiver are
     * released; an IllegalArgumentException from either is printed.
     */
    fun onBackgrounded() {
        val myKM = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!myKM.inKeyguardRestrictedInputMode())
            voipService?.onCallMinimize(CallMinimizeEvent(true))
        else if (VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.ongoing") {
            voipService?.onCallMinimize(CallMinimizeEvent(true))
        }
        if (callController != null)
            callController!!.onPause()
        try {
            unregisterSensorListener()
            activity.unregisterReceiver(headsetReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

    }

    /**
     * Shared by every presenter instance: it holds the last minimize tap time and the metered
     * flag, which registerNetworkCallback seeds and networkCallback updates.
     */
    companion object {
        private var lastClickTime: Long = 0

        fun getLastClickTime(): Long {
            return lastClickTime
        }

        fun setNetworkMetered(networkMetered: Boolean?) {
            CallPresenter.networkMetered = networkMetered
        }

        fun getNetworkMetered(): Boolean? {
            return networkMetered
        }

        private var networkMetered: Boolean? = null
    }

}
