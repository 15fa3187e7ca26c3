/*
 * Lets the user pick a nearby-search distance on a slider and toggle visibility, keeping both in a
 * NearbySettingsViewModel. onCreate loads the saved settings, then initViews wires the slider,
 * switch and Done button to the view model, and observeViewModel pushes the model's values back
 * into the views. Slider progress uses a two-part scale: metres snapped to 10 m steps below 100,
 * and whole kilometres above 100. Every slider change is sent to the model in kilometres. Dialogs,
 * a loading animation and socket connection banners react to further LiveData fields and EventBus
 * events.
 */
package com.ixmevo.eyesup.screens.activities.settings;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;
import com.ixmevo.eyesup.viewmodels.NearbySettingsViewModel;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class NearbySettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Value last sent to setDistance, always in kilometres.
     */
    private float roundedDistance;
    /**
     * Intermediate distance, in kilometres from the 100 mark up and in metres below it.
     */
    private float distance;
    /**
     * Raw progress raised to at least 10, so the smallest distance is 100 m.
     */
    private int clampedProgress;
    private int progress;
    /**
     * Used both to snap sub-100 progress to multiples of 10 and, in the distance observer, to turn
     * metres back into progress.
     */
    private final int progressStep = 10;

    public NearbySettingsViewModel viewModel;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // The Done button only calls setServerVisible(true); the screen closes later, when
            // getServerVisibility emits a non-null value.
            case R.id.toolbarLeftTextButton: {
                viewModel.setServerVisible(true);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_settings);
        viewModel = ViewModelProviders.of(this).get(NearbySettingsViewModel.class);
        TextView titleText = findViewById(R.id.titleText);
        titleText.setText(getString(R.string.nearby_settings));
        // Settings are requested before views and observers are set up; observers registered
        // afterwards still receive the latest LiveData value.
        viewModel.loadSettings();
        initViews();
        // Listeners are attached before observers, so when the distance observer moves the slider,
        // onProgressChanged runs too and reports the distance back to the model.
        observeViewModel();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.toolbarLeftTextButton)).setOnClickListener(this);
        TextView textView = (TextView) findViewById(R.id.toolbarLeftTextButton);
        textView.setText(getString(R.string.done));

        ImageButton imageButton = findViewById(R.id.toolbarLeftButton);
        // INVISIBLE rather than GONE, so the icon keeps its layout space.
        imageButton.setVisibility(View.INVISIBLE);

        // On this one device model the slider max becomes 310, which reaches 210 km on the
        // kilometre scale.
        if ("CPH1909".equals(Build.MODEL)) {
            SeekBar mSeekBarTime = findViewById(R.id.nearbyDistance);
            mSeekBarTime.setMax(310);
        }

        // Progress above 100 is kilometres; below 100 it is metres in steps of 10 m
        ((SeekBar) findViewById(R.id.nearbyDistance)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 150 gives 50 km.
                if (progress > 100) {
                    distance = (progress - 100f);
                    roundedDistance = distance;
                } else if (progress == 100) {
                    distance = (progress - 100 + 1f);
                    roundedDistance = distance;
                } else {
                    // Example: progress 47 snaps down to 40, becomes 400 m and is sent as 0.4 km;
                    // progress 5 is raised to 10 and gives 0.1 km.
                    clampedProgress = progress < 10 ? 10 : progress;
                    NearbySettingsActivity.this.progress = (clampedProgress / progressStep) * progressStep;
                    ((SeekBar) findViewById(R.id.nearbyDistance)).setProgress(NearbySettingsActivity.this.progress);
                    distance = NearbySettingsActivity.this.progress * 10f;
                    roundedDistance = distance / 1000;
                }
                getViewModel().setDistance(roundedDistance);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        ((SwitchCompat) findViewById(R.id.nearbySwitch))
                .setOnCheckedChangeListener((buttonView, isChecked) -> viewModel.setVisible(isChecked));
    }

    private void observeViewModel() {
        viewModel.getDistance().observe(this, value -> {
            // Under 1 km the slider is set in 10 m steps: 0.4 km gives 400 m, progress 40 and the
            // text "400 m".
            if (value != null && value < 1) {
                int distanceInMeters = (int) (value * 1000);
                ((SeekBar) findViewById(R.id.nearbyDistance)).setProgress(distanceInMeters / progressStep);
                ((TextView) findViewById(R.id.nearbyDistanceText)).setText(distanceInMeters + " m");
            } else {
                // A null value leaves the views untouched.
                if (value == null) return;
                // From 1 km up the fraction is dropped and 100 is added: 50.7 km gives progress
                // 150 and the text "50 km".
                int distance = (int) (float) value;
                ((SeekBar) findViewById(R.id.nearbyDistance)).setProgress(distance + 100);
                ((TextView) findViewById(R.id.nearbyDistanceText)).setText(distance + " km");
            }
        });

        // A missing value shows the switch as on.
        viewModel.getVisible().observe(this, value ->
                ((SwitchCompat) findViewById(R.id.nearbySwitch)).setChecked(value == null || value));

        // Any emission, whatever its value, opens the nearby settings error dialog, whose positive
        // button closes the screen.
        viewModel.getServerDistance().observe(this, value -> showError(R.string.error_nearby_settings));

        if (viewModel != null && viewModel.getServerVisibility() != null) {
            viewModel.getServerVisibility().observe(this, value -> {
                if (value != null) {
                    finish();
                }
            });
        }
        // A non-null error flag asks whether to save changes, and the view model itself receives
        // that dialog's button clicks.
        if (viewModel != null && viewModel.getErrorFlag() != null) {
            viewModel.getErrorFlag().observe(this, value -> {
                if (value != null) {
                    showConfirmDialog(R.string.do_you_want_to_save_changes);
                }
            });
        }

        // The right toolbar button's enabled state follows each non-null changed value.
        if (viewModel != null && viewModel.getChanged() != null) {
            viewModel.getChanged().observe(this, value -> {
                if (value != null) {
                    ((TextView) findViewById(R.id.toolbarRightTextButton)).setEnabled(value);
                }
            });
        }

        // True plays the loading animation and shows its layout; false cancels and hides it. The
        // -1 is ignored by setSteps here.
        if (viewModel != null && viewModel.getSubmitting() != null) {
            viewModel.getSubmitting().observe(this, aBoolean -> {
                if (aBoolean != null) {
                    if (aBoolean) {
                        setSteps(-1);
                    } else {
                        showEmpty();
                    }
                }
            });
        }
    }

    private void showConfirmDialog(int message) {
        // Any exception while building or showing the dialog is printed and swallowed.
        try {
            if (isActivityActive()) {
                AlertDialogFragment fragment = AlertDialogFragment.newInstanceWithLabels(
                        message,
                        2,
                        R.string.confirm_,
                        R.string.cancel_, "", true);
                fragment.setListener(viewModel);
                fragment.show(getSupportFragmentManager(), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the given message only while the activity is active; the dialog's positive button
     * closes the activity.
     */
    public final void showError(int messageResId) {
        if (isActivityActive()) {
            try {
                AlertDialogFragment fragment = AlertDialogFragment.newInstance(messageResId, 1, "", true);
                fragment.setListener(new AlertDialogFragment.ButtonListener() {
                    @Override
                    public void onPositiveClick(String tag) {
                        finish();
                    }

                    @Override
                    public void onNegativeClick(String tag) {
                    }
                });
                fragment.show(getSupportFragmentManager(), "error");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final NearbySettingsViewModel getViewModel() {
        return viewModel;
    }

    /**
     * Overrides the base progress hook to show the animation; the step count is not used.
     */
    @Override
    public void setSteps(int stepsCount) {
        ((LottieAnimationView) findViewById(R.id.animationView)).playAnimation();
        ViewUtilsKt.show((LinearLayout) findViewById(R.id.layoutAnimation));
    }

    @Override
    public void showEmpty() {
        ((LottieAnimationView) findViewById(R.id.animationView)).cancelAnimation();
        ViewUtilsKt.hide((LinearLayout) findViewById(R.id.layoutAnimation));
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread; only a disabled flag shows the disconnected
     * banner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        if (!event.isEnabled()) {
            showDisconnected((RelativeLayout) findViewById(R.id.container));
        }
    }

    /**
     * Any TelemetryTag event shows the connected banner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        showConnected((RelativeLayout) findViewById(R.id.container));
    }
}
