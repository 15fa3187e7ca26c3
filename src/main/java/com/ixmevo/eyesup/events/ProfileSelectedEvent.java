/*
 * Names a selected profile by id; a null id throws at construction, so getProfileId never returns
 * null.
 */
package com.ixmevo.eyesup.events;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileSelectedEvent {
    private String profileId;

    public ProfileSelectedEvent(String profileId) {
        Intrinsics.checkParameterIsNotNull(profileId, "profileId");
        this.profileId = profileId;
    }

    public final String getProfileId() {
        return profileId;
    }
}
