/*
 * Drives a mobile-number verification screen: it picks a default country, turns the typed number
 * into E.164 text, asks AuthFacade to send a code, runs a one-second countdown on a Handler and
 * submits the entered code for checking. VerifyMobileActivity is both the Android context and the
 * FormView, so every outcome goes back through view calls, and each async callback first checks
 * that the lifecycle is at least CREATED. flowType selects the variant: 0 uses a 30-second
 * countdown and stores the verified number, 2 reports a changed number, and other values complete
 * verification with the code. initTapEvents must run first, since it sets the analytics names and
 * detects the default region that formatMobileNumber parses against. The sendingCode and timedOut
 * flags are shared by the send, countdown, verify and back paths.
 */
package com.ixmevo.eyesup.presenters

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.widget.EditText
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.events.CodeReceivedEvent
import com.ixmevo.eyesup.models.data.CountryCode
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.repository.AuthFacade
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.activities.VerifyMobileActivity
import com.ixmevo.eyesup.screens.views.FormView
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Implements Handler.Callback so that the handler built on this instance delivers countdown ticks
 * to handleMessage.
 */
class VerifyMobilePresenter(val activity: VerifyMobileActivity,
                            val lifecycle: Lifecycle,
                            val flowType: Int) :
        Handler.Callback {

    companion object {
        /**
         * The what-value of countdown messages; removeMessages uses it to cancel queued ticks,
         * while handleMessage treats any message it gets as a tick.
         */
        private const val MSG_COUNTDOWN = 9640

    }

    /**
     * The String? event fields are analytics names filled by initTapEvents, all of them for
     * flowType 0 and a subset for 1; every logging site goes through ?.let, so a null name logs
     * nothing.
     */
    private var cancelTapEvent: String? = null
    private var nextTapEvent: String? = null
    private var viaSmsEvent: String? = null
    private var viaPhoneCallEvent: String? = null
    /**
     * Set when the countdown reaches zero and cleared only by clearTimedOut; while set, the send
     * button logs a verification event instead of requesting a code, and tapListener logs resend
     * events.
     */
    private var timedOut: Boolean = false
    /**
     * Chooses between the call and SMS hint texts; both SMS paths set it to false before
     * requesting a code.
     */
    var phoneCall: Boolean = false
    /**
     * True from sendCode until the send fails, the countdown ends or is stopped, or verification
     * succeeds; onBackPressed ignores presses while it is true.
     */
    private var sendingCode: Boolean = false
    private var countryTapEvent: String? = null
    var mobileNumberTapEvent: String? = null
        private set
    var codeFieldTapEvent: String? = null
        private set
    var sendButtonEvent: String? = null
        private set
    var resendButtonEvent: String? = null
        private set
    private var cancelButtonEvent: String? = null
    private var continueButtonEvent: String? = null
    var sendTapEvent: String? = null
        private set
    var resendTapEvent: String? = null
        private set

    /**
     * Built with this presenter as its callback, so delayed MSG_COUNTDOWN messages run
     * handleMessage on the thread that created the presenter.
     */
    val handler = Handler(this)
    /**
     * Default region passed to phoneUtil.parse; set by detectCountry or by cResultCallback after a
     * country is picked.
     */
    private var countryCode = ""
    /**
     * Always PLUS followed by the calling code when set by detectCountry; cResultCallback stores
     * the server's value with spaces removed.
     */
    private var countryDialCode = ""
    private val phoneUtil = PhoneNumberUtil.createInstance(activity)
    private val PLUS = "+"
    private val view: FormView = activity

    private val verificationRepository = AuthFacade()
    private val THIRTY_SECONDS = 30 * 1000
    private val ONE_MINUTE = 60 * 1000
    private val ONE_SECOND = 1000
    /**
     * Countdown length used by requestCode: 30000 ms for flowType 0 and 60000 ms for every other
     * flow.
     */
    private val timeoutMillis: Int
        get() = if (flowType != 0) ONE_MINUTE else THIRTY_SECONDS
    /**
     * Milliseconds left; handleMessage subtracts ONE_SECOND per tick and ends only on exactly 0,
     * so any start value must be a whole number of seconds.
     */
    private var remainingMillis = THIRTY_SECONDS
    /**
     * Last value returned by formatMobileNumber: E.164 text, "" when rejected, or null when the
     * field was blank; verifyCodeCallback hands it to the view.
     */
    private var formattedNumber: String? = ""
    private val invalidNumberMessage = activity.getString(R.string.error_invalid_number)
    private var pendingValue = ""
    /**
     * Leading two- or three-digit values accepted by the fallback in formatMobileNumber for the
     * matching region, compared as ints cut from the start of the space-stripped input.
     */
    private val vnPrefix = intArrayOf(20, 22, 25, 26, 27, 29, 32, 33, 34, 35, 36, 37, 38, 39, 52, 56, 58, 59, 672, 70, 76, 77, 78, 79, 81, 82, 83, 84, 85, 86, 87, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99)
    private val angoPrefix = intArrayOf(20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 31, 33, 34, 41, 48, 49, 51, 52, 54, 61, 64, 65, 72, 91, 92)
    private val mynmrPrefix = intArrayOf(925, 926, 93, 94, 943, 95, 96, 973, 977, 978, 979, 991, 996, 997)
    private val khmrPrefix = intArrayOf(39)
    /**
     * Compared case-sensitively with the region phoneUtil derives from the parsed number's calling
     * code.
     */
    private val vnCode = "VN"
    private val angoCode = "AO"
    private val mynmrCode = "MM"
    private val kenyaCode = "KE"
    private val laosCode = "LA"
    private val khmrCode = "KH"
    private val nigeriaCode = "NG"
    private val franceCode = "FR"
    private val koreaCode = "KR"
    private val japanCode = "JP"
    private val pinoyCode = "PH"
    private val ugandaCode = "UG"
    private val firstInstall = PreferenceStore.getBoolean(activity, "first_install", true)

    /**
     * Receives the country looked up by loadCountryCode; both methods do nothing once the
     * lifecycle is below CREATED, so a late reply never touches a destroyed view.
     */
    private val cResultCallback = object : Callbacks.ResultCallback<CountryCode> {
        override fun onResult(result: CountryCode?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (result != null) {
                    val prevCode = countryCode
                    val prevDialCode = countryDialCode

                    countryCode = result.shortName ?: ""
                    countryDialCode = result.callingCode?.replace(" ", "") ?: ""

                    // The typed number is cleared only when the region or dial code actually
                    // changes, so picking the same country again keeps what was typed.
                    if (countryCode != prevCode || countryDialCode != prevDialCode) {
                        val numTextView = activity.findViewById<EditText>(R.id.mobileNumTextView)
                        numTextView.setText("")
                    }
                    view.onCountrySelected(countryCode, countryDialCode)
                } else {
                    // A null result is handled like an error: the loading state is dropped and the
                    // generic message shown.
                    view.showEmpty()
                    view.setLevel(R.string.errorMessageSomethingWentWrong)
                }
            }
        }

        override fun onError2(error: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.showEmpty()

                view.setLevel(R.string.errorMessageSomethingWentWrong)
            }
        }
    }

    /**
     * Bottom-menu tap handler; for any item it first logs the resend or send button event, chosen
     * by timedOut, and only item 0 then goes on to send the code by SMS.
     */
    private val tapListener = BottomMenuFragment.ItemClickListener {
        val event: String?
        val mainEvent: String?

        if (timedOut) {
            event = resendTapEvent
            mainEvent = resendButtonEvent
            mainEvent?.let { EyesUpApplication.analytics?.logEvent(it, null) }

        } else {
            event = sendTapEvent
            mainEvent = sendButtonEvent
            mainEvent?.let { EyesUpApplication.analytics?.logEvent(it, null) }

        }

        // Item 0 repeats requestCodeBySms, except that the tap event is the resend or send one
        // picked by timedOut above; other indexes do nothing more.
        when (it) {
            0 -> {
                event?.let {
                    val params = Bundle()
                    params.putString("Via_Sms", "Yes")
                    EyesUpApplication.analytics?.logEvent(it, params)

                }
                phoneCall = false
                view.hideOtpHints()
                requestCode()
                view.showKeyboardDelayed()
            }
        }
    }

    /**
     * Handles the reply to requestVerification.
     */
    private val verifyCodeCallback = object : Callbacks.ResultCallback<String> {
        override fun onResult(result: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.showEmpty()

                sendingCode = false
                // Cancels the queued tick so the countdown stops once the code is accepted.
                handler.removeMessages(MSG_COUNTDOWN)
                when (flowType) {
                    0 -> {
                        // The verified number is stored encrypted under signup_mobile before the
                        // view is told of success.
                        PreferenceStore.putEncryptedString(activity, "signup_mobile", formattedNumber)
                        view.onVerificationSuccess()
                    }

                    2 -> {
                        // Flow 2 passes only the number; flows other than 0 and 2 also pass the
                        // code currently in the field.
                        view.onNumberChanged(formattedNumber!!)
                    }

                    else -> {
                        view.onVerificationCompleted(view.getVerificationCode(),
                                formattedNumber!!)
                    }
                }
            }

        }

        override fun onError2(error: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                // A non-null error is shown inline as a wrong code and logged; a null error is
                // shown as a dialog instead.
                if (error != null) {
                    EyesUpApplication.analytics?.logEvent("Ca_Mobile_Capture_Invalid_Code", null)
                    view.showError3(activity.getString(R.string.error_invalid_verification_code))
                } else
                    view.showDialogError(activity.getString(R.string.error_unable_to_change_mobile_number))

                // stopTimer cancels the countdown and shows the send or resend button; once the
                // countdown has reached 0 this step is skipped because the resend state is already
                // shown.
                if (remainingMillis > 0) {
                    stopTimer()
                }
                view.showEmpty()

            } }
    }

    /**
     * Handles the reply to sendCode: success starts the countdown, failure re-enables input and
     * shows an error.
     */
    private val sendCodeCallback = object : Callbacks.CompletionCallback {
        override fun onComplete() {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                sendingCode = true
                view.setHintTexts(if (phoneCall) R.string.no_call_received else R.string.no_sms_received, R.string.processing_code)

                view.showCodeEntry()
                // Shows the full count first: with remainingMillis at 30000 the button reads "30",
                // and the tick one second later changes it to "29".
                view.setSendButtonText((remainingMillis / ONE_SECOND).toString())
                handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, ONE_SECOND.toLong())
                view.showEmpty()
            }
        }

        override fun onError(error: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.showEmpty()

                // A null error falls back to the unable-to-send message.
                val e = error ?: activity.getString(R.string.error_unable_to_send_code)
                val rate = "Make sure you have a strong network"; //for checking error reach max

                // An error containing the rate text is shown as a maximum-OTP message and
                // re-enables both the number and the code fields; setSendEnabled(true) is called
                // only on the other branch.
                if (e.indexOf(rate) >= 0) {
                    view.showMessage("Maximum OTP request reached", error!!)
                    view.setMobileNumEnabled(true);
                    view.setCodeEnabled(true);
                } else {
                    val banned = "banned"
                    // Errors that mention banned, ignoring case, go to showMessage and leave an
                    // empty inline error.
                    val e2 = if (!TextUtils.isEmpty(error) && error!!.contains(banned, true)) {
                        view.showMessage("", error)
                        ""
                    } else
                        e
                    // An error equal to the rate_limit_exceeded resource replaces the inline text
                    // with error_rate_limit, even after the banned check has run.
                    val e3 = if (error == activity.getString(R.string.rate_limit_exceeded))
                        activity.getString(R.string.error_rate_limit)
                    else
                        e2

                    view.setSendEnabled(true)
                    view.showError3(e3)
                    view.setMobileNumEnabled(true);
                    view.showEmpty()

                }
                // Cleared on both error branches, so onBackPressed can close the screen again.
                sendingCode = false



            }

        }

    }

    /**
     * Passes number, mobile, code and flowType to resetPassword; when mobile is null or empty
     * nothing is sent and verifyCodeCallback is never called.
     */
    private fun requestVerification(number: String?, mobile: String?, code: String?) {
        if (!TextUtils.isEmpty(mobile)) {
            verificationRepository.resetPassword(number, mobile, code, flowType, verifyCodeCallback)
        }
    }

    /**
     * Sets the sending state and sendingCode before calling verifyPasswordReset, so the back
     * button is ignored until sendCodeCallback answers.
     */
    private fun sendCode(mobile: String) {
        if (!TextUtils.isEmpty(mobile)) {
            view.setSendingState(true)
            sendingCode = true
            view.setSteps(R.string.app_name)
            verificationRepository.verifyPasswordReset(mobile, flowType, sendCodeCallback)
        }
    }

    /**
     * Returns null for a blank field and "" for input that fails to parse or is rejected; callers
     * test the result with TextUtils.isEmpty. The local formattedNumber shadows the field, which
     * callers then set from the return value. With forSending true, a number accepted by the
     * library is also written back to the field as its national part.
     */
    private fun formatMobileNumber(forSending: Boolean): String? {

        val str = view.getMobileNumberText()
        // Every space is removed, so "91 234 5678" becomes "912345678" before parsing and before
        // the length checks below.
        val str2 = str!!.trim().replace(" ".toRegex(), "")
        if (TextUtils.isEmpty(str2)) {
            return null
        }
        var formattedNumber = ""
        try {
            val number = phoneUtil.parse(str2, countryCode)
            // Example: input starting with "+84" gives region VN whatever countryCode is selected.
            var region = phoneUtil.getRegionCodeForCountryCode(number.countryCode)

            // This is the first of three acceptance paths. The number is accepted when phoneUtil.getNumberType
            // gives MOBILE or FIXED_LINE_OR_MOBILE and the region matches the selected country.
            // Otherwise it is accepted when phoneUtil.isValidNumber holds. Otherwise the prefix table below is
            // used.
            if ((phoneUtil.getNumberType(number) == PhoneNumberUtil.PhoneNumberType.MOBILE
                            || phoneUtil.getNumberType(number) == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)
                    && region.equals(countryCode, ignoreCase = true)) {
                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)

            } else if (phoneUtil.isValidNumber(number)) {
                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)

            } else {
                // Numbers the library rejects are checked against per-country prefixes and lengths
                // and returned without touching the input field.
                if (str2.length >= 2) {
                    // These checks key on the region returned by phoneUtil.getRegionCodeForCountryCode for the parsed
                    // number, not on the selected countryCode, and compare it case-sensitively.
                    // Every branch tests exact lengths of the space-stripped input, and anything
                    // that fails leaves formattedNumber as "", which callers treat as invalid.
                    when {
                        region == vnCode -> {
                            if (str2.length >= 3) {
                                // Example: "912345678" starts with 91, which is in vnPrefix, and
                                // has nine characters, so it is formatted; the three-digit start
                                // is tried against the same list.
                                val areaCode = str2.substring(0, 2).toInt()
                                val areaCode2 = str2.substring(0, 3).toInt()
                                if (areaCode in vnPrefix || areaCode2 in vnPrefix) {
                                    if (str2.length == 9)
                                        formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                }
                            }
                        }
                        region == angoCode -> {
                            // Needs a listed two-digit start and exactly nine characters.
                            val areaCode = str2.substring(0, 2)
                            if (areaCode.toInt() in angoPrefix) {
                                if (str2.length == 9)
                                    formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)

                            }
                        }
                        // Two checks run one after the other, first on a three-digit start with
                        // lengths per prefix, then on a two-digit start; either may set
                        // formattedNumber, so a number passes if it fits either rule.
                        region == mynmrCode -> {
                            if (str2.length >= 3) {
                                val areaCode = str2.substring(0, 3)
                                if (areaCode.toInt() in mynmrPrefix) {

                                    when {
                                        areaCode.toInt() == 926 -> {
                                            if (str2.length == 8)
                                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                        }
                                        areaCode.toInt() == 925 -> {
                                            if (str2.length == 8 || str2.length == 9)
                                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                        }
                                        areaCode.toInt() == 943 -> {
                                            if (str2.length == 8)
                                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                        }
                                        areaCode.toInt() == 973 -> {
                                            if (str2.length == 8 || str2.length == 10)
                                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                        }
                                        areaCode.toInt() == 977 -> {
                                            if (str2.length == 9)
                                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                        }
                                        areaCode.toInt() == 978 -> {
                                            if (str2.length == 8 || str2.length == 9)
                                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                        }
                                        areaCode.toInt() == 979 -> {
                                            if (str2.length == 8 || str2.length == 9)
                                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                        }
                                        areaCode.toInt() == 991 -> {
                                            if (str2.length == 8 || str2.length == 10)
                                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                        }
                                        areaCode.toInt() == 996 -> {
                                            if (str2.length == 8 || str2.length == 9)
                                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                        }
                                        areaCode.toInt() == 997 -> {
                                            if (str2.length == 8 || str2.length == 9)
                                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                        }
                                    }

                                }
                            }
                            // Runs even when the three-digit check failed. Example: "951234567"
                            // misses at 951 but matches 95 here with nine characters, so it is
                            // accepted.
                            val areaCode = str2.substring(0, 2)
                            if (areaCode.toInt() in mynmrPrefix) {
                                when {
                                    areaCode.toInt() == 93 ->
                                        if (str2.length == 9)
                                            formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                    areaCode.toInt() == 94 ->
                                        if (str2.length == 8 || str2.length == 10)
                                            formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                    areaCode.toInt() == 95 ->
                                        if (str2.length == 8 || str2.length == 9 || str2.length == 10)
                                            formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                    areaCode.toInt() == 96 ->
                                        if (str2.length == 10)
                                            formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                                }
                            }
                        }
                        region == kenyaCode -> {
                            // Kenya, the Philippines and Uganda accept only one exact length each,
                            // with no prefix check.
                            if (str2.length == 10)
                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                        }
                        region == laosCode -> {
                            if (str2.length == 8 ||
                                    str2.length == 9) {
                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)

                            } else if (str2.length == 10) {
                                // A ten-character number passes only when it starts with 20, such
                                // as "2012345678"; eight or nine characters pass with any start.
                                val code = str2.substring(0, 2)
                                if (code.toInt() == 20) {
                                    formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)

                                }

                            }
                        }
                        region == khmrCode -> {
                            // Example: "391234567" starts with 39 and has nine characters, so it
                            // passes.
                            val areaCode = str2.substring(0, 2).toInt()
                            if (str2.length == 9 && areaCode in khmrPrefix)
                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                        }
                        region == nigeriaCode -> {
                            if (str2.length == 8 || str2.length == 9 || str2.length == 10)
                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                        }
                        region == franceCode -> {
                            // Only a leading 700 is checked; no length rule applies here.
                            if (str2.length >= 3) {
                                val areaCode = str2.substring(0, 3)
                                if (areaCode.toInt() == 700)
                                    formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                            }
                        }
                        region == koreaCode -> {
                            if (str2.length == 8 || str2.length == 9 || str2.length == 10)
                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                        }
                        region == japanCode -> {
                            if (str2.length == 9 || str2.length == 10 || str2.length == 11)
                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                        }
                        region == pinoyCode -> {
                            if (str2.length == 10)
                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                        }
                        region == ugandaCode -> {
                            if (str2.length == 8)
                                formattedNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164)
                        }
                    }
                }
                // Fallback results return here, so the input field is never rewritten for them,
                // whatever forSending is.
                return formattedNumber
            }

            if (forSending) {
                // Show the national part of the number in the input field; Myanmar numbers starting
                // with 95 get the prefix doubled.
                val fullNumber = StringBuilder()

                try {
                    // The length test on formattedNumber keeps substring(0, 3) in range. Example:
                    // "+95" followed by R becomes "+9595" followed by R, and the field shows "95"
                    // followed by R.
                    if (region == mynmrCode && str2.length >= 9 && formattedNumber.length >= 3) {
                        val areaCode = str2.substring(0, 2)
                        if (areaCode.toInt() == 95) {
                            fullNumber.append(formattedNumber.substring(0, 3))
                            fullNumber.append("95")
                            fullNumber.append(formattedNumber.substring(3, formattedNumber.length))
                            formattedNumber = fullNumber.toString()

                            try {
                                view.setMobileNumber(fullNumber.substring(3))
                            } catch (e: NumberParseException) {
                                e.printStackTrace()
                            }

                        } else {
                            // The field gets formattedNumber with the text "+" followed by
                            // number.countryCode removed.
                            view.setMobileNumber(formattedNumber.replace(PLUS + number.countryCode, ""))
                        }
                    } else {
                        // Example: with calling code 84, "+84912345678" leaves "912345678" in the
                        // field.
                        view.setMobileNumber(formattedNumber.replace(PLUS + number.countryCode, ""))
                    }
                } catch (e: NumberParseException) {
                    e.printStackTrace()
                    return formattedNumber
                }
            }


        } catch (ex: NumberParseException) {
            ex.printStackTrace()
        }


        // Still "" when parse threw, since the local starts empty.
        return formattedNumber
    }

    /**
     * Picks the default region from the SIM country, then the network country, then the device
     * locale, upper-casing the first two.
     */
    private fun detectCountry() {
        val telephonyManager = activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var code = telephonyManager.simCountryIso?.toUpperCase()
        if (!TextUtils.isEmpty(code)) {
            code = telephonyManager.simCountryIso?.toUpperCase()
        } else {
            code = telephonyManager.networkCountryIso?.toUpperCase()
        }
        if (code == null || code.isEmpty()) {
            code = activity.resources.configuration.locale.country
        }

        countryCode = code ?: ""
        // countryDialCode always starts with PLUS and so is never empty; only an empty countryCode
        // leads to initCountryPresenter.
        countryDialCode = PLUS + phoneUtil.getCountryCodeForRegion(countryCode).toString()
        if (countryCode.isNotEmpty() && countryDialCode.isNotEmpty()) {
            view.onCountrySelected(countryCode, countryDialCode)
        } else {
            view.initCountryPresenter()
        }
    }

    /**
     * Cancels queued ticks without resetting remainingMillis, clears sendingCode, and shows the
     * resend button if a countdown already expired, otherwise the send button.
     */
    private fun stopTimer() {
        handler.removeMessages(MSG_COUNTDOWN)
        sendingCode = false
        if (timedOut)
            view.showResendButton()
        else view.showSendButton()
    }

    fun onViewClicked(id: Int) {
        when (id) {
            R.id.countryContainer -> {
                countryTapEvent?.let { EyesUpApplication.analytics?.logEvent(it, null) }
                view.openCountryPicker()
            }

            R.id.buttonNext ->  {
                continueButtonEvent?.let { EyesUpApplication.analytics?.logEvent(it, null) }

                nextTapEvent?.let { EyesUpApplication.analytics?.logEvent(it, null) }
                submitCode() }

            // The number field is disabled first; an invalid number shows the incomplete error
            // without enabling it again.
            R.id.sendButton -> {
                view.setMobileNumEnabled(false)
                // requestCode, reached through requestCodeBySms, overwrites this value with
                // timeoutMillis, and formats the number again with forSending true.
                remainingMillis = THIRTY_SECONDS
                formattedNumber = formatMobileNumber(true)
                if (!TextUtils.isEmpty(formattedNumber)) {
                    // After a timeout this button only logs a verification event through the view;
                    // clearTimedOut has to run before it requests a code again.
                    if (timedOut) {
                        view.logVerificationEvent(timedOut)
                    } else requestCodeBySms()
                } else view.showIncompleteError(invalidNumberMessage)
            }

            R.id.toolbarLeftButton -> onBackPressed()
            R.id.supportText -> view.openHelp()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request code 506 with RESULT_OK and data is handled; the callingCode extra is
        // passed on as the lookup key.
        if (requestCode == 506 &&
                resultCode == Activity.RESULT_OK && data != null) {
            val shortname = data.getStringExtra("callingCode")
            loadCountryCode(shortname)
        }
    }

    /**
     * The lookup is asynchronous and its answer arrives in cResultCallback.
     */
    fun loadCountryCode(shortname: String) {
        ServerRepository.findCountryCode(shortname, cResultCallback)
    }

    /**
     * The next button is enabled only while both the number and the code are non-empty.
     */
    fun updateSubmitState(mobileNumber: String, code: String) {
        if (mobileNumber.isNotEmpty() && code.isNotEmpty()) {
            view.enableNextButton()

        } else view.disableNextButton()
    }

    fun updateSendEnabled(mobileNumber: String) {
        if (mobileNumber.isEmpty())
            view.setSendingState(false)
        else view.setSendEnabled(false)
    }

    /**
     * Example with 30000 ms: each tick subtracts 1000 and shows the seconds left; on the thirtieth
     * tick it reaches 0, sets timedOut, shows the resend state and clears sendingCode. Returning
     * true marks the message as handled.
     */
    override fun handleMessage(msg: Message?): Boolean {
        remainingMillis -= ONE_SECOND
        if (remainingMillis == 0) {
            timedOut = true
            view.setHintTexts(if (phoneCall) R.string.no_call_received else R.string.no_sms_received, R.string.processing_code)
            view.showResendState()
            sendingCode = false

            // Drops any tick still queued, so no later tick pushes remainingMillis below 0, where
            // the == 0 test would never match again.
            handler.removeMessages(MSG_COUNTDOWN)
        } else {
            view.setSendButtonText((remainingMillis / ONE_SECOND).toString())
            handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, ONE_SECOND.toLong())
        }
        return true
    }

    /**
     * Fills the analytics names for flowType 0 or 1, switches the view into the flow's state, then
     * detects the default country; flowType 2 leaves every event name null.
     */
    fun initTapEvents() {
        when (flowType) {
            0 -> {
                countryTapEvent = "Ca_Mobile_Capture_Tap_Country_Code"
                mobileNumberTapEvent = "Ca_Mobile_Capture_Tap_Mobile_Number"
                codeFieldTapEvent = "Create_Account_Tap_Code_Field"
                sendButtonEvent = "Create_Account_Tap_Send_Button"
                cancelButtonEvent = "Create_Account_Tap_Cancel_Button"
                continueButtonEvent = "Create_Account_Tap_Continue_Button"
                resendButtonEvent = "Create_Account_Tap_Resend_Button"

                sendTapEvent = "Ca_Mobile_Capture_Tap_Send"
                resendTapEvent = "Ca_Mobile_Capture_Tap_Resend"
                cancelTapEvent = "Ca_Mobile_Capture_Tap_Cancel"
                nextTapEvent = "Ca_Mobile_Capture_Tap_Next"
                viaSmsEvent = "Via_Sms"
                viaPhoneCallEvent = "Via_Phone_Call"

                view.showSignupState()
            }
            1 -> {
                countryTapEvent = "Forgot_Password_Tap_Country_Code"
                mobileNumberTapEvent = "Forgot_Password_Tap_Mobile_Number_Field"
                codeFieldTapEvent = "Forgot_Password_Tap_Code_Field"
                sendButtonEvent = "Forgot_Password_Tap_Send_Button"
                resendButtonEvent = "Forgot_Password_Tap_Resend_Button"
                view.showMobileInputState()
            }
            2 -> view.showChangeMobileState()
        }
        detectCountry()

    }

    /**
     * Lets the send button request a code again and makes tapListener log send rather than resend
     * events.
     */
    fun clearTimedOut() {
        timedOut = false
    }

    fun onBackPressed() {
        // Presses are ignored while a code is being sent or counted down; flowType values other
        // than 0, 1 and 2 do nothing.
        if (!sendingCode) {
            when (flowType) {
                0, 1 ->
                    view.closeScreen()

                2 ->
                    view.cancelAndFinish()
            }
        }
    }

    /**
     * Checks the number, then the code, before calling requestVerification; the mobile watcher is
     * detached while the number is re-read and registered again right after.
     */
    fun submitCode() {
        view.unregisterMobileWatcher()
        formattedNumber = formatMobileNumber(false)
        view.registerMobileWatcher()

        val code = view.getVerificationCode()

        if (TextUtils.isEmpty(formattedNumber)) {
            view.showIncompleteError(invalidNumberMessage)
        } else if (!TextUtils.isEmpty(code)) {
            // Example: a code of "123" is rejected as too short, while "1234" is sent.
            if (code!!.length < 4) {
                view.showError3(activity.getString(R.string.error_invalid_verification_code))
                return
            }
            val forgotPwdMobile: String?
            if (flowType == 2) {
                view.setSteps(R.string.app_name)
                val currentUser = UserFacade.getCurrentUser()
                forgotPwdMobile = currentUser?.phone
            } else {
                view.setSteps(R.string.app_name)
                forgotPwdMobile = ""
            }
            requestVerification(forgotPwdMobile, formattedNumber, code)
            return

        } else
            view.showEmptyCodeError()
        // Reached only on the invalid-number and empty-code paths, since the short-code and send
        // paths return earlier.
        view.setMobileNumEnabled(true);
    }


    /**
     * Resets the countdown to timeoutMillis, rewrites the field and sends the number; an invalid
     * number shows the incomplete error and starts no countdown.
     */
    fun requestCode() {
        remainingMillis = timeoutMillis
        formattedNumber = formatMobileNumber(true)
        if (!TextUtils.isEmpty(formattedNumber))
            sendCode(formattedNumber!!)
        else view.showIncompleteError(invalidNumberMessage)
    }


    /**
     * Logs the send tap with Via_Sms set to Yes, switches to SMS hints, requests the code and
     * raises the keyboard.
     */
    fun requestCodeBySms() {

        val event = sendTapEvent
        event?.let {
            val params = Bundle()
            params.putString("Via_Sms", "Yes")
            EyesUpApplication.analytics?.logEvent(it, params)

        }
        phoneCall = false
        view.hideOtpHints()
        requestCode()
        view.showKeyboardDelayed()

    }


    fun registerEventBus() {
        // Skips registration when already registered, since EventBus rejects a second register
        // call for the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    /**
     * Runs on the main thread while registered; the received code is put in the field and
     * submitted at once, with the same checks as a tap on next.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSmsCodeEvent(event: CodeReceivedEvent?) {


        if (event != null) {
            view.setVerificationCode(event.code)
            submitCode()
        }

    }

    fun unregisterEventBus() {
        // Does nothing when the presenter is not registered.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }


}
