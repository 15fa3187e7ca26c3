/*
 * Changes the signed-in user's user name and reports the outcome through two single-fire events.
 * updateUserName skips the request when the name is unchanged. Otherwise it validates the name and
 * sends an UpdateUser built from the current user's profile, with this object as the result
 * callback. onResult saves the returned user and signals success, while validation failures and
 * server errors both post to the error-message event.
 */
package com.ixmevo.eyesup.viewmodels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.UpdateUser;
import com.ixmevo.eyesup.repository.UserFacade;
import com.ixmevo.eyesup.repository.UserRepository;
import com.ixmevo.eyesup.utils.StringHelper;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class SignupUserNameViewModel extends AndroidViewModel implements Callbacks.ResultCallback<User> {
    private final Application application;
    private UserRepository userRepository;

    /**
     * Created on the first call to errorUserName; carries the message text to show.
     */
    private final Lazy<SingleLiveEvent<String>> errorUserName;
    private final Lazy<SingleLiveEvent<Boolean>> successUpdatingUserName;

    public SignupUserNameViewModel(Application application) {
        super(application);
        this.application = application;
        userRepository = new UserRepository();
        errorUserName = LazyKt.lazy(ErrorUserNameEventFactory.INSTANCE);
        successUpdatingUserName = LazyKt.lazy(SuccessUpdatingUserNameEventFactory.INSTANCE);
    }

    public final SingleLiveEvent<String> errorUserName() {
        return errorUserName.getValue();
    }

    public final SingleLiveEvent<Boolean> successUpdatingUserName() {
        return successUpdatingUserName.getValue();
    }

    /**
     * Returns true when the user name is invalid.
     */
    private boolean validateUserName(String userName) {
        boolean result;
        // TextUtils.isEmpty also accepts null, so isValidUsername never sees a null or empty name.
        // Either kind of failure posts the same invalid-length message.
        if (TextUtils.isEmpty(userName) || !StringHelper.INSTANCE.isValidUsername(userName)) {
            // Logging is skipped when no analytics instance is available.
            FirebaseAnalytics analytics = EyesUpApplication.Companion.getAnalytics();
            if (analytics != null) {
                analytics.logEvent("Ca_User_Id_Invalid_Characters", null);
            }
            result = true;
            errorUserName().postValue(application.getResources().getString(R.string.error_invalid_eyesup_id_length));
        } else {
            result = false;
        }

        return result;
    }


    @Override
    public void onResult(User result) {
        // A null result still counts as success; only a non-null user is saved locally.
        if (result != null) {
            UserFacade.INSTANCE.saveUser(result);
        }
        successUpdatingUserName().postValue(true);
    }


    @Override
    public void onError2(String message) {
        // The analytics event is logged only when a message arrived; a null message falls back to
        // the generic error string.
        if (message != null) {
            FirebaseAnalytics analytics = EyesUpApplication.Companion.getAnalytics();
            if (analytics != null) {
                analytics.logEvent("Ca_User_Id_Exists", null);
            }
        }
        postErrorMessage(message != null ? message : application.getResources().getString(R.string.errorMessageSomethingWentWrong));
    }

    public final void updateUserName(String userName) {
        User currentUser = UserFacade.INSTANCE.getCurrentUser();
        // With no current user, the comparison is against null, so any name goes on to validation;
        // userName must not be null, or equals throws.
        if (!userName.equals(currentUser != null ? currentUser.getUsername() : null)) {
            if (!validateUserName(userName)) {
                UpdateUser updateUser = new UpdateUser();
                // Each profile field is copied from the current user so the request carries it,
                // and it becomes null when no user is signed in at that moment.
                User user = UserFacade.INSTANCE.getCurrentUser();
                updateUser.setFirstName(user != null ? user.getFirstName() : null);
                user = UserFacade.INSTANCE.getCurrentUser();
                updateUser.setLastName(user != null ? user.getLastName() : null);
                user = UserFacade.INSTANCE.getCurrentUser();
                updateUser.setEmail(user != null ? user.getEmail() : null);
                user = UserFacade.INSTANCE.getCurrentUser();
                updateUser.setGender(user != null ? user.getGender() : null);
                user = UserFacade.INSTANCE.getCurrentUser();
                updateUser.setCountry(user != null ? user.getCountry() : null);
                updateUser.setUsername(userName);
                updateUser.setType(0);
                // The response arrives at this object's onResult or onError2.
                userRepository.updateUser(application, updateUser, this);
            }
        } else {
            // An unchanged name skips both validation and the request and reports success at once.
            successUpdatingUserName().postValue(true);
        }
    }

    /**
     * Shared by validation failures and onError2, so every error reaches observers on the same
     * event.
     */
    public final void postErrorMessage(String message) {
        errorUserName().postValue(message);
    }
}
