/*
 * Collects the user's chosen ID on the final signup step, sends it through the view model, and
 * moves to the success screen once the view model reports success. onCreate sets the layout, then
 * wires the finish button and the two LiveData observers, connects the socket, and prefills the
 * field from the launching intent. A finish tap disables the button while the request is out.
 * Either observer re-enables it: one shows the error text, the other starts the success screen and
 * finishes. Every view lookup goes through the per-activity id cache in findCachedViewById.
 */
package com.ixmevo.eyesup.screens.activities.signup;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;
import com.ixmevo.eyesup.network.NetworkUtils;
import com.ixmevo.eyesup.connectivity.SocketManager;
import com.ixmevo.eyesup.utils.MediaUtils;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;
import com.ixmevo.eyesup.viewmodels.SignupUserNameViewModel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.HashMap;

/**
 * Activity to let users enter their EyesUp Id
 */

public final class SignupUserNameActivity extends BaseActivity {
    /**
     * The view model is created on first access and scoped to this activity through
     * ViewModelProviders, so later calls get the same instance.
     */
    private final Lazy viewModel$delegate = LazyKt.lazy(new Function0() {
        @Override
        public final SignupUserNameViewModel invoke() {
            return ViewModelProviders.of(SignupUserNameActivity.this).get(SignupUserNameViewModel.class);
        }
    });

    /**
     * Every caller goes through this getter, so the first call, made by observeViewModel during
     * onCreate, is what creates the view model.
     */
    private final SignupUserNameViewModel getViewModel() {
        Lazy lazy = this.viewModel$delegate;
        KProperty property = $$delegatedProperties[0];
        return (SignupUserNameViewModel) lazy.getValue();
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }

    private final void setupFinishButton() {
        EditText eyesUpIdEditText = (EditText) this.findCachedViewById(R.id.eyesUpIdEditText);
        // The soft keyboard opens when this field gains focus; onResume hides it on each resume.
        eyesUpIdEditText.setShowSoftInputOnFocus(true);
        Button buttonFinish = (Button) this.findCachedViewById(R.id.buttonFinish);
        // Logs the tap when analytics exists, then branches on connectivity: online it sends the
        // typed ID; offline it hands a generic error string to the view model instead of sending
        // anything.
        View.OnClickListener finishButtonListener = new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                FirebaseAnalytics analytics = EyesUpApplication.Companion.getAnalytics();
                if (analytics != null) {
                    analytics.logEvent("Ca_User_Id_Tap_Finish", null);
                }

                if (NetworkUtils.hasNetworkConnection(SignupUserNameActivity.this)) {
                    // Disabled before the request so further taps can't start another send;
                    // observeViewModel turns it back on when an error arrives or the update
                    // succeeds.
                    SignupUserNameActivity.this.disableFinishButton();
                    SignupUserNameViewModel viewModel = SignupUserNameActivity.this.getViewModel();
                    EditText userNameEditText = (EditText) SignupUserNameActivity.this.findCachedViewById(R.id.eyesUpIdEditText);
                    // The field text is passed exactly as typed, with no trimming or checks in
                    // this activity.
                    viewModel.updateUserName(userNameEditText.getText().toString());
                } else {
                    SignupUserNameViewModel viewModel = SignupUserNameActivity.this.getViewModel();
                    String errorMessage = SignupUserNameActivity.this.getString(R.string.errorMessageSomethingWentWrong);
                    viewModel.postErrorMessage(errorMessage);
                }

            }
        };
        buttonFinish.setOnClickListener(finishButtonListener);
    }

    private final void observeViewModel() {
        // An error re-enables the button so the user can edit the ID and retry, then puts the
        // message in the error text view and shows it.
        SingleLiveEvent<String> errorUserName = this.getViewModel().errorUserName();
        errorUserName.observe(this, new Observer<String>() {
            @Override
            public final void onChanged(String err) {
                // A null value is ignored, leaving the button disabled and the error text as it
                // was.
                if (err != null) {
                    SignupUserNameActivity.this.enableFinishButton();
                    TextView errorEyesUpIdText = (TextView) SignupUserNameActivity.this.findCachedViewById(R.id.errorEyesUpIdText);
                    errorEyesUpIdText.setText(err);
                    TextView errorEyesUpIdText2 = (TextView) SignupUserNameActivity.this.findCachedViewById(R.id.errorEyesUpIdText);
                    ViewUtilsKt.show(errorEyesUpIdText2);
                }

            }
        });
        this.getViewModel().successUpdatingUserName().observe(this, new Observer<Boolean>() {
            @Override
            public final void onChanged(Boolean success) {
                if (success != null) {
                    boolean it = success.booleanValue();
                    // Only a true value acts; null or false leave the screen unchanged with the
                    // button still disabled.
                    if (it) {
                        SignupUserNameActivity.this.enableFinishButton();
                        Intent signUpSuccessIntent = new Intent(SignupUserNameActivity.this, SignupSuccessfulActivity.class);
                        // Adds fixed intent flags before launching the success screen, and this
                        // activity then finishes rather than staying underneath it.
                        signUpSuccessIntent.addFlags(268468224);
                        SignupUserNameActivity.this.startActivity(signUpSuccessIntent);
                        SignupUserNameActivity.this.finish();
                    }

                }
            }
        });
    }

    private final void disableFinishButton() {
        Button buttonFinish = (Button) this.findCachedViewById(R.id.buttonFinish);
        buttonFinish.setEnabled(false);
    }

    private final void enableFinishButton() {
        Button buttonFinish = (Button) this.findCachedViewById(R.id.buttonFinish);
        buttonFinish.setEnabled(true);
    }

    /**
     * Overridden so every exit, including the one after success, plays the slide-in and stay
     * transition.
     */
    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.stay);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupFinishButton and observeViewModel, because both look
        // views up by id and would find nothing without it.
        this.setContentView(R.layout.activity_signup_create_eyes_up_id);
        this.setupFinishButton();
        this.observeViewModel();
        // The second argument is left to its default value (mask 2)
        SocketManager.INSTANCE.connect("SIGNUP SUCCESS", false);
        // A user name passed by the launching screen prefills the field; a missing intent or extra
        // leaves the field as the layout defines it.
        Intent intent = this.getIntent();
        if (intent != null) {
            String userName = intent.getStringExtra("extra_signup_user_name");
            if (userName != null) {
                ((EditText) this.findCachedViewById(R.id.eyesUpIdEditText)).setText(userName);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the keyboard on every resume, including the first one after onCreate.
        EditText eyesUpIdEditText = (EditText) this.findCachedViewById(R.id.eyesUpIdEditText);
        MediaUtils.hideKeyboard(this, eyesUpIdEditText);
    }

    /**
     * Looks each id up once and keeps the view in viewCache. A lookup that finds nothing stores
     * null, so the next call for that id searches again.
     */
    @Override
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Created on first use by findCachedViewById; maps view ids to views.
     */
    private HashMap viewCache;
    /**
     * Kotlin property metadata for the lazy viewModel delegate; getViewModel reads entry 0.
     */
    static final KProperty[] $$delegatedProperties = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(SignupUserNameActivity.class), "viewModel", "getViewModel()Lcom/ixmevo/eyesup/viewmodels/SignupUserNameViewModel;"))};
}
