/*
 * Forwards user updates and sign-up requests unchanged to the shared ServerRepository. Unlike the
 * other repositories, it does no null checks on its arguments.
 */
package com.ixmevo.eyesup.repository;

import android.content.Context;

import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.Device;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.SignupRequest;
import com.ixmevo.eyesup.models.repository.request.UpdateUser;

public class UserRepository {
    /**
     * Only the update needs a Context, which is passed through to ServerRepository.
     */
    public void updateUser(Context context, final UpdateUser user,  ResultCallback<User> callback) {
        ServerRepository.INSTANCE.updateUser(context, user, callback);
    }

    public void signUp( SignupRequest request,  ResultCallback<Device> callback) {
        ServerRepository.INSTANCE.signup(request, callback);
    }

}
