/*
 * Implements the password check by rejecting null arguments and then handing both to the shared
 * ServerRepository instance, which is given the caller's callback.
 */
package com.ixmevo.eyesup.repository;

import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.repository.data.PasswordCheck;
import com.ixmevo.eyesup.repository.api.PasswordCheckService;

import kotlin.jvm.internal.Intrinsics;

public final class PasswordRepository implements PasswordCheckService {

    @Override
    public void checkPassword(String password, ResultCallback<PasswordCheck> callback) {
        // These checks throw before any server call, so a null argument never reaches
        // ServerRepository.
        Intrinsics.checkParameterIsNotNull(password, "password");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        ServerRepository.INSTANCE.checkPassword(password, callback);
    }
}
