/*
 * Quick login screen whose flow is run by LoginPresenter2 through LoginView callbacks, with
 * clicks, menu items and bottom-sheet picks forwarded back to it. onCreate builds the presenter
 * and calls startLogin, and setupToolbar wires the login button and asks for the user name.
 * showLoading disables the button, shows the animation, restarts a 30 second timer and calls
 * requestLogin. The outcome comes back as a navigation call or as setLevel with a message, and the
 * timer calls setLevel itself when no outcome arrives in time. navigateToSwitchAccount and
 * navigateToSignup finish this screen; navigateToMain does not.
 */
package com.ixmevo.eyesup.screens.activities.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.AvatarView;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.presenters.login.LoginPresenter2;
import com.ixmevo.eyesup.screens.activities.MainActivity;
import com.ixmevo.eyesup.screens.activities.signup.SignupEmailPasswordActivity;
import com.ixmevo.eyesup.screens.views.LoginView;

import java.util.HashMap;

public final class LoginQuickActivity extends BaseActivity implements View.OnClickListener, LoginView {
    private HashMap viewCache40;
    private LoginPresenter2 presenter;
    /**
     * Built and started with the activity object, before onCreate. setupToolbar cancels it and
     * showLoading starts it again, which counts 30000 ms from that call with 1000 ms ticks.
     */
    private CountDownTimer countDownTimer = new MyCountDownTimer(30000L, 1000L).start();
    /**
     * Picks reach the presenter only when it exists; with a null presenter they are dropped
     * silently.
     */
    private final BottomMenuFragment.ItemClickListener bottomSheetListener = (BottomMenuFragment.ItemClickListener)(new BottomMenuFragment.ItemClickListener() {
        @Override
        public void onItemClick(int itemId) {
            LoginPresenter2 currentPresenter = LoginQuickActivity.this.presenter;
            if (currentPresenter != null) {
                currentPresenter.onBottomSheetItemClicked(itemId);
            }

        }
    });

    @Override
    public void showUserName(String firstName, String lastName) {
        // Joined with one space; by Java string concatenation a null part appears as the text
        // null.
        String name = firstName + ' ' + lastName;
        TextView userNameTextView = (TextView)this.findCachedViewById(R.id.userNameTextView);
        userNameTextView.setText((CharSequence)name);
        ((AvatarView)this.findCachedViewById(R.id.avatarView)).setAvatarUser(name);
    }

    @Override
    public void setLevel(int levelMessage) {
        // When isActivityActive is false nothing runs, including the timer cancel and button
        // re-enable below.
        if (this.isActivityActive()) {
            LottieAnimationView animationView = (LottieAnimationView)this.findCachedViewById(R.id.animationView);
            animationView.setVisibility(8);

            try {
                // Its positive button enables login again, though the lines after the dialog
                // already do so.
                final AlertDialogFragment dialog = AlertDialogFragment.newInstance(levelMessage, 1, "", true);
                dialog.setListener((AlertDialogFragment.ButtonListener)(new AlertDialogFragment.ButtonListener() {
                    @Override
                    public void onPositiveClick(String tag) {
                        Button button = (Button)LoginQuickActivity.this.findCachedViewById(R.id.loginButton);
                        button.setEnabled(true);
                    }

                    @Override
                    public void onNegativeClick(String tag) {
                    }
                }));
                dialog.show(this.getSupportFragmentManager(), "error");
                // Set after show so back presses and outside taps cannot dismiss the error.
                dialog.setCancelable(false);
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            // Runs even when the dialog failed, so any error stops the timeout and unblocks login.
            this.countDownTimer.cancel();
            Button loginButton = (Button)this.findCachedViewById(R.id.loginButton);
            loginButton.setEnabled(true);
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Every finish, including those from closeScreen and the navigation methods, slides this
        // screen down.
        this.overridePendingTransition(0, R.anim.slide_down);
    }

    @Override
    public View findCachedViewById(int _id) {
        if (this.viewCache40 == null) {
            viewCache40 = new HashMap();
        }

        // A null entry counts as a miss, so ids missing from the layout are looked up again each
        // time.
        View view = (View)viewCache40.get(_id);
        if (view == null) {
            view = this.findViewById(_id);
            viewCache40.put(_id, view);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        LoginPresenter2 currentPresenter = this.presenter;
        if (currentPresenter != null) {
            // The presenter decides what each id does; in this activity only loginButton registers
            // this listener, in setupToolbar.
            currentPresenter.onButtonClicked(v.getId());
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login_quick);
        // The presenter gets the activity lifecycle and exists before startLogin, the first call
        // that hands control to it.
        this.presenter = new LoginPresenter2((Context)this, (LoginView)this, this.getLifecycle());
        LoginPresenter2 currentPresenter = this.presenter;
        if (currentPresenter != null) {
            currentPresenter.startLogin();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LoginPresenter2 currentPresenter = this.presenter;
        if (currentPresenter != null) {
            currentPresenter.onMenuItemSelected(item.getItemId());
        }

        // Menu ids go to the presenter first, then the default handling decides the return value.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every start, not only after creation, so this transition is set each
        // time the screen comes back.
        this.overridePendingTransition(R.anim.slide_up, R.anim.stay);
    }

    @Override
    protected void onDestroy() {
        // Cancelled before teardown so onFinish cannot touch views after destruction.
        this.countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void setupToolbar() {
        ((Toolbar)this.findCachedViewById(R.id.appbar)).setTitle((CharSequence)"");
        this.setSupportActionBar((Toolbar)this.findCachedViewById(R.id.appbar));
        android.support.v7.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The action bar is fetched again for each setting, and each use is guarded against null.
        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }

        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.back_icon_selector);
        }

        Button loginButton2 = (Button)this.findCachedViewById(R.id.loginButton);
        loginButton2.setOnClickListener((View.OnClickListener)this);
        // Stops the timer that began at construction, so the timeout only counts from showLoading.
        this.countDownTimer.cancel();
        LoginPresenter2 currentPresenter = this.presenter;
        if (currentPresenter != null) {
            currentPresenter.showUserName();
        }

    }

    @Override
    public void showLoading() {
        // Started before requestLogin so that a reply that never comes is caught by onFinish 30
        // seconds later.
        this.countDownTimer.start();
        Button button = (Button)this.findCachedViewById(R.id.loginButton);
        button.setEnabled(false);
        LottieAnimationView animationView = (LottieAnimationView)this.findCachedViewById(R.id.animationView);
        animationView.setVisibility(0);
        LoginPresenter2 currentPresenter = this.presenter;
        if (currentPresenter != null) {
            currentPresenter.requestLogin();
        }

    }

    @Override
    public void closeScreen() {
        this.finish();
    }

    @Override
    public void navigateToMain() {
        Intent _intent = new Intent((Context)this, MainActivity.class);
        _intent.addFlags(268468224);
        this.startActivity(_intent);
        this.overridePendingTransition(R.anim.slide_up, R.anim.stay);
    }

    @Override
    public void showAccountSwitchSheet() {
        // Any failure to build or show the sheet is printed and ignored.
        try {
            if (this.isActivityActive()) {
                int[] ids = new int[]{R.string.menu_bottom_sheet_switch_account};
                BottomMenuFragment.MenuSheetFactory companion = BottomMenuFragment.MenuSheetFactory;
                int titleId = R.string.mene_bottom_sheet_title;
                BottomMenuFragment bottomMenu = companion.newInstance(ids, titleId);
                bottomMenu.setItemClickListener(this.bottomSheetListener);
                FragmentManager supportFragmentManager = this.getSupportFragmentManager();
                // The switch-account item's text doubles as the fragment tag.
                bottomMenu.show(supportFragmentManager, this.getString(R.string.menu_bottom_sheet_switch_account));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    @Override
    public void navigateToSwitchAccount() {
        Intent _intent = new Intent((Context)this, LoginSwitchAccountActivity.class);
        _intent.addFlags(805306368);
        this.startActivity(_intent);
        this.finish();
    }

    @Override
    public void navigateToSignup() {
        Intent _intent = new Intent((Context)this, SignupEmailPasswordActivity.class);
        _intent.addFlags(805306368);
        this.startActivity(_intent);
        this.finish();
    }

    // Re-enables login and shows an error when no response arrives before the timeout.
    private final class MyCountDownTimer extends CountDownTimer {
        MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Hides the animation and re-enables login before calling setLevel, which repeats
            // these steps only while the activity is active, so the button is unblocked either
            // way.
            LottieAnimationView animationView = (LottieAnimationView)LoginQuickActivity.this.findCachedViewById(R.id.animationView);
            animationView.setVisibility(View.GONE);
            Button loginButton = (Button)LoginQuickActivity.this.findCachedViewById(R.id.loginButton);
            loginButton.setEnabled(true);
            LoginQuickActivity.this.setLevel(R.string.errorMessageSomethingWentWrong);
        }
    }
}
