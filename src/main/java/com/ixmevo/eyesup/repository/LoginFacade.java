/*
 * Sends a login request or a device lookup to ServerRepository.INSTANCE. Both report a Device
 * through the supplied callback, and the class keeps no state of its own.
 */
package com.ixmevo.eyesup.repository;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.Device;
import com.ixmevo.eyesup.models.repository.request.LoginRequest;

public class LoginFacade {
    public void login(LoginRequest loginRequest, Callbacks.ResultCallback<Device> callback){
        ServerRepository.INSTANCE.login(loginRequest,callback);
    }

    public void fetchDevice(Callbacks.ResultCallback<Device> callback){
        ServerRepository.INSTANCE.fetchDevice(callback);
    }
}
