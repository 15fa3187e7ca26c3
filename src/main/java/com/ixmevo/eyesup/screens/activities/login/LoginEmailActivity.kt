/*
 * Runs the email and password login screen and acts as the view for LoginPresenter. Text typed
 * into either field is filtered, cleaned and sent to the presenter for validation. Clicks and the
 * keyboard Done action go to the presenter as view ids. The presenter calls back through the
 * MenuView methods to show errors, switch between avatar and plain entry, submit credentials or
 * open other screens. The password watcher and the toggle's touch listener share the
 * isPasswordHidden and isToggleRestorePending flags to keep the visibility toggle in step as the
 * field empties and refills.
 */
package com.ixmevo.eyesup.screens.activities.login

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.PersistableBundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.Group
import android.support.design.widget.CheckableImageButton
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.DisplayMetrics
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.network.ServerManager2
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.presenters.login.LoginPresenter
import com.ixmevo.eyesup.screens.activities.MainActivity
import com.ixmevo.eyesup.screens.activities.UserAgreementActivity
import com.ixmevo.eyesup.screens.activities.VerifyMobileActivity
import com.ixmevo.eyesup.screens.activities.signup.SignupPersonalInformationActivity
import com.ixmevo.eyesup.screens.views.MenuView
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.hideKeyboard
import com.ixmevo.eyesup.utils.format.isVisible
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.openActivityClearingTask
import com.ixmevo.eyesup.utils.format.show

class LoginEmailActivity : BaseActivity(), TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, MenuView {
    /**
     * Created in onCreate, so every call goes through a safe call and is skipped before then.
     */
    private var presenter: LoginPresenter? = null
    private var activeButtonBackground: Drawable? = null
    private var inactiveButtonBackground: Drawable? = null
    private var isSmallScreen: Boolean = false
    /**
     * Set when the password field becomes empty; tells the watcher to reapply a visible-password
     * choice once text returns.
     */
    private var isToggleRestorePending = false
    /**
     * Three-state flag: onKeyboardShown, onKeyboardHidden and updateContentLayout each treat null
     * in their own way.
     */
    private var isAvatarMode: Boolean? = null

    /**
     * Holds the visibility the user chose; it is flipped only by a real touch on the toggle, not
     * by the programmatic performClick in the watcher.
     */
    private var isPasswordHidden = true
    private val bottomSheetListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(which: Int) {
            // Forwards the bottom sheet's `which` value unchanged; its meaning is left to the
            // presenter.
            presenter?.onTabSelected(which)
        }
    }

    //  rejects emoji (surrogate and other-symbol characters) in the password field.
    private val passwordFilter: InputFilter = object : InputFilter {

        private val blockedChars = ""

        // Inspects only the final character of the inserted text. Returning "" discards the whole
        // insertion, while null keeps it. Typing 'a' gives LOWERCASE_LETTER and is kept. An emoji
        // arrives as a UTF-16 pair whose last unit is a low surrogate, so it is dropped and the
        // password error is shown.
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {

            if (source.isNotEmpty()) {
                val sourceChar = source[source.length - 1]
                val type = Character.getType(sourceChar)
                if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt() || blockedChars.contains("" + sourceChar)) {
                    setLevel(R.string.signup_password_error)
                    return ""
                }

            }
            return null

        }
    }
    //  shows an error when the input is not made of the allowed ID characters
    private val emailFilter: InputFilter = object : InputFilter {

        private val allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890_.+-@"

        // Returns at the first allowed character, which keeps the insertion. Each disallowed
        // character before it triggers the error. Typing "#" alone shows the error, and then null
        // is returned, which keeps the text as typed.
        override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            for (i in start until end) {
                val type = Character.getType(source[i])
                if (allowedChars.contains("" + source[i])) {
                    return source
                }
                setLevel(R.string.eyesupid_error)
            }
            return null
        }
    }

    private val passwordWatcher: TextWatcher = object : TextWatcher {

        override fun afterTextChanged(editable: Editable?) {
        }

        override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        }

        // Runs on every edit of the password field. It strips whitespace, enables or disables the
        // visibility toggle, reinstalls the toggle's touch listener and finally asks the presenter
        // to revalidate both fields.
        override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            // make sure that whitespace is removed
            if (findViewById<AppCompatEditText>(R.id.passwordEditText).text != null && findViewById<AppCompatEditText>(R.id.passwordEditText).text!!
                            .length > 0 &&
                findViewById<AppCompatEditText>(R.id.passwordEditText).text?.contains(" ") == true) {
                // setText here fires this watcher again with the cleaned text. The cursor is then
                // moved to the end, because replacing the text would otherwise reset it.
                findViewById<AppCompatEditText>(R.id.passwordEditText).setText(findViewById<AppCompatEditText>(R.id.passwordEditText)
                    .text?.replace("\\s".toRegex()
                        , ""))
                findViewById<AppCompatEditText>(R.id.passwordEditText)
                    .setSelection(findViewById<AppCompatEditText>(R.id.passwordEditText)
                        .text?.length ?: 0)
            }

            // A non-empty field enables the toggle and drops the right padding reserved while the
            // toggle is off.
            if ((findViewById<AppCompatEditText>(R.id.passwordEditText).text?.length ?: 0) > 0) {
                findViewById<TextInputLayout>(R.id.tilConfirmPasswordEditText)
                    .isPasswordVisibilityToggleEnabled = true
                findViewById<AppCompatEditText>(R.id.passwordEditText).setPadding(0, 0, 0, 0)
                // Reapplies a visible-password choice that the user made before the field was
                // emptied.
                if (isPasswordHidden != true &&
                    isToggleRestorePending == true) {
                    val button = findViewById<TextInputLayout>(R.id.tilConfirmPasswordEditText)
                        .findViewById<CheckableImageButton>(R.id.text_input_password_toggle)
                    // The watcher is detached around the click so any text change caused by
                    // toggling does not re-enter this block.
                    findViewById<AppCompatEditText>(R.id.passwordEditText)
                        .removeTextChangedListener(this)
                    button?.performClick()
                    isToggleRestorePending = false
                    findViewById<AppCompatEditText>(R.id.passwordEditText)
                        .addTextChangedListener(this)
                }
            } else {
                // The field is empty: the toggle is disabled, and the restore is marked as pending
                // for when text comes back.
                isToggleRestorePending = true
                findViewById<AppCompatEditText>(R.id.passwordEditText).setPadding(0, 0,
                    resources.getDimensionPixelOffset(R.dimen.dp_48), 0)
                findViewById<TextInputLayout>(R.id.tilConfirmPasswordEditText)
                    .isPasswordVisibilityToggleEnabled = false
            }

            val toggleButton = findViewById<TextInputLayout>(R.id.tilConfirmPasswordEditText)
                .findViewById<CheckableImageButton?>(R.id.text_input_password_toggle)
            // Reinstalled on each text change because the toggle button is looked up again each
            // time.
            toggleButton?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View?, event: MotionEvent?): Boolean {

                    // Only ACTION_DOWN flips the flag, so one tap counts once. The event is still
                    // passed to the view, so the normal click toggling happens.
                    if (event?.action == MotionEvent.ACTION_DOWN) {
                        isPasswordHidden = !isPasswordHidden
                        isToggleRestorePending = false
                    }

                    return view?.onTouchEvent(event) ?: true
                }
            })
            presenter?.validateInput(findViewById<AppCompatEditText>(R.id.emailEditText).text.toString(), findViewById<AppCompatEditText>(R.id.passwordEditText).text.toString())
        }
    }

    /**
     * Leaves the login flow for MainActivity on a fresh task and closes this screen.
     */
    override fun showSearchItem() {
        openActivityClearingTask(this, MainActivity::class.java)
        finish()
    }

    /**
     * Switches from the saved-profile avatar back to plain entry. Both fields are cleared, the
     * logo and forgot-password link are shown, and the content is recentred.
     */
    override fun hideSearchItem() {
        findViewById<Group>(R.id.avatarHolder).hide()
        findViewById<AppCompatEditText>(R.id.emailEditText).show()
        findViewById<AppCompatEditText>(R.id.emailEditText).setText("")
        findViewById<AppCompatEditText>(R.id.passwordEditText).setText("")
        findViewById<TextView>(R.id.forgotPasswordTextView).show()
        if (!findViewById<ImageView>(R.id.imageViewLogo).isVisible()) {
            findViewById<ImageView>(R.id.imageViewLogo).show()
        }
        updateContentLayout()
    }

    override fun showShareItem() {
        // The activity check avoids committing the fragment when the screen is not active; any
        // failure is only printed.
        try {
            if (isActivityActive()) {
                val bottomMenu = BottomMenuFragment.newInstance(intArrayOf(R.string.menu_bottom_sheet_switch_account , R.string.menu_bottom_sheet_create_account), R.string.mene_bottom_sheet_title)
                bottomMenu.setItemClickListener(bottomSheetListener)
                bottomMenu.show(supportFragmentManager, "test")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Restores the idle state after a failed or cancelled attempt: the button is enabled and the
     * error is cleared.
     */
    override fun hideShareItem() {
        findViewById<Button>(R.id.loginButton).isEnabled = true
        findViewById<TextView>(R.id.messageError).text = ""
        findViewById<TextView>(R.id.messageError).hide()
    }

    override fun showDeleteItem() {
        findViewById<TextView>(R.id.messageError).hide()
        // Resets the application-wide token-refresh flag before MainActivity starts on a cleared
        // task.
        EyesUpApplication.tokenRefreshHandled = false
        val intent = Intent(this@LoginEmailActivity, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    override fun hideDeleteItem() {
        finish()
    }

    override fun showEditItem() {
        val intent = Intent(this, LoginSwitchAccountActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * transitionType is set before the activity starts, and applyTransition is called after it,
     * the same order used in showBack.
     */
    override fun hideEditItem() {
        transitionType = 3
        val intent = Intent(this, UserAgreementActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        applyTransition()
    }

    /**
     * Shows every menu item when isAvatarMode is true and hides all of them otherwise.
     */
    override fun setupMenu(menu: Menu, isAvatarMode: Boolean) {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.isVisible = isAvatarMode
        }
    }

    override fun showShareDialog(username: String, name: String, photoUrl: String) {

        // The email field is hidden but still filled with the username. getEmailInput and hideBack
        // read it from there, so a saved profile logs in with that username.
        findViewById<AppCompatEditText>(R.id.emailEditText).hide()
        findViewById<Group>(R.id.avatarHolder).show()
        findViewById<TextView>(R.id.userNameTextView).text = name
        findViewById<AppCompatEditText>(R.id.emailEditText).setText(username)
        findViewById<AppCompatEditText>(R.id.passwordEditText).setText("")
        ViewUtils.loadAvatarWithPlaceholder(
                glideRequestManager,
                findViewById<AvatarView>(R.id.avatarView),
                name, photoUrl,
                resources.getDimensionPixelSize(R.dimen.avatar_size_big),
                resources.getDimensionPixelSize(R.dimen.avatar_size_big)
        )
    }

    override fun setMenuEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.loginButton).isEnabled = enabled
    }

    override fun afterTextChanged(editable: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Shared error path: hides the progress animation and re-enables the login button that
     * hideBack disabled.
     */
    override fun showError(message: String) {
        findViewById<LinearLayout>(R.id.animationContainer).hide()
        findViewById<Button>(R.id.loginButton).isEnabled = true
        findViewById<TextView>(R.id.messageError).text = message
        findViewById<TextView>(R.id.messageError).show()
    }

    /**
     * Same as showError but takes a string resource; both input filters also call it.
     */
    override fun setLevel(resId: Int) {
        findViewById<LinearLayout>(R.id.animationContainer).hide()
        findViewById<Button>(R.id.loginButton).isEnabled = true
        findViewById<TextView>(R.id.messageError).text = getString(resId)
        findViewById<TextView>(R.id.messageError).show()
    }

    override fun onClick(v: View) {
        presenter?.onViewClicked(v.id)
    }

    /**
     * Order matters: the presenter must exist before routeStartScreen and showSavedProfile,
     * because these call back into this view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_email_password)
        activeButtonBackground = ContextCompat.getDrawable(this, R.drawable.shape_round_blue_a27)
        inactiveButtonBackground = ContextCompat.getDrawable(this, R.drawable.shape_round_white_a27)
        presenter = LoginPresenter(this, this, lifecycle)
        presenter?.initRepository()
        presenter?.routeStartScreen()
        presenter?.showSavedProfile()
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // A device counts as a small screen when it is not a tablet and below 400 dpi. For
        // example, a 320 dpi phone gives true and a 420 dpi phone gives false. This changes the
        // keyboard layout handling.
        isSmallScreen = !resources.getBoolean(R.bool.isTablet) && metrics.densityDpi < 400
        registerLayoutListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_login, menu)
        presenter?.updateOptionsMenu(menu)
        return true
    }

    /**
     * The keyboard Done action is treated as a tap on the login button. Any exception is logged to
     * Crashlytics. false is returned in both branches, so the action is never consumed and the
     * framework's default handling still runs.
     */
    override fun onEditorAction(textView: TextView?, action: Int, keyEvent: KeyEvent?): Boolean {
        if (action == EditorInfo.IME_ACTION_DONE) {
            try {
                presenter?.onViewClicked(R.id.loginButton)
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }

            return false
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        presenter?.onOptionsItemSelected(item.itemId)
        // The presenter is notified first, and the default handling still runs.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Pairs with register in onResume, so the presenter is registered only while the screen is in
     * the foreground.
     */
    override fun onPause() {
        super.onPause()
        presenter?.unregister()
    }

    /**
     * super is not called, so the framework does not restore saved view state, such as field text,
     * into this screen.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {}

    override fun onRestoreInstanceState(savedInstanceState: Bundle, persistentState: PersistableBundle) {}

    override fun onResume() {
        super.onResume()
        try {
            presenter?.register()
            // Server check: a known base URL marks the state CHECKED, otherwise the host list is
            // refreshed. Failures here are ignored.
            if (ServerManager.instance.state == ServerManager2.CheckState.NONE) {
                if (ServerManager.instance.baseUrl != null) {
                    ServerManager.instance.state = ServerManager2.CheckState.CHECKED
                } else {
                    ServerManager2.refreshHosts()
                }
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * Watches the email field only; the password field uses passwordWatcher. Both revalidate the
     * pair.
     */
    override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        presenter?.validateInput(findViewById<AppCompatEditText>(R.id.emailEditText).text.toString(), findViewById<AppCompatEditText>(R.id.passwordEditText).text.toString())
    }

    override fun onKeyboardShown() {
        // A null isAvatarMode is treated like false here, but like true in onKeyboardHidden.
        if (isAvatarMode == true) {
            return
        }
        // Frees vertical space for the keyboard. Small screens drop the logo and, in avatar view,
        // make the forgot-password link invisible; larger screens drop the logo only in avatar
        // view.
        if (isSmallScreen) {
            findViewById<ImageView>(R.id.imageViewLogo).hide()
            if (findViewById<Group>(R.id.avatarHolder).isVisible()) {
                findViewById<TextView>(R.id.forgotPasswordTextView).makeInvisible()
            }
        } else if (findViewById<Group>(R.id.avatarHolder).isVisible()) {
            findViewById<ImageView>(R.id.imageViewLogo).hide()
        }
        findViewById<TextView>(R.id.newAccountTextView).hide()
        updateContentLayout()
    }

    override fun onKeyboardHidden() {
        if (isAvatarMode == false) {
            return
        }
        // Reverses onKeyboardShown, except that small screens show the forgot-password link
        // whether or not the avatar is visible.
        if (isSmallScreen) {
            findViewById<ImageView>(R.id.imageViewLogo).show()
            findViewById<TextView>(R.id.forgotPasswordTextView).show()
        } else if (findViewById<Group>(R.id.avatarHolder).isVisible()) {
            findViewById<ImageView>(R.id.imageViewLogo).show()
        }
        findViewById<TextView>(R.id.newAccountTextView).show()
        updateContentLayout()
    }

    /**
     * Wires up all input handling; until the presenter calls this, clicks, text watching and the
     * input filters are not attached.
     */
    override fun showMenu() {
        findViewById<Toolbar>(R.id.appbar).title = ""
        setSupportActionBar(findViewById(R.id.appbar))

        findViewById<Button>(R.id.loginButton).setOnClickListener(this)
        findViewById<TextView>(R.id.newAccountTextView).setOnClickListener(this)
        findViewById<TextView>(R.id.forgotPasswordTextView).setOnClickListener(this)
        findViewById<ImageView>(R.id.closeImageView).setOnClickListener(this)
        findViewById<AppCompatEditText>(R.id.emailEditText).addTextChangedListener(this)
        findViewById<AppCompatEditText>(R.id.passwordEditText).addTextChangedListener(passwordWatcher)
        findViewById<AppCompatEditText>(R.id.passwordEditText).setOnEditorActionListener(this)

        applyInputFilters(findViewById(R.id.emailEditText), true)
        applyInputFilters(findViewById(R.id.passwordEditText), false)
    }

    private fun applyInputFilters(view: TextView, isEmail: Boolean) {
        if (isEmail) {
            // Email input is capped at 60 characters and password input at 128 characters, with
            // each field's filter run first.
            view.filters = arrayOf(emailFilter, InputFilter.LengthFilter(60))
        } else {
            view.filters = arrayOf(passwordFilter, InputFilter.LengthFilter(128))
            view.transformationMethod = PasswordTransformationMethod.getInstance()
            // Long-press and text selection are turned off so the password cannot be copied out.
            view.isLongClickable = false
            view.setTextIsSelectable(false)
            view.customSelectionActionModeCallback = SelectionCallback()
        }
    }

    /**
     * Clears both fields and revalidates with empty strings so the presenter can update the login
     * button's state.
     */
    override fun hideMenu() {
        findViewById<Group>(R.id.avatarHolder).hide()
        findViewById<AppCompatEditText>(R.id.emailEditText).setText("")
        findViewById<AppCompatEditText>(R.id.passwordEditText).setText("")

        presenter?.validateInput(findViewById<AppCompatEditText>(R.id.emailEditText).text.toString(), findViewById<AppCompatEditText>(R.id.passwordEditText).text.toString())
    }

    override fun getEmailInput(): String {
        return findViewById<AppCompatEditText>(R.id.emailEditText).text.toString().trim()
    }

    /**
     * Returns the trimmed password text for the presenter.
     */
    override fun getSubtitle(): String {
        return findViewById<AppCompatEditText>(R.id.passwordEditText).text.toString().trim()
    }

    override fun showBack() {
        transitionType = 3
        val intent = Intent(this@LoginEmailActivity, VerifyMobileActivity::class.java)
        // Opens mobile verification with an EXTRA_ACTION value of 1.
        intent.putExtra("EXTRA_ACTION", 1)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        applyTransition()
    }

    /**
     * Starts a login attempt. The keyboard is hidden, the button is disabled to block repeat
     * submits until showError or setLevel re-enables it, and the progress animation is shown. The
     * email is trimmed before sending, but the password is sent as typed.
     */
    override fun hideBack() {
        (findViewById<Button>(R.id.loginButton) as View).hideKeyboard(this)
        findViewById<Button>(R.id.loginButton).isEnabled = false
        findViewById<AppCompatEditText>(R.id.emailEditText).clearFocus()
        findViewById<AppCompatEditText>(R.id.passwordEditText).clearFocus()
        findViewById<LinearLayout>(R.id.animationContainer).show()
        presenter?.submitCredentials(findViewById<AppCompatEditText>(R.id.emailEditText).text.toString().trim(), findViewById<AppCompatEditText>(R.id.passwordEditText).text.toString())
    }

    /**
     * Opens the signup flow on a fresh task and closes this screen.
     */
    override fun showClose() {
        openActivityClearingTask(this, SignupPersonalInformationActivity::class.java)
        finish()
    }

    override fun hideClose() {
    }

    /**
     * Returning false from onCreateActionMode cancels the selection action mode, so the password
     * field shows no cut, copy or paste menu.
     */
    internal class SelectionCallback : ActionMode.Callback {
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

    /**
     * The vertical bias is 0.65 only when isAvatarMode is true and the avatar group is hidden;
     * every other case, including null, gives 0.42. The params are assigned back so the new bias
     * takes effect.
     */
    private fun updateContentLayout() {
        val layoutParams = findViewById<ConstraintLayout>(R.id.contentLayout).layoutParams as ConstraintLayout.LayoutParams
        val bias = if (isAvatarMode == true) {
            if (findViewById<Group>(R.id.avatarHolder).isVisible()) {
                0.42f
            } else {
                0.65f
            }
        } else {
            0.42f
        }
        layoutParams.verticalBias = bias
        findViewById<ConstraintLayout>(R.id.contentLayout).layoutParams = layoutParams
    }
}
