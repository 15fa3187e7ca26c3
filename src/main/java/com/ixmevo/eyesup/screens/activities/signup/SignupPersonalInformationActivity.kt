/*
 * Collects a new user's first name, last name and gender during signup, checks them, and hands
 * them to SignupPresenter2, which receives this activity as its PairInputView. Name input is
 * guarded in two layers. symbolsFilter rejects a disallowed character as it is typed. Each
 * TextWatcher strips a leading separator, or rolls back a multi-character insertion that contains
 * a disallowed character, and then re-checks whether Next may be enabled. Tapping Next
 * re-validates all three fields, normalizes the whitespace in both names and calls saveSignup.
 * Every validation failure is reported as an error dialog through setLevel.
 */
package com.ixmevo.eyesup.screens.activities.signup

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.dialogs.MessageDialogFragment
import com.ixmevo.eyesup.presenters.signup.SignupPresenter2
import com.ixmevo.eyesup.screens.views.PairInputView
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.StringHelper
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.openActivityClearingTask
import java.util.concurrent.TimeUnit

class SignupPersonalInformationActivity : BaseActivity(), View.OnClickListener, PairInputView {

    private lateinit var presenter: SignupPresenter2
    private var toolbar: Toolbar? = null

    /**
     * Set from the "extra_android_home" boolean extra; it stays false when the intent carries no
     * extras.
     */
    private var androidHomeExtra = false


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_personal_information)

        val intent = intent
        val extras = intent.extras

        if (extras != null) {
            androidHomeExtra = extras.getBoolean("extra_android_home")
        }

        // The activity is passed both as the context and as the PairInputView callback target.
        // loadSignupName is then asked for any stored name, which can come back through setNames.
        presenter = SignupPresenter2(this, this)
        presenter.loadSignupName()
    }

    override fun setupViews() {

        toolbar = findViewById(R.id.app_bar)
        setSupportActionBar(toolbar)


        // Gives the first-name field the initial focus so typing starts there.
        val first = findViewById<EditText>(R.id.firstNameEditText)
        first.requestFocus()

        val actionBar = supportActionBar

        if (actionBar != null) {
            actionBar.title = ""
            // Up navigation is switched off here, and onBackPressed is empty, so this screen
            // offers no built-in way back.
            actionBar.setDisplayHomeAsUpEnabled(false)
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setHomeAsUpIndicator(R.drawable.back_icon_selector)
        }

        val button = findViewById<Button>(R.id.buttonNext)
        button.setOnClickListener(this)


        val gender = findViewById<TextView>(R.id.infoGender)
        gender.setOnClickListener(this)

        val genderLayout = findViewById<FrameLayout>(R.id.genderLayout)
        genderLayout.setOnClickListener(this)


        val firstName = findViewById<EditText>(R.id.firstNameEditText)
        firstName.addTextChangedListener(firstNameWatcher)

        val lastName = findViewById<EditText>(R.id.lastNameEditText)
        lastName.addTextChangedListener(lastNameWatcher)


        val firstNameEdit = findViewById<EditText>(R.id.firstNameEditText)
        // Both name fields get the same symbol filter, a 60-character limit and no selection or
        // copy/paste menu, so the watchers below mostly see already-filtered text.
        applyNameFieldRestrictions(firstNameEdit)

        val lastNameEdit = findViewById<EditText>(R.id.lastNameEditText)
        applyNameFieldRestrictions(lastNameEdit)


        val firstNameEdit2 = findViewById<EditText>(R.id.firstNameEditText)
        firstNameEdit2.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {

                if (hasFocus)
                    // The first-name focus analytics event is posted through subscriptions with a
                    // 300 ms delay instead of being logged at once; losing focus schedules
                    // nothing.
                    subscriptions.schedule(Void::class.java, FirstNameFocusRunnable, 300, TimeUnit.MILLISECONDS)
            }
        }

        val lastNameEdit2 = findViewById<EditText>(R.id.lastNameEditText)
        lastNameEdit2.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {

                if (hasFocus)
                    subscriptions.schedule(Void::class.java, LastNameFocusRunnable, 300, TimeUnit.MILLISECONDS)
            }
        }

        val lastName2 = findViewById<EditText>(R.id.lastNameEditText)
        // Clicks on the last-name field run a listener that does nothing.
        lastName2.setOnClickListener(EmptyClickListener)


        val lastName3 = findViewById<EditText>(R.id.lastNameEditText)
        lastName3.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Pressing Done on the last-name keyboard acts like tapping Next. Returning false
                // still lets the default editor-action handling run.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val button = findViewById<Button>(R.id.buttonNext)
                    button?.performClick()
                    return false
                }
                return false
            }
        })

        // Gender starts as the male label, so the gender text is never empty unless something
        // replaces it later.
        setGenderText(R.string.signup_gender_male)
    }


    override fun setNames(strFirstName: String, strLastName: String) {

        val firstNameEdit = findViewById<EditText>(R.id.firstNameEditText)
        firstNameEdit.setText(strFirstName)

        // setText runs the field's input filters, so the stored text can end up shorter than
        // strFirstName, for example when it has more than 60 characters or contains a digit. A
        // cursor position past the end then throws, and that case is ignored.
        try {
            val firstNameEdit2 = findViewById<EditText>(R.id.firstNameEditText)
            firstNameEdit2.setSelection(strFirstName.length)
        } catch (e: IndexOutOfBoundsException) {
            //ignore
        }


        val lastNameEdit = findViewById<EditText>(R.id.lastNameEditText)
        lastNameEdit.setText(strLastName)
    }

    override fun setGenderText(stringRes: Int) {
        val genderEdittext = findViewById<TextView>(R.id.genderEditText)
        genderEdittext.text = getString(stringRes)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.toolbarLeftButton -> finish()

            // Shows an informational dialog about the gender question, only while the activity is
            // active. Any failure is printed and does not propagate.
            R.id.infoGender -> try {
                if (isActivityActive()) {
                    var newFragment: MessageDialogFragment =
                            MessageDialogFragment.newInstance(0, getString(R.string.signup_gender_info_title)
                                    , getString(R.string.signup_gender_info_message)
                                    , getString(R.string.dismiss)
                                    , "")

                    newFragment.show(supportFragmentManager, "announcement")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The presenter provides the listener for the three-option gender menu, so the
            // presenter handles the choice.
            R.id.genderLayout -> showGenderDialog(presenter.getGenderListener())

            R.id.buttonNext -> {
                val analytics = EyesUpApplication.analytics
                analytics?.logEvent("Ca_Full_Name_Capture_Tap_Next", null)

                val firstNameError = findViewById<TextView>(R.id.errorFirstName)
                // Errors from an earlier attempt are hidden before re-validating. Each failed
                // check below returns early with the same generic dialog.
                firstNameError.hide()

                val lastNameError = findViewById<TextView>(R.id.errorLastName)
                lastNameError.hide()

                val firstName = findViewById<EditText>(R.id.firstNameEditText)
                val fn = firstName.text.toString()

                // Names are checked after trimming, so input of only spaces counts as empty.
                if (TextUtils.isEmpty(fn.trim())) {
                    setLevel(R.string.signup_symbols_error)
                    return
                }

                val lastName = findViewById<EditText>(R.id.lastNameEditText)
                val ln = lastName.text.toString()

                if (TextUtils.isEmpty(ln.trim())) {
                    setLevel(R.string.signup_symbols_error)
                    return
                }

                val gender = findViewById<TextView>(R.id.genderEditText)
                val genderValue = gender.text.toString()

                if (TextUtils.isEmpty(genderValue)) {
                    setLevel(R.string.signup_symbols_error)
                    return
                }

                if (StringHelper.isNotBlank(firstName.text.toString())
                        && StringHelper.isNotBlank(lastName.text.toString())) {

                    // collapse runs of whitespace into a single space
                    val of = Regex("\\s+")
                    // Normalizes each name before saving. For example, "  Anna \t  Marie " trims
                    // to "Anna \t  Marie", the whitespace run becomes a single space giving "Anna
                    // Marie", and the final trim also drops any remaining control characters at or
                    // below ' '.
                    var fnTemp = fn.trim()
                    fnTemp = of.replace(fnTemp, " ")
                    var lnTemp = ln.trim()
                    lnTemp = of.replace(lnTemp, " ")

                    fnTemp = fnTemp.trim { it <= ' ' }
                    lnTemp = lnTemp.trim { it <= ' ' }

                    // The gender is saved as its displayed label text, not as an id.
                    presenter.saveSignup(fnTemp, lnTemp, gender.text.toString())
                    return
                }

                setLevel(R.string.signup_symbols_error)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Every toolbar item id is forwarded to the presenter, which decides about navigation; the
        // default handling still runs afterwards.
        presenter.onNavigationClick(item.itemId)
        return super.onOptionsItemSelected(item)
    }

    /**
     * Deliberately empty, so the hardware Back button does nothing on this screen.
     */
    override fun onBackPressed() {
    }

    /**
     * Tapping anywhere outside the focused EditText hides the keyboard and clears focus. The event
     * is still dispatched normally afterwards.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {

        try {
            val view = currentFocus
            if (view != null) {
                if (view is EditText) {
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    // rawX minus the view's on-screen left edge gives the x position inside the
                    // view; adding view.left converts it into the parent's coordinates, which left
                    // and right use. For example, with rawX=500, screen left 100 and view.left 40,
                    // x=440 is compared against left 40 and the right edge.
                    val x = ev.rawX + view.left - location[0]
                    val y = ev.rawY + view.top - location[1]

                    if (x < view.left || x > view.right || y < view.top || y > view.bottom) {
                        MediaUtils.hideKeyboard(this, view)
                        view.clearFocus()
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure in the hit test is only reported, so a touch is never lost because of
            // it.
            Crashlytics.logException(e)
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * level is a string resource id shown in an error dialog tagged "error". Nothing is shown when
     * the activity is not active.
     */
    override fun setLevel(level: Int) {

        try {
            if (isActivityActive()) {
                AlertDialogFragment.newInstance(level,
                        1, "", true).show(supportFragmentManager, "error")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun finish() {
        super.finish()
        // applyTransition runs after every finish, including the one triggered from navigateBack.
        applyTransition()
    }

    override fun navigateToEmailPassword() {
        // transitionType is set before applyTransition is called. openActivityClearingTask starts
        // the email/password step and clears the existing task.
        transitionType = 3
        openActivityClearingTask(this, SignupEmailPasswordActivity::class.java)
        applyTransition()
    }

    override fun navigateBack() {
        // transitionType must be set before finish(), because the overridden finish calls
        // applyTransition.
        transitionType = 2
        finish()
    }

    fun showGenderDialog(listener: BottomMenuFragment.ItemClickListener) {

        try {
            if (isActivityActive()) {

                // Offers male, female and neutral, titled with the signup gender label. A new
                // fragment is built on every tap.
                val newFragment = BottomMenuFragment.newInstance(intArrayOf(R.string.signup_gender_male, R.string.signup_gender_female, R.string.signup_gender_neutral), R.string.signup_gender)
                newFragment.setItemClickListener(listener)

                newFragment.show(supportFragmentManager, newFragment.getTag())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private object EmptyClickListener : View.OnClickListener {
        override fun onClick(p0: View?) {
        }
    }


    /**
     * Stateless singletons, so the delayed analytics tasks hold no reference to the activity.
     */
    private object FirstNameFocusRunnable : Runnable {
        override fun run() {
            val analytics = EyesUpApplication.analytics
            analytics?.logEvent("Ca_Full_Name_Capture_Tap_Fname_Field", null)
        }
    }

    private object LastNameFocusRunnable : Runnable {
        override fun run() {
            val analytics = EyesUpApplication.analytics
            analytics?.logEvent("Ca_Full_Name_Capture_Tap_Lname_Field", null)
        }
    }

    private inner class FirstNameWatcher : TextWatcher {

        /**
         * Holds the text as it was before the current edit, so a rejected multi-character
         * insertion can be rolled back.
         */
        private var previousText: String? = null

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            previousText = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            try {
                if (s != null) {
                    // A leading space, '.', '-' or ',' is cut off with setText, which re-enters
                    // this watcher. The check therefore repeats until the first character is
                    // acceptable: " .Ann" becomes ".Ann" and then "Ann", with an error dialog
                    // shown on each pass.
                    if (checkLeadingSeparator(s)) {
                        val firstNameEdit = findViewById<EditText>(R.id.firstNameEditText)
                        val firstNameEdit2 = findViewById<EditText>(R.id.firstNameEditText)
                        firstNameEdit.setText(firstNameEdit2.text.toString().substring(1))
                        setLevel(R.string.signup_firstchar_error)
                    } else if (count >= 2) {

                        for (index in 0..s.lastIndex) {
                            val ch = s[index]
                            val type = Character.getType(ch)
                            if (type == Character.SURROGATE.toInt() ||
                                    type == Character.OTHER_SYMBOL.toInt() ||
                                    type == Character.MATH_SYMBOL.toInt() ||
                                    type == Character.CURRENCY_SYMBOL.toInt() ||
                                    illegalSymbols.contains(ch)) {
                                setLevel(R.string.signup_symbols_error)
                                val firstNameEdit = findViewById<EditText>(R.id.firstNameEditText)
                                firstNameEdit.setText(previousText)
                                break
                            }
                        }
                    }
                }

                // The button state is read back from both fields after any correction above, so it
                // reflects the text actually kept.
                val str = findViewById<EditText>(R.id.firstNameEditText).text.toString().trim()

                val lastNameEdit = findViewById<EditText>(R.id.lastNameEditText)
                val ln = lastNameEdit.text.toString().trim()

                updateNextButton(str, ln)

                hideFirstNameError()

            } catch (e: Exception) {
                // Any failure during the checks clears the field and shows the generic error,
                // which leaves Next disabled on the next pass.
                setLevel(R.string.signup_symbols_error)

                val firstNameEdit = findViewById<EditText>(R.id.firstNameEditText)
                firstNameEdit.setText("")
            }

        }

        override fun afterTextChanged(s: Editable?) {

        }
    }

    private val firstNameWatcher = FirstNameWatcher()

    private inner class LastNameWatcher : TextWatcher {

        private var previousText: String? = null

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            previousText = s.toString()
        }

        // Works the same way as FirstNameWatcher.onTextChanged, but on the last-name field. It
        // also enables Next only when both trimmed names are non-empty.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            try {
                if (s != null) {
                    if (checkLeadingSeparator(s)) {
                        val firstNameEdit = findViewById<EditText>(R.id.lastNameEditText)
                        val firstNameEdit2 = findViewById<EditText>(R.id.lastNameEditText)
                        firstNameEdit.setText(firstNameEdit2.text.toString().substring(1))
                        setLevel(R.string.signup_firstchar_error)
                    } else if (count >= 2) {

                        for (index in 0..s.lastIndex) {
                            val ch = s[index]
                            val type = Character.getType(ch)
                            if (type == Character.SURROGATE.toInt() ||
                                    type == Character.OTHER_SYMBOL.toInt() ||
                                    type == Character.MATH_SYMBOL.toInt() ||
                                    type == Character.CURRENCY_SYMBOL.toInt() ||
                                    illegalSymbols.contains(ch)) {
                                setLevel(R.string.signup_symbols_error)
                                val firstNameEdit = findViewById<EditText>(R.id.lastNameEditText)
                                firstNameEdit.setText(previousText)
                                break
                            }
                        }
                    }
                }

                val firstNameEdit = findViewById<EditText>(R.id.firstNameEditText)
                val fn = firstNameEdit.text.toString().trim()

                val str = findViewById<EditText>(R.id.lastNameEditText).text.toString().trim()

                updateNextButton(fn, str)

                hideLastNameError()

            } catch (e: Exception) {
                setLevel(R.string.signup_symbols_error)
                val lastNameEdit = findViewById<EditText>(R.id.lastNameEditText)
                lastNameEdit.setText("")
            }

        }

        override fun afterTextChanged(s: Editable?) {

        }
    }

    private val lastNameWatcher = LastNameWatcher()

    private fun hideFirstNameError() {
        val errorFirstName = findViewById<TextView>(R.id.errorFirstName)
        errorFirstName.hide()

        val errorFirstNameEdit = findViewById<TextView>(R.id.errorFirstName)
        errorFirstNameEdit.text = ""
    }

    private fun hideLastNameError() {
        val errorLastName = findViewById<TextView>(R.id.errorLastName)
        errorLastName.hide()

        val errorLastNameTextView = findViewById<TextView>(R.id.errorLastName)
        errorLastNameTextView.text = ""
    }

    private fun updateNextButton(str: String, ln: String) {

        val button = findViewById<Button>(R.id.buttonNext)
        // Next is enabled only while both trimmed names are non-empty. The click handler still
        // re-validates, since gender is not checked here.
        button.isEnabled = !TextUtils.isEmpty(str) && !TextUtils.isEmpty(ln)
    }

    /**
     * Returns false for null or empty text. Otherwise it returns true only when the first
     * character is a space, '.', '-' or ','.
     */
    private fun checkLeadingSeparator(s: CharSequence?): Boolean {

        s?.isEmpty()?.let {
            if (it)
                return false

            return s.first() == ' ' ||
                    s.first() == '.' ||
                    s.first() == '-' ||
                    s.first() == ','
        }
        return false
    }

    /**
     * Returning false from onCreateActionMode stops the selection action mode (cut/copy/paste
     * menu) from starting on the name fields.
     */
    private class SelectionCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {

        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return false
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

    }

    /**
     * Characters the watchers reject inside a multi-character insertion. Digits count as
     * disallowed along with the punctuation.
     */
    private val illegalSymbols: String = "~#^|$%&*?,!@()><;_:\"'`/{}[]1234567890+=×÷\\"

    private val symbolsFilter: InputFilter = object : InputFilter {

        private val symbols: String = "~#^|$%&*?!@()><;_:\"'`,/{}[]1234567890+=×÷\\"

        // Examines only the last character of each insertion. A surrogate (half of an emoji pair)
        // or an other-symbol character drops the whole insertion. Any other match drops just that
        // last character, so a typed "5" becomes "". Returning null keeps the insertion unchanged.
        override fun filter(sources: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
            if (sources.length > 0) {
                val ch = sources[sources.length - 1]
                val type = Character.getType(ch)
                if (type == Character.SURROGATE.toInt() ||
                        type == Character.OTHER_SYMBOL.toInt() ||
                        type == Character.MATH_SYMBOL.toInt() ||
                        type == Character.CURRENCY_SYMBOL.toInt() ||
                        symbols.contains(ch)) {
                    setLevel(R.string.signup_symbols_error)
                    return when (type) {
                        Character.SURROGATE.toInt(),
                        Character.OTHER_SYMBOL.toInt() -> ""
                        else -> sources.subSequence(0, sources.length - 1).toString()
                    }
                }
            }
            return null
        }
    }

    private fun applyNameFieldRestrictions(textView: TextView) {
        textView.isLongClickable = false
        textView.setTextIsSelectable(false)
        // Assigning the filters array replaces any filters the field already had, so this pair is
        // the complete set.
        textView.filters = arrayOf(symbolsFilter, InputFilter.LengthFilter(60))
        textView.customSelectionActionModeCallback = SelectionCallback()
    }
}
