/*
 * This screen takes a mobile number and its country, asks for an SMS code to be sent, and accepts
 * that code. VerifyMobilePresenter drives the flow: it calls back through the FormView and
 * CountryListView methods to switch the layout between the send, code entry, resend and error
 * states. onCreate builds PhoneNumberUtil and the presenter before bindListeners runs, because the
 * watchers and click handlers use both. As the user types, mobileNumWatcher reformats the number
 * in international form without its country prefix and keeps the cursor in place. onStart starts
 * the SMS retriever and registers the event bus, and onDestroy releases them.
 */
package com.ixmevo.eyesup.screens.activities

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.tasks.OnSuccessListener
import com.haipq.android.flagkit.FlagImageView
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.data.CountryCode
import com.ixmevo.eyesup.network.ServerManager2
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.presenters.CountryCodePresenter
import com.ixmevo.eyesup.presenters.VerifyMobilePresenter
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.screens.views.CountryListView
import com.ixmevo.eyesup.screens.views.FormView
import com.ixmevo.eyesup.service.SmsCodeReceiver
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.StringHelper
import com.ixmevo.eyesup.utils.format.focusAndShowKeyboard
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.openForgotPassword
import com.ixmevo.eyesup.utils.format.openSignupPersonalInformation
import com.ixmevo.eyesup.utils.format.openWebPage
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.showToastForced

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The activity acts as its own click and touch listener, so every button, the country row and both
 * text fields report to onClick or onTouch.
 */
class VerifyMobileActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener, FormView, CountryListView {

    companion object {

    }

    /**
     * The receiver is created on first use through SmsReceiverFactory. After that the same
     * instance is unregistered and re-registered on each successful retriever start, and
     * unregistered in onDestroy.
     */
    private val smsBroadcastReceiver: SmsCodeReceiver by lazy(SmsReceiverFactory)

    /**
     * Set in onCreate and read by nearly every callback, so nothing may touch it before
     * setContentView and onCreate have run.
     */
    private lateinit var presenter: VerifyMobilePresenter
    /**
     * Created in onCreate from this context; formatPhoneNumber uses it to parse and format the
     * number field.
     */
    private lateinit var phoneUtil: PhoneNumberUtil
    /**
     * Stays uninitialized until the presenter calls initCountryPresenter.
     */
    private lateinit var countryPresenter: CountryCodePresenter
    private var fromAndroidHome = false
    /**
     * ISO region used to parse the typed number; it stays empty until onCountrySelected. With no
     * region and no leading plus, libphonenumber's parse throws, and formatPhoneNumber's catch
     * leaves the text as typed.
     */
    private var regionCode = ""
    /**
     * A snapshot of the number field taken on every click. afterTextChanged compares against it to
     * tell whether the number was edited after Resend appeared.
     */
    private var mobileNumber = ""
    /**
     * storing previous text
     */
    private var previousText = ""
    /**
     * On every edit, onTextChanged logs typing analytics, updates the Send button and clears
     * errors. afterTextChanged then reformats the text and may turn Resend back into Send.
     */
    private val mobileNumWatcher = object : TextWatcher {

        override fun afterTextChanged(editable: Editable) {
            // The watcher is detached while formatting because formatPhoneNumber calls setText,
            // which would otherwise call afterTextChanged again without end.
            findViewById<EditText>(R.id.mobileNumTextView).removeTextChangedListener(this)
            formatPhoneNumber()
            findViewById<EditText>(R.id.mobileNumTextView).addTextChangedListener(this)
            val sendButton = findViewById<Button>(R.id.sendButton)
            // This only applies in the resend state. If the number now differs from the snapshot
            // taken at the last click, the button goes back to Send and the presenter's timeout is
            // cleared, so a new number is not treated as a resend.
            if (sendButton.text == getString(R.string.resend)) {
                if (mobileNumber != findViewById<EditText>(R.id.mobileNumTextView).text.toString()) {
                    findViewById<Button>(R.id.sendButton).text = getString(R.string.send)
                    presenter.clearTimedOut()
                }
            }
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            previousText = charSequence.toString()
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            logTypingEvents(start, before, count)
            // The presenter receives the raw text, which may not yet be formatted.
            presenter.updateSendEnabled(charSequence.toString())
            hideErrorHints()
        }

    }
    /**
     * On each change to the code field, this passes both the current number and the new code to
     * the presenter, which decides whether submit is allowed.
     */
    private val codeWatcher = object : TextWatcher {

        override fun afterTextChanged(editable: Editable) {
        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            // The number field is looked up safely; if it is missing, an empty string is sent in
            // its place.
            presenter.updateSubmitState(findViewById<EditText>(R.id.mobileNumTextView)?.text?.toString()?:"",charSequence.toString())
            hideInvalidCode()
        }
    }


    /**
     * Starts Google's SMS retriever and, only once that succeeds, listens for its SMS_RETRIEVED
     * broadcast; if it fails, nothing is registered.
     */
    private fun registerSmsReceiver() {
        val task = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(this).startSmsRetriever()
        task.addOnSuccessListener(object : OnSuccessListener<Void> {
            override fun onSuccess(t: Void?) {
                // Unregistering first keeps a repeated onStart from registering the same receiver
                // twice. Android throws IllegalArgumentException when the receiver is not
                // registered yet, and that is ignored.
                try { unregisterReceiver(smsBroadcastReceiver) } catch (notYet: IllegalArgumentException) { }
                registerReceiver(smsBroadcastReceiver, IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"))
            }
        })
        task.addOnFailureListener(NoOpFailureListener)
    }


    /**
     * Installs the main toolbar as the action bar with no title. The back indicator drawable is
     * set here, while setDisplayHomeAsUpEnabled(false) keeps the up affordance hidden.
     */
    private fun setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setTitle("")
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setHomeAsUpIndicator(R.drawable.back_icon_selector)
        }

    }

    /**
     * Logs typing analytics only when the presenter supplies a tap event id, and delays each log
     * 300 ms through subscriptions. The two cases cannot both hold: a one-character field cannot
     * have received more than one inserted character.
     */
    private fun logTypingEvents(start: Int, before: Int, count: Int) {
        val eventId = presenter.mobileNumberTapEvent
        if (eventId != null) {
            val params = Bundle()
            params.putBoolean("User_Began_Typing", true)
            val paramsPaste = Bundle()
            paramsPaste.putBoolean("User_Paste", true)

            // First keystroke: the field now holds exactly one character, nothing was replaced,
            // and the field is editable.
            if (findViewById<EditText>(R.id.mobileNumTextView).text.toString().length == 1 && before == 0 && findViewById<EditText>(R.id.mobileNumTextView).isEnabled) {
                subscriptions.schedule(Void::class.java, LogEventTask(eventId, params), 300, TimeUnit.MILLISECONDS)
            }
            // Treated as a paste: several characters were inserted at once over nothing. For
            // example, pasting "5551234" into an empty field gives count 7 and before 0, so both
            // the typing and paste events are logged.
            if (count > 1 && before == 0) {
                subscriptions.schedule(Void::class.java, LogTwoEventsTask(eventId, params, paramsPaste), 300, TimeUnit.MILLISECONDS)
            }
        }

    }


    /**
     * Reformats the number field in place. Example with regionCode "US": "2015550123" is formatted
     * internationally as "+1 201-555-0123". Dropping the first space-separated part and trimming
     * leaves "201-555-0123", which is written back, and the cursor is then moved.
     */
    fun formatPhoneNumber() {
        try {
            if (findViewById<EditText>(R.id.mobileNumTextView).text.isNotEmpty()) {
                val original = findViewById<EditText>(R.id.mobileNumTextView).text.toString()
                // parse throws on input it cannot read. The catch below then leaves the field
                // unchanged.
                var phoneProto = phoneUtil.parse(findViewById<EditText>(R.id.mobileNumTextView).text, regionCode)
                phoneUtil.getRegionCodeForNumber(phoneProto)
                // For region "DO", exactly 8 characters of input are stored with "809" prepended
                // to the nationalNumber value.
                if (regionCode.equals("DO") && findViewById<EditText>(R.id.mobileNumTextView).length() == 8) {
                    phoneProto.setNationalNumber(("809" + phoneProto.nationalNumber.toString()).toLong())
                } else if (regionCode.equals("MM")) {
                    val userInput = findViewById<EditText>(R.id.mobileNumTextView).text.toString()!!.replace(" ", "")
                    // For "MM", input that already starts with "95" and has at least 9 digits gets
                    // "95" put back whenever nationalNumber differs from what was typed.
                    if (userInput.startsWith("95") && userInput!!.length >= 9) {
                        if (phoneProto.nationalNumber.toString() != userInput)
                            phoneProto.setNationalNumber(("95" + phoneProto.nationalNumber.toString()).toLong())
                    }
                }
                var formattedPhoneNum = phoneUtil.format(phoneProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
                // Removes the leading "+code" part by joining every space-separated piece after
                // the first. If nothing follows the prefix, temp stays empty and the formatted
                // string is kept whole.
                if (formattedPhoneNum.isNotEmpty() && formattedPhoneNum.contains("+")) {
                    val splited = formattedPhoneNum.split(" ")
                    var temp = ""
                    if (splited.isNotEmpty()) {
                        splited.forEachIndexed { index, s ->
                            if (index > 0)
                                temp += " $s"
                        }
                        if (temp.isNotEmpty())
                            formattedPhoneNum = temp
                    }
                }

                // The cursor is read before setText, because replacing the text moves it.
                var index = findViewById<EditText>(R.id.mobileNumTextView).selectionEnd
                formattedPhoneNum = formattedPhoneNum.trim()
                findViewById<EditText>(R.id.mobileNumTextView).setText(formattedPhoneNum.toString())
                // The cursor lies past the old text's end, as when typing at the end, so it goes
                // to the end of the new text.
                if (index > previousText.length) {
                    index = formattedPhoneNum!!.length
                } else if (index != 0) {
                    // The text got shorter and has no spaces now. The cursor moves left by the
                    // number of spaces that came before it in the old text, keeping it on the same
                    // digit.
                    if (previousText.length > formattedPhoneNum!!.length) {
                        if (!formattedPhoneNum!!.contains(' ')) {
                            val previousSpaces = previousText.substring(0, index).filter { it.equals(' ') }.length
                            index -= previousSpaces
                        }
                    } else {
                        // The text grew and gained spaces where the old text had none. The cursor
                        // moves right by the number of spaces now before it.
                        if (formattedPhoneNum!!.contains(' ')) {
                            if (!previousText.contains(' ')) {
                                val newSpaces = formattedPhoneNum!!.substring(0, index).filter { it.equals(' ') }.length
                                index += newSpaces
                            }
                        }
                    }
                }
                // Any exception from parsing, formatting or setSelection is printed by the catch.
                // Text already written by setText stays in the field.
                findViewById<EditText>(R.id.mobileNumTextView).setSelection(index)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }


    /**
     * Restores the number saved under "signup_mobile". If the number watcher is attached, setText
     * passes the number through it and formats it.
     */
    override fun showSignupState() {
        findViewById<Button>(R.id.buttonNext).text = getString(R.string.next)
        findViewById<Toolbar>(R.id.toolbarSettings).hide()
        findViewById<Toolbar>(R.id.toolbar).show()
        setupToolbar()
        val savedMobile = PreferenceStore.getString(this, "signup_mobile", "")
        findViewById<EditText>(R.id.mobileNumTextView).setText(savedMobile)
    }

    /**
     * transitionType is set before finish because the finish override calls applyTransition.
     */
    override fun closeScreen() {
        transitionType = 2
        finish()
    }

    override fun hideOtpHints() {
        findViewById<TextView>(R.id.incompleteTextView)!!.makeInvisible()
        findViewById<TextView>(R.id.receiveCodeTextView)!!.makeInvisible()
    }


    /**
     * Locks the number field and the country picker by removing its click listener. It also
     * enables the code field, shows the instructions and closes the keyboard.
     */
    override fun showCodeEntry() {
        findViewById<TextView>(R.id.invalidCodeTextView)!!.makeInvisible()
        findViewById<EditText>(R.id.mobileNumTextView).setEnabled(false)
        findViewById<EditText>(R.id.verificationCodeEditText).setEnabled(true)
        findViewById<LinearLayout>(R.id.countryContainer).setOnClickListener(null)
        setSendingState(true)
        findViewById<TextView>(R.id.instructText)!!.show()
        findViewById<TextView>(R.id.supportText)!!.show()
        MediaUtils.hideKeyboard(this, findViewById<EditText>(R.id.mobileNumTextView))
    }

    /**
     * Unlike showResendButton, this shows the receive-code hint while it hides the instruction and
     * support texts.
     */
    override fun showResendState() {
        findViewById<TextView>(R.id.receiveCodeTextView)!!.show()
        findViewById<TextView>(R.id.instructText)!!.makeInvisible()
        findViewById<TextView>(R.id.supportText)!!.makeInvisible()
        findViewById<EditText>(R.id.mobileNumTextView).setEnabled(true)
        findViewById<LinearLayout>(R.id.countryContainer).setOnClickListener(this)
        findViewById<Button>(R.id.sendButton).text = getString(R.string.resend)
        setSendEnabled(true)
    }

    /**
     * Hides all three hint texts, unlocks the number and country inputs, and sets the button text
     * to Resend.
     */
    override fun showResendButton() {
        hideInstructions()
        findViewById<EditText>(R.id.mobileNumTextView).setEnabled(true)
        findViewById<LinearLayout>(R.id.countryContainer).setOnClickListener(this)
        findViewById<Button>(R.id.sendButton).text = getString(R.string.resend)
        setSendEnabled(true)
    }

    override fun showSendButton() {
        hideInstructions()
        findViewById<EditText>(R.id.mobileNumTextView).setEnabled(true)
        findViewById<LinearLayout>(R.id.countryContainer).setOnClickListener(this)
        findViewById<Button>(R.id.sendButton).text = getString(R.string.send)
        setSendEnabled(true)
    }

    /**
     * Hide all error hints .
     */
    fun hideErrorHints() {
        findViewById<TextView>(R.id.incompleteTextView)!!.makeInvisible()
        findViewById<TextView>(R.id.invalidCodeTextView)!!.makeInvisible()
    }

    fun hideInstructions() {
        findViewById<TextView>(R.id.receiveCodeTextView)!!.makeInvisible()
        findViewById<TextView>(R.id.instructText)!!.makeInvisible()
        findViewById<TextView>(R.id.supportText)!!.makeInvisible()
    }

    fun hideInvalidCode() {
        findViewById<TextView>(R.id.invalidCodeTextView)!!.makeInvisible()
    }

    override fun showEmptyCodeError() {
        // The empty-code message shares the invalid-code view, so it replaces any earlier error
        // text there.
        findViewById<TextView>(R.id.invalidCodeTextView).setText(R.string.error_empty_verification)
        findViewById<TextView>(R.id.invalidCodeTextView)!!.show()
        findViewById<TextView>(R.id.instructText)!!.makeInvisible()
        findViewById<TextView>(R.id.supportText)!!.makeInvisible()
    }

    /**
     * The picker opens with request code 506. Its result comes back through onActivityResult to
     * the presenter.
     */
    override fun openCountryPicker() {
        findViewById<ImageButton>(R.id.toolbarLeftButton)?.isEnabled = true
        startActivityForResult(Intent(this, CountryActivity::class.java), 506)
    }


    override fun getMobileNumberText(): String {
        return findViewById<EditText>(R.id.mobileNumTextView).text.toString()
    }

    /**
     * Trims leading and trailing characters at or below a space, control characters included, then
     * removes inner spaces. For example, " 12 34 " becomes "1234".
     */
    override fun getVerificationCode(): String {
        return findViewById<EditText>(R.id.verificationCodeEditText).text.toString().trim { it <= ' ' }.replace(" ", "")
    }

    /**
     * The caller receives RESULT_CANCELED, and finish runs the transition.
     */
    override fun cancelAndFinish() {
        transitionType = 2
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * The next screen is opened before the transition is applied, and the loading view is then
     * cleared.
     */
    override fun onVerificationSuccess() {
        transitionType = 3
        openSignupPersonalInformation(this)
        applyTransition()
        showEmpty()
    }

    override fun enableNextButton() {
        findViewById<Button>(R.id.buttonNext).isEnabled = true
    }

    override fun disableNextButton() {
        findViewById<Button>(R.id.buttonNext).isEnabled = false
    }

    override fun openHelp() {
        openWebPage(this, "https://support.example/help-app", getString(R.string.help_and_support))
    }

    /**
     * The Handler binds to the calling thread's looper, so this must be called from a thread that
     * has one, such as the main thread. The focus request runs 500 ms later.
     */
    override fun showKeyboardDelayed() {
        Handler().postDelayed ({
            findViewById<EditText>(R.id.verificationCodeEditText).focusAndShowKeyboard(this)
        }, 500)
    }

    /**
     * Both arguments are string resource ids, not text.
     */
    override fun setHintTexts(receiveCode: Int, instruct: Int) {
        findViewById<TextView>(R.id.receiveCodeTextView).setText(getString(receiveCode))
        findViewById<TextView>(R.id.instructText).setText(getString(instruct))
    }

    /**
     * Clearing first makes codeWatcher run twice, once with empty text and once with the code, so
     * the presenter's submit state ends up matching the new code.
     */
    override fun setVerificationCode(verificationCode: String) {
        findViewById<EditText>(R.id.verificationCodeEditText).setText("")
        findViewById<EditText>(R.id.verificationCodeEditText).setText(verificationCode)
    }

    /**
     * Only the first country in the list is used. A null or empty list does nothing, and a null
     * shortName is passed on as "".
     */
    override fun onCountriesLoaded(CountryCodes: List<CountryCode>?) {
        if (CountryCodes != null && CountryCodes.isNotEmpty()) {
            val defaultISO = CountryCodes.get(0).shortName
            presenter.loadCountryCode(defaultISO?:"")
        }
    }

    override fun setSendingState(enabled: Boolean) {
        findViewById<Button>(R.id.sendButton).isEnabled = false
        if (enabled)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.disabled_back_button)
        // The toolbar left button is disabled only when a code has already been typed.
        if (findViewById<EditText>(R.id.verificationCodeEditText).text.isNotEmpty())
            findViewById<ImageButton>(R.id.toolbarLeftButton)?.isEnabled = false
    }

    override fun setSendButtonText(text: String) {
        findViewById<Button>(R.id.sendButton).text = text
    }

    /**
     * Switches the region and formats the current number again under the new region's rules. The
     * left toolbar button is re-enabled only in flow types 1 and 2.
     */
    override fun onCountrySelected(code: String, name: String) {
        showEmpty()
        regionCode = code
        findViewById<FlagImageView>(R.id.flagView).setCountryCode(regionCode)
        findViewById<TextView>(R.id.countryCodeTextView).setText(name)
        formatPhoneNumber()
        if (presenter.flowType == 1 || presenter.flowType == 2)
            findViewById<ImageButton>(R.id.toolbarLeftButton)?.isEnabled = true
    }

    /**
     * Opens the forgot-password screen with the code and number. It then resets this screen to the
     * Send state, so coming back starts a fresh request.
     */
    override fun onVerificationCompleted(verificationCode: String, mobileNumberText: String) {
        transitionType = 3
        openForgotPassword(this, verificationCode, mobileNumberText)
        applyTransition()
        showEmpty()
        showSendButton()
    }

    override fun setSendEnabled(enabled: Boolean) {
        findViewById<Button>(R.id.sendButton).isEnabled = true
        if (enabled)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.back_icon_selector)
        findViewById<ImageButton>(R.id.toolbarLeftButton)?.isEnabled = true
    }

    /**
     * Picks the resend or send tap event, depending on which button was pressed. resendButtonEvent
     * is logged with no parameters whenever it is set, and the tap event is tagged Via_Sms. Then
     * phoneCall is cleared, the hints are hidden and a code is requested.
     */
    override fun logVerificationEvent(fromResend: Boolean) {
        var eventId: String?
        if (fromResend)
            eventId = presenter.resendTapEvent
        else
            eventId = presenter.sendTapEvent
        val resendEventId = presenter.resendButtonEvent
        if (resendEventId != null)
            EyesUpApplication.analytics?.logEvent(resendEventId, null)
        if (eventId != null) {
            val params = Bundle()
            params.putString("Via_Sms", "Yes")
            EyesUpApplication.analytics?.logEvent(eventId, params)
        }
        presenter.phoneCall = false
        hideOtpHints()
        presenter.requestCode()
    }

    /**
     * Closes the keyboard when a touch lands outside the focused EditText. Raw screen coordinates
     * are turned into parent coordinates. Example: the field sits at screen x 100 with left 20 and
     * right 220, and a touch at rawX 350 gives x = 350 + 20 - 100 = 270. That is greater than 220,
     * so the touch is outside.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        try {
            val view = currentFocus
            if (view != null && view is EditText) {
                val w = view
                val scrcoords = IntArray(2)
                w.getLocationOnScreen(scrcoords)
                val x = event.rawX + w.left - scrcoords[0]
                val y = event.rawY + w.top - scrcoords[1]

                if (x < w.left || x > w.right || y < w.top || y > w.bottom) {
                    MediaUtils.hideKeyboard(this, w)
                    w.clearFocus()
                }
            }
            return super.dispatchTouchEvent(event)
        } catch (e: Exception) {
            // Even when an exception occurs, the touch is still passed on, so the UI keeps
            // responding.
            return super.dispatchTouchEvent(event)
        }
    }

    /**
     * Unlocks the number field so it can be corrected, then shows the message in the
     * incomplete-number view.
     */
    override fun showIncompleteError(text: String?) {
        setMobileNumEnabled(true)
        findViewById<TextView>(R.id.incompleteTextView)!!.show()
        findViewById<TextView>(R.id.incompleteTextView).setText(text)
        setSendingState(true)
    }

    override fun setMobileNumEnabled(enabled: Boolean) {
        findViewById<EditText>(R.id.mobileNumTextView).setEnabled(enabled)

    }

    override fun setSteps(stepIndex: Int) {
        super.setSteps(stepIndex)
        // animationContainer is shown here, and showEmpty hides it again.
        findViewById<LinearLayout>(R.id.animationContainer).show()
    }

    /**
     * Uses the same error view as the code errors. The "already registered" message also disables
     * Send until the number is edited.
     */
    override fun showError3(errorText: String) {
        findViewById<TextView>(R.id.invalidCodeTextView).text = errorText
        findViewById<TextView>(R.id.invalidCodeTextView)!!.show()
        findViewById<TextView>(R.id.instructText)!!.makeInvisible()
        findViewById<TextView>(R.id.supportText)!!.makeInvisible()
        if (errorText == getString(R.string.error_mobile_number_already_registered))
            findViewById<Button>(R.id.sendButton).isEnabled = false
    }

    override fun setCodeEnabled(enabled: Boolean) {
        findViewById<EditText>(R.id.verificationCodeEditText).isEnabled = enabled
    }

    /**
     * Every finish call goes through applyTransition. onNumberChanged calls super.finish to skip
     * it.
     */
    override fun finish() {
        super.finish()
        applyTransition()
    }

    override fun showDialogError(msg: String) {
        try {
            // The dialog is shown only while isActivityActive(); errors while showing it are
            // swallowed.
            if (isActivityActive()) {
                findViewById<TextView>(R.id.invalidCodeTextView)!!.makeInvisible()
                // The dialog's buttons report to DialogCallbackListener, which ignores both.
                val confirmDialog = AlertDialogFragment.newTextInstance(msg, 1, "", true)
                confirmDialog.setCancelable(false)
                confirmDialog.setListener(DialogCallbackListener())
                confirmDialog.setCancelable(true)
                confirmDialog.show(supportFragmentManager, "error")
            }
        } catch (ie: Exception) {
            ie.printStackTrace()
        }

    }

    override fun setMobileNumber(number: String) {
        findViewById<EditText>(R.id.mobileNumTextView).setText(number)
    }

    /**
     * Returns RESULT_OK with the new number under "extra_mobile". super.finish bypasses the
     * override, so applyTransition is not called.
     */
    override fun onNumberChanged(mobile: String) {
        val successText = getString(R.string.mobile_change_success)
        showToastForced(this, successText)
        setResult(Activity.RESULT_OK, Intent().putExtra("extra_mobile", mobile))
        super.finish()
    }

    /**
     * bindListeners has already attached this watcher. TextView keeps its watchers in a list, so
     * adding it again without removing it makes it run twice per edit.
     */
    override fun registerMobileWatcher() {
        findViewById<EditText>(R.id.mobileNumTextView).addTextChangedListener(mobileNumWatcher)
    }

    override fun unregisterMobileWatcher() {
        findViewById<EditText>(R.id.mobileNumTextView).removeTextChangedListener(mobileNumWatcher)
    }

    /**
     * The activity is passed to CountryCodePresenter as its view before start runs.
     */
    override fun initCountryPresenter() {
        setSteps(R.string.app_name)
        countryPresenter = CountryCodePresenter(this, lifecycle)
        countryPresenter.start()
    }

    override fun showEmpty() {
        super.showEmpty()
        findViewById<LinearLayout>(R.id.animationContainer).hide()
    }

    override fun clearVerificationError() {
    }

    override fun clearMobileError() {
    }

    /**
     * Shows the settings toolbar instead of the main one and sends the left toolbar button's
     * clicks to onClick.
     */
    override fun showMobileInputState() {
        findViewById<TextView>(R.id.enterMobileNumberTextView).text = getString(R.string.signup_enter_mobile_number)
        findViewById<Button>(R.id.buttonNext).text = getString(R.string.confirm_)
        findViewById<Toolbar>(R.id.toolbarSettings).show()
        findViewById<Toolbar>(R.id.toolbar).hide()
        findViewById<ImageButton>(R.id.toolbarLeftButton).setOnClickListener (this)

    }

    /**
     * Like showMobileInputState, but with the change-number title and prompt.
     */
    override fun showChangeMobileState() {
        findViewById<TextView>(R.id.titleText).text = StringHelper.capitalizeWords(getString(R.string.mobile_number))
        findViewById<TextView>(R.id.enterMobileNumberTextView).text = getString(R.string.enter_new_mobile_number)
        findViewById<Toolbar>(R.id.toolbarSettings).show()
        findViewById<Toolbar>(R.id.toolbar).hide()
        findViewById<ImageButton>(R.id.toolbarLeftButton).setOnClickListener (this)

        findViewById<Button>(R.id.buttonNext).text = getString(R.string.confirm_)

    }

    /**
     * Forwards every result to the presenter, including the country picker's request code 506.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back is handled in flow types 1 and 2; in signup (flow 0) the key does nothing because super
     * is never called.
     */
    override fun onBackPressed() {
        if (presenter.flowType == 1 || presenter.flowType == 2) {
            presenter.onBackPressed()
        }
    }

    /**
     * The number is captured before the presenter handles the click. mobileNumWatcher can then
     * detect later edits.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        mobileNumber = findViewById<EditText>(R.id.mobileNumTextView).text.toString()
        presenter.onViewClicked(v.id)
    }

    /**
     * PhoneNumberUtil and the presenter must exist before bindListeners attaches the watchers that
     * use them. When EXTRA_ACTION is missing, the action type defaults to 1.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_mobile)
        phoneUtil = PhoneNumberUtil.createInstance(this)
        val extras = intent.extras
        if (extras != null) {
            fromAndroidHome = extras.getBoolean("extra_android_home")
        }
        val actionType = intent.getIntExtra("EXTRA_ACTION", 1)
        presenter = VerifyMobilePresenter(this, lifecycle, actionType)
        bindListeners()
        presenter.initTapEvents()
        findViewById<EditText>(R.id.mobileNumTextView).requestFocus()
    }

    /**
     * All three steps share one try block, so if an earlier step throws, the later ones are
     * skipped. unregisterReceiver throws when the receiver was never registered, for example after
     * the retriever failed, and that exception is ignored too.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            presenter.handler.removeMessages(9640)
            presenter.unregisterEventBus()
            unregisterReceiver(smsBroadcastReceiver)
        } catch (ignored: Exception) {

        }
    }

    /**
     * Unlike the hardware back key, the toolbar home button goes to the presenter in every flow
     * type.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                presenter.onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * When the server check has not run, an already known base URL marks it as checked; otherwise
     * the host list is refreshed.
     */
    override fun onResume() {
        super.onResume()
        if (ServerManager.state == ServerManager2.CheckState.NONE) {
            if (ServerManager.baseUrl != null) {
                ServerManager.state = ServerManager2.CheckState.CHECKED
            } else {
                ServerManager2.refreshHosts()
            }
        }
    }

    /**
     * MAIN_ORDERED delivers the event on the main thread through its queue, never inline from the
     * poster.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(o: TelemetryTag) {
        showConnected(findViewById(R.id.coordinatorParent) as CoordinatorLayout)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(o: TelemetryFlag) {
        // The disconnected banner shows only when the flag event has isEnabled false.
        if (!o.isEnabled)
            showDisconnected(findViewById(R.id.coordinatorParent) as CoordinatorLayout)
    }


    override fun onStart() {
        super.onStart()
        registerSmsReceiver()
        presenter.registerEventBus()
    }

    /**
     * On ACTION_UP, this schedules the tap analytics for whichever field was touched. The field's
     * enabled state is checked when the task runs 300 ms later, not at the touch. Returning false
     * lets the EditText handle the touch normally.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (v is EditText && event?.action == MotionEvent.ACTION_UP) {
            val finalV = v
            subscriptions.schedule(Void::class.java, Runnable {
                when (finalV.id) {
                    R.id.mobileNumTextView -> {
                        if (findViewById<EditText>(R.id.mobileNumTextView).isEnabled) {
                            val eventId = presenter.mobileNumberTapEvent
                            if (eventId != null)
                                EyesUpApplication.analytics?.logEvent(eventId, null)
                        }
                    }
                    R.id.verificationCodeEditText -> {
                        if (!findViewById<EditText>(R.id.verificationCodeEditText).isEnabled)
                            return@Runnable
                        val eventId = presenter.codeFieldTapEvent
                        if (eventId == null)
                            return@Runnable
                        EyesUpApplication.analytics?.logEvent(eventId, null)
                    }
                }
            }, 300, TimeUnit.MILLISECONDS)
        }
        return false
    }


    /**
     * Attaches every click, touch, text and editor-action listener. It must run after
     * setContentView, because each view is looked up by id.
     */
    override fun bindListeners() {
        findViewById<Button>(R.id.sendButton).setOnClickListener (this)
        findViewById<Button>(R.id.buttonNext).setOnClickListener (this)
        findViewById<LinearLayout>(R.id.countryContainer).setOnClickListener (this)
        findViewById<TextView>(R.id.supportText).setOnClickListener (this)
        findViewById<EditText>(R.id.mobileNumTextView).addTextChangedListener(mobileNumWatcher)
        findViewById<EditText>(R.id.mobileNumTextView).setOnTouchListener (this)
        findViewById<EditText>(R.id.verificationCodeEditText).addTextChangedListener(codeWatcher)
        findViewById<EditText>(R.id.verificationCodeEditText).setOnTouchListener (this)
        findViewById<EditText>(R.id.verificationCodeEditText).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // On Done, Next is clicked only if a code has been typed. Returning true consumes
                // every editor action, so the keyboard's default handling never runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (findViewById<EditText>(R.id.verificationCodeEditText).text.isNotEmpty())
                        findViewById<Button>(R.id.buttonNext)?.performClick()
                }
                return true
            }
        })

    }


}
