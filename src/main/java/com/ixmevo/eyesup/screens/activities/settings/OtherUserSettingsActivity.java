/*
 * Shows settings for another user, whose id and first name arrive as intent extras, and lets the
 * viewer block or report them. onCreate reads the extras, asks OtherUserSettingsViewModel to load
 * the user, then registers observers before binding listeners. Turning on the block switch opens a
 * single reusable confirmation dialog. Confirming calls updateUser, and the update result either
 * closes the screen or unchecks the switch with a toast. The report link hands the id and name to
 * openReportUser, and an OK result for request 9080 shows a success message.
 */
package com.ixmevo.eyesup.screens.activities.settings;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.text.emoji.widget.EmojiAppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.utils.format.IntentsKt;
import com.ixmevo.eyesup.viewmodels.OtherUserSettingsViewModel;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class OtherUserSettingsActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, AlertDialogFragment.ButtonListener {

    /**
     * Tag used both when building the block dialog and when showing it.
     */
    private final String dialogTag = "block";
    /**
     * Built once with the activity and reused for every switch toggle; its message is filled in
     * each time the user loads.
     */
    private AlertDialogFragment confirmationDialog =
            AlertDialogFragment.newPromptInstance(R.string.block_, R.string.cancel_, dialogTag, true);

    private OtherUserSettingsViewModel viewModel;

    /**
     * Default to empty strings when the extras are absent, so later calls never receive null here.
     */
    private String userId = "";
    private String firstName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_user_settings);
        viewModel = ViewModelProviders.of(this).get(OtherUserSettingsViewModel.class);

        Intent intent = getIntent();
        String userIdExtra = intent != null ? intent.getStringExtra("extra_user_id") : null;
        userId = userIdExtra != null ? userIdExtra : "";
        Intent firstNameIntent = getIntent();
        String firstNameExtra = firstNameIntent != null ? firstNameIntent.getStringExtra("EXTRA_FIRST_NAME") : null;
        firstName = firstNameExtra != null ? firstNameExtra : "";
        if (viewModel != null) {
            viewModel.loadUser(userId);
        }

        // Observers are registered before listeners are bound.
        observeViewModel();
        bindListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 9080 shows the report success message.
        if (requestCode == 9080 && resultCode == RESULT_OK) {
            String message = getString(R.string.report_success);
            showMessageDialog(message, 0, true);
        }
    }

    private void bindListeners() {
        ((SwitchCompat) findViewById(R.id.blockSwitch)).setOnCheckedChangeListener(this);

        ImageButton toolbarLeftButton = findViewById(R.id.toolbarLeftButton);
        if (toolbarLeftButton != null) {
            toolbarLeftButton.setOnClickListener(this);
        }

        TextView reportUserText = findViewById(R.id.reportUserText);
        if (reportUserText != null) {
            reportUserText.setOnClickListener(this);
        }

        // Non-cancelable, so the dialog closes only through a button, and the cancel button always
        // unchecks the switch.
        confirmationDialog.setCancelable(false);
        confirmationDialog.setListener(this);
    }

    private void observeViewModel() {
        // Each user emission refreshes the title and the dialog text.
        if (viewModel != null && viewModel.getUser() != null) {
            viewModel.getUser().observe(OtherUserSettingsActivity.this, this::updateUserInfo);
        }
        if (viewModel != null && viewModel.getUpdateResult() != null) {
            viewModel.getUpdateResult().observe(OtherUserSettingsActivity.this, result -> {
                if (result != null) {
                    // True closes the screen; false unchecks the switch and shows a toast naming
                    // the user's first name.
                    if (result) {
                        finish();
                    } else {
                        ((SwitchCompat) findViewById(R.id.blockSwitch)).setChecked(false);
                        String message = String.format(getString(R.string.error_block_message),
                                viewModel != null && viewModel.getUser() != null &&
                                        viewModel.getUser().getValue() != null ?
                                        viewModel.getUser().getValue().getFirstName() : null);
                        IntentsKt.showToast(OtherUserSettingsActivity.this, message);
                    }
                }
            });
        }

        // Any finish event shows a generic error toast; the activity is not closed here.
        if (viewModel != null && viewModel.getFinishEvent() != null) {
            viewModel.getFinishEvent().observe(this, aVoid -> {
                Toast
                        .makeText(OtherUserSettingsActivity.this, R.string.errorMessageSomethingWentWrong,
                                Toast.LENGTH_LONG)
                        .show();
            });
        }

    }

    @Override
    public void onPositiveClick(String tag) {
        // Confirming hands the block to the view model; the outcome arrives through
        // getUpdateResult.
        if (viewModel != null) {
            viewModel.updateUser();
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        // Unchecking fires onCheckedChanged with false, which opens nothing.
        confirmationDialog.dismiss();
        ((SwitchCompat) findViewById(R.id.blockSwitch)).setChecked(false);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            // Only a check opens the dialog, so programmatic unchecks never reopen it; exceptions
            // from showing are printed.
            if (isChecked && isActivityActive()) {
                confirmationDialog.show(getSupportFragmentManager(), dialogTag);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.toolbarLeftButton: {
                onBackPressed();
                break;
            }
            case R.id.reportUserText: {
                // Passes the id and first name taken from the intent, which may be empty strings.
                IntentsKt.openReportUser(OtherUserSettingsActivity.this, userId, firstName);
                break;
            }
        }
    }

    /**
     * Title is the first and last name joined by a space; the dialog message fills its template
     * with the block label and the first name.
     */
    private void updateUserInfo(User user) {
        ((EmojiAppCompatTextView) findViewById(R.id.titleText)).setText(
                (user != null ? user.getFirstName() : null) + " " + (user != null ? user.getLastName() : null));

        confirmationDialog.setMessage(getString(R.string.do_you_really_want,
                getString(R.string.block),
                user != null ? user.getFirstName() : null));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        // Only a disabled flag shows the disconnected banner over the coordinator layout.
        if (!event.isEnabled()) {
            showDisconnected((CoordinatorLayout) findViewById(R.id.coordinatorParent));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        // Any TelemetryTag event shows the connected banner.
        showConnected((CoordinatorLayout) findViewById(R.id.coordinatorParent));
    }
}
