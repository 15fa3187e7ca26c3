package com.ixmevo.eyesup.screens.activities;

import android.app.Application;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.events.SaveEvent;
import com.ixmevo.eyesup.network.NetworkUtils;
import com.ixmevo.eyesup.network.ServerManager;
import com.ixmevo.eyesup.network.ServerManager2;
import com.ixmevo.eyesup.presenters.AuthStatusChecker;
import com.ixmevo.eyesup.preferences.PreferenceStore;
import com.ixmevo.eyesup.screens.activities.login.LoginActivity;
import com.ixmevo.eyesup.utils.format.IntentsKt;
import com.ixmevo.eyesup.viewmodels.ServerHealthViewModel;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Start-up screen that refreshes server health and then leaves through proceed. Three things can
 * trigger proceed: an endpoint update, a SaveEvent, or the 8 second timer.
 */
public final class ServerHealthActivity extends AppCompatActivity {
    private boolean active = true;
    private Context context;
    private ServerHealthViewModel viewModel;

    /**
     * Clears active first, so later triggers that check isActive skip. A logged-out first install
     * goes to login. Otherwise a "user_logged_main" user goes to the main screen, and anyone else
     * to the start screen (login, quick login, or the rest of a signup).
     */
    private final void proceed(boolean forceReconnectionPrompt) {
        this.active = false;
        EyesUpApplication.Companion.setAppActive(false);
        AuthStatusChecker authStatusChecker = new AuthStatusChecker();
        Context activityContext = this;
        if (!authStatusChecker.isUserLoggedIn(activityContext)) {
            if (this.viewModel.getFirstInstall()) {
                IntentsKt.openActivityClearingTask(this, LoginActivity.class);
                finish();
                return;
            }
        }
        if ("user_logged_main".equals(this.viewModel.getLoggedInUser())) {
            if (NetworkUtils.hasNetworkConnection(EyesUpApplication.Companion.getAppContext())) {
                // Ask for the reconnection prompt when forced or when the server check has not passed
                if (forceReconnectionPrompt || ServerManager.instance.getState() != ServerManager2.CheckState.CHECKED) {
                    // The flag is written before reconnection starts.
                    PreferenceStore.INSTANCE.putBoolean(this.context, "show_reconnection_infinite", true);
                }
                ServerManager.instance.startReconnection();
            }
            IntentsKt.openActivityClearingTask(activityContext, MainActivity.class);
        } else {
            IntentsKt.openActivityClearingTask(this, StartMainActivity.class);
        }
        finish();
    }

    public final boolean isActive() {
        return this.active;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A launcher relaunch that is not the task root just closes, so the existing task is shown
        // instead of a second start-up.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if ("android.intent.action.MAIN".equals(intent.getAction()) && getIntent().hasCategory("android.intent.category.LAUNCHER")) {
                finish();
                return;
            }
        }
        EyesUpApplication.Companion.setAppActive(true);
        /** Register subscriber to receive event messages. */
        EventBus.getDefault().register(this);
        try {
            setContentView(R.layout.activity_server_health);
        } catch (Exception e) {
            finish();
        }
        Application application = getApplication();
        ViewModel viewModelProvider = ViewModelProviders.of(this, new ServerHealthViewModel.ServerHealthViewModelFactory(application)).get(ServerHealthViewModel.class);
        this.viewModel = (ServerHealthViewModel) viewModelProvider;
        ServerHealthViewModel viewModel = this.viewModel;
        viewModel.refreshHealth();
        this.context = this;
        // Move on after 8 seconds if nothing else has done so yet
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (isActive()) {
                    proceed(true);
                }
            }
        }, 8000L);
        viewModel = this.viewModel;
        viewModel.getCurrentEndpoint().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String endpoint) {
                // Proceeds while still active once the check ends: null when no server answered, else a non-blank
                // endpoint. The blank value posted at start means the check is still running.
                if ((endpoint == null || !kotlin.text.StringsKt.isBlank(endpoint)) && isActive()) {
                    proceed(false);
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onRefetchDataEvent(SaveEvent saveEvent) {
        if (this.active) {
            proceed(false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        /** Unregister subscriber to receive event messages. */
        EventBus.getDefault().unregister(this);
    }
}
