/*
 * Drives the settings screen. Clicks are throttled, then dispatched to view navigation, URL
 * launches or dialogs, with analytics logged for some items. The account item opens a password
 * dialog; onConfirmed keeps the entered password and checks it through PasswordCheckService, and
 * the callback then either has the view store it or report it as incorrect. A TelemetryTag on the
 * EventBus triggers fetchUser, which, when online, reloads the current user, saves it through
 * UserFacade and redraws the profile through showProfile. Both callbacks touch the view only while
 * the lifecycle is at least CREATED.
 */
package com.ixmevo.eyesup.presenters;

import android.arch.lifecycle.Lifecycle;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.customviews.dialogs.PasswordDialog;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.data.PasswordCheck;
import com.ixmevo.eyesup.repository.PasswordRepository;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.repository.api.PasswordCheckService;
import com.ixmevo.eyesup.screens.views.SettingsView;
import com.ixmevo.eyesup.service.ConnectivityReceiver;
import com.ixmevo.eyesup.utils.format.IntentsKt;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SettingsPresenter implements View.OnClickListener, PasswordDialog.OnDialogButtonClickedListener {

    private final Context context;
    private final SettingsView view;
    private final Lifecycle lifecycle;
    /**
     * Time of the last accepted click on the elapsedRealtime clock; it starts at 0.
     */
    private long lastClickTime;
    /**
     * Last password submitted in the dialog, kept so the check callback can hand it to the view;
     * it is empty until the first submission.
     */
    private String password;
    private final PasswordCheckService userRepository;
    /**
     * Runs when checkPassword replies. A null result is ignored, and nothing reaches the view once
     * the lifecycle has dropped below CREATED.
     */
    private final Callbacks.ResultCallback<PasswordCheck> passwordCallback = new Callbacks.ResultCallback<PasswordCheck>() {
        public void onResult(PasswordCheck passwordCheck) {
            if (passwordCheck != null && lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                if (passwordCheck.isMatch()) {
                    // Only a matching password is passed to the view for storing.
                    view.storePassword(password);
                } else {
                    view.showPasswordIncorrect();
                }
            }
        }

        public void onError2(String errorMessage) {
            if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                view.showPasswordVerifyError();
            }
        }
    };
    /**
     * Receives the refetched user and saves and redraws only while the screen is alive; an error
     * leaves the screen as it was.
     */
    private final Callbacks.ResultCallback<User> userCallback = new Callbacks.ResultCallback<User>() {
        public void onResult(User user) {
            if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                // Saving first matters, because showProfile reads the user back from UserFacade
                // instead of using this argument.
                UserFacade.INSTANCE.saveUser(user);
                showProfile();
            }
        }

        public void onError2(String msg) {

        }
    };

    public SettingsPresenter(Context context, SettingsView view, Lifecycle lifecycle) {
        this.context = context;
        this.view = view;
        this.lifecycle = lifecycle;
        this.password = "";
        this.userRepository = (PasswordCheckService) new PasswordRepository();
    }

    public final String getPassword() {
        return this.password;
    }

    public final void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public final void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    public void onClick(View v) {
        // Throttled clicks are dropped entirely, not queued.
        if (isClickAllowed()) {
            int id = v.getId();
            switch (id) {
                case R.id.aboutLayout:
                    IntentsKt.openAbout(this.context);
                    break;
                case R.id.accountLayout:
                    // Account settings sit behind a password confirmation, which finishes in
                    // onConfirmed.
                    view.showPasswordDialog(false);
                    break;
                case R.id.featureRequestLayout:
                    FirebaseAnalytics firebaseAnalytics = EyesUpApplication.Companion.getAnalytics();
                    // Analytics may be unavailable, so each event is logged only when the instance
                    // is non-null; navigation happens either way.
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("Settings_Tap_Feature_Request", null);
                    }
                    IntentsKt.openUrl(this.context, "https://www.app.example/feature-request");
                    break;
                case R.id.followLayout:
                    firebaseAnalytics = EyesUpApplication.Companion.getAnalytics();
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("Settings_Tap_Following", null);
                    }
                    view.openUserDetails();
                    break;
                case R.id.helpLayout:
                    IntentsKt.openWebPage(this.context, "https://www.app.example/help-app", this.context.getString(R.string.help_and_support));
                    break;
                case R.id.logoutLayout:
                    view.showLogoutDialog();
                    break;
                case R.id.nearbyLayout:
                    firebaseAnalytics = EyesUpApplication.Companion.getAnalytics();
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("Settings_Tap_Nearby_Settings", null);
                    }
                    view.openNearbySettings();
                    break;
                case R.id.notificationLayout:
                    firebaseAnalytics = EyesUpApplication.Companion.getAnalytics();
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("Settings_Tap_Notification_Settings", null);
                    }
                    view.openNotificationSettings();
                    break;
                case R.id.profileLayout:
                    view.openUserProfile();
                    break;
                case R.id.reportLayout:
                    firebaseAnalytics = EyesUpApplication.Companion.getAnalytics();
                    if (firebaseAnalytics != null) {
                        firebaseAnalytics.logEvent("Settings_Tap_Report_A_Problem", null);
                    }
                    view.openReportProblem();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCancelled() {
        this.view.dismissPasswordDialog();
    }

    @Override
    public void onConfirmed(String input) {
        // Empty input is rejected here without calling the service, and the dialog is closed.
        if (TextUtils.isEmpty(input)) {
            this.view.showPasswordIncorrect();
            this.view.dismissPasswordDialog();
            return;
        }
        // The password is stored before the asynchronous check so passwordCallback can read it
        // when the reply arrives.
        this.password = input;
        this.view.showPasswordProgress();
        this.userRepository.checkPassword(input, this.passwordCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onRefetchDataEvent(TelemetryTag event) {
        // The event's content is not used; any TelemetryTag causes a refetch.
        fetchUser();
    }

    public final void refreshView() {
        this.view.bindClickListeners();
    }

    public final void showProfile() {
        User currentUser = UserFacade.INSTANCE.getCurrentUser();
        if (currentUser != null) {
            String photoUrl = currentUser.getProfilePhotoUrl();
            // Without a photo URL the view builds the avatar from the full name instead.
            if (TextUtils.isEmpty(photoUrl)) {
                this.view.setAvatarName(currentUser.getFullName());
            } else {
                this.view.loadAvatarImage(photoUrl);
            }
            this.view.setUserName(currentUser.getFullName());
        } else {
            // With no current user the view shows its empty state.
            this.view.showEmpty();
        }
    }

    public final User getCurrentUser() {
        return UserFacade.INSTANCE.getCurrentUser();
    }

    public final void fetchUser() {
        // When offline no request is made and the view keeps the data it already shows.
        if (ConnectivityReceiver.INSTANCE.isNetworkReady()) {
            UserFacade.INSTANCE.fetchCurrentUser(this.userCallback);
        }
    }

    public final boolean isClickAllowed() {
        // A click within 1000 ms of the last accepted one is refused. For example, with
        // lastClickTime at 5000, a click at 5600 gives 600, which is under 1000, so it returns
        // false; a click at 6000 passes and resets lastClickTime to 6000. Because lastClickTime
        // starts at 0, the first click passes once the device has been up for more than a second.
        if (SystemClock.elapsedRealtime() - this.lastClickTime < 1000) {
            return false;
        }
        this.lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
}
