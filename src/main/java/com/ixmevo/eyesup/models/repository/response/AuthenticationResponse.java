/*
 * Carries a server reply that, beyond the result code, message and payload kept by SingleResponse,
 * also holds a device id, an access token and a push token. The constructor passes the first three
 * values to the superclass and stores the rest here, and plain getters and setters read and
 * replace them.
 */
package com.ixmevo.eyesup.models.repository.response;

public class AuthenticationResponse<T> extends SingleResponse<T> {
    private String deviceId;
    private String accessToken;
    private String pushToken;

    public AuthenticationResponse(Integer result, String msg, T data, String deviceId, String accessToken, String pushToken) {
        super(result, msg, data);
        this.deviceId = deviceId;
        this.accessToken = accessToken;
        this.pushToken = pushToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }
}
