/*
 * Email and password login screen opened for switching accounts, run by LoginPresenter through
 * MenuView callbacks that here carry login steps. showMenu binds the views and installs input
 * filters, hideBack submits the credentials, showDeleteItem opens the main screen in a fresh task
 * and hideDeleteItem closes this one. Input filters reject unwanted characters as they are typed
 * and report them through setLevel. The view fields stay null until showMenu runs, so setLevel,
 * showError and hideBack need it to have been called first.
 */
package com.ixmevo.eyesup.screens.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.presenters.login.LoginPresenter;
import com.ixmevo.eyesup.screens.activities.MainActivity;
import com.ixmevo.eyesup.screens.views.MenuView;

public class LoginSwitchAccountActivity extends BaseActivity
        implements View.OnClickListener, MenuView {
    private LoginPresenter presenter;
    private Toolbar toolbar;
    private LinearLayout animationLayout;
    private EditText emailInput;
    private EditText passwordInput;
    private TextView forgetPasswordView;
    private TextView rememberEmailView;
    private Button loginButton;

    @Override
    public void showSearchItem() {
    }

    @Override
    public void hideSearchItem() {

    }

    @Override
    public void showShareItem() {

    }

    @Override
    public void hideShareItem() {

    }

    @Override
    public void showDeleteItem() {

        Intent _intent = new Intent(this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts the main screen as the root of a new task, so this
        // screen and any below it are removed.
        _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(_intent);
        overridePendingTransition(R.anim.slide_up, R.anim.stay);
    }

    @Override
    public void hideDeleteItem() {
        // Goes through the finish override, so the screen slides down.
        finish();
    }

    @Override
    public void showEditItem() {

    }

    @Override
    public void hideEditItem() {

    }

    @Override
    public void setupMenu(Menu menu, boolean allItems) {

    }

    @Override
    public void showShareDialog(String subject, String text, String chooserDialogText) {

    }

    @Override
    public void setMenuEnabled(boolean enabled) {

    }

    // Rejects surrogates (emoji), other symbols and spaces.
    InputFilter passwordFilter = new InputFilter() {
        private String space = " ";
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Scans only the inserted range; one bad char rejects the whole insertion by returning
            // an empty string, while null keeps it as typed. Example: pasting "a b" fails at index
            // 1, shows the password error and inserts nothing.
            for(int i = start; i < end; i++){
                int type = Character.getType(source.charAt(i));
                if (type == Character.SURROGATE
                        || type == Character.OTHER_SYMBOL
                        || space.indexOf(source.charAt(i)) >= 0){
                    setLevel(R.string.signup_password_error);
                    return "";
                }
            }
            return null;
        }
    };

    InputFilter emailFilter = new InputFilter() {
        private String allowedChars="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890_.+-@";
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // An empty range, as in a deletion, passes through unchanged.
            if (start < end) {
                int type = Character.getType(source.charAt(start));
                // Keeps the insertion only if every char is in allowedChars. Example: "a.b@c"
                // passes, while "a b" or any accented letter drops the whole insertion and shows
                // the symbols error.
                if (source.subSequence(start, end).chars().allMatch(c -> allowedChars.indexOf(c) >= 0)) return source;
                else {
                    setLevel(R.string.signup_symbols_error);
                    return "";
                }
            }
            return null;
        }
    };

    private void configureField(TextView field, Boolean isMail) {
        // Character filters run before the length cap in each array; email is capped at 60 chars
        // and password at 128.
        if (isMail) {
            field.setFilters(new InputFilter[]{emailFilter,new InputFilter.LengthFilter(60)});
        } else {
            field.setFilters(new InputFilter[]{passwordFilter,new InputFilter.LengthFilter(128)});
            // Masks the password and turns off long press, selection and the text action mode,
            // whose create callback returns false, so the text cannot be selected or copied.
            field.setTransformationMethod(new PasswordTransformationMethod());
            field.setLongClickable(false);
            field.setTextIsSelectable(false);
            field.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }
    }

    @Override
    public void setLevel(int levelMessage) {
        // Only while active: hides progress and re-enables login, then shows the message dialog
        // with no button listener.
        if (isActivityActive()) {
            animationLayout.setVisibility(View.GONE);
            loginButton.setEnabled(true);
            try {
                AlertDialogFragment alertDialogFragment =
                        AlertDialogFragment.newInstance(levelMessage, 1, "", true);
                alertDialogFragment.show(getSupportFragmentManager(), "error");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showError(String message) {
        // Same reset as setLevel but without the active check, then BaseActivity shows the
        // message.
        animationLayout.setVisibility(View.GONE);
        loginButton.setEnabled(true);
        super.showError(message);
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(0, R.anim.slide_down);
    }

    @Override
    public String getToolbarTitle() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public void showBack() {

    }

    @Override
    public void hideBack() {
        // Login is disabled and progress shown before the request. The email is trimmed, while the
        // password is sent as typed since its filter already blocks spaces.
        loginButton.setEnabled(false);
        animationLayout.setVisibility(View.VISIBLE);
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        presenter.submitCredentials(email, password);
    }

    @Override
    public void showClose() {

    }

    @Override
    public void hideClose() {

    }


    @Override
    public void onClick(View view) {
        // Forgot-password, remember-email and login clicks all arrive here; the presenter maps the
        // id to an action.
        presenter.onViewClicked(view.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_email_password_switch);
        // Views are bound later in showMenu, not here, so nothing in onCreate touches the view
        // fields.
        presenter = new LoginPresenter(this,this, getLifecycle());
        presenter.initRepository();
        presenter.cancelPendingRequests();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        presenter.onOptionsItemSelected(item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set on every start, so the slide-up transition is requested each time the screen
        // returns.
        overridePendingTransition(R.anim.slide_up, R.anim.stay);
    }

    @Override
    public void showMenu() {
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null right after setSupportActionBar with a toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_icon_selector);
        animationLayout = findViewById(R.id.layoutAnimation);
        emailInput = findViewById(R.id.emailEditText);
        passwordInput = findViewById(R.id.passwordEditText);
        forgetPasswordView = findViewById(R.id.forgetPasswordTextView);
        rememberEmailView = findViewById(R.id.rememberEmailTextView);
        loginButton = findViewById(R.id.loginButton);

        // Puts the cursor after any text already in the email field.
        emailInput.setSelection(emailInput.getText().toString().length());

        forgetPasswordView.setOnClickListener(this);
        rememberEmailView.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // Filters are installed after the cursor move and only affect later edits, so text already
        // in the fields is not rechecked.
        configureField(emailInput, true);
        configureField(passwordInput, false);

    }

    @Override
    public void hideMenu() {

    }
}
