/*
 * Shows the user's mobile number and lets them replace it through a verification screen. onCreate
 * obtains the ChangeMobileViewModel, wires the change button and the toolbar back button, and
 * observes the view model's phone LiveData so the number text follows each emitted value. Tapping
 * change starts VerifyMobileActivity for a result. A successful result carrying a non-empty mobile
 * extra is passed to updatePhone. Socket telemetry events show a connected or disconnected state
 * on the container layout.
 */
package com.ixmevo.eyesup.screens.activities.settings;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.screens.activities.VerifyMobileActivity;
import com.ixmevo.eyesup.viewmodels.ChangeMobileViewModel;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class ChangeMobileNumberActivity extends BaseActivity implements View.OnClickListener {
    private final String logTag = "ChangeMobileNumber";
    /**
     * Request code that pairs openVerifyMobile's launch with onActivityResult; results with other
     * codes are ignored.
     */
    private final int requestCode = 14135;
    private ChangeMobileViewModel viewModel;
    private HashMap<Integer, View> viewCache;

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
        // -1 is Activity.RESULT_OK; any other result or request code leaves the number unchanged.
        if (requestCode == this.requestCode && resultCode == -1) {
            String mobile = data != null ? data.getStringExtra("extra_mobile") : null;
            // TextUtils.isEmpty catches both a missing extra and an empty string, so neither one
            // reaches updatePhone. A missing extra includes the case where data itself is null.
            if (!TextUtils.isEmpty(mobile)) {
                ChangeMobileViewModel viewModel = this.viewModel;
                if (viewModel != null) {
                    viewModel.updatePhone(mobile, getApplicationContext());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Ids other than these two get only BaseActivity's handling.
        if (id == R.id.changeMobileButton) {
            openVerifyMobile();
        } else if (id == R.id.toolbarLeftButton) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_mobile_number);
        // Obtained right after setContentView so the observer set up at the end of onCreate has a
        // view model to read from.
        viewModel = ViewModelProviders.of(this).get(ChangeMobileViewModel.class);

        ImageButton toolbarLeftButton = (ImageButton) findCachedViewById(R.id.toolbarLeftButton);
        if (toolbarLeftButton != null) {
            toolbarLeftButton.setOnClickListener(this);
        }
        Button changeMobileButton = (Button) findCachedViewById(R.id.changeMobileButton);
        if (changeMobileButton != null) {
            changeMobileButton.setOnClickListener(this);
        }

        TextView titleText = (TextView) findCachedViewById(R.id.titleText);
        titleText.setText(getString(R.string.mobile_number));

        ChangeMobileViewModel viewModel = this.viewModel;
        if (viewModel != null) {
            LiveData<String> phone = viewModel.observePhone();
            if (phone != null) {
                // The observer is bound to this activity's lifecycle: LiveData delivers values
                // only while the activity is started and removes the observer when it is
                // destroyed.
                phone.observe(this, new Observer<String>() {
                    @Override
                    public final void onChanged(String number) {
                        // The number view is looked up on each change through the cache, so after
                        // the first lookup this is only a map read.
                        TextView numberText = (TextView) findCachedViewById(R.id.numberText);
                        numberText.setText(number);
                    }
                });
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        // This screen shows the connection state on its container LinearLayout instead of a
        // coordinator layout.
        showConnected((LinearLayout) findCachedViewById(R.id.container));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        // Only a disabled flag shows the disconnected state.
        if (!event.isEnabled())
            showDisconnected((LinearLayout) findCachedViewById(R.id.container));
    }

    public final void openVerifyMobile() {
        Intent intent = new Intent(this, VerifyMobileActivity.class);
        intent.putExtra("EXTRA_ACTION", 2);
        // Launched with this activity's request code, so the verified number comes back through
        // onActivityResult.
        startActivityForResult(intent, requestCode);
    }
}
