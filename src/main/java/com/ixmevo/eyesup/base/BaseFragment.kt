/*
 * Base for the app's fragments that reports connection problems and shows dialogs only while the
 * fragment's lifecycle allows it. showCantConnect and the disconnection timer coordinate through
 * flags on EyesUpApplication. The first call starts the timer, later calls only record the view,
 * and when the timer finishes the call goes through to a full-width, centered snackbar.
 * showServersDown cancels that timer and replaces any visible snackbar. The dialog methods check
 * canShowDialogs first, and the lifecycle callbacks reset the flags and release the timer, the
 * scheduler and the stored view.
 */
package com.ixmevo.eyesup.base

import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import android.os.CountDownTimer
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.MessageDialog
import com.ixmevo.eyesup.labels.TimerConfig
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.presenters.AuthStatusChecker
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.showFragmentMessage

open class BaseFragment : Fragment(), BaseView {


    /**
     * Glide requests bound to this fragment's lifecycle; it is set in onCreate, so reading it
     * earlier throws because it is lateinit.
     */
    lateinit var glideRequestManager: RequestManager

    private var snackbar: Snackbar? = null
    private var cantConnectSnackbar: Snackbar? = null
    private var serversDownSnackbar: Snackbar? = null
    /**
     * Blocks repeat can't-connect snackbars; it is set when one is shown and cleared on that
     * snackbar's dismissal, in onPause and in showServersDown.
     */
    private var cantConnectShowing = false
    private var retryPending = false
    /**
     * View recorded by calls made while the disconnection timer runs; the timer's onFinish shows
     * the snackbar on the latest one.
     */
    private var pendingView: View? = null
    private var isUpdating = false
    private val authStatusChecker = AuthStatusChecker()


    open fun onBaseReady() {}

    /** Visibility hooks of the tab fragments: shown as the selected tab, a tab brought back, shown. */
    open fun onUserVisible(isRootFragment: Boolean) {}

    open fun onTabResume() {}

    open fun onVisible() {}

    private var hideKeyboardOnResume: Boolean = true
    private val taskScheduler = DelayedTaskScheduler()

    /**
     * With a network present, the first call (both flags false) sets micEnabled and starts the
     * timer, a call during the timer only updates pendingView, and once onFinish sets
     * cameraEnabled calls reach the snackbar. Without a network the call goes straight to the
     * snackbar.
     */
    open fun showCantConnect(view: View?) {
        if (cantConnectShowing)
            return

        if (!EyesUpApplication.micEnabled && !EyesUpApplication.cameraEnabled && NetworkUtils.hasNetworkConnection(EyesUpApplication.instance)) {
            // wait for the disconnection timer before showing the message
            EyesUpApplication.micEnabled = true
            pendingView = view
            timer.start()
            return
        } else if (!EyesUpApplication.cameraEnabled && NetworkUtils.hasNetworkConnection(EyesUpApplication.instance)) {
            pendingView = view
            return
        }
        retryPending = false
        if (view != null) {
            // Dismisses the other snackbars first so only the can't-connect message stays visible.
            if (snackbar != null && snackbar!!.isShown) {
                snackbar!!.dismiss()
            }
            if (serversDownSnackbar != null && serversDownSnackbar!!.isShown) {
                serversDownSnackbar!!.dismiss()
            }

            cantConnectSnackbar = Snackbar.make(
                view, R.string.cant_connect_right_now, Snackbar.LENGTH_LONG)
            // Compares with the current field so that the dismissal of an older, replaced snackbar
            // does not clear the flag belonging to a newer one.
            cantConnectSnackbar?.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    if (transientBottomBar === cantConnectSnackbar) cantConnectShowing = false
                }
            })
            cantConnectSnackbar?.view?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            val textView = cantConnectSnackbar?.view?.findViewById<View>(R.id.snackbar_text) as TextView
            textView!!.textAlignment = View.TEXT_ALIGNMENT_CENTER
            // Below STARTED, or while the fragment is being removed, the snackbar is built but not
            // shown, and the flag stays false so a later call can try again.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isRemoving) {
                cantConnectSnackbar?.show()
                cantConnectShowing = true
            }
        }
    }

    /**
     * One-shot delay for showCantConnect; the ticks are ignored and only the finish matters.
     */
    private val timer: CountDownTimer = object : CountDownTimer(TimerConfig.TIMER_DISCONNECTION, TimerConfig.TIMER_INTEVAL) {
        override fun onTick(l: Long) {
        }

        // Sets the flags so the re-entrant showCantConnect call below passes both waiting branches
        // and builds the snackbar.
        override fun onFinish() {
            EyesUpApplication.cameraEnabled = true
            EyesUpApplication.micEnabled = false
            pendingView?.let {
                showCantConnect(it)
            }
        }
    }

    /**
     * Exceptions from building or showing the dialog are caught and printed, so a failure leaves
     * no dialog instead of crashing.
     */
    override fun showMessage(title: String, message: String) {
        try {
            if (canShowDialogs()) {
                val dialog = MessageDialog.newInstance(
                    0,
                    title, message,
                    getString(R.string.dismiss),
                    ""
                )
                dialog.show(childFragmentManager, "announcement")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    protected fun setHideKeyboardOnResume(hide: Boolean) {
        hideKeyboardOnResume = hide
    }

    /**
     * Cancelling the timer and clearing micEnabled stops a delayed can't-connect snackbar from
     * following this message.
     */
    open fun showServersDown(view: View?) {
        timer.cancel()
        EyesUpApplication.micEnabled = false
        cantConnectShowing = false

        if (view != null) {
            if (snackbar != null && snackbar!!.isShown) {
                snackbar!!.dismiss()
            }
            if (cantConnectSnackbar != null && cantConnectSnackbar!!.isShown) {
                cantConnectSnackbar!!.dismiss()
            }
            if (serversDownSnackbar != null && serversDownSnackbar!!.isShown) {
                serversDownSnackbar!!.dismiss()
            }
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && !isRemoving) {
                // Created once per fragment view and reused, so it stays bound to the first view
                // passed in until the fragment view is destroyed.
                if (serversDownSnackbar == null) {
                    serversDownSnackbar = Snackbar.make(
                        view, R.string.servers_down,
                        Snackbar.LENGTH_LONG
                    )
                }
                serversDownSnackbar?.view?.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
                val textView =
                    serversDownSnackbar?.view?.findViewById<View>(R.id.snackbar_text) as TextView
                textView!!.textAlignment = View.TEXT_ALIGNMENT_CENTER
                if (serversDownSnackbar?.isShown != true)
                    serversDownSnackbar?.show()
            }
        }
    }

    fun setUpdating(k: Boolean) {
        isUpdating = k
    }

    fun isUpdating(): Boolean {
        return isUpdating
    }




    override fun showError(message: String) {
        if (canShowDialogs())
            showFragmentMessage(this, message)
    }

    /**
     * Requires at least CREATED, attachment to an activity and no removal in progress;
     * showMessage, showError, setLevel and showTitle all check it.
     */
    fun canShowDialogs(): Boolean {
        return lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && isAdded && !isRemoving
    }

    override fun setLevel(stringRes: Int) {
        // Negative ids are ignored; the check runs again inside the posted block because the
        // fragment may detach before the block runs on the UI thread.
        if (canShowDialogs() && stringRes > -1) {
            activity?.runOnUiThread { if (canShowDialogs()) showFragmentMessage(this, getString(stringRes)) }
        }
    }

    override fun setSteps(i: Int) {

    }

    override fun finish() {

    }

    override fun showEmpty() {
    }

    override fun hideKeyboard() {

    }

    /**
     * i is the message label of a dialog whose positive button opens the app's system settings;
     * the negative button does nothing.
     */
    override fun showTitle(i: Int) {
        if (canShowDialogs()) {

            try {
                val alertDialogFragment = AlertDialogFragment.newInstanceWithLabels(
                    i,
                    1,
                    R.string.go_to_settings,
                    R.string.cancel_,
                    "",
                    true
                )
                alertDialogFragment.show(childFragmentManager, "error")

                alertDialogFragment.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        MediaUtils.openAppSettings(requireActivity())
                    }

                    override fun onNegativeClick(tag: String) {

                    }
                })
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        glideRequestManager = Glide.with(this)

    }


    /**
     * Clearing the shared micEnabled flag along with the timer lets a later showCantConnect start
     * a new wait; nulling pendingView drops the stored view.
     */
    override fun onDestroy() {
        super.onDestroy()
        taskScheduler.shutdown()
        timer.cancel()
        EyesUpApplication.micEnabled = false
        pendingView = null
    }


    /**
     * Drops the reused servers-down snackbar so the next one is made on the new view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        serversDownSnackbar = null

    }


    /**
     * Resets the showing flag so a can't-connect message can appear again when the fragment comes
     * back.
     */
    override fun onPause() {
        super.onPause()
        cantConnectShowing = false
        retryPending = false
    }

    /**
     * Hides the keyboard on every resume unless a subclass turned this off with
     * setHideKeyboardOnResume.
     */
    override fun onResume() {
        super.onResume()
        if (hideKeyboardOnResume) MediaUtils.hideKeyboard(
            context,
            view
        )
    }

    /** True while the fragment is added and its view exists. */
    fun isViewAttached(): Boolean = isAdded && view != null
    /**
     * The view exists and the activity is created: the fragment binds its views (setupViews).
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setupViews()
    }

    /** Binds listeners, layout managers and animators once the view and its presenter exist. */
    open fun setupViews() {}

    /** List tabs: asks for the next page of the list. */
    open fun loadNextPage() {}

    /** List tabs: the tab was selected again; pages further or scrolls back to the top. */
    open fun checkLoadMore() {}

    /** List tabs with a filter bar: shows (online) or folds away (offline) the bar. */
    open fun animateNearbyView(isOnline: Boolean) {}

    /** List tabs: shows or clears the slow-connection screen. */
    open fun showConnectionIssue(isConnectionIssue: Boolean) {}
}
