/*
 * Runs the set-new-password screen that follows phone verification. onCreate reads the mobile
 * number and verification code extras, closes the screen if either is empty, and hardens both
 * password fields. It then hands both extras and this activity, as its ChangePasswordView, to an
 * AuthPresenter. Each field has its own text watcher that strips whitespace, keeps the visibility
 * toggle in step with the user's last choice, and enables the confirm button only when the
 * presenter's validatePasswords accepts the pair. The remaining view methods (error text, enabling
 * inputs, navigation) are the callbacks that view interface declares, and views are looked up
 * through a lazy id-to-view cache.
 */
package com.ixmevo.eyesup.screens.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.design.widget.CheckableImageButton;
import android.support.design.widget.TextInputLayout;
import android.support.text.emoji.widget.EmojiAppCompatTextView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.presenters.AuthPresenter;
import com.ixmevo.eyesup.screens.activities.login.LoginEmailActivity;
import com.ixmevo.eyesup.screens.views.ChangePasswordView;
import com.ixmevo.eyesup.utils.format.IntentsKt;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

import java.util.HashMap;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class ForgotPasswordActivity extends BaseActivity implements TextWatcher, View.OnClickListener,
        ChangePasswordView {
    public static final Companion Companion = new Companion();
    /**
     * The four flags below track the visibility toggles. The *Visible flags hold what the user
     * last chose by pressing the toggle, starting as visible. The *ToggleNeeded flags mark that
     * the field was emptied, so that choice must be re-applied once text comes back.
     */
    private boolean confirmPasswordVisible = true;
    private boolean confirmToggleNeeded;
    private boolean passwordVisible = true;
    private boolean passwordToggleNeeded;
    private AuthPresenter presenter;
    /**
     * Lazily created map from view id to view, filled by findCachedViewById.
     */
    private HashMap viewCache;
    /**
     * Installed on both password fields by secureField, ahead of the 128-character length filter.
     */
    private InputFilter passwordFilter = new InputFilter() {
        private final String forbiddenChars;

        {
            forbiddenChars = "";
        }

        // Rejects the input when its last character is a surrogate, another symbol or a forbidden character.
        @Override
        public CharSequence filter(CharSequence sources, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence empty = "";
            boolean matches = sources.length() > 0;
            if (matches) {
                char lastChar = sources.charAt(sources.length() - 1);
                int type = Character.getType(lastChar);
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    ForgotPasswordActivity.this.setLevel(R.string.signup_password_error);
                    return empty;
                }
                if (StringsKt.contains(forbiddenChars, (CharSequence) ("" + lastChar), false)) {
                    ForgotPasswordActivity.this.setLevel(R.string.signup_password_error);
                    return "";
                }
            }
            return null;
        }
    };
    /**
     * Watcher for the confirm field; it works like the activity's own onTextChanged for the
     * password field, but also shows the password error when it strips whitespace.
     */
    private final TextWatcher confirmWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean enabled = false;
            EditText editText = (EditText) ForgotPasswordActivity.this.findCachedViewById(R.id.confirmPasswordEditText);
            CharSequence text = editText.getText();
            if (text.length() > 0) {
                editText = (EditText) ForgotPasswordActivity.this.findCachedViewById(R.id.confirmPasswordEditText);
                CharSequence text2 = editText.getText();
                // The check looks for a plain space, but the regex removes every whitespace
                // character. Calling setText here re-enters this watcher, and that nested pass
                // sees text without spaces. Moving the selection to the end keeps the caret after
                // the last character, e.g. "ab c" becomes "abc" with the caret at 3.
                if (StringsKt.contains(text2, " ", false)) {
                    ((EditText) ForgotPasswordActivity.this.findCachedViewById(R.id.confirmPasswordEditText)).setText(
                            new Regex("\\s").replace((CharSequence) ((EditText) ForgotPasswordActivity.this.findCachedViewById(
                                    R.id.confirmPasswordEditText)).getText(), ""));
                    ((EditText) ForgotPasswordActivity.this.findCachedViewById(R.id.confirmPasswordEditText)).setSelection(
                            ((EditText) ForgotPasswordActivity.this.findCachedViewById(R.id.confirmPasswordEditText)).getText().length());
                    ForgotPasswordActivity.this.setLevel(R.string.signup_password_error);
                }
            }
            Editable currentText = ((EditText) ForgotPasswordActivity.this.findCachedViewById(R.id.confirmPasswordEditText)).getText();
            if ((currentText != null ? currentText.length() : 0) > 0) {
                TextInputLayout textInputLayout = (TextInputLayout) ForgotPasswordActivity.this.findCachedViewById(R.id.tilConfirmPasswordEditText);
                textInputLayout.setPasswordVisibilityToggleEnabled(true);
                // Reached when text reappears after the field was emptied while the user had
                // chosen hidden. Clicking the toggle re-applies that choice, and the watcher is
                // detached around the click so nothing it changes re-enters this method.
                if (!ForgotPasswordActivity.this.confirmPasswordVisible && ForgotPasswordActivity.this.confirmToggleNeeded) {
                    CheckableImageButton toggleButton = (CheckableImageButton) ((TextInputLayout) ForgotPasswordActivity.this.findCachedViewById(
                            R.id.tilConfirmPasswordEditText)).findViewById(
                            R.id.text_input_password_toggle);
                    ((EditText) ForgotPasswordActivity.this.findCachedViewById(R.id.confirmPasswordEditText)).removeTextChangedListener(
                            (TextWatcher) this);
                    if (toggleButton != null) {
                        toggleButton.performClick();
                    }
                    ForgotPasswordActivity.this.confirmToggleNeeded = false;
                    ((EditText) ForgotPasswordActivity.this.findCachedViewById(R.id.confirmPasswordEditText)).addTextChangedListener(
                            (TextWatcher) this);
                }
            } else {
                // An empty field disables its toggle, which drops the toggle's state, so the
                // user's choice is re-applied on the next non-empty text.
                ForgotPasswordActivity.this.confirmToggleNeeded = true;
                TextInputLayout textInputLayout = (TextInputLayout) ForgotPasswordActivity.this.findCachedViewById(R.id.tilConfirmPasswordEditText);
                textInputLayout.setPasswordVisibilityToggleEnabled(false);
            }
            CheckableImageButton button = (CheckableImageButton) ((TextInputLayout) ForgotPasswordActivity.this.findCachedViewById(
                    R.id.tilConfirmPasswordEditText)).findViewById(R.id.text_input_password_toggle);
            if (button != null) {
                // Reattached on every text change, replacing the previous listener. On ACTION_DOWN
                // it flips the tracked visibility and clears the pending re-apply. It then passes
                // the event on to the button's own onTouchEvent, so the toggle still works
                // normally.
                button.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean z = true;
                        Integer action = event != null ? Integer.valueOf(event.getAction()) : null;
                        if (action != null && action.intValue() == 0) {
                            ForgotPasswordActivity forgotPasswordActivity = ForgotPasswordActivity.this;
                            if (ForgotPasswordActivity.this.confirmPasswordVisible) {
                                z = false;
                            }
                            forgotPasswordActivity.confirmPasswordVisible = z;
                            ForgotPasswordActivity.this.confirmToggleNeeded = false;
                        }
                        return v != null ? v.onTouchEvent(event) : true;
                    }
                });
            }
            // Before the presenter exists the button stays disabled. When the pair validates,
            // hideKeyboard is called, which here hides the error text.
            AuthPresenter authPresenter = ForgotPasswordActivity.this.presenter;
            if (authPresenter != null) {
                String password = ((EditText) ForgotPasswordActivity.this.findCachedViewById(R.id.passwordEditText)).getText().toString();
                EditText editText2 = (EditText) ForgotPasswordActivity.this.findCachedViewById(R.id.confirmPasswordEditText);
                enabled = authPresenter.validatePasswords(password, editText2.getText().toString());
            }
            Button button2 = (Button) ForgotPasswordActivity.this.findCachedViewById(R.id.confirmButton);
            button2.setEnabled(enabled);
            if (enabled) {
                ForgotPasswordActivity.this.hideKeyboard();
            }
        }
    };

    /**
     * Masks the text, blocks long-press, selection and the copy/paste action menu, and replaces
     * any existing input filters with the character filter plus a 128-character limit.
     */
    private final void secureField(TextView view) {
        view.setTransformationMethod(PasswordTransformationMethod.getInstance());
        view.setLongClickable(false);
        view.setTextIsSelectable(false);
        view.setFilters(new InputFilter[]{this.passwordFilter, (InputFilter) new InputFilter.LengthFilter(128)});
        view.setCustomSelectionActionModeCallback(new NoOpActionModeCallback());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Passes the clicked view's id to the presenter. This listener is attached in setupToolbar,
     * not in onCreate.
     */
    @Override
    public void onClick(View v) {
        AuthPresenter authPresenter = this.presenter;
        if (authPresenter != null) {
            authPresenter.onConfirmClicked(v.getId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView((int) R.layout.activity_change_password);
        ForgotPasswordActivity context = this;
        String mobileNumber = context.getIntent().getStringExtra("EXTRA_MOBILE_NUMBER");
        String code = context.getIntent().getStringExtra("EXTRA_VERIFICATION_CODE");
        // Either extra missing or empty ends the screen before any view or presenter is set up.
        if (TextUtils.isEmpty(mobileNumber) || TextUtils.isEmpty(code)) {
            finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findCachedViewById(R.id.forgotToolbar);
        // Hides the forgot toolbar.
        ViewUtilsKt.setVisibleIf(toolbar, false);
        ((EditText) findCachedViewById(R.id.passwordEditText)).addTextChangedListener(this);
        ((EditText) findCachedViewById(R.id.confirmPasswordEditText)).addTextChangedListener(this.confirmWatcher);
        // The watchers are attached before the presenter exists. Any callback in between finds a
        // null presenter and leaves the confirm button disabled.
        EditText editText = (EditText) findCachedViewById(R.id.passwordEditText);
        secureField(editText);
        editText = (EditText) findCachedViewById(R.id.confirmPasswordEditText);
        secureField(editText);
        this.presenter = new AuthPresenter(context, code, mobileNumber, this, getLifecycle());
        AuthPresenter authPresenter = this.presenter;
        authPresenter.dismissDialog();
    }

    /**
     * Left empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Neither overload calls super, so saved view state such as typed passwords is not restored
     * here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
    }

    /**
     * Watcher for the password field itself, since the activity registers itself on
     * passwordEditText in onCreate. Like the confirm watcher it re-validates both fields, because
     * either one can change whether they match.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        boolean enabled = false;
        EditText editText = (EditText) findCachedViewById(R.id.passwordEditText);
        CharSequence text = editText.getText();
        if (text.length() > 0) {
            editText = (EditText) findCachedViewById(R.id.passwordEditText);
            CharSequence text2 = editText.getText();
            // Unlike the confirm watcher, stripping whitespace here shows no error text.
            if (StringsKt.contains(text2, " ", false)) {
                ((EditText) findCachedViewById(R.id.passwordEditText)).setText(
                        new Regex("\\s").replace((CharSequence) ((EditText) findCachedViewById(R.id.passwordEditText)).getText(), ""));
                ((EditText) findCachedViewById(R.id.passwordEditText)).setSelection(
                        ((EditText) findCachedViewById(R.id.passwordEditText)).getText().length());
            }
        }
        Editable currentText = ((EditText) findCachedViewById(R.id.passwordEditText)).getText();
        if ((currentText != null ? currentText.length() : 0) > 0) {
            TextInputLayout textInputLayout = (TextInputLayout) findCachedViewById(R.id.tilPasswordEditText);
            textInputLayout.setPasswordVisibilityToggleEnabled(true);
            // Same re-apply of the user's hidden choice as in the confirm watcher. The activity
            // removes itself as a listener so the toggle click does not re-enter this method.
            if (!this.passwordVisible && this.passwordToggleNeeded) {
                CheckableImageButton toggleButton = (CheckableImageButton) ((TextInputLayout) findCachedViewById(R.id.tilPasswordEditText)).findViewById(
                        R.id.text_input_password_toggle);
                ((EditText) findCachedViewById(R.id.passwordEditText)).removeTextChangedListener(this);
                if (toggleButton != null) {
                    toggleButton.performClick();
                }
                this.passwordToggleNeeded = false;
                ((EditText) findCachedViewById(R.id.passwordEditText)).addTextChangedListener(this);
            }
        } else {
            this.passwordToggleNeeded = true;
            TextInputLayout textInputLayout = (TextInputLayout) findCachedViewById(R.id.tilPasswordEditText);
            textInputLayout.setPasswordVisibilityToggleEnabled(false);
        }
        CheckableImageButton button = (CheckableImageButton) ((TextInputLayout) findCachedViewById(R.id.tilPasswordEditText)).findViewById(
                R.id.text_input_password_toggle);
        if (button != null) {
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean z = true;
                    Integer action = event != null ? Integer.valueOf(event.getAction()) : null;
                    if (action != null && action.intValue() == 0) {
                        ForgotPasswordActivity forgotPasswordActivity = ForgotPasswordActivity.this;
                        if (ForgotPasswordActivity.this.passwordVisible) {
                            z = false;
                        }
                        forgotPasswordActivity.passwordVisible = z;
                        ForgotPasswordActivity.this.passwordToggleNeeded = false;
                    }
                    return v != null ? v.onTouchEvent(event) : true;
                }
            });
        }
        AuthPresenter authPresenter = this.presenter;
        if (authPresenter != null) {
            String password = ((EditText) findCachedViewById(R.id.passwordEditText)).getText().toString();
            EditText editText2 = (EditText) findCachedViewById(R.id.confirmPasswordEditText);
            enabled = authPresenter.validatePasswords(password, editText2.getText().toString());
        }
        Button button2 = (Button) findCachedViewById(R.id.confirmButton);
        button2.setEnabled(enabled);
        if (enabled) {
            hideKeyboard();
        }
    }

    @Override
    public String getPassword() {
        EditText editText = (EditText) findCachedViewById(R.id.passwordEditText);
        return editText.getText().toString();
    }

    @Override
    public String getConfirmPassword() {
        EditText editText = (EditText) findCachedViewById(R.id.confirmPasswordEditText);
        return editText.getText().toString();
    }

    @Override
    public void hideKeyboard() {
        TextView textView = (TextView) findCachedViewById(R.id.error);
        ViewUtilsKt.makeInvisible(textView);
    }

    @Override
    public void setLevel(int message) {
        TextView textView = (TextView) findCachedViewById(R.id.error);
        ViewUtilsKt.show(textView);
        textView = (TextView) findCachedViewById(R.id.error);
        textView.setText(getString(message));
    }

    @Override
    public void showMessage(int message) {
        errorDialog(message, true);
    }

    @Override
    public void disableInputs() {
        EditText editText = (EditText) findCachedViewById(R.id.passwordEditText);
        editText.setEnabled(false);
        editText = (EditText) findCachedViewById(R.id.confirmPasswordEditText);
        editText.setEnabled(false);
        TextInputLayout textInputLayout = (TextInputLayout) findCachedViewById(R.id.tilPasswordEditText);
        textInputLayout.setPasswordVisibilityToggleEnabled(false);
        textInputLayout = (TextInputLayout) findCachedViewById(R.id.tilConfirmPasswordEditText);
        textInputLayout.setPasswordVisibilityToggleEnabled(false);
        Button button = (Button) findCachedViewById(R.id.confirmButton);
        button.setEnabled(false);
    }

    @Override
    public void enableInputs() {
        EditText editText = (EditText) findCachedViewById(R.id.passwordEditText);
        editText.setEnabled(true);
        editText = (EditText) findCachedViewById(R.id.confirmPasswordEditText);
        editText.setEnabled(true);
        Button button = (Button) findCachedViewById(R.id.confirmButton);
        button.setEnabled(true);
        TextInputLayout textInputLayout = (TextInputLayout) findCachedViewById(R.id.tilPasswordEditText);
        textInputLayout.setPasswordVisibilityToggleEnabled(true);
        textInputLayout = (TextInputLayout) findCachedViewById(R.id.tilConfirmPasswordEditText);
        textInputLayout.setPasswordVisibilityToggleEnabled(true);
    }

    @Override
    public void setupToolbar() {
        EmojiAppCompatTextView textView = (EmojiAppCompatTextView) findCachedViewById(R.id.titleText);
        textView.setText("");
        Toolbar toolbar = (Toolbar) findCachedViewById(R.id.forgotToolbar);
        ViewUtilsKt.hide(toolbar);
        toolbar = (Toolbar) findCachedViewById(R.id.toolbar);
        ViewUtilsKt.hide(toolbar);
        setSupportActionBar((Toolbar) findCachedViewById(R.id.forgotToolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator((int) R.drawable.back_icon_selector);
        }
        ((Button) findCachedViewById(R.id.confirmButton)).setOnClickListener(this);
    }

    @Override
    public void navigateToLogin() {
        String string = getString(R.string.password_changed);
        IntentsKt.showToastForced(this, string);
        // Transition type 1 is applied by the finish override below. The login screen is started
        // as a new task before this one finishes.
        setTransitionType(1);
        IntentsKt.startActivityNewTask((Context) this, LoginEmailActivity.class);
        finish();
    }

    @Override
    public void navigateToMain() {
        String string = getString(R.string.password_changed);
        IntentsKt.showToastForced(this, string);
        // Clears the application-wide token-refresh flag before opening the main screen. Unlike
        // navigateToLogin, this path does not call finish.
        EyesUpApplication.Companion.setTokenRefreshHandled(false);
        Intent mainIntent = new Intent((Context) this, MainActivity.class);
        mainIntent.addFlags(268468224);
        startActivity(mainIntent);
    }

    @Override
    public void finish() {
        super.finish();
        applyTransition();
    }

    @Override
    public View findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }

    /**
     * Holds no members and cannot be built from outside this class; the static Companion field is
     * its only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
