/*
 * Runs a voice or video call as an Android service: it tracks the call in a state string and
 * shared flags, signals over SocketManager's socket.io calls channel, and keeps the foreground
 * notification, CallActivity and a floating overlay in step. Input arrives three ways: intent
 * actions in onStartCommand, EventBus events from the signaling layer, and public methods that
 * bound clients reach through ServiceBinder. An outgoing call runs through startOutgoingCall, then
 * the calls-channel handshake in connectCallSocket and callListener, then attemptCall, and finally
 * joinAnsweredCall and answerCall. CountDownTimers bound each phase, and the drop, rejoin, RTC,
 * accept and incoming timers all end in callEnds. callEnds cancels timers, resets flags, tells the
 * server and removes the overlay. Flags live partly in the companion, so other classes read them
 * through CallStateHolder.
 */
package com.ixmevo.eyesup.service

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.graphics.Point
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.support.v4.app.NotificationCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.events.EnabledEvent
import com.ixmevo.eyesup.events.ResetEvent
import com.ixmevo.eyesup.events.SelectionEvent
import com.ixmevo.eyesup.call.signaling.CallHangupRequest as CallAcceptRetryEvent
import com.ixmevo.eyesup.call.signaling.CallSignalKind as CallActivityDestroyEvent
import com.ixmevo.eyesup.call.signaling.CallBusyPayload as CallAnsweredElseWhereEvent
import com.ixmevo.eyesup.call.signaling.CallTimeoutPayload as CallCallStateEvent
import com.ixmevo.eyesup.call.signaling.CallDeclinePayload as CallDropEvent
import com.ixmevo.eyesup.call.signaling.UserPayload as CallDropUnfollowEvent
import com.ixmevo.eyesup.call.signaling.CallMissedRequest as CallDroppedEvent
import com.ixmevo.eyesup.call.signaling.CallUpdatePayload as CallEndCallEvent
import com.ixmevo.eyesup.call.signaling.CallEndState
import com.ixmevo.eyesup.call.signaling.CallEndState.CallEvent
import com.ixmevo.eyesup.call.signaling.CallRenegotiateRequest as CallEndedEvent
import com.ixmevo.eyesup.call.signaling.CallLatencyPayload as CallIncomingEvent
import com.ixmevo.eyesup.call.signaling.CallStatsPayload as CallLatencyEvent
import com.ixmevo.eyesup.call.signaling.CallQualityPayload as CallLeaveEvent
import com.ixmevo.eyesup.call.signaling.CallRecordingRequest as CallLogOutEndCallEvent
import com.ixmevo.eyesup.call.signaling.CallSdpPayload as CallOfferEvent
import com.ixmevo.eyesup.call.signaling.LocalStreamHolder as CallOnAddStreamEvent
import com.ixmevo.eyesup.events.SelectionEvent as CallOverlayEvent
import com.ixmevo.eyesup.call.signaling.CallScreenShareRequest as CallRTCDisconnectedEvent
import com.ixmevo.eyesup.call.signaling.VideoState as CallRTCFailedEvent
import com.ixmevo.eyesup.call.signaling.CallReconnectRequest as CallRejoinEvent
import com.ixmevo.eyesup.call.signaling.CallTransferRequest as CallRejoinedEvent
import com.ixmevo.eyesup.events.call.CallResumedEvent
import com.ixmevo.eyesup.call.signaling.CallStartRequest as CallSocketConnectedEvent
import com.ixmevo.eyesup.call.signaling.CallAcceptRequest as CallSocketDisconnectedEvent
import com.ixmevo.eyesup.call.signaling.CallRejectRequest as CallSocketTimerStopEvent
import com.ixmevo.eyesup.call.signaling.CallOfferPayload as CallStartEvent
import com.ixmevo.eyesup.call.signaling.CallAnswerPayload as CallStatusEvent
import com.ixmevo.eyesup.call.signaling.CallIceCandidatePayload as CallUpdateStreamEvent
import com.ixmevo.eyesup.call.signaling.CallMediaState as CallVideoStateEvent
import com.ixmevo.eyesup.call.signaling.CallRingPayload as CallsEvent
import com.ixmevo.eyesup.call.signaling.SpeakingState as LocalVideoEvent
import com.ixmevo.eyesup.call.signaling.NullableFlag
import com.ixmevo.eyesup.events.call.OnCallStatusClickedEvent
import com.ixmevo.eyesup.call.signaling.SpeakerState as RemoteVideoEvent
import com.ixmevo.eyesup.call.signaling.TimeMessage
import com.ixmevo.eyesup.events.socket.TelemetryFlag as SocketResetEvent
import com.ixmevo.eyesup.media.WebRtcCallManager
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.CallMinimizeEvent
import com.ixmevo.eyesup.models.events.ForcedUpdateButtonClickEvent
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.connectivity.NamespaceSocket
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.presenters.AuthStatusChecker
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.activities.CallActivity
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.format.handleIncomingCallPayload
import com.ixmevo.eyesup.utils.format.AppUtilsKt.observable
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.emitter.Emitter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.audioManager
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.telephonyManager
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class VoipService : Service() {

    /**
     * Process-wide call flags kept in the companion, so they outlive a single service instance and
     * can be read without a binding. CallStateHolder wraps them for other classes, and callEnds
     * and resetCall return most of them to false.
     */
    companion object {

        private val TAG: String = VoipService::class.java.simpleName

        var callActive = false
        var incomingActive = false
        var minimized = false
        var videoWasOn = false
        /**
         * Empty means no state. onCallDropEvent and onCallDropEventUnfollow set it to empty just
         * before callEnds, and onCallActivityDestroy restores lastCallState when it finds it
         * empty.
         */
        var callState: String = ""
        var speakerOn = false
        /**
         * Set true only when a ring payload from an Android peer carries a callerId equal to
         * calleeId. The check.collision action treats a false value as busy and ends the outgoing
         * attempt.
         */
        private var callerMatched = false
        /**
         * Copied into the EXTRA_IS_MAIN extra by launchCallActivity (only when true) and by
         * updateNotification (always). onOnCallStatusClickedEvent also sets it from the event
         * flag.
         */
        var launchMainOnReturn = true
        var callAnswered = false
        var overlayAllowed = true
        var rejoining = false
        /**
         * True while the 45 s callDropTimer is armed by restartDropTimer. An RTC disconnect does
         * not restart that timer while this is set, so repeated disconnects do not push the
         * deadline out.
         */
        var dropArmed = false
        var outgoingStarted = false
        var rtcFailed = false
        /**
         * The elapsedRealtime reading taken as the last step of callEnds.
         */
        var callEndTime: Long = 0
        var foregroundShown = false
        /**
         * Records a CallActivity launch that was skipped because one was already active.
         * onCallActivityDestroy clears it.
         */
        var callActivityPending = false
        var callHandled = false
        /**
         * Set by startCallTimer and cleared by resetCall. sendRejoin only emits startCall while it
         * is false.
         */
        var timerStarted = false
        var timerExpired = false

        /** The holder other classes reach the call state through. */
        val callStateHolder = CallStateHolder
    }

    /**
     * The call state as other classes read and write it. It keeps nothing of its own: every
     * member reads or writes the process-wide fields of the companion above, and the state,
     * action and tag names all stand for callState (one of the com.ixmevo.eyesup.call.* strings).
     */
    object CallStateHolder {
        fun getState(): String = callState
        fun setState(state: String) { callState = state }
        fun getCurrentTag(): String = callState
        fun getCurrentAction(): String = callState
        fun getCallAction(): String = callState
        fun currentCallAction(): String = callState

        fun isCallActive(): Boolean = callActive
        fun isActive(): Boolean = callActive
        @JvmStatic fun isRunning(): Boolean = callActive
        fun isInCall(): Boolean = callActive
        fun isCallInProgress(): Boolean = callActive
        fun isCallPending(): Boolean = callActivityPending

        fun isRinging(): Boolean = incomingActive
        val hasIncomingCall: Boolean get() = incomingActive
        /**
         * These three compare exact state strings, so an empty or end state answers false to all
         * of them.
         */
        fun isCalling(): Boolean = callState == "com.ixmevo.eyesup.call.outgoing"
        fun isConnecting(): Boolean = callState == "com.ixmevo.eyesup.call.accept"
        fun isCallOngoing(): Boolean = callState == "com.ixmevo.eyesup.call.ongoing"

        fun isSpeakerOn(): Boolean = speakerOn
        fun isTimerStarted(): Boolean = timerStarted
        fun setTimerExpired(expired: Boolean) { timerExpired = expired }
        fun setStateHandled(handled: Boolean) { callHandled = handled }
        /** Whether the screen behind the call is MainActivity: the call screen returns to it. */
        fun setInMainActivity(inMain: Boolean) { launchMainOnReturn = inMain }
        /**
         * Bridges to foregroundShown. showNotification sets it, and the outgoing and incoming
         * actions clear it before arming notificationTimer.
         */
        var foregroundStarted: Boolean
            get() = foregroundShown
            set(value) { foregroundShown = value }
    }

    private var callerUser: User? = null
    private var calleeUser: User? = null
    private var isCaller: Boolean = false
    /**
     * Status code 0 in onCallStatus and onCallCallStateEvent. Together with the codes below it
     * forms the range 0 to 5.
     */
    private var typeIdle: Int = 0
    /**
     * Set when another device took the incoming call. callEnds then skips endCall and sendLeave,
     * and clears the flag again.
     */
    private var answeredElsewhere: Boolean = false
    /**
     * Makes attemptCallOnce emit attemptCall at most once per handshake. connectCallSocket and
     * resetCall clear it.
     */
    private var attemptCallSent: Boolean = false
    /**
     * Lets startCallSocket run once per outgoing call. startOutgoingCall clears it.
     */
    private var socketStarted: Boolean = false
    /**
     * Set by callListener on any handshake message whose from field equals calleeId.
     * outgoingCallTimer and onCallStatus read it to tell a callee that responded from a silent
     * one.
     */
    private var remoteAnswered: Boolean = false
    /**
     * Makes acceptTimer post the accept retry event only once. The accept action clears it before
     * starting the timer.
     */
    private var acceptRetryPosted: Boolean = false
    /**
     * True once showIncomingCall has sent join for the incoming call. It stops showIncomingCall
     * from running twice, and it decides whether the accept action answers at once or after 1.2 s.
     */
    private var incomingJoined: Boolean = false
    private var alarmManager: AlarmManager? = null
    private var alarmIntent: PendingIntent? = null
    /**
     * Set on an incoming call when the intent's video flag differs from the current remote or
     * local video value, so that showIncomingCall posts CallVideoStateEvent.
     */
    private var needsUpdate: Boolean = false
    private var windowManager: WindowManager? = null
    private var chatHeadView: View? = null
    private lateinit var callStatusText: TextView
    private lateinit var callTimerText: TextView
    /**
     * The elapsedRealtime of the last ring payload that handleCallsEvent parsed. Any payload
     * arriving within 4000 ms of it is dropped.
     */
    private var lastEventTime: Long = 0
    private var appInForeground: Boolean = false
    /**
     * Set by the ringing status so the next attemptCall is emitted 3 s late. attemptCall consumes
     * it, and onCallStatus clears it first on every status.
     */
    private var delayNextAttempt: Boolean = false
    private var appBackgrounded: Boolean = false
    private val binder = ServiceBinder()
    /**
     * Runs the 1 s and 3 s follow-ups scheduled by onSocketConnected.
     */
    private val pendingTasks = DelayedTaskScheduler()
    /**
     * Runs the 1 s overlay check scheduled by onAppBackgrounded.
     */
    private val socketTasks = DelayedTaskScheduler()
    /**
     * The last platform named by a ring payload, kept between payloads. Only "android", in any
     * letter case, takes the outgoing match branch in handleCallsEvent.
     */
    private var platform: String = "android"
    /**
     * A copy of callState taken when CallActivity is launched, restored by onCallActivityDestroy
     * when the state is empty.
     */
    private var lastCallState: String = ""
    private val serviceTag = "VOIP"
    private val pingTag = "VOIP-PING"
    /**
     * The same id is used for every startForeground call, so each showNotification replaces the
     * one ongoing notification instead of adding another.
     */
    private val notificationId = 15454
    /**
     * Timer lengths in milliseconds, all ticking once per second: 60 s for outgoing and incoming
     * ringing; 5 s for the notification, incoming-flag and call-state checks; 15 s to connect
     * after accepting; 45 s for a dropped connection; 35 s for rejoin, RTC failure and unanswered
     * joins; 2 s for the handshake ack.
     */
    private val outgoingTimeout = 60000L
    private val shortTimeout = 5000L
    private val acceptTimeout = 15000L
    private val dropTimeout = 45000L
    private val rejoinTimeout = 35000L
    private val ackTimeout = 2000L
    private val tickInterval = 1000L
    /**
     * False while ackTimer counts down, which blocks connectCallSocket from starting a second
     * handshake. ackTimer's finish, or any message from the callee, sets it true again.
     */
    private var canStartCall: Boolean = true
    private var callerId: String = ""
    private var calleeId: String = ""
    /**
     * The conversation that the join, leave, answer and end emits refer to. It is filled from
     * intent extras, status events and ring payloads.
     */
    private var conversationId: String = ""

    /**
     * The trailing block runs on assignment through observable and posts the new value as
     * RemoteVideoEvent. It is skipped while the call is still incoming, so changes made during
     * incoming setup reach the UI only through CallVideoStateEvent.
     */
    private var hasRemoteVideo: Boolean by observable(false, {}) {
        if (callState != "com.ixmevo.eyesup.call.incoming") {
            EventBus.getDefault().post(RemoteVideoEvent(hasRemoteVideo))
        }
    }

    private var remoteAudioOn: Boolean = true

    /**
     * Also mirrors every value into videoWasOn before posting LocalVideoEvent. The post is skipped
     * while the call is incoming.
     */
    private var hasLocalVideo: Boolean by observable(true, {}) {
        videoWasOn = hasLocalVideo
        if (callState != "com.ixmevo.eyesup.call.incoming") {
            EventBus.getDefault().post(LocalVideoEvent(hasLocalVideo))
        }
    }

    private var localAudioOn: Boolean = true
    /**
     * Read once when the service is built. startOutgoingCall and the incoming action read it
     * again, and handleLeave and onCallRejected compare user ids against it.
     */
    private var currentUser: User? = UserFacade.getCurrentUser()
    /**
     * Status codes dispatched by onCallStatus: 1 leads to handleBusy, 2 to onCallRejected, 3 to
     * the ongoing state, 4 to handleLeave and 5 to callEnds.
     */
    private val nRingingType = 1
    private val typeOffer = 2
    private val typeConnected = 3
    private val typeUpdate = 4
    private val typeExpire = 5

    /**
     * When the phone's own call goes off hook during an active call, this call is ended and
     * CallActivity is opened to show the end state.
     */
    private val phoneListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && callActive) {
                callEnds("OFF HOOK")
                launchCallActivity()
            }
        }
    }

    /**
     * Runs for 60 s from startOutgoingCall. It ends the call as no answer, unless onTick has
     * already cancelled it early for a callee that responded.
     */
    private val outgoingCallTimer = object : CountDownTimer(outgoingTimeout, tickInterval) {
        private var isCancelled: Boolean = false

        // startOutgoingCall resets this to false before each start, so a forced finish from an
        // earlier call does not carry over.
        fun setTickCancelled(cancelled: Boolean) {
            isCancelled = cancelled
        }

        // There are two paths. A natural expiry, with isCancelled false, ends the call as no
        // answer. The forced finish from onTick, with isCancelled true, joins the call instead.
        override fun onFinish() {
            if (!isCancelled) {
                callState = "com.ixmevo.eyesup.call.no.answer"
                endCall("OUTGOING TIMER")
                sendLeave()
                updateNotification()
                showEndMessage(R.string.no_answer, calleeId)
                // When the call is minimized, CallActivity is launched so that the end state is
                // shown.
                if (minimized) {
                    launchCallActivity()
                }
                callActive = false
                videoWasOn = false
            }

            // Reached only through the forced finish in onTick, since remoteAnswered is the
            // condition that triggers it.
            if (isCancelled && remoteAnswered) {
                joinAnsweredCall()
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            // Once the callee has responded, stop waiting and join early
            if (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) <= 50 && remoteAnswered && !attemptCallSent) {
                // toSeconds truncates, so the check first passes at the tick with 50999 ms or less
                // left, about 10 s after start. If the callee has answered by then and attemptCall
                // has not gone out, the timer stops and onFinish runs at once with isCancelled
                // set. Otherwise the check repeats on each later tick.
                isCancelled = true
                this.cancel()
                this.onFinish()
            }
        }
    }

    /**
     * Started by joinAnsweredCall when no conversationId is known yet. After 35 s it ends the
     * attempt as no answer, the same way the outgoing timer does.
     */
    private val noAnswerTimer = object : CountDownTimer(rejoinTimeout, tickInterval) {

        override fun onFinish() {
            callState = "com.ixmevo.eyesup.call.no.answer"
            endCall("OUTGOING TIMER")
            sendLeave()
            updateNotification()
            showEndMessage(R.string.no_answer, calleeId)
            if (minimized) {
                launchCallActivity()
            }
            callActive = false
            videoWasOn = false
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    /**
     * Started in onCreate and by the outgoing and incoming actions. If no foreground notification
     * has been posted within 5 s on Android 8 or later, it posts the generic tap-to-return one.
     * showNotification cancels it.
     */
    private val notificationTimer = object : CountDownTimer(shortTimeout, tickInterval) {

        override fun onFinish() {
            if (!foregroundShown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val callActivityIntent = buildCallIntent()
                // Request code 4353 is shared by the call PendingIntents in this service. With
                // FLAG_UPDATE_CURRENT, each one replaces the extras of the one before.
                val pendingIntent = PendingIntent.getActivity(EyesUpApplication.appContext, 4353, callActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                showNotification("", R.string.tap_to_return_call, pendingIntent)
            }
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    /**
     * A 35 s deadline started while RTC reports failure. It is cancelled when RTC recovers, or by
     * callEnds.
     */
    private val rtcDropTimer = object : CountDownTimer(rejoinTimeout, tickInterval) {
        override fun onFinish() {
            callEnds("DROP RTC")
            postCallDropEvent()
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    /**
     * A 45 s deadline for a dropped connection, armed by restartDropTimer. postStartedEvent, the
     * rejoin path and callEnds cancel it.
     */
    private val callDropTimer = object : CountDownTimer(dropTimeout, tickInterval) {
        override fun onFinish() {
            callEnds("DROP CALL TIMER")
            postCallDropEvent()
            dropArmed = false
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    /**
     * A 35 s deadline for a rejoin after the socket reconnects. The offer, stream-update and
     * timer-stop events cancel it once the peer is back.
     */
    private val rejoinDropTimer = object : CountDownTimer(rejoinTimeout, tickInterval) {

        override fun onFinish() {
            rejoining = false
            callEnds("DROP CALL REJOIN")
            postCallDropEvent()
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    /**
     * A 15 s deadline that runs from accepting until a stream arrives. onStreamAdded cancels it.
     */
    private val acceptTimer = object : CountDownTimer(acceptTimeout, tickInterval) {

        override fun onFinish() {
            callEnds("ACCEPT INCOMING")
            postEndedEvent()
        }

        override fun onTick(millisUntilFinished: Long) {
            // One retry near the end. toSeconds truncates, so the first tick with 8999 ms or less
            // left, about 6 to 7 s after accepting, posts the retry event. acceptRetryPosted stops
            // it repeating.
            if (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) <= 8 && !acceptRetryPosted) {
                acceptRetryPosted = true
                postAcceptRetryEvent()
            }
        }
    }

    /**
     * The 60 s ringing limit for an incoming call. Accepting, a start event, declining or the
     * destroy action cancel it.
     */
    private val incomingTimer = object : CountDownTimer(outgoingTimeout, tickInterval) {
        override fun onFinish() {
            callEnds("Call INCOMING")
            postEndedEvent()
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    /**
     * Keeps incomingActive true for 5 s after the last CallIncomingEvent. Each new event restarts
     * the window.
     */
    private val incomingActiveTimer = object : CountDownTimer(shortTimeout, tickInterval) {

        override fun onFinish() {
            incomingActive = false
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    /**
     * Fires 5 s after showIncomingCall: it clears incomingJoined and asks the server for the call
     * state. answerCall cancels it.
     */
    private val callStateTimer = object : CountDownTimer(shortTimeout, tickInterval) {
        override fun onFinish() {
            incomingJoined = false
            sendCallState()
        }

        override fun onTick(millisUntilFinished: Long) {}
    }

    /**
     * The position in the calls-channel handshake. resetCall and handleBusy return it to IDLE.
     */
    var state: CallState = CallState.IDLE

    /**
     * A 2 s window that opens after the server acks the first handshake message. Each tick holds
     * canStartCall false. If no reply from the callee cancels the timer first, its finish sends
     * attemptCall on its own.
     */
    private val ackTimer = object : CountDownTimer(ackTimeout, tickInterval) {
        override fun onFinish() {
            canStartCall = true
            attemptCallOnce()
        }

        override fun onTick(p0: Long) {
            canStartCall = false
        }
    }

    // Handshake with the peer on the "call" channel: CONNECTING -> ACK -> CALL -> WAIT
    private val callListener = Emitter.Listener { args ->
        if (args != null && args.isNotEmpty() && args[0] is JSONObject) {
            // Trace for a caller. connectCallSocket sends CONNECTING, and the server ack moves the
            // state to ACK. A callee reply of CONNECTING is answered with ACK, whose ack sends
            // attemptCall. A reply of INCOMING_CALL moves to CALL and does the same. A reply of
            // ACK moves to WAIT. A side still IDLE that receives CONNECTING answers INCOMING_CALL,
            // moves to RECEIVED_ACK, then moves to WAIT on CALL.
            val data = args[0] as JSONObject
            val to = data.get("to") as? String
            val from = data.get("from") as? String
            val stateInt = data.get("state") as? Int
            // The state number is an ordinal of CallState, so 0 is IDLE and 7 is BUSY. Replies
            // send ordinals the same way.
            val sentCallState = CallState.values()[stateInt!!]

            // The reply goes back to the sender, so from and to are swapped.
            val obj = JSONObject()
            obj.put("from", to)
            obj.put("to", from)

            // Any message from the callee counts as a response: it sets remoteAnswered, stops
            // ackTimer and lets a new handshake start.
            if (from == calleeId) {
                remoteAnswered = true
                ackTimer.cancel()
                canStartCall = true
                if (sentCallState == CallState.CONNECTING && state == CallState.IDLE) {
                    state = CallState.INCOMING_CALL
                    obj.put("state", state.ordinal)
                    val messages = SocketManager.callsChannel
                    val msg = messages?.getSocket()
                    msg?.emit("call", obj, Ack {
                        state = CallState.RECEIVED_ACK
                    })
                }
                if (sentCallState == CallState.INCOMING_CALL && state == CallState.ACK) {
                    state = CallState.CALL
                    obj.put("state", state.ordinal)
                    val messages = SocketManager.callsChannel
                    val msg = messages?.getSocket()
                    msg?.emit("call", obj, Ack {
                        attemptCallOnce()
                    })
                }
                if (sentCallState == CallState.CALL && state == CallState.RECEIVED_ACK) {
                    state = CallState.WAIT
                }
                if (sentCallState == CallState.CONNECTING && state == CallState.ACK) {
                    val sentTo = obj.get("to") as? String
                    // Skipped once the call is answered, so no further ACK or attemptCall goes
                    // out.
                    if (!callAnswered) {
                        obj.put("state", CallState.ACK.ordinal)
                        val messages = SocketManager.callsChannel
                        val msg = messages?.getSocket()
                        msg?.emit("call", obj, Ack {
                            attemptCallOnce()
                        })
                    }
                }
                if (sentCallState == CallState.ACK && state == CallState.ACK) {
                    state = CallState.WAIT
                }
                // The callee refused the handshake, so the outgoing attempt ends as not available.
                if (sentCallState == CallState.BUSY) {
                    handleBusy()
                }
            } else if (state == CallState.CONNECTING || state == CallState.ACK) {
                obj.put("state", CallState.BUSY.ordinal)
                val messages = SocketManager.callsChannel
                val msg = messages?.getSocket()
                msg?.emit("call", obj, Ack { })
            }
        }
    }

    private val showOverlayRunnable = Runnable {
        if (overlayAllowed) {
            showOverlay()
        }
    }

    enum class CallState {
        IDLE, CONNECTING, ACK, RECEIVED_ACK, INCOMING_CALL, CALL, WAIT, BUSY
    }

    /**
     * onBind returns this binder, so bound clients call the public methods, such as placeCall,
     * answerCall and the toggles, directly on the service.
     */
    inner class ServiceBinder : Binder() {
        fun getService(): VoipService {
            return this@VoipService
        }
    }

    /**
     * Points socket.io's default WebSocket and HTTP factories at the OkHttp client from
     * ServerManager, so sockets created afterwards use it. Both onCreate and the outgoing action
     * call it.
     */
    private fun setupSocketClients() {
        val client = ServerManager.instance.checkClient.build()
        IO.setDefaultOkHttpWebSocketFactory(client)
        IO.setDefaultOkHttpCallFactory(client)
    }

    /**
     * Works as a toggle. A view that is already attached is removed and nothing else happens.
     * Otherwise a full-width, non-focusable bar is added at the top of the screen, and its text
     * views are cached for onTimerUpdate.
     */
    private fun showOverlay() {
        try {
            if (chatHeadView == null) {
                chatHeadView = LayoutInflater.from(this).inflate(R.layout.call_overlay, null)
            }
            val chatHeadViewAttachedToWindow = chatHeadView?.isAttachedToWindow!!
            if (chatHeadViewAttachedToWindow && windowManager != null) {
                windowManager?.removeView(chatHeadView)
                return
            }

            val params: WindowManager.LayoutParams
            // Below Android 8 the overlay uses TYPE_PHONE. From Android 8 on, apps can add
            // overlays only as TYPE_APPLICATION_OVERLAY.
            params = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT)
            } else {
                WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT)
            }

            // The bar moves below tall status bars only: a 96 px status bar gives y = 96, while a
            // 63 px one gives y = 0.
            val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (statusBarHeightId > 0) {
                val statusBarHeight = resources.getDimensionPixelSize(statusBarHeightId)
                if (statusBarHeight > 80) {
                    params.y = statusBarHeight
                } else {
                    params.y = 0
                }
            }

            params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            params.x = 0
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager?.addView(chatHeadView, params)
            windowManager!!.defaultDisplay.getSize(Point())
            callStatusText = chatHeadView?.findViewById<TextView>(R.id.callStatusText)!!
            callTimerText = chatHeadView?.findViewById<TextView>(R.id.callTimerText)!!

            // A tap opens the app's launcher activity and then CallActivity on top of it with
            // EXTRA_IS_MAIN set, so the call screen returns to the main screen.
            chatHeadView?.setOnClickListener {
                val launchIntent = packageManager.getLaunchIntentForPackage(packageName).setPackage(null).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                PendingIntent.getActivity(this, 0, launchIntent, 0).send()
                val callActivityIntent = buildCallIntent()
                callActivityIntent.putExtra("EXTRA_IS_MAIN", true)
                PendingIntent.getActivity(this, 4353, callActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT).send()
            }
        } catch (ex: Exception) {
            // On any failure the view is detached if needed and dropped, so the next call inflates
            // a fresh one.
            if (chatHeadView != null && windowManager != null) {
                if (chatHeadView?.isAttachedToWindow == true) {
                    windowManager?.removeView(chatHeadView)
                }
                chatHeadView = null
            }
        }
    }

    /**
     * Ends an outgoing attempt as not available: the handshake returns to IDLE, the 60 s timer
     * stops, the UI gets the busy message, and the server gets leave and endCall.
     */
    private fun handleBusy() {
        state = CallState.IDLE
        callState = "com.ixmevo.eyesup.call.not.available"
        callActive = false
        videoWasOn = false
        outgoingCallTimer.cancel()
        showEndMessage(R.string.call_status_busy, calleeId)
        sendLeave()
        endCall("ON BUSY")
    }

    /**
     * Applies the speakerOn flag to the audio route. Callers change the flag first.
     */
    private fun applySpeakerphone() {
        audioManager.isSpeakerphoneOn = speakerOn
    }

    /**
     * Sets the voice-call stream to 90% of its maximum, truncated: a maximum of 7 gives 6. Flag 0
     * shows no volume UI.
     */
    private fun setMaxVolume() {
        audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
        val intendedVolume = (audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * .9f).toInt()
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, intendedVolume, 0)
    }

    /**
     * Marks this side as the caller, posts NullableFlag(true), shows the notification and starts
     * the 60 s timer. CallActivity is launched only when a current user is known; that branch also
     * fills callerUser and callerId.
     */
    private fun startOutgoingCall() {
        isCaller = true
        EventBus.getDefault().post(NullableFlag(true))
        updateNotification()
        outgoingCallTimer.setTickCancelled(false)
        outgoingCallTimer.start()
        socketStarted = false
        currentUser = UserFacade.getCurrentUser()
        val user = currentUser
        if (user != null) {
            callerUser = user
            callerId = user.get_id() ?: ""
            launchCallActivity()
        }
    }

    /**
     * The first handshake step. It sends CONNECTING with from and to. When the server acks, the
     * state moves to ACK, new starts are blocked and ackTimer is armed. Nothing happens while
     * canStartCall is false.
     */
    private fun connectCallSocket() {
        if (canStartCall) {
            state = CallState.CONNECTING
            attemptCallSent = false
            callerMatched = false
            val startCallObj = JSONObject()
            startCallObj.put("from", callerId)
            startCallObj.put("to", calleeId)
            startCallObj.put("state", state.ordinal)
            registerCallListener()
            val messages = SocketManager.callsChannel
            val msg = messages?.getSocket()
            msg?.emit("call", startCallObj, Ack {
                canStartCall = false
                state = CallState.ACK
                ackTimer.start()
            })
        }
    }

    /**
     * Removing the listener first keeps exactly one copy of callListener on the channel, however
     * often the handshake restarts.
     */
    private fun registerCallListener() {
        unregisterCallListener()
        SocketManager.callsChannel?.addListener("call", callListener)
    }

    private fun unregisterCallListener() {
        SocketManager.callsChannel?.removeListener("call", callListener)
    }

    /**
     * Both ackTimer's finish and the handshake acks end up here, and the flag lets only the first
     * of them emit.
     */
    private fun attemptCallOnce() {
        if (!attemptCallSent) {
            attemptCallSent = true
            attemptCall(callerId, calleeId, hasRemoteVideo)
        }
    }

    /**
     * lastCallState keeps the state at launch time so onCallActivityDestroy can restore it.
     */
    private fun launchCallActivity() {
        lastCallState = callState
        callActivityPending = false
        val intent = buildCallIntent()
        if (launchMainOnReturn) {
            intent.putExtra("EXTRA_IS_MAIN", launchMainOnReturn)
        }
        // While CallActivity is active no second one is started, and callActivityPending records
        // the skipped launch. The destroy handler starts the skipped one 1 s after the old one
        // goes.
        if (!CallActivity.isActive()) {
            startActivity(intent)
        } else {
            callActivityPending = true
        }
    }

    /**
     * The action carries the current state string. The extras carry both users, both ids, the
     * caller flag, and the video and speaker state. The call notifications and CallActivity
     * launches build their intents here.
     */
    private fun buildCallIntent(): Intent {
        val intent = Intent(this, CallActivity::class.java)
        intent.action = callState
        intent.flags = 809500672
        if (callerUser != null) {
            intent.putExtra("EXTRA_USER_CALLER", callerUser as Parcelable)
        }
        if (calleeUser != null) {
            intent.putExtra("EXTRA_USER_CALLEE", calleeUser as Parcelable)
        }
        intent.putExtra("EXRA_CALLER_ID", callerId)
        intent.putExtra("EXRA_CALLEE_ID", calleeId)
        intent.putExtra("EXTRA_IS_CALLER", isCaller)
        intent.putExtra("EXTRA_HAS_REMOTE_VIDEO", hasRemoteVideo)
        intent.putExtra("EXTRA_HAS_LOCAL_VIDEO", hasLocalVideo)
        intent.putExtra("EXTRA_SPEAKER_ON", speakerOn)
        return intent
    }

    /**
     * Posts a FAIL event carrying the resolved message string and the user it concerns.
     */
    private fun showEndMessage(endMessage: Int, userId: String) {
        val message = getString(endMessage)
        EventBus.getDefault().post(CallEndState(CallEvent.FAIL, message = message, userId = userId))
    }

    /**
     * Ring payloads arrive through two subscribers. With the 4000 ms window, of two copies
     * arriving 1.5 s apart only the first is handled. lastEventTime moves only after a payload
     * parses without a JSONException.
     */
    private fun handleCallsEvent(event: CallsEvent) {
        if (SystemClock.elapsedRealtime() - lastEventTime < 4000) {
            return
        }
        try {
            val json = event.args
            if (json.has("o")) {
                val jsonPayload = json.getJSONObject("o")
                if (jsonPayload.has("platform")) {
                    platform = jsonPayload.getString("platform")
                }
                // While calling out to an Android peer, a payload whose callerId equals calleeId
                // is matched to this outgoing call: the conversation and video flag are adopted
                // and joinAnsweredCall runs.
                if (platform.equals("Android", ignoreCase = true) && callState == "com.ixmevo.eyesup.call.outgoing") {
                    callerMatched = false
                    if (jsonPayload.has("callerId")) {
                        val intendedTarget = jsonPayload.getString("callerId")
                        val convId = jsonPayload.getString("conversationId")
                        val hasVideo = jsonPayload.getBoolean("isVideo")
                        if (calleeId == intendedTarget) {
                            callerMatched = true
                            conversationId = convId
                            hasRemoteVideo = hasVideo
                            joinAnsweredCall()
                        }
                    }
                } else {
                    // An existing conversationId is kept. A payload only fills it when it is
                    // empty.
                    if ((conversationId == "" || conversationId == null) && jsonPayload.has("conversationId")) {
                        conversationId = jsonPayload.getString("conversationId")
                    }
                    handleIncomingCallPayload(this, jsonPayload)
                }
            }
            lastEventTime = SystemClock.elapsedRealtime()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The notification title is the caller's first and last name, separated by a space.
     */
    private fun showIncomingNotification(user: User) {
        val intent = buildCallIntent()
        val activity = PendingIntent.getActivity(this, 4353, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        showNotification(user.firstName + " " + user.lastName, R.string.incoming_call, activity)
    }

    /**
     * Builds a low-priority, silent, ongoing notification and makes the service foreground with
     * it. Creating a channel that already exists leaves that channel in place. Setting
     * foregroundShown and cancelling notificationTimer stops the generic notification from
     * replacing this one.
     */
    private fun showNotification(title: String, text: Int, intent: PendingIntent) {
        val bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_notif)
        val builder = NotificationCompat.Builder(this, getString(R.string.call))
                .setLargeIcon(bitmap)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(getString(text))
                .setContentIntent(intent)
                .setOngoing(true)
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_LOW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(getString(R.string.call), getString(R.string.call), NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }
        foregroundShown = true
        notificationTimer.cancel()
        startForeground(notificationId, builder.build())
    }

    private fun postAcceptedEvent() {
        EventBus.getDefault().post(CallEndState(CallEvent.ACCEPTED))
    }

    /**
     * The stream is up, so the drop deadline no longer applies.
     */
    private fun postStartedEvent() {
        callDropTimer.cancel()
        EventBus.getDefault().post(CallEndState(CallEvent.STARTED))
    }

    private fun postCallOverlayShown() {
        EventBus.getDefault().post(CallOverlayEvent(true))
    }

    private fun postCallOverlayHidden() {
        EventBus.getDefault().post(CallOverlayEvent(false))
    }

    private fun resumeCall() {
        updateVideoState()
        EventBus.getDefault().post(CallResumedEvent())
    }

    /**
     * Swaps the 45 s drop deadline for the 35 s rejoin deadline and marks a rejoin as in progress.
     */
    private fun startRejoinTimer() {
        dropArmed = false
        callDropTimer.cancel()
        rejoinDropTimer.cancel()
        rejoining = true
        rejoinDropTimer.start()
    }

    /**
     * Shows the overlay state and restarts the 35 s RTC deadline from full.
     */
    private fun startRtcTimer() {
        postCallOverlayShown()
        rtcDropTimer.cancel()
        rtcDropTimer.start()
    }

    private fun postCallDropEvent() {
        EventBus.getDefault().post(CallDroppedEvent())
    }

    private fun postEndedEvent() {
        EventBus.getDefault().post(CallEndState(CallEvent.ENDED, userId = calleeId))
    }

    private fun postUpdatedSpeaker() {
        EventBus.getDefault().post(CallEndState(CallEvent.UPDATED, speakerOn = speakerOn))
    }

    private fun postUpdatedAudio() {
        EventBus.getDefault().post(CallEndState(CallEvent.UPDATED, localAudio = localAudioOn))
    }

    private fun postUpdatedVideo() {
        EventBus.getDefault().post(CallEndState(CallEvent.UPDATED, localVideo = hasLocalVideo))
    }

    /**
     * The title names the other party: the caller sees the callee's name and the callee sees the
     * caller's, with a missing first or last name shown as empty. EXTRA_IS_MAIN is always set
     * here, even when false.
     */
    private fun updateNotification() {
        val intent = buildCallIntent()
        intent.putExtra("EXTRA_IS_MAIN", launchMainOnReturn)
        val activity = PendingIntent.getActivity(this, 4353, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val firstName = (if (isCaller) calleeUser?.firstName else callerUser?.firstName) ?: ""
        val lastName = if (isCaller) calleeUser?.lastName else callerUser?.lastName
        showNotification(firstName + " " + (lastName ?: ""), R.string.tap_to_return_call, activity)
    }

    /**
     * Leaves the foreground only when a notification was posted. Any exception is logged to
     * Crashlytics instead of being thrown.
     */
    private fun stopForegroundSafe() {
        try {
            if (foregroundShown) {
                stopForeground(true)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    // Pauses the local video while minimized and restores it afterwards
    private fun updateVideoState() {
        // While minimized, the local camera is reported off to the peer, but hasLocalVideo keeps
        // its value, so the else branch can resend the real value once the call is restored.
        // Stream updates go out only in the ongoing state.
        if (minimized) {
            videoWasOn = false
            if (hasLocalVideo && callState == "com.ixmevo.eyesup.call.ongoing") {
                sendStreamUpdate(false, localAudioOn)
                EventBus.getDefault().post(RemoteVideoEvent(false))
            }
        } else {
            videoWasOn = hasLocalVideo
            if (callState == "com.ixmevo.eyesup.call.ongoing") {
                sendStreamUpdate(hasLocalVideo, localAudioOn)
                EventBus.getDefault().post(RemoteVideoEvent(hasRemoteVideo))
            }
        }
    }

    /**
     * Restarts the 45 s drop deadline from full and marks it armed.
     */
    private fun restartDropTimer() {
        callDropTimer.cancel()
        callDropTimer.start()
        dropArmed = true
    }

    /**
     * The posted duration is the number of seconds already elapsed since the server's start time,
     * so the UI timer continues instead of starting at zero.
     */
    private fun startCallTimer(startTime: Long) {
        timerStarted = true
        val seconds = elapsedSeconds(startTime)
        EventBus.getDefault().post(CallEndState(CallEvent.START_CALL_TIMER, duration = seconds))
    }

    /**
     * A rejection carrying this user's own id only posts ENDED. Any other id ends the outgoing
     * call as rejected, tells the server and shows the declined message.
     */
    private fun onCallRejected(userId: String) {
        val myId = currentUser?.get_id()
        if (userId == myId) {
            postEndedEvent()
        } else {
            callActive = false
            callState = "com.ixmevo.eyesup.call.rejected"
            outgoingCallTimer.cancel()
            updateNotification()
            endCall("CALL REJECTED")
            sendLeaveOnly(conversationId, myId!!)
            showEndMessage(R.string.declined, calleeId)
            if (minimized) {
                launchCallActivity()
            }
        }
    }

    /**
     * The teardown. The guard makes it run once: a second call finds the end state and returns,
     * and it is also skipped after a no-answer ending. Inside, it stops the alarm and seven
     * timers, clears the shared flags, posts the ended events, tells the server unless the call
     * was answered elsewhere, releases the socket, resets the call and removes the overlay. Any
     * exception stops the remaining steps and is only printed.
     */
    private fun callEnds(reason: String) {
        if (callState != "com.ixmevo.eyesup.call.end" && callState != "com.ixmevo.eyesup.call.no.answer") {
            try {
                callState = "com.ixmevo.eyesup.call.end"
                alarmManager?.cancel(alarmIntent)
                callStateTimer.cancel()
                acceptTimer.cancel()
                callDropTimer.cancel()
                outgoingCallTimer.cancel()
                rejoinDropTimer.cancel()
                incomingActiveTimer.cancel()
                rtcDropTimer.cancel()
                rejoining = false
                dropArmed = false
                callActive = false
                incomingActive = false
                callAnswered = false
                videoWasOn = false
                minimized = false
                EventBus.getDefault().post(CallEndedEvent())
                EventBus.getDefault().post(NullableFlag(false))
                if (!answeredElsewhere) {
                    endCall("END CALL")
                    sendLeave()
                }
                // The calls socket stays up only when it is connected and reports busy. Connected
                // but not busy, or not connected at all, both lead to a disconnect.
                if (SocketManager.callsChannel?.state == NamespaceSocket.ConnectionState.CONNECTED) {
                    if (SocketManager.callsChannel?.isBusy() != true) {
                        SocketManager.disconnect(false)
                    }
                } else {
                    SocketManager.disconnect(false)
                }
                answeredElsewhere = false
                resetCall()
                unregisterCallListener()
                appInForeground = false
                // Re-enables the overlay preference that onAppBackgrounded reads.
                PreferenceStore.putBoolean(applicationContext, "draw_overlay_layout", true)
                if (chatHeadView != null && windowManager != null) {
                    windowManager?.removeView(chatHeadView)
                    chatHeadView = null
                }
                callEndTime = SystemClock.elapsedRealtime()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Needs callerUser. The join is sent only when the calls channel is connected, or when the
     * socket-connected handlers set forceJoin. callStateTimer then checks the call state 5 s
     * later. Without a caller, a placeholder notification is posted and the foreground is left at
     * once.
     */
    private fun showIncomingCall(forceJoin: Boolean = false) {
        try {
            callerUser?.let { user ->
                EventBus.getDefault().post(NullableFlag(true))
                if (SocketManager.callsChannel?.isConnected() == true || forceJoin) {
                    sendJoin()
                    incomingJoined = true
                }
                launchCallActivity()
                if (needsUpdate) {
                    EventBus.getDefault().post(CallVideoStateEvent(hasRemoteVideo, hasLocalVideo))
                }
                showIncomingNotification(user)
                callStateTimer.start()
            } ?: run {
                showNotification("", R.string.tap_to_return_call, PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_CANCEL_CURRENT))
                stopForeground(true)
            }
        } catch (e: Exception) {
            val json = Gson().toJson(callerUser)
            Crashlytics.logException(Throwable(json))
        }
    }

    private fun postUpdateEvent(hasVideo: Boolean) {
        EventBus.getDefault().post(CallEndState(CallEvent.UPDATED, remoteVideo = hasVideo, remoteAudio = remoteAudioOn, speakerOn = speakerOn))
    }

    /**
     * With a headset, only the hardware speaker is turned off and speakerOn keeps its value.
     * Without one, speakerOn becomes true and is applied.
     */
    fun routeAudio() {
        if (isHeadsetConnected()) {
            audioManager.isSpeakerphoneOn = false
        } else {
            speakerOn = true
            applySpeakerphone()
        }
    }

    fun onLatencyUpdate(latency: Int) {
        EventBus.getDefault().post(CallEndState(CallEvent.LATENCY_UPDATE, latency = latency))
    }

    /**
     * Dispatches server status codes; for example, 3 makes the call ongoing, stops the outgoing
     * timer and refreshes the notification. A non-empty conversationId replaces the stored one
     * first.
     */
    fun onCallStatus(status: Int, conversationId: String, userId: String) {
        if (!TextUtils.isEmpty(conversationId)) {
            this.conversationId = conversationId
        }
        delayNextAttempt = false
        if (status == typeIdle) {
            // Idle status: if the callee has not responded and the call has not ended, this side
            // joins the conversation.
            if (!remoteAnswered && callState != "com.ixmevo.eyesup.call.end") {
                sendJoin()
            }
        } else if (status == nRingingType) {
            // A ringing status before the callee has responded ends the attempt as not available.
            // In either case the next attemptCall is delayed by 3 s.
            if (!remoteAnswered) {
                handleBusy()
            }
            delayNextAttempt = true
        } else if (status == typeOffer) {
            onCallRejected(userId)
        } else if (status == typeConnected) {
            callState = "com.ixmevo.eyesup.call.ongoing"
            outgoingCallTimer.cancel()
            updateNotification()
        } else if (status == typeUpdate) {
            handleLeave(this.conversationId, userId)
        } else if (status == typeExpire && callState != "com.ixmevo.eyesup.call.outgoing" && callState != "com.ixmevo.eyesup.call.incoming") {
            callEnds("EXPIRE")
            launchCallActivity()
        }
    }

    fun onCallStarted(timestamp: Long) {
        callState = "com.ixmevo.eyesup.call.ongoing"
        updateNotification()
        startCallTimer(timestamp)
    }

    /**
     * Acts only during the ongoing, accept, incoming or outgoing states. In any other state the
     * minimize event is ignored.
     */
    fun onCallMinimize(event: CallMinimizeEvent) {
        if (callState == "com.ixmevo.eyesup.call.ongoing" ||
                callState == "com.ixmevo.eyesup.call.accept" ||
                callState == "com.ixmevo.eyesup.call.incoming" ||
                callState == "com.ixmevo.eyesup.call.outgoing") {
            minimized = event.isMinimized
            updateVideoState()
            updateNotification()
        }
    }

    /**
     * Only the callee side reacts, and only for the matching user id. answeredElsewhere makes
     * callEnds, when it runs, skip endCall and sendLeave.
     */
    fun onAnsweredElsewhere(userId: String) {
        if (!isCaller && userId == calleeId) {
            answeredElsewhere = true
            callActive = false
            sendLeaveOnly(conversationId, userId)
            postEndedEvent()
        }
    }

    /**
     * Leaves by this user are ignored. A remote leave ends a ringing call, fully ends an outgoing
     * one, and in an ongoing call only shows the overlay state.
     */
    fun handleLeave(conversationId: String, userId: String) {
        if (userId != currentUser?.get_id()) {
            if (callState == "com.ixmevo.eyesup.call.incoming") {
                postEndedEvent()
            }

            if (callState == "com.ixmevo.eyesup.call.outgoing") {
                outgoingCallTimer.cancel()
                callEnds("Leave")
                endCall("LEAVE")
                postEndedEvent()
            }

            if (callState == "com.ixmevo.eyesup.call.ongoing") {
                postCallOverlayShown()
            }
        }
    }

    /**
     * Emits attemptCall with both ids and the video flag, 3 s late when delayNextAttempt is set.
     * The flag is cleared as it is used, so only one attempt is delayed.
     */
    fun attemptCall(callerId: String, calleeId: String, isVideo: Boolean) {
        SocketManager.callsChannel?.isBusy()
        val obj = JSONObject()
        obj.put("callerId", callerId)
        obj.put("calleeId", calleeId)
        obj.put("isVideo", isVideo)
        if (delayNextAttempt) {
            delayNextAttempt = false
            Handler(Looper.getMainLooper()).postDelayed({
                SocketManager.emit("attemptCall", obj)
            }, 3000L)
        } else {
            SocketManager.emit("attemptCall", obj)
        }
    }

    /**
     * With forceOn the call always ends with video on. Worked cases: video on with forceOn true
     * flips to off and back to on, posting two LocalVideoEvents; video off with forceOn false
     * turns it on. Turning video on also routes audio to the speaker unless a headset is
     * connected.
     */
    fun toggleVideo(forceOn: Boolean) {
        hasLocalVideo = !hasLocalVideo
        if (forceOn) {
            hasLocalVideo = true
        }
        postUpdatedVideo()
        if (hasLocalVideo) {
            routeAudio()
        }
        sendStreamUpdate(hasLocalVideo, localAudioOn)
    }

    /**
     * Remote stream flags apply only once the call is past ringing and before it ends. Remote
     * video arriving while the speaker is off routes audio, which turns the speaker on when no
     * headset is connected.
     */
    fun applyStreamState(isVideo: Boolean, isAudio: Boolean) {
        if (callState != "com.ixmevo.eyesup.call.incoming"
                && callState != "com.ixmevo.eyesup.call.outgoing"
                && callState != "com.ixmevo.eyesup.call.end") {
            remoteAudioOn = isAudio
            if (hasRemoteVideo != isVideo) {
                hasRemoteVideo = isVideo
            }
            if (isVideo && !speakerOn) {
                routeAudio()
            }
            postUpdateEvent(hasRemoteVideo)
            updateNotification()
        }
    }

    /**
     * Calendar.timeInMillis is epoch time whatever the time zone, so the result is now minus the
     * start, in whole seconds: a start 65,500 ms ago gives 65. A start time ahead of this device's
     * clock gives zero or a negative count.
     */
    fun elapsedSeconds(callTimerStart: Long): Long {
        var seconds: Long
        try {
            System.currentTimeMillis()
            val elapsed = Calendar.getInstance(TimeZone.getTimeZone("UTC")).timeInMillis - callTimerStart
            seconds = TimeUnit.MILLISECONDS.toSeconds(elapsed)
        } catch (ex: Exception) {
            ex.printStackTrace()
            seconds = 0L
        }
        return seconds
    }

    /**
     * Accepting the call: the state becomes accept, audio is set up at 90% volume, the server gets
     * attemptAnswer, and the 5 s call-state check is dropped. The 45 s drop deadline starts here
     * and is cancelled when the stream arrives.
     */
    fun answerCall() {
        callState = "com.ixmevo.eyesup.call.accept"
        applySpeakerphone()
        setMaxVolume()
        sendAttemptAnswer(conversationId, calleeId)
        updateNotification()
        postAcceptedEvent()
        callStateTimer.cancel()
        incomingJoined = false
        postCallOverlayHidden()
        restartDropTimer()
    }

    /**
     * Without a current user the userId key is left out, because org.json's put removes a key when
     * given null.
     */
    fun endCall(reason: String) {
        val obj = JSONObject()
        obj.put("conversationId", conversationId)
        obj.put("userId", currentUser?.get_id())
        SocketManager.emit("endCall", obj)
    }

    fun sendLeaveOnly(conversationId: String, userId: String) {
        val obj = JSONObject()
        obj.put("conversationId", conversationId)
        obj.put("userId", userId)
        SocketManager.emit("leaveOnly", obj)
    }

    /**
     * The stream id from WebRtcCallManager identifies the local stream whose video and audio flags
     * are changing.
     */
    fun sendStreamUpdate(isVideo: Boolean, isAudio: Boolean) {
        val obj = JSONObject()
        obj.put("streamId", WebRtcCallManager.getLocalStreamId())
        obj.put("isVideo", isVideo)
        obj.put("isAudio", isAudio)
        SocketManager.emit("updateStream", obj)
    }

    /**
     * With a known conversation, this side joins and answers at once. Without one, the 35 s
     * noAnswerTimer is restarted instead.
     */
    fun joinAnsweredCall() {
        callerMatched = false
        if (conversationId != null && conversationId != "") {
            sendJoin()
            answerCall()
        } else {
            noAnswerTimer.cancel()
            noAnswerTimer.start()
        }
    }

    fun sendNotAvailable(conversationId: String) {
        val obj = JSONObject()
        obj.put("conversationId", conversationId)
        SocketManager.emit("notAvailable", obj)
    }

    fun sendAttemptReject(conversationId: String, userId: String) {
        val obj = JSONObject()
        obj.put("conversationId", conversationId)
        obj.put("userId", userId)
        SocketManager.emit("attemptReject", obj)
    }

    /**
     * Clears the parties, the handshake and the per-call flags. conversationId and callerId are
     * left as they are.
     */
    fun resetCall() {
        callerUser = null
        calleeUser = null
        calleeId = ""
        state = CallState.IDLE
        remoteAnswered = false
        timerStarted = false
        attemptCallSent = false
        callActive = false
        callHandled = false
        incomingJoined = false
    }

    fun sendAttemptAnswer(conversationId: String, userId: String?) {
        val obj = JSONObject()
        obj.put("conversationId", conversationId)
        obj.put("userId", userId)
        SocketManager.emit("attemptAnswer", obj)
    }

    /**
     * Runs once per outgoing call. If SocketManager.reconnect reports true, the handshake starts
     * now; otherwise it starts from onSocketConnected when the socket-connected event arrives.
     */
    fun startCallSocket() {
        if (!socketStarted) {
            socketStarted = true
            SocketManager.callsChannel?.state
            if (SocketManager.reconnect(reason = "CONNECT CALL SOCKET")) {
                connectCallSocket()
            }
        }
    }

    /**
     * Lets bound clients start an outgoing call directly, without an intent. It also begins the
     * socket handshake, which the outgoing action leaves to the socket events.
     */
    fun placeCall() {
        callActive = true
        minimized = false
        callState = "com.ixmevo.eyesup.call.outgoing"
        startOutgoingCall()
        startCallSocket()
    }

    fun sendLeave() {
        val obj = JSONObject()
        obj.put("conversationId", conversationId)
        SocketManager.emit("leave", obj)
    }

    fun sendJoin() {
        val obj = JSONObject()
        obj.put("conversationId", conversationId)
        SocketManager.emit("join", obj)
    }

    fun sendCallState() {
        val obj = JSONObject()
        obj.put("conversationId", conversationId)
        SocketManager.emit("callState", obj)
    }

    /**
     * Tells the server this user is back in the conversation. If the call timer never started,
     * startCall is sent as well.
     */
    fun sendRejoin() {
        val obj = JSONObject()
        obj.put("conversationId", conversationId)
        obj.put("userId", currentUser?.get_id() ?: "")
        SocketManager.emit("rejoin", obj)
        if (!timerStarted) {
            sendStartCall()
        }
    }

    /**
     * The timestamp is sent as a string of epoch milliseconds, the form onCallStartEvent accepts.
     */
    @Throws(JSONException::class)
    fun sendStartCall() {
        val obj = JSONObject()
        obj.put("timestamp", System.currentTimeMillis().toString())
        SocketManager.emit("startCall", obj)
    }

    /**
     * The first remote stream means the call is up. The speaker is reset, the accept and outgoing
     * deadlines are stopped, the drop deadline is stopped through postStartedEvent, and the
     * notification is refreshed.
     */
    fun onStreamAdded() {
        disableSpeakerphone()
        acceptTimer.cancel()
        outgoingCallTimer.cancel()
        postStartedEvent()
        updateNotification()
        PreferenceStore.putBoolean(applicationContext, "draw_overlay_layout", true)
    }

    /**
     * The mirror of routeAudio. With a headset, only the hardware speaker is turned off. Without
     * one, speakerOn becomes false and is applied.
     */
    fun disableSpeakerphone() {
        if (isHeadsetConnected()) {
            audioManager.isSpeakerphoneOn = false
        } else {
            speakerOn = false
            applySpeakerphone()
        }
    }

    /**
     * Below Android 6, the AudioManager flags are read. From 6 on, the list of output devices is
     * scanned for wired or Bluetooth headsets. Returns false when none is found.
     */
    fun isHeadsetConnected(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn || audioManager.isBluetoothScoOn || audioManager.isBluetoothA2dpOn
        }
        // If Android 6.0 or higher, use AudioManager.getDevices() and check the type of the connected devices
        val audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (audioDevice in audioDevices) {
            if (audioDevice.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || audioDevice.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || audioDevice.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || audioDevice.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                // Wired or Bluetooth (SCO or A2DP profile) device connected
                return true
            }
        }
        return false
    }

    /**
     * Acts only when the app was marked as in the foreground, the overlay preference is on, and
     * the call is ongoing, outgoing or incoming. One second later the overlay is shown if it is
     * still allowed, the app is still backgrounded and the call is active; otherwise any overlay
     * left over is removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onAppBackgrounded(event: ResetEvent) {
        if (appInForeground) {
            val show = PreferenceStore.getBoolean(applicationContext, "draw_overlay_layout", true)
            if (show && (callState == "com.ixmevo.eyesup.call.ongoing"
                            || callState == "com.ixmevo.eyesup.call.outgoing"
                            || callState == "com.ixmevo.eyesup.call.incoming")) {
                appBackgrounded = true

                socketTasks.schedule(Void::class.java, Runnable {
                    if (overlayAllowed && appBackgrounded && callActive) {
                        runOnUiThread {
                            showOverlay()
                        }
                    } else if (chatHeadView != null && windowManager != null) {
                        windowManager?.removeView(chatHeadView)
                        chatHeadView = null
                    }
                }, 1000L, TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * Enabled: an ongoing call with video has its video forced back on. Disabled: backgrounding is
     * cleared and the overlay is removed now, and during an active call it is removed again 2 s
     * later.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onAppForegrounded(event: EnabledEvent) {
        if (event.enabled) {
            if (callState == "com.ixmevo.eyesup.call.ongoing" && hasLocalVideo) {
                toggleVideo(true)
            }
        } else {
            appBackgrounded = false
            PreferenceStore.putBoolean(applicationContext, "draw_overlay_layout", true)
            if (chatHeadView != null && windowManager != null) {
                windowManager?.removeView(chatHeadView)
                chatHeadView = null
            }
            if (callActive) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (chatHeadView != null && windowManager != null) {
                        windowManager?.removeView(chatHeadView)
                        chatHeadView = null
                    }
                }, 2000L)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Whenever CallActivity is destroyed, a new one is started 1 s later with the current state,
     * or with lastCallState if the state is empty. The Handler is bound to the main looper, since
     * this subscriber runs on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onCallActivityDestroy(event: CallActivityDestroyEvent) {
        callActivityPending = false
        Handler().postDelayed({
            if (callState.isNullOrEmpty()) {
                callState = lastCallState
            }
            val intent = buildCallIntent()
            startActivity(intent)
        }, 1000L)
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallAnsweredElseWhereEvent(event: CallAnsweredElseWhereEvent) {
        try {
            val userId = event.args.getString("userId")
            onAnsweredElsewhere(userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The server's call-state reply. While ringing, 0 ends the call and 3 means another device
     * answered. While ongoing, only 3 matters.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallCallStateEvent(event: CallCallStateEvent) {
        try {
            val data = event.args
            val callStateValue = data.getInt("callState")
            when (callState) {
                "com.ixmevo.eyesup.call.incoming" -> {
                    if (callStateValue == typeIdle) {
                        postEndedEvent()
                        callEnds("CALL STATE")
                    } else if (callStateValue == typeConnected) {
                        onAnsweredElsewhere(data.getString("userId"))
                    }
                }
                "com.ixmevo.eyesup.call.ongoing" -> {
                    if (callStateValue == typeConnected) {
                        onAnsweredElsewhere(data.getString("userId"))
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Synchronized
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallCallsEvent(event: CallsEvent) {
        handleCallsEvent(event)
    }

    /**
     * The sticky copy is removed first, so it is not delivered again to a later registration.
     */
    @Synchronized
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onCallCallsEventForeground(event: CallsEvent) {
        EventBus.getDefault().removeStickyEvent(event)
        handleCallsEvent(event)
    }

    /**
     * Only ongoing or outgoing calls are dropped. The state is emptied, the drop event is posted,
     * and callEnds then sets the end state.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallDropEvent(event: CallDropEvent) {
        try {
            event.args
            if (callState == "com.ixmevo.eyesup.call.ongoing" || callState == "com.ixmevo.eyesup.call.outgoing") {
                callState = ""
                postCallDropEvent()
                callEnds("CALL DROP")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Drops the call when the user in the event is the other party of an outgoing or incoming
     * call.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallDropEventUnfollow(event: CallDropUnfollowEvent) {
        try {
            if (event.user.get_id() == calleeUser?.get_id() && callState == "com.ixmevo.eyesup.call.outgoing"
                    || event.user.get_id() == callerUser?.get_id() && callState == "com.ixmevo.eyesup.call.incoming") {
                callState = ""
                postCallDropEvent()
                callEnds("CALL DROP UNFOLLOW")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * A rejected call only sends leave. In any other state the call is torn down fully.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallEndCallEvent(event: CallEndCallEvent) {
        try {
            event.args
            EventBus.getDefault().post(NullableFlag(false))
            if (callState == "com.ixmevo.eyesup.call.rejected") {
                sendLeave()
            } else {
                sendLeave()
                postEndedEvent()
                callEnds("CALL END CALL")
                callActive = false
                incomingActive = false
                callAnswered = false
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallIncomingEvent(event: CallIncomingEvent) {
        incomingActive = true
        incomingActiveTimer.cancel()
        incomingActiveTimer.start()
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallLatencyEvent(event: CallLatencyEvent) {
        try {
            onLatencyUpdate(event.args.getInt("strength"))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Missing keys are passed on as empty strings.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallLeaveEvent(event: CallLeaveEvent) {
        try {
            val data = event.args
            var leaveConversationId = ""
            if (data.has("conversationId")) {
                leaveConversationId = data.getString("conversationId")
            }
            var userId = ""
            if (data.has("userId")) {
                userId = data.getString("userId")
            }
            handleLeave(leaveConversationId, userId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Logout ends an active call through the full teardown. The flags are cleared again only if
     * callEnds reached the end state.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallLogOutEndCallEvent(event: CallLogOutEndCallEvent) {
        try {
            EventBus.getDefault().post(NullableFlag(false))
            if (callActive) {
                sendLeave()
                postEndedEvent()
                callEnds("CALL END CALL LOGOUT")
                if (callState == "com.ixmevo.eyesup.call.end") {
                    callActive = false
                    incomingActive = false
                    callAnswered = false
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * An offer from any user other than this one resumes the call and stops the rejoin deadline. A
     * missing data object or userId key throws JSONException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(JSONException::class)
    fun onCallOfferEvent(event: CallOfferEvent) {
        val data = event.args.getJSONObject("data").getString("userId")
        val userId = data ?: ""
        if (userId != UserFacade.getCurrentUser()?.get_id()) {
            resumeCall()
            rejoining = false
            rejoinDropTimer.cancel()
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallOnAddStreamEvent(event: CallOnAddStreamEvent) {
        onStreamAdded()
    }

    /**
     * While logged in, the first RTC disconnect shows the overlay state and arms the 45 s drop
     * deadline; later disconnects leave that deadline running. The socket is reconnected when the
     * network is up.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallRTCDisconnectedEvent(event: CallRTCDisconnectedEvent) {
        try {
            if (AuthStatusChecker().isUserLoggedIn(this)) {
                val hasNetworkConnection = NetworkUtils.hasNetworkConnection(this)
                val isUserLoggedIn = AuthStatusChecker().isUserLoggedIn(this)
                if (!dropArmed) {
                    if (callState == "com.ixmevo.eyesup.call.ongoing") {
                        postCallOverlayShown()
                    }
                    if (callState != "com.ixmevo.eyesup.call.end") {
                        restartDropTimer()
                    }
                }
                if (hasNetworkConnection && isUserLoggedIn) {
                    SocketManager.reconnect(reason = "RTC DISCONNECTED")
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The event flag tracks RTC failure: true restarts the 35 s RTC deadline, false stops it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallRTCFailedEvent(event: CallRTCFailedEvent) {
        try {
            if (AuthStatusChecker().isUserLoggedIn(this)) {
                rtcFailed = event.isEnabled
                if (event.isEnabled) {
                    startRtcTimer()
                } else {
                    rtcDropTimer.cancel()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallRejoinEvent(event: CallRejoinEvent) {
        try {
            if (callState == "com.ixmevo.eyesup.call.ongoing") {
                resumeCall()
                postRejoinedEvent()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Both this subscriber and the main-thread one below receive each connected event. This one
     * schedules the delayed rejoin and handshake; the other acts at once.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallSocketConnectedEvent(event: CallSocketConnectedEvent) {
        onSocketConnected()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onCallSocketConnectedEventForeground(event: CallSocketConnectedEvent) {
        onSocketConnectedForeground()
    }

    /**
     * Only an ongoing call reacts: it shows the overlay state, starts a fresh 45 s drop deadline,
     * and reconnects when the network allows.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallSocketDisconnectedEvent(event: CallSocketDisconnectedEvent) {
        try {
            if (AuthStatusChecker().isUserLoggedIn(this)) {
                val hasNetworkConnection = NetworkUtils.hasNetworkConnection(this)
                val isUserLoggedIn = AuthStatusChecker().isUserLoggedIn(this)
                if (callState == "com.ixmevo.eyesup.call.ongoing") {
                    postCallOverlayShown()
                    restartDropTimer()
                    if (hasNetworkConnection && isUserLoggedIn) {
                        SocketManager.reconnect(reason = "CALL SOCKET DISCONNECTED")
                    }
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallSocketTimerStopEvent(event: CallSocketTimerStopEvent) {
        try {
            if (AuthStatusChecker().isUserLoggedIn(this)) {
                resumeCall()
                callDropTimer.cancel()
                dropArmed = false
                rejoining = false
                rejoinDropTimer.cancel()
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Only a timestamp string without a decimal point starts the call timer: "12345" is parsed,
     * while "12.5" or a numeric value is skipped. The stream state is sent either way.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallStartEvent(event: CallStartEvent) {
        try {
            val json = event.args
            incomingTimer.cancel()
            val timestamp = json.get("timestamp")
            if (timestamp is String && !timestamp.contains(".")) {
                onCallStarted(timestamp.toLong())
            }
            sendStreamUpdate(hasLocalVideo, localAudioOn)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallStatusEvent(event: CallStatusEvent) {
        try {
            val json = event.args
            val statusVar = json.getInt("callState")
            var c = ""
            if (json.has("conversationId")) {
                c = json.getString("conversationId")
            }
            var u = ""
            if (json.has("userId")) {
                u = json.getString("userId")
            }
            onCallStatus(statusVar, c, u)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Needs both flags. A stream update during a rejoin ends the rejoin, clearing the drop and
     * rejoin deadlines.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCallUpdateStreamEvent(event: CallUpdateStreamEvent) {
        try {
            val json = event.args
            if (json.has("isVideo") && json.has("isAudio")) {
                applyStreamState(json.getBoolean("isVideo"), json.getBoolean("isAudio"))
                if (rejoining) {
                    resumeCall()
                    callDropTimer.cancel()
                    dropArmed = false
                    rejoining = false
                    rejoinDropTimer.cancel()
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * The socket factories are set first so that later sockets use the OkHttp client. Then the
     * service subscribes to events, watches phone calls and arms the 5 s notification check.
     */
    override fun onCreate() {
        super.onCreate()
        setupSocketClients()
        EventBus.getDefault().register(this)
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE)
        notificationTimer.start()
    }

    /**
     * Unregisters and stops all eleven CountDownTimers so none of them fires into a destroyed
     * service, then removes the overlay.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE)
        outgoingCallTimer.cancel()
        noAnswerTimer.cancel()
        notificationTimer.cancel()
        rtcDropTimer.cancel()
        callDropTimer.cancel()
        rejoinDropTimer.cancel()
        acceptTimer.cancel()
        incomingTimer.cancel()
        incomingActiveTimer.cancel()
        callStateTimer.cancel()
        ackTimer.cancel()
        if (chatHeadView?.isAttachedToWindow == true && windowManager != null) {
            windowManager?.removeView(chatHeadView)
        }
        chatHeadView = null
    }

    /**
     * The same event is handled on two threads; both handlers only record whether the app is in
     * the foreground, for onAppBackgrounded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDrawCallOverlay(event: SelectionEvent) {
        appInForeground = event.selected
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDrawCallOverlayBackground(event: SelectionEvent) {
        appInForeground = event.selected
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onForceUpdateButtonClick(event: ForcedUpdateButtonClickEvent) {
        if (callState == "com.ixmevo.eyesup.call.ongoing") {
            callEnds("FORCED UPDATE")
            stopForegroundSafe()
        }
    }

    /**
     * Sets whether the call screen returns to the main screen, then opens the call screen.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onOnCallStatusClickedEvent(event: OnCallStatusClickedEvent) {
        launchMainOnReturn = event.flag
        launchCallActivity()
    }

    /**
     * Losing the network while ringing in either direction ends the call. Ongoing calls are not
     * ended here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketDisconnectedEvent(event: SocketResetEvent) {
        if (!event.isEnabled && (callState == "com.ixmevo.eyesup.call.outgoing"
                        || callState == "com.ixmevo.eyesup.call.incoming")) {
            callEnds("NETWORK STATE")
            postEndedEvent()
        }
    }

    /**
     * Extras are read first, so the actions below see the users, ids and conversation. A user
     * missing from the parcel extras is looked up by id.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.extras != null) {
            val extras = intent.extras
            if (extras.containsKey("EXTRA_USER_CALLER")) {
                callerUser = intent.getParcelableExtra<Parcelable>("EXTRA_USER_CALLER") as User
            }
            if (extras.containsKey("EXTRA_USER_CALLEE")) {
                calleeUser = intent.getParcelableExtra<Parcelable>("EXTRA_USER_CALLEE") as User
            }
            if (extras.containsKey("EXRA_CALLEE_ID")) {
                calleeId = extras.getString("EXRA_CALLEE_ID")
                if (calleeUser == null) {
                    calleeUser = UserFacade.INSTANCE.getUserById(calleeId)
                }
            }
            if (extras.containsKey("EXRA_CALLER_ID")) {
                callerId = extras.getString("EXRA_CALLER_ID")
                if (callerUser == null) {
                    callerUser = UserFacade.INSTANCE.getUserById(callerId)
                }
            }
            if (extras.containsKey("conversationId")) {
                conversationId = extras.getString("conversationId")
            }
        }

        when (intent?.action) {
            "com.ixmevo.eyesup.call.decline" -> {
                // Declining clears the flags, stops ringing, tells the server with attemptReject
                // and tears the call down.
                callActive = false
                incomingActive = false
                callAnswered = false
                incomingActiveTimer.cancel()
                incomingTimer.cancel()
                sendAttemptReject(conversationId, calleeId)
                incomingTimer.cancel()
                callEnds("CALL DECLINE")
            }
            "com.ixmevo.eyesup.call.check.collision" -> {
                // A collision check without a matching ring payload ends the outgoing attempt as
                // busy.
                if (!callerMatched) {
                    handleBusy()
                }
            }
            "com.ixmevo.eyesup.call.end" -> callEnds("CALL END")
            "com.ixmevo.eyesup.call.ongoing" -> {
                callActive = true
                callState = "com.ixmevo.eyesup.call.ongoing"
                launchCallActivity()
            }
            "com.ixmevo.eyesup.call.outgoing" -> {
                // Outgoing setup: the foreground check is re-armed, the socket factories are
                // refreshed and video is read from the extras. Without a headset the speaker
                // follows video, so a video call starts on the speaker.
                outgoingStarted = true
                foregroundShown = false
                notificationTimer.start()
                callState = "com.ixmevo.eyesup.call.outgoing"
                setupSocketClients()
                callActive = true
                localAudioOn = true
                val extras = intent.extras
                if (extras.containsKey("EXTRA_HAS_LOCAL_VIDEO")) {
                    hasLocalVideo = extras.getBoolean("EXTRA_HAS_LOCAL_VIDEO", false)
                    hasRemoteVideo = hasLocalVideo
                    if (!isHeadsetConnected()) {
                        speakerOn = hasLocalVideo
                    }
                }
                startOutgoingCall()
            }
            "com.ixmevo.eyesup.call.incoming" -> {
                // An incoming intent during an ongoing call only refreshes the foreground state.
                // Otherwise ringing starts with its 60 s limit. Video state follows the caller's
                // flag, local video is set to match remote video, and needsUpdate records any
                // change.
                outgoingStarted = false
                callActive = true
                localAudioOn = true
                foregroundShown = false
                notificationTimer.start()
                if (callState != "com.ixmevo.eyesup.call.ongoing") {
                    incomingTimer.start()
                    callState = "com.ixmevo.eyesup.call.incoming"
                    currentUser = UserFacade.getCurrentUser()
                    needsUpdate = false

                    callerUser?.let {
                        isCaller = false
                        val extras = intent.extras
                        if (extras.containsKey("EXTRA_HAS_REMOTE_VIDEO")) {
                            val incomingHasVideo = extras.getBoolean("EXTRA_HAS_REMOTE_VIDEO", false)
                            if (!isHeadsetConnected()) {
                                speakerOn = incomingHasVideo
                            }
                            if (hasRemoteVideo != incomingHasVideo) {
                                needsUpdate = true
                                hasRemoteVideo = incomingHasVideo
                            }
                            if (hasLocalVideo != incomingHasVideo) {
                                needsUpdate = true
                                // hasRemoteVideo now equals the incoming flag, so both values end
                                // up equal to it.
                                hasLocalVideo = hasRemoteVideo
                            }
                        }
                        try {
                            if (!incomingJoined) {
                                showIncomingCall()
                            }
                        } catch (e: Exception) {
                            val json = Gson().toJson(callerUser)
                            Crashlytics.logException(Throwable(json))
                        }
                    } ?: run {
                        showNotification("", R.string.tap_to_return_call, PendingIntent.getActivity(this, 0, Intent(), PendingIntent.FLAG_CANCEL_CURRENT))
                        stopForeground(true)
                    }
                }
            }
            "com.ixmevo.eyesup.call.activity.destroy" -> {
                // CallActivity is going away: the flags are cleared, ringing is stopped, and the
                // call is torn down if it was still ringing, rejected or had no state. The
                // foreground notification is then removed.
                callActive = false
                incomingActive = false
                callAnswered = false
                incomingTimer.cancel()
                if (callState == "com.ixmevo.eyesup.call.incoming" || callState == "com.ixmevo.eyesup.call.rejected" || callState == "") {
                    callEnds("CALL DESTROY")
                }
                stopForegroundSafe()
            }
            "com.ixmevo.eyesup.call.busy" -> {
                sendNotAvailable(conversationId)
                updateNotification()
            }
            "com.ixmevo.eyesup.call.accept" -> {
                // Answers immediately when the join has already gone out. Otherwise it waits 1.2 s
                // on the main thread before answering, then starts the 15 s connect deadline.
                acceptRetryPosted = false
                if (incomingJoined) {
                    answerCall()
                    incomingTimer.cancel()
                    acceptTimer.start()
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({
                        answerCall()
                        incomingTimer.cancel()
                        acceptTimer.start()
                    }, 1200L)
                }
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onTimerUpdate(event: TimeMessage) {
        // The text view exists only after showOverlay has run, so time updates that arrive earlier
        // are dropped.
        if (::callTimerText.isInitialized) {
            runOnUiThread {
                callTimerText.text = event.time
            }
        }
    }

    /**
     * The main-thread reaction to a connected socket: it joins a ringing call not yet joined,
     * restarts the outgoing handshake, or rejoins an ongoing call.
     */
    fun onSocketConnectedForeground() {
        when (callState) {
            "com.ixmevo.eyesup.call.incoming" -> if (!incomingJoined) {
                showIncomingCall(true)
            }
            "com.ixmevo.eyesup.call.outgoing" -> connectCallSocket()
            "com.ixmevo.eyesup.call.ongoing" -> {
                sendRejoin()
                startRejoinTimer()
            }
        }
    }

    /**
     * The background reaction: after 1 s it joins or restarts the handshake as above, and after 3
     * s it rejoins an ongoing call. The state is read when each task runs, not when it is
     * scheduled.
     */
    fun onSocketConnected() {
        try {
            pendingTasks.schedule(Void::class.java, Runnable {
                if (callState == "com.ixmevo.eyesup.call.ongoing") {
                    sendRejoin()
                    startRejoinTimer()
                }
            }, 3000L, TimeUnit.MILLISECONDS)
            pendingTasks.schedule(Void::class.java, Runnable {
                when (callState) {
                    "com.ixmevo.eyesup.call.incoming" -> if (!incomingJoined) {
                        showIncomingCall(true)
                    }
                    "com.ixmevo.eyesup.call.outgoing" -> connectCallSocket()
                }
            }, 1000L, TimeUnit.MILLISECONDS)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun postRejoinedEvent() {
        EventBus.getDefault().post(CallRejoinedEvent())
    }

    fun postAcceptRetryEvent() {
        EventBus.getDefault().post(CallAcceptRetryEvent())
    }

    /**
     * Acts only in an ongoing call. Both the UI and the peer get the new microphone state.
     */
    fun toggleMicrophone() {
        if (callState == "com.ixmevo.eyesup.call.ongoing") {
            localAudioOn = !localAudioOn
            postUpdatedAudio()
            sendStreamUpdate(hasLocalVideo, localAudioOn)
        }
    }

    /**
     * The toggle is ignored while a headset is connected.
     */
    fun toggleSpeaker() {
        if (!isHeadsetConnected()) {
            speakerOn = !speakerOn
            applySpeakerphone()
            postUpdatedSpeaker()
        }
    }

    /**
     * Only the flag and the UI change. The audio route is not touched here; the next
     * applySpeakerphone applies it.
     */
    fun disableSpeaker() {
        speakerOn = false
        postUpdatedSpeaker()
    }
}
