/*
 * Record of one device and its owning user, holding the device id along with its access, refresh
 * and push tokens as plain fields set through a constructor or setters.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

public class Device extends DataModel {

    private String _id;
    private String deviceId;
    private String accessToken;
    private String refreshToken;
    private String pushToken;
    private User user;

    public Device() {
        // Defaults every string to empty rather than null, and leaves the user null.
        this("", "", "", "", "", null);
    }

    /**
     * Parameters are stored in the order given, with no checks on any value.
     */
    public Device(String pId, String pDeviceId, String pAccessToken, String pRefreshToken, String pPushToken, User pUser) {

        _id = pId;
        deviceId = pDeviceId;
        accessToken = pAccessToken;
        refreshToken = pRefreshToken;
        pushToken = pPushToken;
        user = pUser;
    }


    public final String getAccessToken() {
        return accessToken;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getPushToken() {
        return pushToken;
    }

    public final String getRefreshToken() {
        return refreshToken;
    }

    public final User getUser() {
        return user;
    }

    public final String get_id() {
        return _id;
    }

    /**
     * Replaces only the access token; the refresh and push tokens keep their values until set
     * separately.
     */
    public final void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    /**
     * Independent of setAccessToken; updating one token does not touch the other.
     */
    public final void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public final void setUser(User user) {
        this.user = user;
    }

    public final void set_id(String _id) {
        this._id = _id;
    }

}
