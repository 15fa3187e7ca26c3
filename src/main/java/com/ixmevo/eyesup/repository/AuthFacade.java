/*
 * Forwards the three password-reset calls to the shared ServerRepository singleton. Each argument
 * goes through unchanged, and the caller's callback is handed on so results arrive there. The
 * class keeps no state of its own, so these methods can be called in whatever order the screens
 * need.
 */
package com.ixmevo.eyesup.repository;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.repository.request.ForgotPasswordRequest;

public class AuthFacade {
    public void requestPasswordReset(ForgotPasswordRequest forgotPasswordRequest, Callbacks.CompletionCallback callback){
        ServerRepository.INSTANCE.forgotPassword(forgotPasswordRequest,callback);
    }

    public void verifyPasswordReset(String phone, int code, Callbacks.CompletionCallback callback){
        ServerRepository.INSTANCE.requestPhoneCode(phone, code, callback);
    }

    public void resetPassword(String phone, String password, String passwordConfirm, int isConfirmed, Callbacks.ResultCallback<String> callback){
        ServerRepository.INSTANCE.verifyPhone(phone, password, passwordConfirm, isConfirmed, callback);
    }
}
