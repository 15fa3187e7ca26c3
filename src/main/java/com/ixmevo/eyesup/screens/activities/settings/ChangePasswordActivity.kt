/*
 * Lets the user pick a new password by typing it twice, then passes the change to
 * ChangePasswordViewModel and returns the new value to the calling activity. The activity itself
 * watches the first field and confirmWatcher watches the second. On each keystroke, both strip
 * whitespace, manage the show-password toggle and re-run validatePasswords to enable or disable
 * the confirm button. Tapping confirm, or pressing Done while the input is valid, launches
 * changePassword in the view model's scope; success finishes with RESULT_OK. Observers on
 * matchResult and navigationEvent hide the progress container and show an inline error or an error
 * dialog.
 */
package com.ixmevo.eyesup.screens.activities.settings

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CheckableImageButton
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.showToastForced
import com.ixmevo.eyesup.viewmodels.ChangePasswordViewModel
import kotlinx.android.synthetic.main.activity_change_password.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the TextWatcher for passwordEditText and as the click listener for the confirm and
 * toolbar back buttons.
 */
class ChangePasswordActivity: BaseActivity(), TextWatcher, View.OnClickListener {

    /**
     * Set to true when the confirm field becomes empty, so the next typed character can force a
     * visible password back to masked.
     */
    private var confirmToggleReset = false
    private var passwordToggleReset = false
    /**
     * The current password from the launching intent, sent along as the old value when the change
     * is submitted.
     */
    private var originalPassword = ""
    /**
     * Starts true to match the masking transformation; it is flipped on every touch-down of the
     * visibility toggle.
     */
    private var confirmPasswordHidden = true
    private var passwordHidden = true

    var viewModel: ChangePasswordViewModel? = null
        private set

    // Rejects surrogate and other-symbol characters (e.g. emoji) typed into a password field
    private val passwordFilter = object : InputFilter {
        private val blockedCharacters = ""

        // Only the last character of the incoming text is checked. Returning "" discards the whole
        // insertion and returning null keeps it unchanged, as InputFilter defines.
        override fun filter(sources: CharSequence, p2: Int, p3: Int, dest: Spanned, p5: Int, p6: Int): CharSequence? {

            if (sources.isNotEmpty()) {
                val char = sources.get(sources.length - 1)

                val type = Character.getType(char)

                when {
                    // An emoji typed on most keyboards arrives as a surrogate pair, so its last
                    // char has type SURROGATE and is rejected along with the error level.
                    type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt() || blockedCharacters.contains(char.toString()) -> {
                        setLevel(R.string.signup_password_error)
                        return ""
                    }
                }
            }

            return null
        }
    }

    private val confirmWatcher = object: TextWatcher {
        override fun afterTextChanged(p0: Editable?) {

        }

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            // Any whitespace is removed at once. For example, "ab c" becomes "abc" and the cursor
            // moves to index 3. setText re-enters this watcher, but the second pass finds no
            // spaces, so it does not loop.
            if (confirmPasswordEditText.text.isNotEmpty() && confirmPasswordEditText.text.contains(" ")) {
                confirmPasswordEditText.setText(confirmPasswordEditText.text.replace("\\s".toRegex(), ""))

                confirmPasswordEditText.setSelection(confirmPasswordEditText.text.length)

                setLevel(R.string.signup_password_error)
            }

            if (confirmPasswordEditText.text?.length ?: 0 > 0) {
                tilConfirmPasswordEditText.isPasswordVisibilityToggleEnabled = true
                // The watcher is detached around the synthetic click so any text callback the
                // toggle causes does not re-run this logic.
                if (!confirmPasswordHidden && confirmToggleReset) {
                    val toggle = tilConfirmPasswordEditText.findViewById<CheckableImageButton>(R.id.text_input_password_toggle)

                    confirmPasswordEditText.removeTextChangedListener(this)
                    toggle?.performClick()
                    confirmToggleReset = false
                    confirmPasswordEditText.addTextChangedListener(this)
                }
            } else {
                confirmToggleReset = true
                tilConfirmPasswordEditText.isPasswordVisibilityToggleEnabled = false
            }

            // The touch listener is re-attached on every change; it only records the visibility
            // state and then defers to the button's own touch handling, so the click still
            // happens.
            val toggle = tilConfirmPasswordEditText.findViewById<CheckableImageButton>(R.id.text_input_password_toggle)
            toggle?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                    if (p1?.action == MotionEvent.ACTION_DOWN) {
                        confirmPasswordHidden = !confirmPasswordHidden
                        confirmToggleReset = false
                    }
                    return p0?.onTouchEvent(p1) ?: true
                }
            })

            // Stays false while the view model is missing, which keeps the confirm button
            // disabled.
            var validated = false

            if (viewModel != null) {
                validated = viewModel!!.validatePasswords(passwordEditText.text.toString(), confirmPasswordEditText.text.toString())
            }

            confirmButton.isEnabled = validated

            // The button becomes enabled only when both entries are valid, so any visible error
            // label is cleared at that point.
            if (confirmButton.isEnabled) {
                hideKeyboard()
            }
        }

    }

    private fun applyPasswordRestrictions(view: TextView) {
        view.transformationMethod = PasswordTransformationMethod.getInstance()
        view.isLongClickable = false
        view.setTextIsSelectable(false)
        // Setting filters replaces any filters the layout declared, leaving only the character
        // filter and a 128-character cap.
        view.filters = arrayOf(passwordFilter, InputFilter.LengthFilter(128))

        // Returning false from onCreateActionMode stops the selection menu, so no cut, copy or
        // paste actions are offered in these fields.
        view.customSelectionActionModeCallback = object : ActionMode.Callback {

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                return false
            }

            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode) {

            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }
        }
    }

    private fun observeViewModel() {
        if (viewModel != null) {
            // The emitted Int is used as a string resource id. A null is read as -1, and any value
            // at or below zero hides the label.
            viewModel!!.matchResult.observe(this, Observer<Int> {
                animationContainer.hide()
                if (it ?: -1 > 0) {
                    error?.show()
                    error?.text = getString(it!!)
                } else {
                    error?.hide()
                }
            })
        }

        if (viewModel != null) {
            // Each emission on this event hides the progress container and shows the
            // change-password error dialog.
            viewModel!!.navigationEvent?.observe(this, Observer {
                animationContainer.hide()
                errorDialog(getString(R.string.error_change_password))
            })
        }
    }

    override fun afterTextChanged(p0: Editable?) {

    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    /**
     * Here this only blanks and hides the inline error label; it is called whenever validation
     * passes.
     */
    override fun hideKeyboard() {
        error.text = ""
        error.makeInvisible()
    }

    override fun onClick(v: View) {
        super.onClick(v)

        when(v.id) {
            R.id.confirmButton -> {
                val password = passwordEditText.text.toString()
                val confirmPassword = confirmPasswordEditText.text.toString()

                // Validation is repeated here because the button can also be reached through
                // performClick from the Done action.
                if (viewModel!!.validatePasswords(password, confirmPassword)) {
                    animationContainer.show()
                    viewModel?.let { vm ->
                        val adjustedOriginal = originalPassword
                        val adjustedPassword = password.trim()

                        // The password arrives with its whitespace already stripped by the
                        // watchers, so trim only guards edge cases. The result extra reuses the
                        // key the old password was read from.
                        GlobalScope.launch(vm.scope) {
                            if (vm.changePassword(adjustedOriginal, adjustedPassword)) {
                                showToastForced(this@ChangePasswordActivity, getString(R.string.password_changed))

                                val returnIntent = Intent().apply {
                                    putExtra("extra_password", password.trim())
                                }

                                setResult(Activity.RESULT_OK, returnIntent)
                                finish()
                            } else {
                                // On failure the event is cleared and the progress container stays
                                // visible.
                                viewModel?.navigationEvent?.clear()
                            }
                        }
                    }
                } else {
                    animationContainer.hide()
                }
            }

            R.id.toolbarLeftButton -> onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)

        forgotToolbar.hide()
        toolbar.show()

        titleText.text = getString(R.string.password_cap)

        // The view model must be assigned before the watchers are attached, because each watcher
        // validates through it on its first keystroke.
        viewModel = ViewModelProviders.of(this).get(ChangePasswordViewModel::class.java)

        // If the extra is missing, an empty string is used as the old password.
        originalPassword = intent.getStringExtra("extra_password") ?: ""

        confirmButton?.setOnClickListener(this)
        toolbarLeftButton?.setOnClickListener(this)

        passwordEditText.addTextChangedListener(this)
        confirmPasswordEditText.addTextChangedListener(confirmWatcher)

        applyPasswordRestrictions(passwordEditText)
        applyPasswordRestrictions(confirmPasswordEditText)

        confirmPasswordEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {
                // Done triggers a confirm click only when the entries validate. Returning false
                // lets the default Done handling still run.
                if (p1 == EditorInfo.IME_ACTION_DONE) {

                    val validated = viewModel?.validatePasswords(passwordEditText.text.toString(), confirmPasswordEditText.text.toString()) ?: false

                    if (validated) {
                        confirmButton?.performClick()
                    }
                }
                return false
            }
        })

        observeViewModel()
    }

    /**
     * Mirrors confirmWatcher for the first field, using passwordHidden and passwordToggleReset
     * instead of the confirm-field flags.
     */
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        if (passwordEditText.text.isNotEmpty() && passwordEditText.text.contains(" ")) {
            passwordEditText.setText(passwordEditText.text.replace("\\s".toRegex(), ""))

            passwordEditText.setSelection(passwordEditText.text.length)

            setLevel(R.string.signup_password_error)
        }

        if (passwordEditText.text?.length ?: 0 > 0) {
            tilPasswordEditText.isPasswordVisibilityToggleEnabled = true
            if (!passwordHidden && passwordToggleReset) {
                val toggle = tilPasswordEditText.findViewById<CheckableImageButton>(R.id.text_input_password_toggle)

                passwordEditText.removeTextChangedListener(this)
                toggle?.performClick()
                passwordToggleReset = false
                passwordEditText.addTextChangedListener(this)
            }
        } else {
            // Hiding the toggle while the field is empty prevents toggling visibility on nothing,
            // and the flag marks that the state must be re-masked on the next input.
            passwordToggleReset = true
            tilPasswordEditText.isPasswordVisibilityToggleEnabled = false
        }

        val toggle = tilPasswordEditText.findViewById<CheckableImageButton>(R.id.text_input_password_toggle)
        toggle?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                if (p1?.action == MotionEvent.ACTION_DOWN) {
                    passwordHidden = !passwordHidden
                    passwordToggleReset = false
                }
                return p0?.onTouchEvent(p1) ?: true
            }
        })

        var validated = false

        if (viewModel != null) {
            validated = viewModel!!.validatePasswords(passwordEditText.text.toString(), confirmPasswordEditText.text.toString())
        }

        confirmButton.isEnabled = validated

        if (confirmButton.isEnabled) {
            hideKeyboard()
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the view update does not run inside the
     * poster's call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        showConnected(container)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        // The disconnected state is shown only when the flag arrives disabled; an enabled flag is
        // ignored here.
        if (!event.isEnabled) {
            showDisconnected(container)
        }
    }
}
