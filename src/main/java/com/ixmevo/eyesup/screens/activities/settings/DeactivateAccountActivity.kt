/*
 * Lets the user deactivate their account through a confirm prompt and a view-model request. The
 * request ends in logout on success or an error dialog otherwise. A click on the deactivate button
 * shows the prompt built in onCreate. Its positive button calls deactivate, which first posts a
 * CallRecordingRequest and waits 800 ms when VoipService reports an active call. deactivate awaits
 * the view model's response on the main dispatcher, sending success to onDeactivated and every
 * other outcome to showErrorDialog. Two EventBus subscribers switch the connected or disconnected
 * display on the scroll container.
 */
package com.ixmevo.eyesup.screens.activities.settings

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.text.emoji.widget.EmojiAppCompatTextView
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.call.signaling.CallRecordingRequest
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.format.logoutUser
import com.ixmevo.eyesup.utils.format.openWebPage
import com.ixmevo.eyesup.viewmodels.DeactivateViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Response
import java.util.Timer
import java.util.TimerTask

class DeactivateAccountActivity : BaseActivity(), View.OnClickListener, AlertDialogFragment.ButtonListener {
    val confirmTag = "confirm_deactivate"
    private var confirmDialog: AlertDialogFragment? = null
    var dialog:AlertDialogFragment? = null
    var viewModel:DeactivateViewModel? = null
        private set
    
    /**
     * Posts to the UI thread and does nothing once the activity is no longer active. Any exception
     * from building or showing the dialog is printed and swallowed.
     */
    private fun showErrorDialog(messageId: Int) {
        runOnUiThread {
            if (isActivityActive())
                try {
                    // Skip if the error dialog is already showing
                    if (dialog?.isAdded == true && dialog?.isResumed == true) return@runOnUiThread
                    // Each call replaces the previous reference, so the skip check above only sees
                    // the most recent error dialog.
                    dialog = AlertDialogFragment.newInstance(
                            messageId,
                            1,
                            confirmTag,
                            true
                    )?.apply {
                        isCancelable = true
                    }
                    dialog?.show(supportFragmentManager, confirmTag)
                } catch (e: Exception){
                    e.printStackTrace()
                }
        }
    }

    /**
     * Dismisses only while the prompt is resumed, so a prompt that was never shown or is already
     * gone is left alone.
     */
    private fun dismissConfirmDialog() {
        if (confirmDialog?.isResumed == true) confirmDialog?.dismiss()
    }

    override fun onPositiveClick(tag: String) {
        dismissConfirmDialog()
        // The delayed deactivate runs on the Timer's own thread, and deactivate itself switches to
        // the main dispatcher.
        if (VoipService.CallStateHolder.isActive()) {
            EventBus.getDefault().post(CallRecordingRequest())
            Timer().schedule(object : TimerTask(){
                override fun run() {
                    deactivate()
                }
            }, 800)
        } else deactivate()
    }

    override fun onNegativeClick(tag: String) {
        dismissConfirmDialog()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when(v.id) {
            R.id.toolbarLeftButton -> onBackPressed()
            // Shows the prompt built in onCreate; if newPromptInstanceWithLabels returned null,
            // this click does nothing. Failures to show are printed and ignored.
            R.id.deactivateButton -> try {
                if (isActivityActive())
                    confirmDialog?.show(supportFragmentManager, confirmTag)
            } catch (e: Exception) { e.printStackTrace() }
            R.id.termsText -> openWebPage(this, "https://company.example/terms-app", getString(R.string.terms_and_conditions))
            R.id.privacyText -> openWebPage(this, "https://company.example/privacy-app", getString(R.string.privacy_policy))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deactivate_account)
        // Must be set before deactivate runs; otherwise the request yields null and the error
        // dialog appears.
        viewModel = ViewModelProviders.of(this).get(DeactivateViewModel::class.java)
        findViewById<EmojiAppCompatTextView>(R.id.titleText).text = getString(R.string.deactivate_title)
        findViewById<ImageButton>(R.id.toolbarLeftButton)?.setOnClickListener(this)
        findViewById<Button>(R.id.deactivateButton)?.setOnClickListener(this)
        findViewById<TextView>(R.id.termsText)?.setOnClickListener(this)
        findViewById<TextView>(R.id.privacyText)?.setOnClickListener(this)
        // Built once per activity creation, with this activity registered as its ButtonListener.
        confirmDialog = AlertDialogFragment.newPromptInstanceWithLabels(
                R.string.confirm_deactivate,
                R.string.deactivate,
                R.string.cancel_,
                confirmTag,
                true
        )?.apply { setListener(this@DeactivateAccountActivity) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        showConnected(findViewById<NestedScrollView>(R.id.container))
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        // Only a disabled flag triggers the disconnected display; an enabled flag is ignored here.
        if (!event.isEnabled)
            showDisconnected(findViewById<NestedScrollView>(R.id.container))
    }

    /**
     * Three outcomes end in the same error dialog: a null response (no view model or no deferred),
     * an unsuccessful HTTP status, or a thrown exception. Only a successful response reaches
     * onDeactivated.
     */
    fun deactivate() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val resp: Response<BaseResponse>? = viewModel?.deactivate()?.await()
                if (resp != null && resp.isSuccessful) {
                    onDeactivated()
                } else showErrorDialog(R.string.error_deactivate_account)
            } catch (ex:Exception) {
                ex.printStackTrace()
                showErrorDialog(R.string.error_deactivate_account)
            }
        }
    }

    fun onDeactivated(){
        // Logs the user out first, then sets the application-wide tokenRefreshHandled flag.
        logoutUser(this, true)
        EyesUpApplication.tokenRefreshHandled = true
    }
}
