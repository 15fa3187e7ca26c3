package com.ixmevo.eyesup.models.repository.data;

import com.ixmevo.eyesup.models.DataModel;

import kotlin.jvm.internal.Intrinsics;

/**
 * The ids start empty, isVisible starts true, and maxDistance and gender start at zero.
 */
public class NearbySettings extends DataModel {

    private String _id = "";
    private String userId = "";
    private float maxDistance;
    private int gender;
    private boolean isVisible = true;

    public final int getGender() {
        return this.gender;
    }

    public final float getMaxDistance() {
        return this.maxDistance;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final String get_id() {
        return this._id;
    }

    public final boolean isVisible() {
        return this.isVisible;
    }

    public final void setGender(int i) {
        this.gender = i;
    }

    public final void setMaxDistance(float f) {
        this.maxDistance = f;
    }

    /**
     * Throws on null, while set_id accepts null.
     */
    public final void setUserId(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.userId = str;
    }

    public final void setVisible(boolean z) {
        this.isVisible = z;
    }

    public final void set_id(String str) {
        this._id = str;
    }
}
