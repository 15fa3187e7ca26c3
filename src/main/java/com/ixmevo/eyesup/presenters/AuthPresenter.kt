/*
 * Drives the set-new-password screen: it checks the two password entries, sends a reset request
 * for the phone number and country code, and then logs in with the new password. The presenter is
 * its own completion callback for the reset, so onComplete and onError receive the reset outcome.
 * onComplete starts the login and retries it on failure, and onLoginSuccess saves the session
 * before the main screen opens. retryCount and loginAllowed are shared across these calls.
 */
package com.ixmevo.eyesup.presenters

import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.text.TextUtils
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.Callbacks.CompletionCallback
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.models.data.Device
import com.ixmevo.eyesup.models.repository.request.ForgotPasswordRequest
import com.ixmevo.eyesup.models.repository.request.LoginRequest
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.repository.AuthFacade
import com.ixmevo.eyesup.repository.LoginFacade
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.views.ChangePasswordView
import com.ixmevo.eyesup.utils.StringHelper

class AuthPresenter(private val context: Context, private val countryCode: String, private val phoneNumber: String, private val view: ChangePasswordView, private val lifecycle: Lifecycle) : CompletionCallback {
    private val dialogListener: AlertDialogFragment.ButtonListener
    /**
     * With the check against 2 in the login error handler, login is tried at most three times.
     * Failures at counts 0, 1 and 2 give three attempts, and then the view goes back to login.
     */
    private var retryCount = 0
    private val repository: AuthFacade
    /**
     * Cleared once a login starts, so a later "Code is already used." error is shown rather than
     * starting another login.
     */
    private var loginAllowed = true

    init {
        repository = AuthFacade()
        this.dialogListener = object : AlertDialogFragment.ButtonListener {
            override fun onPositiveClick(dialogType: String) {
                view.navigateToLogin()
            }

            override fun onNegativeClick(dialogType: String) {

            }
        }
    }

    private fun requestPasswordReset(request: ForgotPasswordRequest) {
        repository.requestPasswordReset(request, this)
    }

    /**
     * Does nothing below STARTED, which also ends a retry loop silently. Each attempt reads the
     * view's current password, trimmed as in the reset request.
     */
    override fun onComplete() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            loginAllowed = false
            LoginFacade().login(LoginRequest(phoneNumber, view.password.trim()), object : ResultCallback<Device> {
                override fun onResult(result: Device?) {
                    onLoginSuccess(result)
                    view.enableInputs()
                }

                override fun onError2(errorMessage: String?) {
                    // Give up after two retries
                    if (retryCount == 2) {
                        view.navigateToLogin()
                    } else {
                        retryCount++
                        onComplete()
                    }
                }
            })
        }
    }

    fun onConfirmClicked(id: Int) {
        if (id == R.id.confirmButton) {
            if (validatePasswords(view.password, view.confirmPassword)) {
                view.disableInputs()
                requestPasswordReset(ForgotPasswordRequest(phoneNumber, countryCode, view.password.trim()))
            }
        }
    }

    /**
     * Device data is saved only for a non-null device, but the flags, navigation and socket
     * connect always run.
     */
    fun onLoginSuccess(device: Device?) {
        device?.let {
            UserFacade.INSTANCE.saveDevice(device)
            PreferenceStore.putEncryptedString(context, "user_user", StringHelper.deviceToJson(it))
        }
        PreferenceStore.putBoolean(context, "user_authenticate", true)
        PreferenceStore.putEncryptedString(context, "user_logged_in", "user_logged_main")
        PreferenceStore.putBoolean(context, "first_install", false)
        view.navigateToMain()
        SocketManager.connect("LOGIN SUCCESS")
    }

    /**
     * A non-empty "Code is already used." counts as success while no login has started. Other text
     * is shown to the user, and a null or empty message shows the network error string. Both of
     * these branches re-enable the inputs.
     */
    override fun onError(errorMessage: String?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (!TextUtils.isEmpty(errorMessage) && errorMessage != null) {
                if (errorMessage == "Code is already used." && loginAllowed) {
                    if (loginAllowed) {
                        onComplete()
                    }
                } else {
                    view.enableInputs()
                    view.showError(errorMessage)
                }
            } else {
                view.enableInputs()
                view.showMessage(R.string.error_network_create_new_password)
            }
        }
    }

    /**
     * A level of -1 passes. A level of 0 fails and only hides the keyboard, while a positive level
     * fails and goes to view.setLevel.
     */
    fun validatePasswords(password: String, confirmedPassword: String): Boolean {
        val level = StringHelper.getPasswordError(password, confirmedPassword)
        if (level > -1) {
            if (level > 0) {
                view.setLevel(level)
            } else {
                view.hideKeyboard()
            }
            return false
        }
        view.hideKeyboard()
        return true
    }

    fun dismissDialog() {
        view.setupToolbar()
    }
}
