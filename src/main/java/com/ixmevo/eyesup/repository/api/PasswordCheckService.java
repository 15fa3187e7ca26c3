/*
 * Declares one password check that reports a PasswordCheck through a ResultCallback instead of
 * returning it.
 */
package com.ixmevo.eyesup.repository.api;

import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback;
import com.ixmevo.eyesup.models.repository.data.PasswordCheck;

public interface PasswordCheckService {
    void checkPassword(String password, ResultCallback<PasswordCheck> callback);
}
