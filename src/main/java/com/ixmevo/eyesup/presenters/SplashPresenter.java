/*
 * Decides where the launch screen sends the user and handles its buttons. checkLoginState combines
 * the authenticate flag, the decrypted login state and whether ServerRepository has a current
 * device. Fully logged-in users go to the main screen, users partway through signup resume it, and
 * users who are not authenticated have their stored signup fields wiped. onItemClick routes to
 * signup, login or the language picker.
 */
package com.ixmevo.eyesup.presenters;

import android.content.Context;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.preferences.PreferenceStore;
import com.ixmevo.eyesup.screens.views.StartMainView;
import com.ixmevo.eyesup.utils.format.IntentsKt;

public class SplashPresenter {
    private Context context;
    private StartMainView view;

    public SplashPresenter(Context context, StartMainView view) {
        this.context = context;
        this.view = view;
    }

    public void onBack() {
        view.setupViews();
    }

    public void onItemClick(int id) {
        switch (id) {
            case R.id.button_create_account:
                view.openSignup();
                break;
            case R.id.button_login:
                openLogin();
                break;
            case R.id.languageEditText:
                showLanguages();
                break;
        }
    }

    public void checkLoginState() {
        // The stored signup username is cleared on every check, before any branch runs.
        PreferenceStore.INSTANCE.clearPreference(context, "signup_username");
        String state = PreferenceStore.INSTANCE.getDecryptedString(context, "user_logged_in", "");
        // Both the flag and a current device are required; failing either one clears the saved
        // signup fields.
        if (PreferenceStore.INSTANCE.getBoolean(context, "user_authenticate", false) && ServerRepository.INSTANCE.getCurrentDevice() != null) {
            // With valid authentication but any other state value, such as empty, nothing is
            // opened and nothing is cleared.
            if ("user_logged_main".equals(state))
                view.openMain();
            else if ("user_logged_signup".equals(state)) {
                // Users who already passed the email and password step go straight to choosing a
                // username, prefilled from the current device's user.
                if (PreferenceStore.INSTANCE.getBoolean(context, "signup_email_pass_passed", false))
                    IntentsKt.openSignupUserName(context, ServerRepository.INSTANCE.getCurrentDevice().getUser().getUsername());
                else
                    view.openSignup();
            }
        } else {
            clearSignupData();
        }
    }

    /**
     * signup_username is not in this list; checkLoginState clears it separately.
     */
    public void clearSignupData() {
        PreferenceStore.INSTANCE.clearPreference(context, "signup_name");
        PreferenceStore.INSTANCE.clearPreference(context, "signup_midle_name");
        PreferenceStore.INSTANCE.clearPreference(context, "signup_last_name");
        PreferenceStore.INSTANCE.clearPreference(context, "signup_gender");
        PreferenceStore.INSTANCE.clearPreference(context, "signup_gender_position");
        PreferenceStore.INSTANCE.clearPreference(context, "signup_country");
        PreferenceStore.INSTANCE.clearPreference(context, "signup_country_position");
        PreferenceStore.INSTANCE.clearPreference(context, "signup_date_of_birth");
        PreferenceStore.INSTANCE.clearPreference(context, "signup_date_of_birth_long");
        PreferenceStore.INSTANCE.clearPreference(context, "signup_validate_profile_step_two");
        PreferenceStore.INSTANCE.clearPreference(context, "signup_mobile");
    }

    public void showLanguages() {
        // The picker receives string resource ids, not resolved text.
        view.showLanguagePicker(new int[] {
                R.string.english,
                R.string.chinese,
                R.string.japanese,
                R.string.filipino
        });
    }

    public void openLogin() {
        // A known device allows quick login; without one the user has to sign in by email.
        if (ServerRepository.INSTANCE.getCurrentDevice() != null) {
            view.openQuickLogin();
        } else {
            view.openEmailLogin();
        }
    }
}
