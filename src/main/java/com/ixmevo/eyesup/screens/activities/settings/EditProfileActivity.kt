/*
 * Lets the user edit their profile: first and last name, an id field, gender, an about text and a
 * three-column photo grid. Input filters and text watchers strip disallowed characters as they are
 * typed, and after each change they pass every field's current value to the view model's
 * clearFieldErrors. The view model's LiveData streams fill the fields, toggle the error labels,
 * show the loading overlay and close the screen once saving ends. Done and Back both gather the
 * trimmed field values and call updateProfile, unless the loading overlay is visible. A new photo
 * goes from the camera or gallery to a crop screen and then to viewModel.addPhoto. onResume
 * attaches a keyboard layout listener and registers with EventBus for socket events, and onPause
 * undoes both.
 */
package com.ixmevo.eyesup.screens.activities.settings

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.support.text.emoji.widget.EmojiAppCompatTextView
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.customviews.EyesUpGridLayoutManager
import com.ixmevo.eyesup.customviews.SpacingItemDecoration
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment.ItemClickListener
import com.ixmevo.eyesup.customviews.social.MentionsEditText
import com.ixmevo.eyesup.customviews.social.RichEditorView
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.models.data.Photo
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.profile.photos.PhotoTouchCallback
import com.ixmevo.eyesup.profile.photos.ProfileImageAdapter
import com.ixmevo.eyesup.screens.activities.MediaGalleryActivity
import com.ixmevo.eyesup.screens.activities.PostActivity
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.PermissionHelper
import com.ixmevo.eyesup.utils.StringHelper
import com.ixmevo.eyesup.utils.format.setGoneIf
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.setInvisibleIf
import com.ixmevo.eyesup.utils.format.isVisible
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.openImageCrop
import com.ixmevo.eyesup.utils.format.openProfileMediaGallery
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.showToast
import com.ixmevo.eyesup.utils.format.showToastForced
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.viewmodels.EditProfileViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onTouch

/**
 * The activity is itself the TextWatcher for the id field; onCreate registers it on eyesUpIdEdit,
 * and only its onTextChanged has a body.
 */
class EditProfileActivity : BaseActivity(), TextWatcher {

    /**
     * Assigned in onCreate and null before that, so every use goes through a safe call.
     */
    var viewModel: EditProfileViewModel? = null
        private set

    /**
     * Built at the end of onCreate by setupPhotoRecycler. Besides the photo list it holds
     * photoPath, the target of a pending camera capture, which is saved and restored across
     * recreation.
     */
    var photoAdapter: ProfileImageAdapter? = null
        private set
    var keyboardVisible = false
    /**
     * The last id value received from the view model. Done and Back send it in place of an id
     * field that trims to empty; for example, a field holding only spaces sends this value.
     */
    var defaultEyesUpId = ""

    /**
     * Treats the keyboard as open when the part of the root view below the visible display frame
     * is more than 15% of the root height. For example, with a 2000px root and r.bottom at 1200,
     * the keypad height is 800, above the 300 threshold.
     */
    private val keyboardListener: ViewTreeObserver.OnGlobalLayoutListener =
        object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                this@EditProfileActivity.findViewById<RelativeLayout>(R.id.contentView)
                    .getWindowVisibleDisplayFrame(r)
                val screenHeight =
                    this@EditProfileActivity.findViewById<RelativeLayout>(R.id.contentView)
                        .rootView.height
                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                val keypadHeight = screenHeight - r.bottom
                if (keypadHeight > screenHeight * 0.15) {
                    // Acts only while the about field's inner edit text has focus; focus on any
                    // other field leaves keyboardVisible false.
                    if (findViewById<RichEditorView>(R.id.aboutEdit)
                            .findViewById<MentionsEditText>(R.id.captionEditText)
                            .isFocused
                    ) {
                        // keyboard is opened
                        if (!keyboardVisible) {
                            // Scrolls down by the about container's own height, relative to the
                            // current scroll position, so the about box moves up above the
                            // keyboard.
                            this@EditProfileActivity.findViewById<ScrollView>(R.id.scrollView)
                                .smoothScrollBy(
                                    0,
                                    this@EditProfileActivity.findViewById<LinearLayout>(R.id.aboutTextContainer).height
                                )
                        }
                        // keyboardVisible is set once the scroll has run, so later layout passes
                        // do not scroll again while the keyboard is up and the about field has focus.
                        keyboardVisible = true
                        if (resources.configuration.smallestScreenWidthDp == 320) {
                            keyboardVisible = true
                        }
                        return
                    }
                }
                // keyboard is closed or the about field is not focused
                keyboardVisible = false
            }
        }

    /**
     * Used on the name fields. It looks only at the last character of the inserted text. Returning
     * null keeps the insertion as typed, and returning a string replaces it.
     */
    private val symbolFilter: InputFilter = object : InputFilter {
        private val symbols = "~#^|$%&*?,!@()><;_:\"'`/{}[]1234567890+=×÷\\"

        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            if (source.isNotEmpty()) {
                val lastChar = source[source.length - 1]
                val charType = Character.getType(lastChar)
                val isSurrogateOrOtherSymbol =
                    charType == Character.SURROGATE.toInt() || charType == Character.OTHER_SYMBOL.toInt()
                val isMathOrCurrencySymbol =
                    charType == Character.MATH_SYMBOL.toInt() || charType == Character.CURRENCY_SYMBOL.toInt()
                when {
                    // Emoji arrive as surrogate pairs, so the last char is a surrogate and the
                    // whole insertion is dropped, not only its last char.
                    isSurrogateOrOtherSymbol -> {
                        setLevel(R.string.signup_symbols_error)
                        return ""
                    }
                    // Keeps everything but the last char; a pasted "ab+" becomes "ab", because '+'
                    // is a math symbol.
                    isMathOrCurrencySymbol -> {
                        setLevel(R.string.signup_symbols_error)
                        return source.subSequence(0, source.length - 1).toString()
                    }
                    // The explicit list also rejects digits and ASCII punctuation that the
                    // category checks above do not cover.
                    symbols.contains(lastChar) -> {
                        setLevel(R.string.signup_symbols_error)
                        return source.subSequence(0, source.length - 1).toString()
                    }
                    else ->
                        return null
                }
            } else {
                return null
            }
        }
    }

    /**
     * Used on the id field. It allows only lowercase ASCII letters, digits, underscore and dot,
     * and checks only the last inserted char; an inserted "abC" becomes "ab" and shows the id
     * error.
     */
    private val eyesUpIdFilter: InputFilter = object : InputFilter {
        private val allowedChars = "abcdefghijklmnopqrstuvwxyz1234567890_."

        override fun filter(
            source: CharSequence,
            start: Int,
            end: Int,
            dest: Spanned,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            if (source.isNotEmpty()) {
                val lastChar = source[source.length - 1]
                val charType = Character.getType(lastChar)
                when {
                    !allowedChars.contains(lastChar) -> {
                        setLevel(R.string.eyesupid_error)
                        return source.subSequence(0, source.length - 1).toString()
                    }
                    else ->
                        return null
                }
            } else {
                return null
            }
        }

    }

    /**
     * Watches the first name field. previousText is captured before every change so that a
     * rejected multi-character insertion can be rolled back in full.
     */
    private val firstNameWatcher: TextWatcher = object : TextWatcher {
        private var previousText: String? = null
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            previousText = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            when {
                // Drops the first char of the field, so ".bob" becomes "bob". The setText call
                // fires this watcher again with the new text, and a second leading dot would be
                // removed as well.
                s != null && isInvalidLeadingChar(s) -> {
                    findViewById<EditText>(R.id.firstNameEdit).setText(
                        findViewById<EditText>(
                            R.id.firstNameEdit
                        ).text.toString().substring(1)
                    )
                    setLevel(R.string.signup_firstchar_error)
                }
                // Handles insertions of two or more chars at once, such as pastes or keyboard
                // suggestions, which symbolFilter checks only by their last char. The first bad
                // char anywhere in the text restores the text from before the change.
                s != null && count >= 2 -> {
                    for (i in s.indices) {
                        val charType = Character.getType(s[i])
                        if ((charType == Character.SURROGATE.toInt()
                                    || charType == Character.OTHER_SYMBOL.toInt()
                                    || charType == Character.MATH_SYMBOL.toInt()
                                    || charType == Character.CURRENCY_SYMBOL.toInt())
                            || "~#^|$%&*?,!@()><;_:\"'`/{}[]1234567890+=×÷".contains(s[i])
                        ) {
                            setLevel(R.string.signup_symbols_error)
                            findViewById<EditText>(R.id.firstNameEdit).setText(previousText)
                            break
                        }
                    }
                }
            }

            // Runs after every change, including the rollbacks above, so the view model can hide
            // error labels whose field is now valid.
            viewModel?.clearFieldErrors(
                findViewById<EditText>(R.id.firstNameEdit).text.toString(),
                findViewById<EditText>(R.id.lastNameEdit).text.toString(),
                findViewById<EditText>(R.id.eyesUpIdEdit).text.toString(),
                findViewById<TextView>(R.id.genderEdit).text.toString(),
                findViewById<RichEditorView>(R.id.aboutEdit).text.toString()
            )

        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * Same rules as firstNameWatcher, applied to the last name field.
     */
    private val lastNameWatcher: TextWatcher = object : TextWatcher {
        private var previousText: String? = null

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            previousText = s.toString()
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            when {
                s != null && isInvalidLeadingChar(s) -> {
                    findViewById<EditText>(R.id.lastNameEdit).setText(
                        findViewById<EditText>(
                            R.id.lastNameEdit
                        ).text.toString().substring(1)
                    )
                    setLevel(R.string.signup_firstchar_error)
                }
                s != null && count >= 2 -> {
                    for (i in s.indices) {
                        val charType = Character.getType(s[i])
                        if ((charType == Character.SURROGATE.toInt()
                                    || charType == Character.OTHER_SYMBOL.toInt()
                                    || charType == Character.MATH_SYMBOL.toInt()
                                    || charType == Character.CURRENCY_SYMBOL.toInt())
                            || "~#^|$%&*?,!@()><;_:\"'`/{}[]1234567890+=×÷".contains(s[i])
                        ) {
                            setLevel(R.string.signup_symbols_error)
                            findViewById<EditText>(R.id.lastNameEdit).setText(previousText)
                            break
                        }
                    }
                }
            }

            viewModel?.clearFieldErrors(
                findViewById<EditText>(R.id.firstNameEdit).text.toString(),
                findViewById<EditText>(R.id.lastNameEdit).text.toString(),
                findViewById<EditText>(R.id.eyesUpIdEdit).text.toString(),
                findViewById<TextView>(R.id.genderEdit).text.toString(),
                findViewById<RichEditorView>(R.id.aboutEdit).text.toString()
            )
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    /**
     * The about field has no character filtering. It only clears field errors and refreshes the
     * character counter.
     */
    private val aboutWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            viewModel?.clearFieldErrors(
                findViewById<EditText>(R.id.firstNameEdit).text.toString(),
                findViewById<EditText>(R.id.lastNameEdit).text.toString(),
                findViewById<EditText>(R.id.eyesUpIdEdit).text.toString(),
                findViewById<TextView>(R.id.genderEdit).text.toString(),
                findViewById<RichEditorView>(R.id.aboutEdit).text.toString()
            )
        }

        override fun afterTextChanged(s: Editable?) {
            // The counter shows the about text's current length in characters, formatted through
            // text_counter_format.
            findViewById<TextView>(R.id.aboutTextCounter).text =
                String.format(getString(R.string.text_counter_format), s.toString().length)
        }
    }

    /**
     * True when the text starts with a dot, hyphen, comma, space or underscore. Empty text is
     * never invalid here, so deleting everything does not trigger the leading-char error.
     */
    private fun isInvalidLeadingChar(s: CharSequence): Boolean {
        if (s.isEmpty()) {
            return false
        }
        val firstChar = s[0]
        val invalidLeadingChars = ".-, _"

        return invalidLeadingChars.contains(firstChar)
    }

    /**
     * Positions 0, 1 and 2 match the order of the labels passed to BottomMenuFragment in
     * showGenderPicker. Any other position leaves the gender text unchanged but still clears field
     * errors.
     */
    val genderPickerListener: ItemClickListener = object : ItemClickListener {
        override fun onItemClick(position: Int) {
            when (position) {
                0 -> {
                    val gender = findViewById<TextView>(R.id.genderEdit)
                    gender.text = this@EditProfileActivity.getString(R.string.signup_gender_male)
                }
                1 -> {
                    val gender = findViewById<TextView>(R.id.genderEdit)
                    gender.text = this@EditProfileActivity.getString(R.string.signup_gender_female)
                }
                2 -> {
                    val gender = findViewById<TextView>(R.id.genderEdit)
                    gender.text = this@EditProfileActivity.getString(R.string.signup_gender_neutral)
                }
            }
            viewModel?.clearFieldErrors(
                findViewById<EditText>(R.id.firstNameEdit).text.toString(),
                findViewById<EditText>(R.id.lastNameEdit).text.toString(),
                findViewById<EditText>(R.id.eyesUpIdEdit).text.toString(),
                findViewById<TextView>(R.id.genderEdit).text.toString(),
                findViewById<RichEditorView>(R.id.aboutEdit).text.toString()
            )
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside. OK finishes the activity and drops the
     * unsaved edits, and Cancel only closes the dialog so the user can try again. An exception
     * thrown while showing it is printed and not rethrown.
     */
    private fun showNoInternetDialog() {
        try {
            if (isActivityActive()) {
                val dialogFragment = AlertDialogFragment.newInstanceWithLabels(
                    R.string.edit_profile_no_internet, 1, R.string.ok, R.string.cancel,
                    PostActivity.TAG, false
                )
                dialogFragment.isCancelable = false
                dialogFragment.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        finish()
                    }

                    override fun onNegativeClick(tag: String) {
                        dialogFragment.dismissAllowingStateLoss()
                    }
                })
                dialogFragment.show(supportFragmentManager, MediaGalleryActivity.dialogTag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns off long-click and text selection, and installs an action mode callback whose
     * onCreateActionMode returns false, so no cut, copy or paste toolbar can start. Setting
     * filters replaces the field's earlier filters. Both branches cap the field at 60 chars, and
     * only the id branch also changes the input type.
     */
    private fun configureEditText(field: TextView, symbolFilter: Boolean) {
        field.isLongClickable = false
        field.setTextIsSelectable(false)
        if (symbolFilter) {
            field.filters =
                arrayOf(this.symbolFilter, InputFilter.LengthFilter(60))
        } else {
            field.filters = arrayOf(this.eyesUpIdFilter, InputFilter.LengthFilter(60))
            field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        }


        field.customSelectionActionModeCallback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                return false
            }

            override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                return false
            }

            override fun onDestroyActionMode(mode: ActionMode) {}
        }
    }

    /**
     * Every observer is bound to this activity's lifecycle, so none of them runs after it is
     * destroyed. A null view model means nothing is observed.
     */
    private fun observeViewModel(viewModel: EditProfileViewModel?) {
        if (viewModel == null) {
            return
        }

        // Emitted after a successful save. The saved user is broadcast as a FriendUpdateEvent, and
        // then the screen closes with RESULT_OK; the toast and finish happen even when the user is
        // null.
        viewModel.userEvent?.observe(this, object : Observer<User> {
            override fun onChanged(user: User?) {
                user?.let {
                    EventBus.getDefault().post(FriendUpdateEvent(it))
                }
                showToastForced(
                    this@EditProfileActivity, this@EditProfileActivity.getString
                        (R.string.profile_success)
                )
                setResult(Activity.RESULT_OK)
                finish()
            }
        })

        // A non-empty error is shown as a toast. A null or empty one is taken to mean no
        // connection and opens the dialog that offers to leave without saving.
        viewModel.errorEvent?.observe(this, object : Observer<String> {
            override fun onChanged(err: String?) {
                val animationContainer = findViewById<LinearLayout>(R.id.animationContainer)
                animationContainer.hide()
                if (!TextUtils.isEmpty(err)) {
                    showToast(this@EditProfileActivity, err!!)
                } else {
                    showNoInternetDialog()
                }
            }
        })

        // Like errorEvent, but an empty message falls back to the generic unable-to-save text and
        // offers no way to leave.
        viewModel.messageEvent?.observe(this, object : Observer<String> {
            override fun onChanged(message: String?) {
                val animationContainer = findViewById<LinearLayout>(R.id.animationContainer)
                animationContainer.hide()
                if (!TextUtils.isEmpty(message)) {
                    showToast(this@EditProfileActivity, message!!)
                } else {
                    showToast(
                        this@EditProfileActivity,
                        this@EditProfileActivity.getString(R.string.unable_to_save_profile)
                    )
                }
            }
        })

        // These setText calls fire the field watchers, so loading values from the view model also
        // runs clearFieldErrors and the leading-char checks.
        viewModel.firstName?.observe(this, object : Observer<String> {
            override fun onChanged(firstName: String?) {
                findViewById<EditText>(R.id.firstNameEdit).setText(firstName)
            }
        })

        viewModel.lastName?.observe(this, object : Observer<String> {
            override fun onChanged(lastName: String?) {
                findViewById<EditText>(R.id.lastNameEdit).setText(lastName)
            }
        })

        viewModel.about?.observe(this, object : Observer<String> {
            override fun onChanged(about: String?) {
                findViewById<RichEditorView>(R.id.aboutEdit).setText(about as CharSequence)
            }
        })

        viewModel.gender?.observe(this, object : Observer<String> {
            override fun onChanged(gender: String?) {
                findViewById<TextView>(R.id.genderEdit).text = gender
            }
        })

        // The id filter and input type are installed again on each new value, after the text has
        // been set.
        viewModel.username?.observe(this, object : Observer<String> {
            override fun onChanged(eyesupId: String?) {
                findViewById<EditText>(R.id.eyesUpIdEdit).setText(eyesupId)
                defaultEyesUpId = eyesupId ?: ""

                val eyes = findViewById<EditText>(R.id.eyesUpIdEdit)
                configureEditText(eyes, false)
            }
        })

        // Expects a non-null value. False enables the field and shows the warning with a red "one
        // time" suffix. True disables and greys out the field, hides the label and swaps its text
        // to the information string.
        viewModel.hasChangedUsername?.observe(this, object : Observer<Boolean> {
            override fun onChanged(hasChangedBefore: Boolean?) {
                findViewById<EditText>(R.id.eyesUpIdEdit).isEnabled = !hasChangedBefore!!
                if (!hasChangedBefore) {
                    findViewById<TextView>(R.id.warningIdText).show()
                    findViewById<TextView>(R.id.warningIdText).text =
                        this@EditProfileActivity.getString(R.string.eyesup_id_can_only_be_changed)
                    findViewById<TextView>(R.id.warningIdText).append(
                        StringHelper.colorText(
                            this@EditProfileActivity,
                            this@EditProfileActivity.getString(R.string.one_time), Color.RED
                        )
                    )
                } else {
                    findViewById<TextView>(R.id.warningIdText).hide()
                    findViewById<EditText>(R.id.eyesUpIdEdit).setTextColor(
                        ContextCompat.getColor(
                            this@EditProfileActivity,
                            R.color.color_disable
                        )
                    )
                    findViewById<TextView>(R.id.warningIdText).text =
                        this@EditProfileActivity.getString(R.string.eyesup_id_information)
                }
            }
        })

        // The overlay shown here also blocks Done and Back while it is visible. The adapter is
        // locked for the same period.
        viewModel.loading?.observe(this, object : Observer<Boolean> {
            override fun onChanged(isLoading: Boolean?) {
                findViewById<LinearLayout>(R.id.animationContainer).setVisibleIf(
                    isLoading ?: false
                )
                photoAdapter?.setLockedState(isLoading ?: false)
                photoAdapter?.setLockedState(isLoading ?: false)
            }
        })

        // Observed only with the empty observer, so this LiveData has an active observer while the
        // activity is started, but its values change nothing on screen.
        viewModel.onPhotoUploading()
            ?.observe(this, NoOpBooleanObserver)

        // firstNameEmpty and firstNameInvalid write to the same label, so whichever emits last
        // decides its text and visibility. A null value is ignored.
        viewModel.firstNameEmpty?.observe(this, object : Observer<Boolean> {
            override fun onChanged(isEmpty: Boolean?) {
                if (isEmpty != null) {
                    findViewById<TextView>(R.id.firstNameErrorText).text =
                        this@EditProfileActivity.getString(R.string.error_empty_first_name)
                    findViewById<TextView>(R.id.firstNameErrorText).setInvisibleIf(!isEmpty)
                }
            }
        })

        // Shows the label when the value is true and hides it when false.
        viewModel.lastNameEmpty?.observe(this, object : Observer<Boolean> {
            override fun onChanged(isEmpty: Boolean?) {
                findViewById<TextView>(R.id.lastNameErrorText).text =
                    this@EditProfileActivity.getString(R.string.error_empty_last_name)
                findViewById<TextView>(R.id.lastNameErrorText).setInvisibleIf(!isEmpty!!)
            }
        })

        // The scroll is posted so it runs after the label has been made visible. It reads the
        // label's top at that moment.
        viewModel.genderEmpty?.observe(this, object : Observer<Boolean> {
            override fun onChanged(isEmpty: Boolean?) {
                findViewById<TextView>(R.id.genderErrorText).text =
                    this@EditProfileActivity.getString(R.string.error_empty_gender)
                findViewById<TextView>(R.id.genderErrorText).setInvisibleIf(!isEmpty!!)
                if (isEmpty == true) {
                    findViewById<ScrollView>(R.id.scrollView).post {
                        findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(
                            0,
                            findViewById<TextView>(R.id.genderErrorText).top
                        )
                    }
                }
            }
        })

        // Shares eyesupIdErrorText with usernameInvalid, usernameLengthInvalid and the
        // over-30-chars check in onTextChanged.
        viewModel.usernameEmpty?.observe(this, object : Observer<Boolean> {
            override fun onChanged(isEmpty: Boolean?) {
                findViewById<TextView>(R.id.eyesupIdErrorText).text =
                    this@EditProfileActivity.getString(R.string.error_empty_eyesup_id)
                findViewById<TextView>(R.id.eyesupIdErrorText).setInvisibleIf(!isEmpty!!)
            }
        })

        // Shares firstNameErrorText with firstNameEmpty.
        viewModel.firstNameInvalid?.observe(this, object : Observer<Boolean> {
            override fun onChanged(isInvalid: Boolean?) {
                if (isInvalid != null) {
                    findViewById<TextView>(R.id.firstNameErrorText).text =
                        this@EditProfileActivity.getString(R.string.error_invalid_first_name)
                    findViewById<TextView>(R.id.firstNameErrorText).setInvisibleIf(!isInvalid)
                }
            }
        })

        // Shares lastNameErrorText with lastNameEmpty.
        viewModel.lastNameInvalid?.observe(this, object : Observer<Boolean> {
            override fun onChanged(isInvalid: Boolean?) {
                if (isInvalid != null) {
                    findViewById<TextView>(R.id.lastNameErrorText).text =
                        this@EditProfileActivity.getString(R.string.error_invalid_last_name)
                    findViewById<TextView>(R.id.lastNameErrorText).setInvisibleIf(!isInvalid)
                }
            }
        })

        // The last of the id flags to emit decides the label's text and visibility.
        viewModel.usernameInvalid?.observe(this, object : Observer<Boolean> {
            override fun onChanged(isInvalid: Boolean?) {
                if (isInvalid != null) {
                    findViewById<TextView>(R.id.eyesupIdErrorText).text =
                        this@EditProfileActivity.getString(R.string.error_invalid_eyesup_id)
                    findViewById<TextView>(R.id.eyesupIdErrorText).setGoneIf(!isInvalid)
                }
            }
        })

        // Same label as usernameInvalid, but with the text for an id of invalid length.
        viewModel.usernameLengthInvalid?.observe(this, object : Observer<Boolean> {
            override fun onChanged(isInvalid: Boolean?) {
                if (isInvalid != null) {
                    findViewById<TextView>(R.id.eyesupIdErrorText).text =
                        this@EditProfileActivity.getString(R.string.error_invalid_eyesup_edit)
                    findViewById<TextView>(R.id.eyesupIdErrorText).setGoneIf(!isInvalid)
                }
            }
        })

        // Any non-null value, false included, closes the screen with RESULT_OK without saving.
        viewModel.noChanges?.observe(this, object : Observer<Boolean> {
            override fun onChanged(noChanges: Boolean?) {
                if (noChanges != null) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        })

        // The view model asks for the save by posting to saving, and this observer calls back into
        // saveProfile. The outcome then arrives through userEvent, errorEvent or messageEvent.
        viewModel.saving?.observe(this, object : Observer<Boolean> {
            override fun onChanged(saveInProgress: Boolean?) {
                if (saveInProgress != null) {
                    viewModel.saveProfile()
                }
            }
        })

        // Photos marked for retry are reduced to the last one, which is placed after the others.
        // For example, [A, R1, B, R2] becomes [A, B, R2].
        viewModel.onPhotosUpdated()?.observe(this, object : Observer<List<Photo>> {
            override fun onChanged(photos: List<Photo>?) {
                photos?.let { photoList ->
                    val retryPhotos = photoList.filter { it.isRetry }
                    val nonRetryPhotos = photoList.filter { !it.isRetry }.toMutableList()
                    if (retryPhotos.isNotEmpty()) {
                        nonRetryPhotos.add(retryPhotos.last())
                    }

                    photoAdapter?.photos = nonRetryPhotos
                }
            }
        })

        // On a removal, the item at the photo's stored position is dropped and the adapter's list
        // is written into the cached device's user and saved. A null value rolls the adapter back
        // to its last snapshot and clears the pending selection.
        viewModel.onPhotoRemoved()?.observe(this, object : Observer<Photo?> {
            override fun onChanged(removedPhoto: Photo?) {
                if (removedPhoto != null) {
                    photoAdapter?.removeItemAt(removedPhoto.position)
                    val device = ModelCache.getCurrentDevice()
                    device?.user?.photos = photoAdapter?.photos
                    device?.let { ModelCache.saveDevice(it) }
                } else {
                    photoAdapter?.pendingSelection = false
                    photoAdapter?.restoreSnapshot()
                }
            }
        })

        // Success makes the current list the new snapshot for later rollbacks. Failure restores
        // the snapshot and clears isRemoving right away.
        viewModel.onUploadFinished()?.observe(this, object : Observer<Boolean> {
            override fun onChanged(success: Boolean?) {
                if (success == true) {
                    photoAdapter?.saveSnapshot()
                    photoAdapter?.notifyDataSetChanged()
                } else {
                    photoAdapter?.restoreSnapshot()
                    photoAdapter?.isRemoving = false
                }
                // Clear the removing flag again one second later
                Handler().postDelayed({
                    photoAdapter?.isRemoving = false
                }, 1000)
            }
        })
    }

    /**
     * The crop screen's result, carrying extra_cropped_image_path, is handled under request code
     * 507 in onActivityResult.
     */
    private fun openProfileEditor(path: String) {
        openImageCrop(this, path, "extra_profile")
    }

    /**
     * The adapter starts with an empty list and is filled by onPhotosUpdated. A removal goes to
     * deletePhoto. A selection first pushes the adapter's current order into viewModel.photos and
     * then calls updatePhotoPositions. A retry uploads the photo again.
     */
    private fun setupPhotoRecycler() {
        val photos = ArrayList<Photo>()
        photoAdapter = ProfileImageAdapter(
            this, photos,
            object : ProfileImageAdapter.PhotoActionListener {
                override fun onPhotoRemoved(photo: Photo) {
                    viewModel?.deletePhoto(photo)
                }

                override fun onPhotoSelected(photo: Photo) {
                    viewModel?.photos?.setValue(photoAdapter?.photos)
                    viewModel?.updatePhotoPositions(photo)
                }

                override fun onPhotoRetry(photo: Photo) {
                    viewModel?.uploadPhoto(photo)
                }
            }
        )
        findViewById<RecyclerView>(R.id.profilePhotoRecycler).setAdapter(photoAdapter)
        findViewById<RecyclerView>(R.id.profilePhotoRecycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.profilePhotoRecycler).setLayoutManager(
            EyesUpGridLayoutManager(
                this,
                3
            )
        )
        val configuration = resources.configuration
        // The spacing decoration is added only when the smallest width is 392dp and the screen
        // height is 626dp.
        if (configuration.smallestScreenWidthDp == 392 && configuration.screenHeightDp == 626)
            findViewById<RecyclerView>(R.id.profilePhotoRecycler).addItemDecoration(
                SpacingItemDecoration(
                    this,
                    R.dimen.profile_picture_padding
                )
            )
        // The touch callback gets the adapter directly, so setupPhotoRecycler must run after
        // photoAdapter is assigned, as it does above.
        val callback = PhotoTouchCallback(photoAdapter!!)
        ItemTouchHelper(callback).attachToRecyclerView(findViewById<RecyclerView>(R.id.profilePhotoRecycler))
    }

    /**
     * Sets up the Done button, the gender picker, touch handling for the about box and the title.
     */
    private fun setupToolbar() {
        findViewById<TextView>(R.id.toolbarLeftTextButton).text = getString(R.string.done)
        findViewById<TextView>(R.id.toolbarLeftTextButton).show()
        findViewById<TextView>(R.id.toolbarLeftTextButton).onClick {
            // Taps are ignored while the loading overlay is visible. Names are trimmed and runs of
            // whitespace inside them are collapsed, so "  Ann   Marie " becomes "Ann Marie".
            // Gender and about are only trimmed.
            if (!findViewById<LinearLayout>(R.id.animationContainer).isVisible()) {
                val firstName = findViewById<EditText>(R.id.firstNameEdit).text.toString().trim()
                    .replace("""\s+""".toRegex(), " ")
                val lastName = findViewById<EditText>(R.id.lastNameEdit).text.toString().trim()
                    .replace("""\s+""".toRegex(), " ")
                val gender = findViewById<TextView>(R.id.genderEdit).text.toString().trim()
                val eyesupId =
                    findViewById<EditText>(R.id.eyesUpIdEdit).text.toString().trim().let {
                        it.ifEmpty { defaultEyesUpId }
                    }
                val about =
                    findViewById<RichEditorView>(R.id.aboutEdit).text.toString().trim()
                viewModel?.updateProfile(firstName, lastName, eyesupId, gender, about)
            }
        }
        findViewById<TextView>(R.id.genderEdit).onClick {
            showGenderPicker(genderPickerListener)
        }
        // While a finger is down on the about text, both its parent and the outer ScrollView are
        // told not to intercept the touch, so drags scroll the text instead of the page. ACTION_UP
        // allows interception again.
        findViewById<RichEditorView>(R.id.aboutEdit)
            .findViewById<MentionsEditText>(R.id.captionEditText).onTouch { view, event ->
                view.parent.requestDisallowInterceptTouchEvent(true)
                findViewById<ScrollView>(R.id.scrollView)
                    .requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    view.parent.requestDisallowInterceptTouchEvent(false)
                    findViewById<ScrollView>(R.id.scrollView)
                        .requestDisallowInterceptTouchEvent(false)
                }
            }
        findViewById<EmojiAppCompatTextView>(R.id.titleText).text =
            getString(R.string.edit_profile)
        findViewById<ImageButton>(R.id.toolbarLeftButton).makeInvisible()
    }

    /**
     * Label order fixes the positions that genderPickerListener receives. Errors while showing the
     * menu are printed and not rethrown.
     */
    fun showGenderPicker(listener: ItemClickListener) {
        try {
            if (isActivityActive()) {
                val fragment =
                    BottomMenuFragment.newInstance(
                        intArrayOf(
                            R.string.signup_gender_male,
                            R.string.signup_gender_female,
                            R.string.signup_gender_neutral
                        ), R.string.signup_gender
                    )
                fragment.setItemClickListener(listener)
                fragment.show(supportFragmentManager, fragment.tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Left empty; the id field's logic lives in onTextChanged.
     */
    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Turns the raw touch point into the focused EditText's parent coordinates with x = rawX +
     * left - screenX. For example, with left 40, screen x 100 and a touch at rawX 90, x is 30,
     * which is less than 40, so the touch is outside. The keyboard is then hidden and focus
     * cleared. The event is still passed to super afterwards.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        try {
            val v = currentFocus
            if (v != null && v is EditText) {
                val srcCoords = IntArray(2)
                v.getLocationOnScreen(srcCoords)
                val x = ev.rawX + v.getLeft() - srcCoords[0]
                val y = ev.rawY + v.getTop() - srcCoords[1]
                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                    MediaUtils.hideKeyboard(this, v)
                    v.clearFocus()
                }
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * Every validation and result error on this screen goes through here and is shown with
     * errorDialog.
     */
    override fun setLevel(errorStringId: Int) {
        errorDialog(errorStringId)
    }

    /**
     * Request 401 is the camera capture started by launchCamera. On RESULT_OK with a stored path,
     * the file goes to MediaUtils.scanMediaFile and then to the crop screen. A result that is
     * neither OK nor cancelled shows the storage error, and the stored path is cleared in every
     * 401 case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            401 -> {
                val photoPath = photoAdapter?.photoPath
                if (resultCode == Activity.RESULT_OK && !photoPath.isNullOrEmpty()) {
                    MediaUtils.scanMediaFile(this, photoPath)
                    openProfileEditor(photoPath)
                } else if (resultCode != Activity.RESULT_CANCELED && resultCode != Activity.RESULT_OK) {
                    setLevel(R.string.storage_error)
                }
                photoAdapter?.photoPath = ""
            }
            // Only the first selected item goes to cropping, and any other selected items are
            // ignored.
            407 -> if (resultCode == Activity.RESULT_OK && data != null) {
                val selected =
                    data.extras?.getParcelableArrayList<Media>(PostActivity.returnSelectedFilesKey)
                        ?: ArrayList()
                if (selected.isNotEmpty()) {
                    openProfileEditor(selected[0].path)
                }
            }
            // A cropped path is added through the view model, and a cancelled crop shows the crop
            // error.
            507 -> if (resultCode == Activity.RESULT_OK
                && data != null && data.hasExtra("extra_cropped_image_path")) {
                    val path = data.getStringExtra("extra_cropped_image_path")
                    viewModel?.addPhoto(path)
            } else if (resultCode == Activity.RESULT_CANCELED) {
                setLevel(R.string.crop_photo_error_msg)
            }
        }
    }

    /**
     * Does not call super, so Back never closes the screen directly. It starts the same save as
     * Done, and the screen closes only through the userEvent or noChanges observers. While the
     * overlay is visible Back does nothing.
     */
    override fun onBackPressed() {
        if (!findViewById<LinearLayout>(R.id.animationContainer).isVisible()) {
            val firstName = findViewById<EditText>(R.id.firstNameEdit).text.toString().trim()
                .replace("""\s+""".toRegex(), " ")
            val lastName = findViewById<EditText>(R.id.lastNameEdit).text.toString().trim()
                .replace("""\s+""".toRegex(), " ")
            val gender = findViewById<TextView>(R.id.genderEdit).text.toString().trim()
            val eyesupId =
                findViewById<EditText>(R.id.eyesUpIdEdit).text.toString().trim().let {
                    it.ifEmpty { defaultEyesUpId }
                }
            val about =
                findViewById<RichEditorView>(R.id.aboutEdit).text.toString().trim()
            viewModel?.updateProfile(firstName, lastName, eyesupId, gender, about)
        }
    }

    /**
     * The observers are attached before reload so they receive its values. LiveData delivers
     * values no earlier than onStart, which comes after setupPhotoRecycler has created the
     * adapter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        // When this extra is true, the about field gets focus at the end of onCreate.
        val isNewProfile =
            intent?.extras?.getBoolean("profile_activity", false)
                ?: false
        setupToolbar()
        viewModel = ViewModelProviders.of(this)
            .get(EditProfileViewModel::class.java)
        observeViewModel(viewModel)
        viewModel?.reload()
        findViewById<EditText>(R.id.firstNameEdit).addTextChangedListener(firstNameWatcher)
        findViewById<EditText>(R.id.lastNameEdit).addTextChangedListener(lastNameWatcher)
        // The id field is watched by the activity's own onTextChanged rather than by a separate
        // watcher.
        findViewById<EditText>(R.id.eyesUpIdEdit).addTextChangedListener(this)
        findViewById<RichEditorView>(R.id.aboutEdit).addTextChangedListener(aboutWatcher)
        // Shows the counter for the about text present at this point. Later changes update it
        // through aboutWatcher.
        findViewById<TextView>(R.id.aboutTextCounter).text =
            String.format(
                getString(R.string.text_counter_format),
                findViewById<RichEditorView>(R.id.aboutEdit).text.toString().length
                )

        // Only the name fields get the symbol filter here. The id field gets its filter from the
        // username observer.
        configureEditText(findViewById<EditText>(R.id.firstNameEdit), true)
        configureEditText(findViewById<EditText>(R.id.lastNameEdit), true)

        setupPhotoRecycler()

        if (isNewProfile)
            findViewById<RichEditorView>(R.id.aboutEdit).requestFocus()
    }

    /**
     * Mirrors onResume. Without the removal, each resume would add another copy of the keyboard
     * listener.
     */
    override fun onPause() {
        super.onPause()
        findViewById<RelativeLayout>(R.id.contentView).viewTreeObserver
            .removeOnGlobalLayoutListener(keyboardListener)
        EventBus.getDefault().unregister(this)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Routes by request code only when every requested permission is granted. A permanent
        // denial shows the album access message, and the rationale callback does nothing.
        PermissionHelper.INSTANCE.dispatchPermissionResult(
            this, permissions, grantResults,
            object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    when (requestCode) {
                        // The camera opens only when no VoIP call is active; otherwise a long
                        // toast explains why, as long as the activity is still active.
                        302 -> {
                            if (!VoipService.CallStateHolder.isCallOngoing())
                                launchCamera()
                            else
                                if (isActivityActive())
                                    Toast.makeText(
                                        this@EditProfileActivity,
                                        this@EditProfileActivity
                                            .getString(R.string.callOngoingError),
                                        Toast.LENGTH_LONG
                                    ).show()
                        }
                        301 -> {
                            // A value of 0 is PackageManager.PERMISSION_GRANTED, so the gallery
                            // opens only when the first permission was granted.
                            if (grantResults.isNotEmpty()
                                && grantResults[0] == 0
                            )
                                openProfileMediaGallery(this@EditProfileActivity, 1)
                        }
                    }
                }

                override fun onShowRationale() {
                    // Not used
                }

                override fun onPermanentlyDenied() {
                    showTitle(PermissionHelper.INSTANCE.getAlbumAccessMessage())
                }
            })
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        try {
            // The camera target path is restored under this key, so a capture finishes even if the
            // activity was recreated meanwhile. A missing path shows the storage error.
            var photoPath = savedInstanceState?.getString("EXTRA_POST_VIDEO_PATH")
            if (photoPath == null)
                setLevel(R.string.storage_error)
            else
                photoAdapter?.photoPath = photoPath
            // super runs after the path is read, and any exception during restore is swallowed.
            super.onRestoreInstanceState(savedInstanceState)
        } catch (ignored: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<RelativeLayout>(R.id.contentView).viewTreeObserver
            .addOnGlobalLayoutListener(keyboardListener)
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
    }

    /**
     * Stores the pending camera path, or an empty string, under the key that
     * onRestoreInstanceState reads. Pending input events on the content view are cancelled first,
     * and exceptions are swallowed.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        try {
            findViewById<RelativeLayout>(R.id.contentView)
                ?.cancelPendingInputEvents()
            outState?.putString(
                "EXTRA_POST_VIDEO_PATH",
                photoAdapter?.photoPath ?: ""
            )
            super.onSaveInstanceState(outState)
        } catch (ignored: Exception) {
        }
    }

    /**
     * MAIN_ORDERED delivers on the main thread through its queue. On a full connection the banner
     * changes and the profile is loaded again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        showConnected(findViewById<RelativeLayout>(R.id.contentView))
        viewModel?.loadProfile(true)
    }

    /**
     * The disconnected banner appears only when the event's isEnabled is false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        if (!event.isEnabled) {
            showDisconnected(findViewById<RelativeLayout>(R.id.contentView))
        }
    }

    /**
     * Strips a leading dot, hyphen, comma, space or underscore the same way the name watchers do.
     * An id longer than 30 chars, which the 60-char filter still allows, shows the length error
     * directly and skips clearFieldErrors so the label stays visible; for example, 31 chars shows
     * it.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        var isValid = true
        when {
            s != null && isInvalidLeadingChar(s) -> {
                findViewById<EditText>(R.id.eyesUpIdEdit).setText(
                    findViewById<EditText>(
                        R.id.eyesUpIdEdit
                    ).text.toString().substring(1)
                )
                setLevel(R.string.signup_firstchar_error)
            }
            findViewById<EditText>(R.id.eyesUpIdEdit).length() > 30 -> {
                isValid = false
                findViewById<TextView>(R.id.eyesupIdErrorText).text =
                    this@EditProfileActivity.getString(R.string.error_invalid_eyesup_edit)
                findViewById<TextView>(R.id.eyesupIdErrorText).setVisibleIf(true)
            }
        }
        if (isValid)
            viewModel?.clearFieldErrors(
                findViewById<EditText>(R.id.firstNameEdit).text.toString(),
                findViewById<EditText>(R.id.lastNameEdit).text.toString(),
                findViewById<EditText>(R.id.eyesUpIdEdit).text.toString(),
                findViewById<TextView>(R.id.genderEdit).text.toString(),
                findViewById<RichEditorView>(R.id.aboutEdit).text.toString()
            )
    }

    /**
     * The path returned for the capture is kept in the adapter so that onActivityResult can pick
     * it up under request code 401.
     */
    fun launchCamera() {
        val bundle = Bundle()
        bundle.putString("Camera", "Yes")
        photoAdapter?.photoPath =
            MediaUtils.captureImage(this, null, 401)
    }

    /**
     * Used only for onPhotoUploading. It ignores every value it receives.
     */
    private object NoOpBooleanObserver : Observer<Boolean> {
        override fun onChanged(shouldSave: Boolean?) {

        }
    }
}
