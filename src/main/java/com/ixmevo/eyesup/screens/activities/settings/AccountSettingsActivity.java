/*
 * Runs the account settings screen, whose rows open the password, mobile number, blocked users and
 * deactivation screens. The current password is kept in a field that onCreate seeds from the saved
 * state or the launching intent. That field is sent to the change-password screen, replaced by
 * that screen's successful result and written back in onSaveInstanceState, so it survives
 * recreation. The blocked users row needs the user id from the AccountSettingsViewModel, which
 * onCreate obtains after the listeners are set. Views come from a lazily built id map, and
 * EventBus socket events toggle a connected or disconnected display.
 */
package com.ixmevo.eyesup.screens.activities.settings;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.utils.format.IntentsKt;
import com.ixmevo.eyesup.viewmodels.AccountSettingsViewModel;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class AccountSettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code that ties the change-password launch to its reply in onActivityResult.
     */
    private static final int REQUEST_PASSWORD_CODE = 101;

    /**
     * Null until the end of onCreate; openBlockedUsers does nothing while it is null.
     */
    private AccountSettingsViewModel viewModel;
    private HashMap<Integer, View> viewCache;

    private final void openDeactivateAccount() {
        startActivity(new Intent(this, DeactivateAccountActivity.class));
    }

    private final void openBlockedUsers() {
        // The tap is silently ignored if the view model, its user or the user's id is missing at
        // any step.
        AccountSettingsViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            User user = viewModel.getUser();
            if (user != null) {
                String id = user.get_id();
                if (id != null) {
                    IntentsKt.openConnections(this, 7, id, "");
                }
            }
        }
    }

    private final void openChangeMobileNumber() {
        startActivity(new Intent(this, ChangeMobileNumberActivity.class));
    }

    /**
     * Never null. It starts empty, onCreate replaces a missing value with empty, and
     * onActivityResult throws rather than store null.
     */
    private String password = "";

    private final void openChangePassword() {
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        // The same extra key is used for this request, for the screen's reply and for saved state.
        intent.putExtra("extra_password", password);
        startActivityForResult(intent, REQUEST_PASSWORD_CODE);
    }

    // Finds a view once and keeps it for later lookups
    @Override
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Cancelled results and other request codes leave the password
        // unchanged.
        if (requestCode == REQUEST_PASSWORD_CODE && resultCode == -1) {
            String newPassword = data != null ? data.getStringExtra("extra_password") : null;
            // A successful result with no data or no password extra throws NullPointerException
            // instead of storing null.
            if (newPassword == null) {
                throw new NullPointerException();
            }
            password = newPassword;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads first, so a recreated activity restores the
        // latest password rather than the one from the launching intent.
        outState.putString("extra_password", password);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each row id maps to exactly one action; unknown ids fall through to default and do
        // nothing.
        switch (v.getId()) {
            case R.id.passwordLayout:
                openChangePassword();
                break;
            case R.id.numberLayout:
                openChangeMobileNumber();
                break;
            case R.id.blockedUsersLayout:
                openBlockedUsers();
                break;
            case R.id.deactivateLayout:
                openDeactivateAccount();
                break;
            case R.id.toolbarLeftButton:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getResources().getBoolean(R.bool.isTablet);

        setContentView(R.layout.activity_account_settings);

        TextView titleText = (TextView) findCachedViewById(R.id.titleText);
        titleText.setText(getString(R.string.account_settings));
        LinearLayout passwordLayout = (LinearLayout) findCachedViewById(R.id.passwordLayout);
        if (passwordLayout != null) {
            passwordLayout.setOnClickListener(this);
        }
        LinearLayout numberLayout = (LinearLayout) findCachedViewById(R.id.numberLayout);
        if (numberLayout != null) {
            numberLayout.setOnClickListener(this);
        }
        LinearLayout blockedUsersLayout = (LinearLayout) findCachedViewById(R.id.blockedUsersLayout);
        if (blockedUsersLayout != null) {
            blockedUsersLayout.setOnClickListener(this);
        }
        LinearLayout deactivateLayout = (LinearLayout) findCachedViewById(R.id.deactivateLayout);
        if (deactivateLayout != null) {
            deactivateLayout.setOnClickListener(this);
        }
        ImageButton toolbarLeftButton = (ImageButton) findCachedViewById(R.id.toolbarLeftButton);
        if (toolbarLeftButton != null) {
            toolbarLeftButton.setOnClickListener(this);
        }

        // Saved state takes precedence over the intent. On first launch savedInstanceState is
        // null, so the intent extra seeds the password. After recreation the value from
        // onSaveInstanceState is used instead.
        String extraPassword = savedInstanceState != null
                ? savedInstanceState.getString("extra_password")
                : getIntent().getStringExtra("extra_password");
        password = extraPassword == null ? "" : extraPassword;

        // ViewModelProviders scopes the view model to this activity, so the same instance is
        // returned across configuration changes.
        viewModel = ViewModelProviders.of(this).get(AccountSettingsViewModel.class);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        // Runs on the main thread in posting order and shows the connected state on the
        // coordinator layout.
        showConnected((CoordinatorLayout) findCachedViewById(R.id.coordinatorParent));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        // Only a disabled flag triggers the disconnected display; enabled flags are ignored.
        if (!event.isEnabled())
            showDisconnected((CoordinatorLayout) findCachedViewById(R.id.coordinatorParent));
    }
}
