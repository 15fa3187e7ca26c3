/*
 * Runs a screen where the user types a problem report of up to 1000 characters and sends it
 * through ReportProblemViewModel. onCreate sets the layout, then initViews configures the toolbar,
 * listeners, length filter and counter, obtains the view model and subscribes to its submitting,
 * reportSent and errorMessage streams. Each edit refreshes the counter, enables the Report button
 * only for non-empty text and hides any shown error. Backing out with text present goes through a
 * discard dialog, while a sent report returns RESULT_OK and finishes. Every view lookup goes
 * through findCachedViewById, which memoizes findViewById per id.
 */
package com.ixmevo.eyesup.screens.activities;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;
import com.ixmevo.eyesup.network.NetworkUtils;
import com.ixmevo.eyesup.utils.MediaUtils;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;
import com.ixmevo.eyesup.viewmodels.ReportProblemViewModel;

import java.util.Arrays;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class ReportProblemActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    public static final Companion companion = new Companion();
    /**
     * Null until initViews assigns it, which is why every use checks for null first.
     */
    private ReportProblemViewModel viewModel;
    /**
     * Maps a view id to its View and is created on first lookup.
     */
    private HashMap viewCache;

    /**
     * Discard closes the screen without sending. Cancel reopens the keyboard, because
     * onBackPressed hid it before calling here. Any exception while building or showing the dialog
     * is printed and swallowed, so the user simply stays on the screen.
     */
    private final void showDiscardDialog() {
        AlertDialogFragment alertDialogFragment;
        try {
            if (isActivityActive()) {
                alertDialogFragment = AlertDialogFragment.newInstanceWithLabels(R.string.discard_changes, 1, R.string.discard, R.string.cancel, "report_dialog", false);
                // Not cancelable, so only the two buttons can close the dialog and each closing
                // runs one of the listener paths.
                alertDialogFragment.setCancelable(false);
                alertDialogFragment.setListener(new AlertDialogFragment.ButtonListener() {
                    @Override
                    public void onPositiveClick(String tag) {
                        alertDialogFragment.dismissAllowingStateLoss();
                        finish();
                    }

                    @Override
                    public void onNegativeClick(String tag) {
                        alertDialogFragment.dismissAllowingStateLoss();
                        MediaUtils.showKeyboard(ReportProblemActivity.this, (EditText) ReportProblemActivity.this.findCachedViewById(R.id.reportEditText));
                    }
                });
                alertDialogFragment.show(getSupportFragmentManager(), MediaGalleryActivity.Companion.getLogTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each stream is observed with this activity as lifecycle owner, so callbacks stop when it is
     * destroyed. A subscription is skipped when the model or that stream is null.
     */
    private final void observeViewModel() {
        SingleLiveEvent<Boolean> async;
        ReportProblemViewModel viewModel = this.viewModel;
        if (!(viewModel == null || (async = viewModel.getSubmitting()) == null)) {
            async.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isLoading) {
                    LinearLayout layout = (LinearLayout) findCachedViewById(R.id.layoutAnimation);
                    // The current value is read again from the view model, defaulting to hidden
                    ReportProblemViewModel model = ReportProblemActivity.this.viewModel;
                    SingleLiveEvent<Boolean> loading;
                    Boolean visible;
                    // A null model, stream or value counts as not submitting, so the layout ends
                    // up hidden.
                    if (model == null || (loading = model.getSubmitting()) == null || (visible = loading.getValue()) == null) {
                        visible = false;
                    }
                    ViewUtilsKt.setVisibleIf(layout, visible.booleanValue());
                }
            });
        }
        viewModel = this.viewModel;
        if (!(viewModel == null || (async = viewModel.getReportSent()) == null)) {
            async.observe(this, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean sent) {
                    // Boolean.TRUE.equals treats both null and false as not sent, so only an
                    // explicit true closes the screen.
                    if (Boolean.TRUE.equals(sent)) {
                        MediaUtils.hideKeyboard(ReportProblemActivity.this, (EditText) findCachedViewById(R.id.reportEditText));
                        // -1 is Activity.RESULT_OK, so the calling screen sees a successful
                        // report.
                        setResult(-1);
                        finish();
                    }
                }
            });
        }
        viewModel = this.viewModel;
        if (viewModel == null) {
            return;
        }
        android.arch.lifecycle.MutableLiveData<String> observe = viewModel.getErrorMessage();
        if (observe != null) {
            /** Called when the data is changed. */
            observe.observe(this, new Observer<String>() {
                @Override
                public void onChanged(String message) {
                    CharSequence sequence = message;
                    // A null or empty message falls back to passing the generic report-problem
                    // string to setLevel. Any other message is written into errorText and shown.
                    if (sequence == null || sequence.length() == 0) {
                        setLevel(R.string.error_report_problem);
                    } else {
                        TextView errorView = (TextView) findCachedViewById(R.id.errorText);
                        errorView.setText(sequence);
                        ViewUtilsKt.show((TextView) findCachedViewById(R.id.errorText));
                    }
                }
            });
        }
    }

    /**
     * Runs after every edit. With 250 characters typed, the counter format gets (250, 1000); a
     * null Editable gives a null count argument and a disabled button. Hiding errorText on each
     * edit clears an error left by an earlier failed submit.
     */
    @Override
    public void afterTextChanged(Editable s) {
        TextView textView = (TextView) findCachedViewById(R.id.counterText);
        String string = getString(R.string.character_counter);
        Object[] objArr = new Object[]{s != null ? Integer.valueOf(s.length()) : null, Integer.valueOf(1000)};
        Object[] copyOf = Arrays.copyOf(objArr, objArr.length);
        CharSequence format = String.format(string, copyOf);
        textView.setText(format);
        textView = (TextView) findCachedViewById(R.id.toolbarRightTextButton);
        textView.setEnabled(s != null && s.length() != 0);
        textView = (TextView) findCachedViewById(R.id.errorText);
        ViewUtilsKt.hide(textView);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * A null result from findViewById is stored, but because get then returns null, the lookup is
     * repeated on every later call instead of being served from the cache.
     */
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
     * The toolbar back button also arrives here. The keyboard is hidden before deciding, so it
     * stays hidden on both branches. Text that is only whitespace still counts as non-empty and
     * triggers the dialog.
     */
    @Override
    public void onBackPressed() {
        MediaUtils.hideKeyboard(this, (EditText) findCachedViewById(R.id.reportEditText));
        EditText editText = (EditText) findCachedViewById(R.id.reportEditText);
        CharSequence text = editText.getText();
        if (!(text == null || text.length() == 0)) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only the left and right toolbar buttons are handled; any other id returns after the
     * superclass handler.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.toolbarLeftButton:
                onBackPressed();
                return;
            case R.id.toolbarRightTextButton:
                // The analytics event is logged only when the application has an analytics
                // instance.
                FirebaseAnalytics firebaseAnalytics = EyesUpApplication.Companion.getAnalytics();
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent("Settings_Tap_Report", null);
                }
                // The current network name travels with the report text to submitReport.
                String connection = NetworkUtils.getNetworkName(this);
                ReportProblemViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    EditText editText = (EditText) findCachedViewById(R.id.reportEditText);
                    CharSequence text = editText.getText();
                    viewModel.submitReport(text.toString(), connection);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before initViews, because all of its lookups depend on the
        // inflated views.
        setContentView(R.layout.activity_report_problem);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onStart, which focuses the field and reopens the keyboard, so returning to
        // the screen restores typing.
        MediaUtils.hideKeyboard(this, (EditText) findCachedViewById(R.id.reportEditText));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected(TelemetryTag telemetryTag) {
        // MAIN_ORDERED delivers on the main thread, so the handler can touch views directly.
        showConnected((CoordinatorLayout) findCachedViewById(R.id.coordinatorParent));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyDisconnected(TelemetryFlag telemetryFlag) {
        // The disconnected banner is shown only when the flag reports not enabled.
        if (!telemetryFlag.isEnabled()) {
            showDisconnected((CoordinatorLayout) findCachedViewById(R.id.coordinatorParent));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ((EditText) findCachedViewById(R.id.reportEditText)).requestFocus();
        MediaUtils.showKeyboard(this, (EditText) findCachedViewById(R.id.reportEditText));
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    /**
     * The view model is fetched last, so its observers attach only after the views they update are
     * configured.
     */
    public final void initViews() {
        initToolbar();
        TextView textView = (TextView) findCachedViewById(R.id.titleText);
        textView.setText(getString(R.string.report_problem));
        textView = (TextView) findCachedViewById(R.id.toolbarRightTextButton);
        textView.setText(getString(R.string.report));
        ((TextView) findCachedViewById(R.id.toolbarRightTextButton)).setTextColor(ContextCompat.getColorStateList(this, R.color.text_button_selector));
        textView = (TextView) findCachedViewById(R.id.toolbarRightTextButton);
        // Starts disabled because the field starts empty; afterTextChanged turns it on once text
        // appears.
        textView.setEnabled(false);
        setToolbarLeftIcon(R.drawable.back_icon_selector);
        ((ImageButton) findCachedViewById(R.id.toolbarLeftButton)).setOnClickListener(this);
        ((TextView) findCachedViewById(R.id.toolbarRightTextButton)).setOnClickListener(this);
        ((EditText) findCachedViewById(R.id.reportEditText)).addTextChangedListener(this);
        EditText editText = (EditText) findCachedViewById(R.id.reportEditText);
        // The 1000 here must match the 1000 used in both counter formats; otherwise the counter
        // would show a limit the field does not enforce.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        TextView textView2 = (TextView) findCachedViewById(R.id.counterText);
        String string = getString(R.string.character_counter);
        // Shows the initial count before any text change fires, e.g. 0 against 1000.
        Object[] objArr = new Object[]{Integer.valueOf(0), Integer.valueOf(1000)};
        Object[] copyOf = Arrays.copyOf(objArr, objArr.length);
        CharSequence format = String.format(string, copyOf);
        textView2.setText(format);
        // ViewModelProviders returns the same instance across configuration changes for this
        // activity, so a submit already in progress survives rotation and the new observers
        // receive its state.
        this.viewModel = ViewModelProviders.of(this).get(ReportProblemViewModel.class);
        observeViewModel();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
