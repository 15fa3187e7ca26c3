/*
 * Start screen. onCreate builds a SplashPresenter with this activity as both context and
 * StartMainView, then calls onBack and checkLoginState on it. The presenter answers through the
 * open methods here, which start the login, signup or main screens. Clicks on the language field
 * and on the two buttons are passed by view id to the presenter, and a language chosen in the
 * picker is written into the field. While resumed, the activity is the application's current
 * activity; pause or destroy clears that and the application callbacks.
 */
package com.ixmevo.eyesup.screens.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.customviews.dialogs.ListMenuDialog;
import com.ixmevo.eyesup.presenters.SplashPresenter;
import com.ixmevo.eyesup.screens.activities.login.LoginEmailActivity;
import com.ixmevo.eyesup.screens.activities.login.LoginQuickActivity;
import com.ixmevo.eyesup.screens.activities.signup.SignupPersonalInformationActivity;
import com.ixmevo.eyesup.screens.views.StartMainView;
import com.ixmevo.eyesup.base.BaseActivity;

/**
 * Start screen with the language picker and the login and signup buttons.
 */

public class StartMainActivity extends BaseActivity implements android.view.View.OnClickListener,
        StartMainView {

    private SplashPresenter presenter;

    private EditText languageEditText;

    private Button loginButton;
    private Button createAccountButton;

    private String currentText = "";

    /**
     * index must lie within langs. Each entry is a string resource id, which setText resolves to
     * text.
     */
    private void setLanguageAt(int[] langs, int index) {
        int selectedTextRes = langs[index];
        languageEditText.setText(selectedTextRes);
    }

    /**
     * Shows the given languages in a menu list dialog.
     */
    @Override
    public void showLanguagePicker(int[] langs) {
        try {
            // Dialogs are only shown while the activity is active. Any exception while building or
            // showing one is printed and ignored, but the selection listener runs later, outside
            // this try.
            if (isActivityActive()) {
                ListMenuDialog dialog = ListMenuDialog.newInstance(langs, -1);
                dialog.setListener(index -> {
                    setLanguageAt(langs, index);
                });
                dialog.show(getSupportFragmentManager(), "lang");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows an error dialog for the given error code.
     */
    @Override
    public void setLevel(int level) {
        try {
            if (isActivityActive()) {
                AlertDialogFragment.newInstance(level, 1, "", true)
                        .show(getSupportFragmentManager(), "err");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onEmptyAction() {

    }

    @Override
    public void onClick(View v) {
        // All three views wired in setupViews arrive here, and the presenter picks the action from
        // the view id.
        presenter.onItemClick(v.getId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_main);

        // this is passed twice: once as the context and once as the StartMainView.
        presenter = new SplashPresenter(this, this);

        presenter.onBack();
        presenter.checkLoginState();
    }


    @Override
    protected void onDestroy() {
        // Same cleanup as onPause, so a destroy that follows a pause only clears state that is
        // already cleared.
        unregisterAppCallbacks();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        unregisterAppCallbacks();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Set before super.onResume and cleared in onPause, so the application refers to this
        // activity only while it is resumed.
        EyesUpApplication.Companion.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    public void setupViews() {
        // These fields are assigned only here. setLanguageAt uses languageEditText, so setupViews
        // must have run before a language is picked.
        languageEditText = (EditText) findViewById(R.id.languageEditText);
        loginButton = (Button) findViewById(R.id.button_login);
        createAccountButton = (Button) findViewById(R.id.button_create_account);
        languageEditText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        createAccountButton.setOnClickListener(this);
    }


    /**
     * Opens the signup screen.
     */
    @Override
    public void openSignup() {
        startActivity(new Intent(this, SignupPersonalInformationActivity.class));
    }


    /**
     * Opens the quick login screen.
     */
    @Override
    public void openQuickLogin() {
        startActivity(new Intent(this, LoginQuickActivity.class));
    }

    /**
     * Opens the email login screen.
     */
    @Override
    public void openEmailLogin() {
        startActivity(new Intent(this, LoginEmailActivity.class));
    }

    /**
     * Opens the main screen and finishes this one.
     */
    @Override
    public void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void openSignupAndFinish()
    {
        // Unlike openSignup, this also finishes the start screen, so back from signup does not
        // return to it.
        startActivity(new Intent(this, SignupPersonalInformationActivity.class));
        finish();
    }

    private void unregisterAppCallbacks() {
        // Drops the application callbacks as well as the current-activity reference.
        EyesUpApplication.Companion.clearCallbacks();
        EyesUpApplication.Companion.setCurrentActivity(null);
    }

}
