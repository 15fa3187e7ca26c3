/*
 * Shared activity base that bundles dialogs, toolbar and title helpers, connectivity snackbars and
 * call-status handling. Connectivity messages pass through showDisconnected, a countdown timer and
 * showConnected. These share anchorView, the two snackbar flags, and the global
 * EyesUpApplication.micEnabled and cameraEnabled flags, which here track the timer's state.
 * EventBus registration runs only from onResume to onPause, so the two @Subscribe handlers receive
 * events only while the activity is resumed. Toolbar and title helpers find views through
 * findCachedViewById, which keeps every view it finds for the activity's lifetime.
 */
package com.ixmevo.eyesup.base

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.EyesUpSearchView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.AnnouncementDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.MessageDialog
import com.ixmevo.eyesup.customviews.dialogs.MobileAlertDialog
import com.ixmevo.eyesup.events.call.OnCallStatusClickedEvent
import com.ixmevo.eyesup.call.signaling.NullableFlag
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.labels.TimerConfig
import com.ixmevo.eyesup.models.events.ForcedUpdateEvent
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.presenters.AuthStatusChecker
import com.ixmevo.eyesup.presenters.CallPresenter
import com.ixmevo.eyesup.presenters.MainActivityPresenter
import com.ixmevo.eyesup.screens.activities.CallActivity
import com.ixmevo.eyesup.screens.activities.MainActivity
import com.ixmevo.eyesup.screens.dashboard.DashboardFragment
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.getNavigationBarHeight
import com.ixmevo.eyesup.utils.format.getStatusBarHeight
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.openMainTab
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.showToast
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.HashMap
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.textColor

/**
 * Implements View.OnClickListener for the call status bar and ExtendedView for presenter
 * callbacks. Most helpers check isActivityActive or the lifecycle state first, and catch
 * exceptions, so calls made during teardown do nothing instead of throwing.
 */
@Suppress("UNCHECKED_CAST")
open class BaseActivity : android.support.v7.app.AppCompatActivity(), View.OnClickListener, ExtendedView {

  /**
   * Set in onCreate. If Glide.with throws there, the exception is only logged, and any later read
   * of this property throws.
   */
  lateinit var glideRequestManager: RequestManager

  /**
   * Kept so that showMessageDialog shows nothing while an earlier message dialog is still added or
   * resumed.
   */
  internal var messageDialog: AlertDialogFragment? = null
  private var reconnectDialog: MobileAlertDialog? = null
  private var connectedSnackbar: Snackbar? = null
  private var reconnectSnackbar: Snackbar? = null
  private var serversDownSnackbar: Snackbar? = null
  private var errorDialog: AlertDialogFragment? = null
  /**
   * Set only when the "can't connect" snackbar is actually shown. showConnected shows its
   * "connected" snackbar only while this is true, so "connected" appears only after a disconnect
   * message. onPause clears it.
   */
  private var disconnectSnackbarShown: Boolean = false
  /**
   * Stops repeated showConnected calls from dismissing and re-showing snackbars. It is cleared by
   * showDisconnected and onPause.
   */
  private var connectedShown: Boolean = false
  /**
   * Anchor remembered by showDisconnected so that the timer's onFinish can show the snackbar
   * later. It is never cleared, so it points at the last anchor given.
   */
  private var anchorView: View? = null
  private var forceUpdateDialog: AnnouncementDialogFragment? = null

  /**
   * Public scheduler for subclasses. onDestroy shuts it down together with delayedTasks.
   */
  val subscriptions = DelayedTaskScheduler()
  private val delayedTasks = DelayedTaskScheduler()

  fun errorDialog(resId: Int, dismissOnClick: Boolean = true) {
    errorDialog(getString(resId), dismissOnClick)
  }

  open fun showReconnectDialog(listener: MobileAlertDialog.ButtonListener?) {
    // A null listener means no dialog is shown at all.
    if (isActivityActive() && listener != null) {
      try {
        // An existing reconnect dialog that is still added or resumed blocks a second one from
        // stacking.
        if (reconnectDialog != null && (reconnectDialog!!.isAdded || reconnectDialog!!.isResumed)) {
          return
        }

        reconnectDialog = MobileAlertDialog()
        reconnectDialog!!.isCancelable = false
        reconnectDialog!!.setListener(listener)
        reconnectDialog!!.show(supportFragmentManager, "")
      } catch (e: Exception) {
        e.printStackTrace()
      }

    }
  }

  open fun showMessageDialog(message: String, level: Int, finishOnPositive: Boolean) {
    if (isActivityActive()) {
      try {
        if (messageDialog != null && (messageDialog!!.isAdded || messageDialog!!.isResumed)) {
          return
        }
        messageDialog = AlertDialogFragment.newTextInstance(message,
            level, "", true)
        messageDialog!!.isCancelable = false

        if (finishOnPositive) {
          messageDialog!!.setListener(object : AlertDialogFragment.ButtonListener {
            override fun onNegativeClick(message: String) {
              //NOP
            }

            override fun onPositiveClick(tag: String) {
              // As task root, this goes through onBackPressed, which for a logged-in user opens
              // the main tab instead of closing the only activity.
              if (isTaskRoot) {
                onBackPressed()
              } else {
                finish()
              }
            }
          })
        }

        messageDialog!!.show(supportFragmentManager, "")
      } catch (e: Exception) {
        e.printStackTrace()
      }

    }
  }

  override fun showMessage(title: String, body: String) {
    try {
      if (isActivityActive()) {
        val dialog = MessageDialog.newInstance(0, title, body,
            getString(R.string.dismiss), "")
        dialog.show(supportFragmentManager, "announcement")
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * Reuses one dialog instance. Later calls only swap its message and call show again, always with
   * the "error" tag.
   */
  fun errorDialog(message: String?, dismissOnClick: Boolean = true) {
    try {
      if (isActivityActive()) {
        if (errorDialog == null) {
          errorDialog = AlertDialogFragment.newTextInstance(message, 1, "error", dismissOnClick)
        } else {
          errorDialog?.setMessage(message)
        }
        errorDialog?.show(supportFragmentManager, "error")
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

  }

  fun setTitleText(title: String) {
    (findCachedViewById(R.id.titleText) as TextView?)?.text = title
    (findCachedViewById(R.id.titleText) as TextView?)?.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryLight))
  }

  override fun showError(message: String) {
    // Requires STARTED, which is stricter than isActivityActive's CREATED. So toasts are skipped
    // for a created but not yet started activity.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !this.isFinishing) {
      showToast(this@BaseActivity, message)
    }
  }

  override fun setLevel(@StringRes level: Int) {
    // May be called off the main thread, hence runOnUiThread. Any value of -1 or below shows no
    // toast.
    runOnUiThread {
      if (isActivityActive()) {
        if (level > -1) {
          showToast(this@BaseActivity, getString(level))
        }
      }
    }
  }

  override fun setSteps(steps: Int) {

  }

  override fun setStep(@DrawableRes step: Int) {
    // Zero hides the right button with makeInvisible, which keeps its layout space. Any other
    // value is used as its drawable.
    if (step == 0) {
      if (findCachedViewById(R.id.toolbarRightButton) != null) {
        (findCachedViewById(R.id.toolbarRightButton) as ImageButton).makeInvisible()
      }
    } else {
      if (findCachedViewById(R.id.toolbarRightButton) != null) {
        (findCachedViewById(R.id.toolbarRightButton) as ImageButton).setImageResource(step)
      }
      if (findCachedViewById(R.id.toolbarRightButton) != null) {
        (findCachedViewById(R.id.toolbarRightButton) as ImageButton).show()
      }
    }
  }

  open fun setToolbarLeftIcon(@DrawableRes iconRes: Int) {
    if (findCachedViewById(R.id.toolbarLeftButton) != null) {
      (findCachedViewById(R.id.toolbarLeftButton) as ImageButton).setImageResource(iconRes)
    }
    if (findCachedViewById(R.id.toolbarLeftButton) != null) {
      (findCachedViewById(R.id.toolbarLeftButton) as ImageButton).show()
    }
  }

  open fun setToolbarRightText(@StringRes textRes: Int) {
    (findCachedViewById(R.id.toolbarRightTextButton) as TextView?)?.text = getString(textRes)
    if (findCachedViewById(R.id.toolbarRightTextButton) != null) {
      (findCachedViewById(R.id.toolbarRightTextButton) as TextView).show()
    }
  }

  fun setTitleRes(@StringRes titleRes: Int) {
    (findCachedViewById(R.id.titleText) as TextView?)?.text = getString(titleRes)
  }

  override fun showEmpty() {

  }

  override fun hideKeyboard() {

  }

  override fun setTitleColor(@ColorRes colorRes: Int) {
    if (findCachedViewById(R.id.toolbarSearchView) != null) {
      (findCachedViewById(R.id.toolbarSearchView) as EyesUpSearchView).hide()
    }
    if (findCachedViewById(R.id.titleText) != null) {
      val titleView = (findCachedViewById(R.id.titleText) as TextView)
      titleView.textColor = resources.getColor(colorRes)
    }
  }

  /**
   * Despite the name, shows a non-cancelable dialog. Its positive button opens the app's system
   * settings through MediaUtils, and the negative button only closes it.
   */
  override fun showTitle(@StringRes titleRes: Int) {
    if (isActivityActive()) {
      try {
        val dialog = AlertDialogFragment
            .newInstanceWithLabels(titleRes, 1, R.string.go_to_settings,
                R.string.cancel_, "", true)
        dialog.isCancelable = false
        dialog.setListener(object : AlertDialogFragment.ButtonListener {
          override fun onPositiveClick(tag: String) {
            MediaUtils.openAppSettings(this@BaseActivity)
          }

          override fun onNegativeClick(message: String) {}
        })

        dialog.show(supportFragmentManager, "error")
      } catch (e: Exception) {
        e.printStackTrace()
      }

    }
  }

  /**
   * Created lazily on first lookup and never cleared.
   */
  private var viewCache: HashMap<Int, View?>? = null

  /**
   * A null result is stored but looked up again on every call, because a null read counts as a
   * miss. A found view stays cached even if a later setContentView replaces the layout.
   */
  open fun findCachedViewById(id: Int): View? {
    if (viewCache == null) {
      viewCache = HashMap<Int, View?>()
    }
    var view: View? = viewCache!![id]
    if (view == null) {
      view = findViewById<View>(id)
      viewCache!![id] = view
    }
    return view
  }

  fun showTitleView() {
    if (findCachedViewById(R.id.toolbarSearchView) != null) {
      (findCachedViewById(R.id.toolbarSearchView) as EyesUpSearchView).hide()
    } 
    if (findCachedViewById(R.id.titleText) != null) {
      (findCachedViewById(R.id.titleText) as TextView).show()
    }
  }

  /**
   * Read in onCreate after super.onCreate. A subclass must set it false in its constructor or
   * initializer to keep the stored session from being cleared.
   */
  var shouldInitSession: Boolean = true
  /**
   * Read only by applyTransition, which maps 1, 2 and 3 to animation pairs.
   */
  var transitionType: Int = 1
  private val sessionPresenter: AuthStatusChecker = AuthStatusChecker()

  // 1: slide in from top, 2: open with scale, 3: open with translate
  fun applyTransition() {
    // Any other value leaves the system default. overridePendingTransition only applies when
    // called right after startActivity or finish.
    when (transitionType) {
      1 -> overridePendingTransition(R.anim.anim_slide_in_top, R.anim.stay)
      2 -> overridePendingTransition(R.anim.anim_open_scale, R.anim.anim_close_translate)
      3 -> overridePendingTransition(R.anim.anim_open_translate, R.anim.anim_close_scale)
    }
  }

  open fun onLayoutReady() {}

  private var layoutListenerAttached: Boolean = false
  private var rootLayout: ViewGroup? = null

  /**
   * Runs on every layout pass, so the keyboard callbacks can fire repeatedly with the same result.
   * For example, with a 2000 px root, a 60 px status bar and a 120 px navigation bar, a 1820 px
   * layout sums to 2000 and counts as hidden. An opened keyboard shrinking the layout to 1120
   * gives 1300 < 2000, which counts as shown.
   */
  private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
    val rootHeight = rootLayout?.rootView?.height!!
    val layoutHeight = rootLayout?.height!!
    if (getStatusBarHeight(this@BaseActivity) + layoutHeight + getNavigationBarHeight(this@BaseActivity, 1) >= rootHeight) {
      onKeyboardHidden()
    } else {
      onKeyboardShown()
    }
  }

  /**
   * Drives the delayed "can't connect" message. onTick does nothing, and only onFinish matters.
   */
  private val disconnectTimer = object : CountDownTimer(TimerConfig.TIMER_DISCONNECTION, TimerConfig.TIMER_INTEVAL) {
    override fun onTick(millisUntilFinished: Long) {

    }

    override fun onFinish() {
      // Sets cameraEnabled to true to mark the wait as over, so the showDisconnected call below
      // skips both early returns and shows the snackbar.
      EyesUpApplication.cameraEnabled = true
      EyesUpApplication.micEnabled = false

      if (anchorView != null) {
        showDisconnected(anchorView)
      }
    }
  }

  /**
   * Idempotent. The flag is set even when no R.id.rootLayout view exists, in which case no
   * listener is added.
   */
  protected fun registerLayoutListener() {
    if (layoutListenerAttached) {
      return
    }

    rootLayout = findViewById<ViewGroup>(R.id.rootLayout)
    rootLayout?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    layoutListenerAttached = true
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Only request codes 9080 and 9081 with RESULT_OK produce the report-success message. Other
    // results just go to super.
    if ((requestCode == 9080 || requestCode == 9081) && resultCode == Activity.RESULT_OK) {
      val message = getString(R.string.report_success)
      showMessageDialog(message, 0, false)
    }
  }

  override fun onBackPressed() {
    // A logged-in user backing out of the last activity in a non-main task is sent to the main tab
    // instead of leaving the app.
    if (sessionPresenter.isUserLoggedIn(this) && this !is MainActivity && isTaskRoot) {
      openMainTab(this, MainActivityPresenter.tabPosition, DashboardFragment.getFirstTabIndex())
    } else {
      super.onBackPressed()
    }
  }

  override fun onClick(v: View) {
    when (v.id) {
      R.id.callStatusText -> {
        // Taps within 1200 ms of CallPresenter's last minimize tap are ignored. The time is not
        // updated here.
        if (SystemClock.elapsedRealtime() - CallPresenter.getLastClickTime() < 1200) {
          return
        }
        // Clears focus and hides the keyboard before the event is posted. The event carries
        // whether this activity is MainActivity.
        val focusedView = currentFocus
        if (focusedView != null) {
          focusedView.clearFocus()
          MediaUtils.hideKeyboard(this@BaseActivity, focusedView)
        }

        EventBus.getDefault().post(OnCallStatusClickedEvent(this is MainActivity))
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    try {
      glideRequestManager = Glide.with(this)
      // By default, every activity creation clears the session through AuthStatusChecker. Errors
      // here are reported to Crashlytics instead of crashing.
      if (shouldInitSession) {
        sessionPresenter.clearSession(this)
      }
    } catch (e: Exception) {
      Crashlytics.logException(e)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Shutting down the schedulers drops pending tasks, such as the outgoing-call check from
    // onResume.
    subscriptions.shutdown()
    delayedTasks.shutdown()
    // Cancelling keeps onFinish from running on a destroyed activity. Resetting micEnabled lets
    // the next activity start the timer again.
    disconnectTimer.cancel()
    EyesUpApplication.micEnabled = false

    if (layoutListenerAttached) {
      rootLayout?.viewTreeObserver?.removeGlobalOnLayoutListener(globalLayoutListener)
    }
  }


  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  open fun onForceUpdate(event: ForcedUpdateEvent) {
    // An empty body falls back to the new-version string resource, and an empty app URL falls back
    // to the fixed store link.
    val body: String = if (TextUtils.isEmpty(event.update.body)) getString(R.string.new_version_body)
    else event.update.body
    val appUrl: String = if (TextUtils.isEmpty(event.update.appUrl)) "https://play.google.com/store/apps/details?id=com.ixmevo.eyesup"
    else event.update.appUrl

    try {
      if (isActivityActive()) {

        // isVisible is checked as well, so that a dialog still on screen is not duplicated.
        val dialogShowing = forceUpdateDialog != null
            && (forceUpdateDialog!!.isAdded || forceUpdateDialog!!.isResumed || forceUpdateDialog!!.isVisible)
        if (!dialogShowing) {
          forceUpdateDialog = AnnouncementDialogFragment
              .newInstance(1, getString(R.string.new_version), body,
                  getString(R.string.update), "", appUrl)
          forceUpdateDialog!!.isCancelable = false
          forceUpdateDialog!!.show(supportFragmentManager, "forceUpdate")
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }

    // The event is removed from the sticky store only for logged-out users. For logged-in users it
    // stays and is delivered again on every onResume registration.
    if (!AuthStatusChecker().isUserLoggedIn(this)) {
      EventBus.getDefault().removeStickyEvent(event)
    }
  }

  override fun onPause() {
    super.onPause()
    // Pairs with the registration at the end of onResume. The flag resets let the next resume show
    // connectivity snackbars afresh.
    EventBus.getDefault().unregister(this)
    disconnectSnackbarShown = false
    connectedShown = false
  }

  override fun onResume() {
    try {
      super.onResume()
      // The call bar is shown for the ongoing or incoming states, or when callActive is set.
      // Otherwise it is hidden, and it also gets its click listener here.
      if (VoipService.callState == "com.ixmevo.eyesup.call.ongoing"
          || VoipService.callState == "com.ixmevo.eyesup.call.incoming" || VoipService.callActive) {
        (findCachedViewById(R.id.callStatusText) as TextView?)?.show()
        (findCachedViewById(R.id.callStatusText) as TextView?)?.setOnClickListener(this)
      } else {
        (findCachedViewById(R.id.callStatusText) as TextView?)?.hide()
      }

      if (this !is CallActivity) {
        EyesUpApplication.voipActive = false
        // After 1500 ms, a pending outgoing call raises the same event as tapping the call bar.
        // outgoingCall is reset first, so this fires once.
        delayedTasks.schedule(Void::class.java, Runnable {
          if (EyesUpApplication.outgoingCall && VoipService.callState == "com.ixmevo.eyesup.call.outgoing") {
            EyesUpApplication.outgoingCall = false
            EventBus.getDefault().post(OnCallStatusClickedEvent(this@BaseActivity is MainActivity))
          }
        }, 1500, TimeUnit.MILLISECONDS)
      }

      // With no network, a TelemetryFlag is posted on the bus.
      if (!NetworkUtils.hasNetworkConnection(this)) {
        EventBus.getDefault().post(TelemetryFlag())
      }

      VoipService.launchMainOnReturn = this is MainActivity
      // Registered last, so the sticky events delivered on registration see the call bar state and
      // the flags set above. Any exception, including one from super.onResume, is only logged.
      if (!EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().register(this)
      }
    } catch (e: Exception) {
      Crashlytics.logException(e)
    }

  }

  override fun onSaveInstanceState(outState: Bundle?) {
    super.onSaveInstanceState(outState)
    val content = findViewById<View>(android.R.id.content)
    // Drops queued click and long-press callbacks, so they cannot run after state is saved, when
    // showing a dialog fragment would throw.
    content?.cancelPendingInputEvents()
  }

  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onShowCallStatusEvent(event: NullableFlag) {
    // A null flag is ignored, and true changes nothing. Only false hides the call bar, so this
    // handler never shows it.
    val flag = event.flag ?: return
    if (!flag) {
      (findCachedViewById(R.id.callStatusText) as TextView?)?.setVisibleIf(flag)
    }
  }

  open fun onKeyboardHidden() {}

  open fun onKeyboardShown() {}

  /**
   * Looser than the STARTED checks elsewhere. A created but stopped, non-finishing activity still
   * counts as active.
   */
  fun isActivityActive() = lifecycle.currentState
      .isAtLeast(Lifecycle.State.CREATED) && !isFinishing

  open fun showConnected(anchor: View?) {
    // Any connection cancels the pending disconnect timer and resets both flags, so the next
    // disconnect starts a fresh wait.
    disconnectTimer.cancel()
    EyesUpApplication.micEnabled = false
    EyesUpApplication.cameraEnabled = false
    if (connectedShown) {// Don't hide the reconnect snackbar every time
      return
    }

    if (anchor == null) {
      return
    }
    if (reconnectSnackbar != null && reconnectSnackbar!!.isShown) {
      reconnectSnackbar?.dismiss()
    }
    if (serversDownSnackbar != null && serversDownSnackbar!!.isShown) {
      serversDownSnackbar?.dismiss()
    }

    // When the activity is not started, all snackbars are dismissed instead, and connectedShown
    // stays false.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isFinishing) {
      if (connectedSnackbar == null) {
        connectedSnackbar = Snackbar.make(anchor,
            R.string.connected, Snackbar.LENGTH_SHORT)
      }

      connectedSnackbar?.view?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
      (connectedSnackbar?.view?.findViewById<View>(R.id.snackbar_text) as TextView).
          setTextAlignment(View.TEXT_ALIGNMENT_CENTER)

      // "Connected" appears only when a disconnect snackbar was shown earlier.
      if (connectedSnackbar != null && !connectedSnackbar!!.isShown && disconnectSnackbarShown) {
        connectedSnackbar?.show()
      }
      connectedShown = true
      disconnectSnackbarShown = false
    } else {
      dismissSnackbars()
    }
  }

  open fun dismissSnackbars() {
    if (reconnectSnackbar != null && reconnectSnackbar!!.isShown) {
      reconnectSnackbar?.dismiss()
    }
    if (serversDownSnackbar != null && serversDownSnackbar!!.isShown) {
      serversDownSnackbar?.dismiss()
    }
    if (connectedSnackbar != null && connectedSnackbar!!.isShown) {
      connectedSnackbar?.dismiss()
    }

    // Also clears the stored show_reconnection preference.
    PreferenceStore.putBoolean(this, "show_reconnection", false)
  }

  open fun showDisconnected(anchor: View?) {
    // Returns while a disconnect snackbar is already shown or SocketManager.paused is set.
    if (disconnectSnackbarShown || SocketManager.paused) {
      return
    }

    // Start the disconnection timer first; the snackbar only shows once it has finished
    if (!EyesUpApplication.micEnabled && !EyesUpApplication.cameraEnabled
        && NetworkUtils.hasNetworkConnection(EyesUpApplication.instance)) {
      // First call with a network: micEnabled marks the timer as running, the anchor is saved, and
      // nothing shows yet.
      EyesUpApplication.micEnabled = true
      anchorView = anchor
      disconnectTimer.start()
      return
    }
    // A repeat call while the timer runs only updates the anchor. Without a network, both branches
    // are skipped and the snackbar shows at once.
    if (!EyesUpApplication.cameraEnabled && NetworkUtils.hasNetworkConnection(EyesUpApplication.instance)) {
      anchorView = anchor
      return
    }
    connectedShown = false

    if (anchor != null) {
      if (connectedSnackbar != null && connectedSnackbar!!.isShown) {
        connectedSnackbar?.dismiss()
      }

      // Unlike the other paths, this does not check isFinishing. A new snackbar is built on each
      // call.
      if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        reconnectSnackbar = Snackbar.make(anchor,
            R.string.cant_connect_right_now, Snackbar.LENGTH_LONG)
        reconnectSnackbar?.view?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        (reconnectSnackbar?.view?.findViewById<View>(R.id.snackbar_text) as TextView).
            setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
        reconnectSnackbar?.show()
        disconnectSnackbarShown = true
      }
    }
  }

  open fun showServersDisconnected(anchor: View?) {
    // Stops any pending disconnect wait, so the servers-down message replaces the "can't connect"
    // path. disconnectSnackbarShown is cleared, so a later showConnected dismisses this without
    // showing "connected".
    disconnectTimer.cancel()
    EyesUpApplication.micEnabled = false
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
      disconnectSnackbarShown = false

      if (anchor != null) {
        if (connectedSnackbar != null && connectedSnackbar!!.isShown) {
          connectedSnackbar?.dismiss()
        }
        if (reconnectSnackbar != null && reconnectSnackbar!!.isShown) {
          reconnectSnackbar?.dismiss()
        }
        if (serversDownSnackbar != null && serversDownSnackbar!!.isShown) {
          serversDownSnackbar?.dismiss()
        }
        // Built once with the first anchor and reused on later calls, even if a different anchor
        // is given.
        if (serversDownSnackbar == null) {
          serversDownSnackbar = Snackbar.make(anchor, R.string.servers_down,
              Snackbar.LENGTH_LONG)
        }
        if (serversDownSnackbar != null && !serversDownSnackbar!!.isShown) {
          if (!isFinishing) {
            serversDownSnackbar?.show()
          }
        }
      }
    }
  }

  /** Uses [toolbar] as the action bar, without the default title. */
  fun setToolbar(toolbar: android.support.v7.widget.Toolbar?) {
    setSupportActionBar(toolbar)
    supportActionBar?.setDisplayShowTitleEnabled(false)
  }

  /** The toolbar's left button goes back. */
  open fun initToolbar() {
    (findCachedViewById(R.id.toolbarLeftButton) as ImageButton?)?.setOnClickListener { onBackPressed() }
  }

  fun showLeftButton() {
    (findCachedViewById(R.id.toolbarLeftButton) as ImageButton?)?.show()
  }

  /**
   * Same as setToolbarLeftIcon, which sets the icon and shows the button.
   */
  fun setLeftButtonIcon(@DrawableRes iconRes: Int) {
    setToolbarLeftIcon(iconRes)
  }
}
