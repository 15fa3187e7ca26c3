/*
 * Runs the full-screen WebRTC call screen, drawing each call state that CallPresenter reports
 * through the UserActionsView callbacks, while the presenter owns the call logic and receives
 * every button click. onCreate wakes the device over the lock screen, inflates the layout, creates
 * the presenter and may prompt for overlay permission. onPostCreate then gives both video
 * renderers one shared EGL context, starts the call and binds the controls. onStart and onStop
 * bind and unbind the VoIP service, and onDestroy tears the call down and decides where the user
 * lands next. Companion flags and EyesUpApplication fields carry call state between this screen
 * and the rest of the app.
 */
package com.ixmevo.eyesup.screens.activities

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import android.os.Build.VERSION_CODES.O_MR1
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.customviews.EyesUpSignalStrengthView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.CallBannerDialog
import com.ixmevo.eyesup.events.SelectionEvent
import com.ixmevo.eyesup.call.signaling.CallSignalKind
import com.ixmevo.eyesup.call.signaling.NullableFlag
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.ForcedUpdateEvent
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.presenters.CallPresenter
import com.ixmevo.eyesup.screens.views.UserActionsView
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.AudioFocusHelper
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import java.util.Timer
import java.util.TimerTask

/**
 * Minimal call screen similar to VideoSDKCallScreen layout.
 */
class CallActivity : BaseActivity(), AlertDialogFragment.ButtonListener, UserActionsView {

    /**
     * Log tag for this screen.
     */
    private val tag = "RTCCallActivity"
    /**
     * Request code for the overlay permission screen; onActivityResult matches on this value to
     * know that the user returned from it.
     */
    private val overlayRequestCode = 4000

    /**
     * Created on the thread that constructs the activity, the main thread, so the runnables it
     * posts may touch views.
     */
    private val handler = Handler()

    /**
     * Posted by scheduleControlsHide; when it runs it sets the content controls frame visible
     * through show().
     */
    private val hideControlsRunnable = Runnable {
        val frameLayout = findViewById<FrameLayout>(R.id.contentControls)
        frameLayout.show()
    }

    /**
     * Created on first use, which is the requestFocus call in onStart; onDestroy abandons the same
     * helper.
     */
    private val audioFocus by lazy {
        AudioFocusHelper(
            this,
            1,
            2,
        )
    }

    /**
     * A var because showCallFailed cancels it and puts a fresh Timer in its place, and a cancelled
     * Timer accepts no new tasks.
     */
    private var retryTimer = Timer()

    /**
     * Assigned in onCreate once the layout exists; any lifecycle or view callback that arrives
     * before then would throw on access.
     */
    lateinit var presenter: CallPresenter

    /**
     * Set in bindControls; until then setMicIcon and setCallActive leave the mic button unchanged.
     */
    private var micButton: ImageView? = null
    private var callerEndButton: ImageView? = null

    /**
     * Square size in pixels for the avatar image, read from resources in onCreate and passed as
     * width and height to the avatar loader in showUser.
     */
    private var avatarSize = 0

    /**
     * Hides the status and navigation bars but keeps the layout sized as if they were shown. With
     * non-sticky IMMERSIVE a swipe brings the bars back, which fires the visibility listener set
     * in onCreate.
     */
    private fun applyImmersiveMode() {
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE
            )
    }

    /**
     * Shows the failure screen for two seconds before the task closes; the single tick interval
     * equals the total, so onTick does no work.
     */
    private fun startFinishCountdown() {
        val countDown = object : CountDownTimer(2000, 2000) {
            override fun onTick(l: Long) {}

            override fun onFinish() {
                finishAndRemoveTask()
            }
        }
        countDown.start()
        // Set right after the countdown starts, so isCallEnded already reports true while the
        // failure message is on screen.
        callEnded = true
    }

    /**
     * Sends the user to the system overlay settings for this package, but only on Android M and
     * later and only when the permission is still missing.
     */
    private fun requestOverlayPermission() {
        try {
            if (SDK_INT >= M && !Settings.canDrawOverlays(this)) {
                val myIntent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + packageName)
                )
                // The result comes back to onActivityResult under overlayRequestCode.
                startActivityForResult(myIntent, overlayRequestCode)
            }
        } catch (e: Exception) {
            // If no activity can handle the settings intent, the user gets a toast instead of a
            // crash.
            showToast(this, "Error Opening System Overlay Permission")
        }
    }

    /**
     * Makes the presenter the click listener for every call button, so it must run after the
     * presenter exists; onPostCreate calls it after initCall.
     */
    fun bindControls() {
        findViewById<FrameLayout>(R.id.fullscreenContent).setOnClickListener {
            // A tap on the video area goes to the presenter and then hides the system bars again,
            // since the tap may have revealed them.
            presenter.onCallScreenTap()
            applyImmersiveMode()
        }

        // Kept in fields so that later icon and enable updates need no new lookup.
        micButton = findViewById<ImageView>(R.id.micBtn)
        callerEndButton = findViewById<ImageView>(R.id.callerEndBtn)

        findViewById<ImageView>(R.id.minimizeBtn).setOnClickListener(presenter)
        findViewById<ImageView>(R.id.switchCamBtn).setOnClickListener(presenter)
        findViewById<ImageView>(R.id.speakerBtn).setOnClickListener(presenter)
        micButton?.setOnClickListener(presenter)
        callerEndButton?.setOnClickListener(presenter)
        findViewById<LinearLayout>(R.id.callEndBtn).setOnClickListener(presenter)
        findViewById<LinearLayout>(R.id.callAcceptBtn).setOnClickListener(presenter)
        findViewById<LinearLayout>(R.id.failEndButton).setOnClickListener(presenter)
        findViewById<LinearLayout>(R.id.failMessageButton).setOnClickListener(presenter)
        findViewById<LinearLayout>(R.id.failRedialButton).setOnClickListener(presenter)

        findViewById<ImageView>(R.id.camBtn).setOnClickListener(presenter)
        findViewById<AvatarView>(R.id.avatarImage).setOnClickListener(presenter)
    }

    /**
     * Order matters here: the window flags are set before setContentView, and the presenter is
     * built only once the layout exists, because later steps look up views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set as early as possible so that isActive reports this screen from its creation on.
        active = true
        callEnded = false

        // Without camera and audio permissions, this screen stays open only for an incoming call;
        // in every other state it finishes and opens the main tab.
        if (!MediaUtils.hasCameraAudioPermissions(this) &&
            VoipService.CallStateHolder.getState() != "com.ixmevo.eyesup.call.incoming"
        ) {
            finish()
            openMainTabClear(this)
        }

        avatarSize = resources.getDimensionPixelSize(R.dimen.avatar_size_big)
        // From O_MR1 on, the activity APIs show the screen over the lock screen and wake the
        // display. The window flags set below serve the same purpose on older versions.
        if (SDK_INT >= O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager: KeyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        }
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eyesup:call_wake")
        // A partial wake lock with a 10 second timeout keeps the CPU up while the screen starts;
        // it is released automatically when the timeout ends.
        wl.acquire(10 * 1000L)

        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        )
        applyImmersiveMode()

        setContentView(R.layout.activity_call)

        // Paired with NullableFlag(false) in onDestroy, so subscribers see the flag true exactly
        // while this screen exists.
        EventBus.getDefault().post(NullableFlag(true))

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // When the system bars reappear, the FULLSCREEN bit is cleared in visibility, and
        // immersive mode is applied again five seconds later.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                Handler().postDelayed({ applyImmersiveMode() }, 5000)
            }
        }
        // Sizes the small renderer from the display. For example, a 1080 by 1920 screen gives 1080
        // / 4 = 270 px wide and 1920 / 5 = 384 px tall.
        val metrics = DisplayMetrics()
        windowManager?.defaultDisplay?.getMetrics(metrics)
        findViewById<SurfaceViewRenderer>(R.id.pipRenderer).layoutParams.width = metrics.widthPixels / 4
        findViewById<SurfaceViewRenderer>(R.id.pipRenderer).layoutParams.height = metrics.heightPixels / 5
        // The activity serves as both the context and the view for the presenter.
        presenter = CallPresenter(this, this)

        // On M and later, if overlays are already allowed, a SelectionEvent(true) is posted at
        // once. If they are not, and the stored draw_overlay preference is true (it defaults to
        // true), a banner is shown offering the settings screen.
        if (SDK_INT >= M) {
            if (Settings.canDrawOverlays(this)) {
                EventBus.getDefault().post(SelectionEvent(true))
            } else {
                if (PreferenceStore.getBoolean(this, "draw_overlay", true)) {
                    try {
                        val startCallDialog = CallBannerDialog.factory.create()
                        // The banner cannot be dismissed by back or by an outside tap; it closes
                        // only when the settings button dismisses it.
                        startCallDialog.isCancelable = false
                        startCallDialog.setSettingsListener(object : CallBannerDialog.SettingsListener {
                            override fun onSettingsClicked() {
                                requestOverlayPermission()
                                startCallDialog.dismissAllowingStateLoss()
                            }
                        })

                        startCallDialog.show(supportFragmentManager, "callBanner")
                    } catch (e: Exception) {
                        // A failure to show the banner, such as after the state has been saved, is
                        // only logged, and the call screen carries on.
                        Crashlytics.logException(e)
                    }
                }
            }
        }
        MediaUtils.hideKeyboard(this, findViewById<FrameLayout>(R.id.call_root))

        // getIdentifier returns 0 when the system has no status_bar_height resource, and in that
        // case the top views keep their margin.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            val result = resources.getDimensionPixelSize(resourceId)
            // Pushes the top row down by the height of the status bar, because the layout flags
            // let the content draw under it.
            findViewById<ConstraintLayout>(R.id.topViews).setMargins2(0, result, 0, 0)
        }
    }

    /**
     * The presenter and audio focus are released before the navigation decision, and the static
     * active and callEnded flags are reset only after super.onDestroy.
     */
    override fun onDestroy() {
        EventBus.getDefault().post(NullableFlag(false))
        presenter.onDestroyCall()
        audioFocus.abandonFocus()
        EyesUpApplication.videoEnabled = false
        // If the app is in the foreground and the user did not leave the call screen (voipActive,
        // set in onUserLeaveHint), the main tab is opened. Otherwise the socket reconnects when
        // the app is not in the foreground.
        if (EyesUpApplication.inForeground && !EyesUpApplication.voipActive) {
            openMainTabClear(this)
        } else {
            // Connects the socket only when the application reports that it is not in the
            // foreground.
            if (EyesUpApplication.instance?.foreground == false)
                SocketManager.connect(callback = true)
        }
        // Cleared here so the next call screen starts with no leave hint recorded.
        EyesUpApplication.voipActive = false

        // If VoipService asked for a call screen while this one was still open, the request is
        // cleared and a CallSignalKind event is posted so that it can now proceed.
        if (VoipService.callActivityPending) {
            VoipService.callActivityPending = false
            EventBus.getDefault().post(CallSignalKind())
        }
        super.onDestroy()
        active = false
        callEnded = false
    }

    /**
     * A call intent sent to the running screen replaces the stored intent, so
     * presenter.readIntentExtras reads the new extras. Any failure is logged and does not crash.
     */
    override fun onNewIntent(intent: Intent?) {
        try {
            super.onNewIntent(intent)
            intent?.action
            intent?.let {
                setIntent(intent)
                presenter.readIntentExtras()
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Back does nothing unless the minimize button is visible, and then it asks the presenter to
     * enter picture-in-picture or minimize; the default back behaviour never runs.
     */
    override fun onBackPressed() {
        if (findViewById<ImageView>(R.id.minimizeBtn).isVisible())
            presenter.enterPipOrMinimize()
    }

    /**
     * Sets up the video after onCreate, so the presenter and layout already exist. If any step
     * throws, the rest is skipped, including bindControls, and the exception is logged.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        try {
            // Both renderers are initialised from this one EglBase, and the presenter receives the
            // same instance.
            val eglBase = EglBase.create()

            findViewById<SurfaceViewRenderer>(R.id.pipRenderer)?.init(eglBase.eglBaseContext, null)
            findViewById<SurfaceViewRenderer>(R.id.pipRenderer)?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            findViewById<SurfaceViewRenderer>(R.id.fullscreenRenderer)?.init(eglBase.eglBaseContext, null)
            findViewById<SurfaceViewRenderer>(R.id.fullscreenRenderer)?.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)

            // The small renderer is drawn above the full-screen surface, mirrored, and scaled in
            // hardware.
            findViewById<SurfaceViewRenderer>(R.id.pipRenderer)?.setZOrderMediaOverlay(true)
            findViewById<SurfaceViewRenderer>(R.id.pipRenderer)?.setEnableHardwareScaler(true)
            findViewById<SurfaceViewRenderer>(R.id.pipRenderer)?.setMirror(true)
            findViewById<SurfaceViewRenderer>(R.id.fullscreenRenderer)?.setEnableHardwareScaler(false)

            presenter.setEglBase(eglBase)
            // The full-screen renderer is handed over as the local renderer, and the small one as
            // the remote renderer.
            presenter.setLocalRenderer(findViewById<SurfaceViewRenderer>(R.id.fullscreenRenderer))
            presenter.setRemoteRenderer(findViewById<SurfaceViewRenderer>(R.id.pipRenderer))

            presenter.initCall()
            bindControls()
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * shouldInitSession is cleared and the socket connection is requested before super.onStart;
     * the voice service is bound and audio focus taken after it.
     */
    override fun onStart() {
        shouldInitSession = false
        SocketManager.connect()
        super.onStart()
        presenter.bindVoipService()
        audioFocus.requestFocus()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Recorded when the user leaves the screen themselves, for example with Home, so that
        // onDestroy does not open the main tab.
        EyesUpApplication.voipActive = true
    }

    override fun onResume() {
        super.onResume()
        presenter.onForegrounded()
    }

    /**
     * Regaining focus, for example after a dialog closes, hides the system bars again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            applyImmersiveMode()
        }
    }

    /**
     * Mirrors onStart: the presenter is told about backgrounding before the voice service is
     * unbound.
     */
    override fun onStop() {
        super.onStop()
        presenter.onBackgrounded()
        presenter.unbindVoipService()
    }

    /**
     * Left empty on purpose; it overrides the base handler so no forced-update event acts while a
     * call is on screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onForceUpdate(event: ForcedUpdateEvent) {
    }

    /**
     * Entering picture-in-picture hides all chrome and the small renderer, and hides the
     * full-screen video too while reconnecting. On leaving, the chrome comes back, and the centre
     * views are chosen by state: reconnecting shows the reconnect status, no remote video shows
     * them, and remote video without local video hides them.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        presenter.setMinimized(isInPictureInPictureMode)
        // The video flag tracks the picture-in-picture state; onDestroy sets it back to false.
        EyesUpApplication.videoEnabled = isInPictureInPictureMode
        if (isInPictureInPictureMode) {
            findViewById<ConstraintLayout>(R.id.topViews).hide()
            findViewById<ConstraintLayout>(R.id.callOngoingBottomViews).hide()
            findViewById<ConstraintLayout>(R.id.calleeBottomViews).hide()
            findViewById<SurfaceViewRenderer>(R.id.pipRenderer).hide()
            findViewById<ConstraintLayout>(R.id.centerViews).makeInvisible()
            if (presenter.isReconnecting()) {
                findViewById<SurfaceViewRenderer>(R.id.fullscreenRenderer).makeInvisible()
            }
        } else {
            findViewById<SurfaceViewRenderer>(R.id.pipRenderer).show()
            findViewById<ConstraintLayout>(R.id.topViews).show()
            findViewById<ConstraintLayout>(R.id.callOngoingBottomViews).show()
            if (presenter.isReconnecting()) {
                findViewById<SurfaceViewRenderer>(R.id.fullscreenRenderer).makeInvisible()
                setReconnecting(true)
            } else if (!presenter.hasRemoteVideo()) {
                setCenterViewsVisible(true)
            } else if (presenter.hasRemoteVideo() && !presenter.hasLocalVideo()) {
                setCenterViewsVisible(false)
            }
        }
    }

    /**
     * The switch-camera and speaker buttons are mutually exclusive: with the camera on, switching
     * is offered, and with it off, the speaker toggle is offered.
     */
    override fun setCameraIcons(cameraEnabled: Boolean) {
        if (cameraEnabled) {
            findViewById<ImageView>(R.id.switchCamBtn).show()
            findViewById<ImageView>(R.id.speakerBtn).hide()
            findViewById<ImageView>(R.id.camBtn).setImageResource(R.drawable.audio_video_enabled_selector)
        } else {
            findViewById<ImageView>(R.id.switchCamBtn).hide()
            findViewById<ImageView>(R.id.speakerBtn).show()
            findViewById<ImageView>(R.id.camBtn).setImageResource(R.drawable.audio_video_disabled_selector)
        }
    }

    override fun setCamIcon(camEnabled: Boolean) {
        findViewById<ImageView>(R.id.camBtn).setImageResource(
            if (camEnabled)
                R.drawable.audio_video_enabled_selector
            else
                R.drawable.audio_video_disabled_selector,
        )
    }

    override fun setMicIcon(micEnabled: Boolean) {
        micButton?.let {
            it.setImageResource(
                if (micEnabled)
                    R.drawable.audio_microphone_enabled_selector
                else
                    R.drawable.audio_microphone_disabled_selector,
            )
        }
    }

    /**
     * The two states use different drawables: a fixed enabled image when the speaker is on, and
     * the selector drawable when it is off.
     */
    override fun setSpeakerIcon(speakerEnabled: Boolean) {
        findViewById<ImageView>(R.id.speakerBtn).setImageResource(
            if (speakerEnabled)
                R.drawable.audio_loudspeaker_enabled
            else
                R.drawable.audio_loudspeaker_enabled_selector,
        )
    }

    override fun setSpeakerVisible(visible: Boolean) {
        // setInvisibleIf is called with the negated flag, so visible true leaves the button shown.
        findViewById<ImageView>(R.id.speakerBtn).setInvisibleIf(!visible)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After the presenter handles the result, the leave flag is cleared, so the permission
        // dialog does not count as the user leaving the screen.
        presenter.handlePermissionResult(requestCode, permissions, grantResults)
        EyesUpApplication.voipActive = false
    }

    override fun setMinimizeVisible(visible: Boolean) {
        val minimize = findViewById<ImageView>(R.id.minimizeBtn)
        if (visible) {
            minimize.show()
        } else {
            minimize.hide()
        }
    }

    /**
     * Does nothing while minimized. INVISIBLE keeps the views' space in the layout, so the views
     * around them do not shift.
     */
    override fun setCenterViewsVisible(visible: Boolean) {
        if (!presenter.isMinimized()) {
            findViewById<ConstraintLayout>(R.id.centerViews).visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Overlay permission results come back on the same SelectionEvent channel that onCreate
        // uses when the permission is already granted.
        if (requestCode == overlayRequestCode) {
            if (SDK_INT >= M) {
                if (!Settings.canDrawOverlays(this)) {
                    // Permission Denied by the user
                    EventBus.getDefault().post(SelectionEvent(false))
                } else {
                    EventBus.getDefault().post(SelectionEvent(true))
                }
            }
        }
    }

    /**
     * Wrapped in runOnUiThread so the presenter may call it from any thread. It shows the accept
     * and decline row, hides the in-call row, and keeps mic, camera and switch invisible so they
     * still hold their space.
     */
    override fun showIncomingCall() {
        runOnUiThread {
            findViewById<EyesUpSignalStrengthView>(R.id.signalStrength).makeInvisible()
            findViewById<ImageView>(R.id.speakerBtn).makeInvisible()
            setStatusRes(R.string.call_status_incoming_call)
            findViewById<ConstraintLayout>(R.id.centerViews).show()
            findViewById<ConstraintLayout>(R.id.callOngoingBottomViews).hide()
            findViewById<ConstraintLayout>(R.id.calleeBottomViews).show()
            micButton?.makeInvisible()
            findViewById<ImageView>(R.id.camBtn).makeInvisible()
            findViewById<ImageView>(R.id.minimizeBtn).show()
            findViewById<ImageView>(R.id.switchCamBtn).makeInvisible()
            findViewById<ConstraintLayout>(R.id.topViews).show()
            findViewById<ConstraintLayout>(R.id.callFailBottom).hide()
            // true selects the receiver wording for the network notice.
            updateNetworkNotice(true)
            findViewById<TextView>(R.id.networkNoticeText).show()
        }
    }

    /**
     * Unregisters the presenter from the event bus and cancels any delayed error that
     * showErrorDelayed scheduled. A minimized screen finishes at once, and the two-second
     * countdown is started in either case.
     */
    override fun showCallFailed(messageRes: Int) {
        presenter.unregisterFromBus()
        runOnUiThread {
            retryTimer.cancel()
            // A fresh Timer is needed because a cancelled one throws on schedule; showErrorDelayed
            // catches that case.
            retryTimer = Timer()
            if (presenter.isMinimized()) {
                finishAndRemoveTask()
            }
            startFinishCountdown()
            findViewById<SurfaceViewRenderer>(R.id.pipRenderer)?.makeInvisible()
            findViewById<SurfaceViewRenderer>(R.id.fullscreenRenderer)?.makeInvisible()
            findViewById<FrameLayout>(R.id.contentControls).show()
            findViewById<TextView>(R.id.statusText).setText(messageRes)
            findViewById<ConstraintLayout>(R.id.topViews).hide()
            findViewById<ConstraintLayout>(R.id.centerViews).show()
            findViewById<ConstraintLayout>(R.id.calleeBottomViews).hide()
            findViewById<ConstraintLayout>(R.id.callOngoingBottomViews).hide()
            // Even the fail row with the end, message and redial buttons is hidden; only the
            // status message stays visible.
            findViewById<ConstraintLayout>(R.id.callFailBottom).hide()
            findViewById<TextView>(R.id.networkNoticeText).hide()
        }
    }

    override fun showCallDropped() {
        showCallFailed(R.string.call_dropped)
    }

    /**
     * Only hides the dim overlay if it is currently visible.
     */
    override fun hideDimView() {
        if (findViewById<FrameLayout>(R.id.callDimView).isVisible()) {
            findViewById<FrameLayout>(R.id.callDimView).hide()
        }
    }

    /**
     * The caller's own camera fills the screen while waiting, if local video is on; the mic and
     * camera stay invisible, and only the end button is offered.
     */
    override fun showContacting() {
        runOnUiThread {
            if (presenter.hasLocalVideo()) {
                findViewById<SurfaceViewRenderer>(R.id.fullscreenRenderer)?.show()
            }
            findViewById<EyesUpSignalStrengthView>(R.id.signalStrength).makeInvisible()
            findViewById<ConstraintLayout>(R.id.topViews).show()
            setStatusRes(R.string.call_status_contacting)
            findViewById<ConstraintLayout>(R.id.centerViews).show()
            findViewById<ConstraintLayout>(R.id.callOngoingBottomViews).show()
            findViewById<ConstraintLayout>(R.id.calleeBottomViews).hide()
            findViewById<ConstraintLayout>(R.id.callFailBottom).hide()
            findViewById<ImageView>(R.id.micBtn)?.makeInvisible()
            findViewById<ImageView>(R.id.camBtn).makeInvisible()
            callerEndButton?.show()
            // false selects the caller wording for the network notice.
            updateNetworkNotice(false)
            findViewById<TextView>(R.id.networkNoticeText).show()
        }
    }

    /**
     * The centre views are hidden at once unless the call is reconnecting. The in-call controls,
     * the signal view and the hidden network notice follow 300 ms later on the main looper.
     */
    override fun showConnectedDelayed() {
        runOnUiThread {
            if (!presenter.isReconnecting()) {
                findViewById<ConstraintLayout>(R.id.centerViews).makeInvisible()
            }
            Handler(Looper.getMainLooper()).postDelayed({
                findViewById<ConstraintLayout>(R.id.topViews).show()
                findViewById<EyesUpSignalStrengthView>(R.id.signalStrength).show()
                findViewById<ConstraintLayout>(R.id.callOngoingBottomViews).show()
                findViewById<ConstraintLayout>(R.id.calleeBottomViews).hide()
                micButton?.show()
                findViewById<ImageView>(R.id.camBtn).show()
                findViewById<TextView>(R.id.networkNoticeText).hide()
            }, 300)
        }
    }

    /**
     * When not minimized, shows the reconnecting or connecting status and the controls. When
     * minimized, only the full-screen video is hidden. The dim overlay covers any video, local or
     * remote.
     */
    override fun setReconnecting(reconnecting: Boolean) {
        if (!presenter.isMinimized()) {
            findViewById<TextView>(R.id.statusText).text = if (reconnecting) {
                getString(R.string.call_status_reconnecting)
            } else {
                getString(R.string.call_status_connecting)
            }
            findViewById<ConstraintLayout>(R.id.centerViews).show()
            findViewById<FrameLayout>(R.id.contentControls).show()
        } else {
            findViewById<SurfaceViewRenderer>(R.id.fullscreenRenderer).makeInvisible()
        }
        // The non-short-circuit `or` evaluates both presenter checks every time.
        if (presenter.hasLocalVideo() or presenter.hasRemoteVideo()) {
            findViewById<FrameLayout>(R.id.callDimView).show()
        }
    }

    override fun enableAcceptButton() {
        findViewById<LinearLayout>(R.id.callAcceptBtn).isEnabled = true
    }

    /**
     * Clears video and call rows and shows the text together with the fail row's end, message and
     * redial buttons; runOnUiThread lets the retry timer thread call it.
     */
    override fun showStatusText(text: String) {
        runOnUiThread {
            findViewById<SurfaceViewRenderer>(R.id.pipRenderer)?.makeInvisible()
            findViewById<SurfaceViewRenderer>(R.id.fullscreenRenderer)?.makeInvisible()
            findViewById<ConstraintLayout>(R.id.topViews).hide()
            findViewById<ConstraintLayout>(R.id.calleeBottomViews).hide()
            findViewById<ConstraintLayout>(R.id.callOngoingBottomViews).hide()
            findViewById<TextView>(R.id.statusText).text = text
            findViewById<ConstraintLayout>(R.id.centerViews).show()
            findViewById<ConstraintLayout>(R.id.callFailBottom).show()
            findViewById<TextView>(R.id.networkNoticeText).hide()
        }
    }

    override fun showErrorRes(messageRes: Int) {
        showErrorDialogRes(messageRes)
    }

    /** The error with Settings (ends the call, opens the app's settings) and Cancel (ends it). */
    private fun showErrorDialogRes(messageRes: Int) {
        // Two labelled buttons, settings and cancel, with the message resolved from the resource
        // id.
        val dialog = AlertDialogFragment.newTextInstanceWithLabels(getString(messageRes), 2, R.string.main_nav_settings, R.string.cancel_, "", true)
        // Not cancelable, so only a button click closes it, and that click always ends the call.
        dialog.isCancelable = false
        dialog.setListener(this)
        dialog.show(supportFragmentManager, "callError")
    }

    /**
     * Runs for every dialog that uses this activity as its listener, whatever its fragmentTag; the
     * call ends before the app settings open.
     */
    override fun onPositiveClick(fragmentTag: String) {
        presenter.endCall()
        MediaUtils.openAppSettings(this)
    }

    override fun onNegativeClick(fragmentTag: String) {
        presenter.endCall()
    }

    /**
     * An empty name leaves the name text unchanged. With a photo, an HTTP scheme is added and both
     * the cover and avatar load it; without one, the avatar is drawn from the name.
     */
    override fun showUser(user: User) {
        val name = user.fullName
        val photo = user.profilePhotoUrl
        if (!TextUtils.isEmpty(name)) {
            findViewById<TextView>(R.id.nameText).text = name
        }
        if (!TextUtils.isEmpty(photo)) {
            val profilePhotoUrl = if (photo != null) photo.addHttpScheme() else null
            findViewById<ImageView>(R.id.coverImage)?.loadSized(glideRequestManager, profilePhotoUrl)
            ViewUtils.loadAvatarWithPlaceholder(
                glideRequestManager,
                findViewById<AvatarView>(R.id.avatarImage),
                name,
                profilePhotoUrl,
                avatarSize,
                avatarSize,
                true,
            )
        } else {
            findViewById<AvatarView>(R.id.avatarImage).setAvatarUser(name)
        }
    }

    override fun showTimer() {
        runOnUiThread { findViewById<TextView>(R.id.timerText).show() }
    }

    override fun setTimerText(text: String) {
        runOnUiThread { findViewById<TextView>(R.id.timerText).text = text }
    }

    /**
     * Only VISIBLE counts as shown; both INVISIBLE and GONE return false.
     */
    override fun isTimerShown(): Boolean {
        val timerText = findViewById<TextView>(R.id.timerText)
        return timerText.visibility == View.VISIBLE
    }

    override fun setStatusText(statusText: String) {
        findViewById<TextView>(R.id.statusText).text = statusText
    }

    override fun setStatusRes(statusText: Int) {
        findViewById<TextView>(R.id.statusText).text = getString(statusText)
    }

    override fun showToastRes(messageRes: Int) {
        showToast(this, getString(messageRes))
    }

    /**
     * Shows the text after 2000 ms on the retry timer's own thread; showStatusText then moves the
     * work onto the UI thread.
     */
    override fun showErrorDelayed(statusText: String) {
        try {
            retryTimer.schedule(
                object : TimerTask() {
                    override fun run() {
                        showStatusText(statusText)
                    }
                },
                2000,
            )
        } catch (e: IllegalStateException) {
            // The retry timer may already be cancelled
            showStatusText(statusText)
        }
    }

    override fun hideContentControls() {
        val frameLayout = findViewById<FrameLayout>(R.id.contentControls)
        frameLayout.hide()
    }

    /**
     * Removing the pending runnable first means repeated taps restart the 300 ms delay and never
     * leave two runnables queued.
     */
    override fun scheduleControlsHide() {
        handler.removeCallbacks(hideControlsRunnable)
        handler.postDelayed(hideControlsRunnable, controlsHideDelayMs.toLong())
    }

    /**
     * The top row, the in-call row and the small renderer are hidden, and the centre views are
     * made invisible unless the call is minimized.
     */
    override fun hideOngoingControls() {
        val ongoingControls = listOf<View>(
            findViewById(R.id.topViews),
            findViewById(R.id.callOngoingBottomViews),
            findViewById(R.id.pipRenderer),
        )
        ongoingControls.forEach { it.hide() }
        setCenterViewsVisible(false)
    }

    override fun onVideoPauseChanged(paused: Boolean) {
    }

    override fun setSwitchCamEnabled(enabled: Boolean) {
        findViewById<ImageView>(R.id.switchCamBtn).setVisibleIf(enabled)
    }

    override fun showLatency(latency: Int) {
        findViewById<EyesUpSignalStrengthView>(R.id.signalStrength).setLatency(latency)
    }

    /**
     * Switches to the video accept icon only when a camera is available; false leaves the current
     * image as it is.
     */
    override fun setAcceptVideoIcon(cameraAvailable: Boolean) {
        if (cameraAvailable) {
            findViewById<ImageView>(R.id.callAcceptBtnImg).setImageResource(R.drawable.video_call_accept_selector)
        }
    }

    /** The other user's picture shows while no video of theirs is on the screen. */
    override fun setIncomingVideo(visible: Boolean) {
        findViewById<AvatarView>(R.id.avatarImage).setVisibleIf(visible)
        findViewById<ImageView>(R.id.coverImage)?.setVisibleIf(visible)
    }

    /** The mic and camera buttons work only once the call is answered. */
    override fun setCallActive(active: Boolean) {
        micButton?.isEnabled = active
        findViewById<ImageView>(R.id.camBtn).isEnabled = active
    }

    /** The full-screen renderer: the own camera while contacting, the other side's video once on. */
    override fun setVideoVisible(visible: Boolean) {
        val renderer = findViewById<SurfaceViewRenderer>(R.id.fullscreenRenderer)
        if (visible) renderer?.show() else renderer?.makeInvisible()
    }

    override fun showPermissionRationale() {
        showToastRes(R.string.call_permission_rationale)
    }

    /**
     * Picks between four notice texts: receiver or caller wording, and mobile-data or Wi-Fi. Every
     * network type other than TYPE_MOBILE gets the Wi-Fi text.
     */
    private fun updateNetworkNotice(isIncoming: Boolean) {
        findViewById<TextView>(R.id.networkNoticeText).text = if (isIncoming) {
            getString(
                if (getNetworkType(this) == ConnectivityManager.TYPE_MOBILE) {
                    R.string.call_network_notice_receiver_data
                } else {
                    R.string.call_network_notice_receiver_wifi
                },
            )
        } else {
            getString(
                if (getNetworkType(this) == ConnectivityManager.TYPE_MOBILE) {
                    R.string.call_network_notice_caller_data
                } else {
                    R.string.call_network_notice_caller_wifi
                },
            )
        }
    }

    /**
     * Process-wide state that outlives a single instance, so it can be read without a reference to
     * the screen.
     */
    companion object {
        /**
         * Becomes true when the failure countdown starts, and is reset in onCreate and onDestroy.
         */
        private var callEnded = false
        /**
         * Delay in milliseconds that scheduleControlsHide uses before running its runnable.
         */
        private var controlsHideDelayMs = 300
        fun isCallEnded(): Boolean = callEnded
        // Set from onCreate to onDestroy; VoipService starts no second screen meanwhile.
        private var active = false
        fun isActive(): Boolean = active
    }

    /**
     * Callbacks that each receive a User, one when the user is loaded and one when it changes.
     */
    interface CallListener {
        fun onUserLoaded(user: User)
        fun onUserChanged(user: User)
    }
}
