/*
 * Holds one user's profile, account and relationship state as mutable fields, with plain getters
 * and setters that do no validation. Values enter through one of three constructors. The full
 * constructor stores each argument as given. The masked constructor first replaces every argument
 * whose bit is set with a default, then delegates to the full one. The no-arg constructor goes
 * through the masked one with all bits set. Nothing in the class ties fields together, so related
 * flags and counts change only when a caller sets them.
 */
package com.ixmevo.eyesup.models;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Base User model
 * @property _id Unique identifier
 * @property email user email
 * @property phone phone number
 * @property username username
 * @property friendsCount total number of friends
 * @property isBlocked is the user blocked
 * @property isBlocker is the user the blocker
 * @property isActive is the user active
 * @property isVerified is the user verified
 */
public class BaseUser {
    /**
     * Text fields are null when built with the full constructor and null arguments, but "" when
     * built through the masked or no-arg constructor.
     */
    private String _id, firstName, lastName, username, email, phone, profilePhotoUrl, coverPhotoUrl;
    /**
     * Boxed, so either count can be null; the masked path puts Integer 0 in their place instead.
     */
    private Integer friendsCount, subscribersCount;
    private String gender, birthdate, city, country, verificationCode;
    /**
     * A Boolean box, so null, false and true are all possible; the masked default is false.
     */
    private Boolean emailVerified;
    /**
     * Timestamps are held as strings and never parsed here, so their format is whatever the source
     * supplied.
     */
    private String createdAt, updatedAt;
    /**
     * Coordinates are plain doubles that default to 0.0 on the masked path; distance on the next
     * line is kept as text, and nothing here derives it from lat and lng.
     */
    private double lng, lat;
    private String distance;
    /**
     * Boxed flags that may be null, unlike the primitive booleans below; both default to false on
     * the masked path.
     */
    private Boolean isSubscribed, isSender;
    private boolean hasSeenMessages, hasSeenNotifications, hasChangedUsername;
    /**
     * Primitive flags that start false on the masked path, except isActive, whose masked default
     * is true.
     */
    private boolean isFollowing, isFriend, isBlocked, isBlocker, isActive, isVerified;
    /**
     * Declared last but taken between isFollowing and isFriend in both long constructors, so its
     * mask bit is 134217728.
     */
    private String mutualName;

    /**
     * Yields "" for every string, 0 for the counts and coordinates, and false for each flag except
     * isActive, which becomes true.
     */
    public BaseUser() {
        // every bit of the masks set: all fields take their defaults
        this(null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null,
                null, null, 0.0, 0.0, null, null, null, false,
                false, false, false, null, false, false, false, false, false, -1, 1, null);
    }

    /**
     * Stores each argument unchanged, with no null, range or consistency checks, so a caller can
     * pass null for any String, Integer or Boolean here.
     */
    public BaseUser(String _id, String firstName, String lastName, String username, String email, String phone, String profilePhotoUrl, String coverPhotoUrl, Integer friendsCount, Integer subscribersCount, String gender, String birthdate, String city, String country, String verificationCode, Boolean emailVerified, String createdAt, String updatedAt, double lng, double lat, String distance, Boolean isSubscribed, Boolean isSender, boolean hasSeenMessages, boolean hasSeenNotifications, boolean hasChangedUsername, boolean isFollowing, String mutualName, boolean isFriend, boolean isBlocked, boolean isBlocker, boolean isActive, boolean isVerified) {
        this._id = _id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.username = username;
        this.email = email;
        this.phone = phone;
        this.profilePhotoUrl = profilePhotoUrl;
        this.coverPhotoUrl = coverPhotoUrl;
        this.friendsCount = friendsCount;
        this.subscribersCount = subscribersCount;
        this.gender = gender;
        this.birthdate = birthdate;
        this.city = city;
        this.country = country;
        this.verificationCode = verificationCode;
        this.emailVerified = emailVerified;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.lng = lng;
        this.lat = lat;
        this.distance = distance;
        this.isSubscribed = isSubscribed;
        this.isSender = isSender;
        this.hasSeenMessages = hasSeenMessages;
        this.hasSeenNotifications = hasSeenNotifications;
        this.hasChangedUsername = hasChangedUsername;
        this.isFollowing = isFollowing;
        this.mutualName = mutualName;
        this.isFriend = isFriend;
        this.isBlocked = isBlocked;
        this.isBlocker = isBlocker;
        this.isActive = isActive;
        this.isVerified = isVerified;
    }

    /**
     * Each bit of mask, from 1 up to Integer.MIN_VALUE, picks the default for one of the first 32
     * parameters in signature order. The 33rd, isVerified, needs bit 1 of mask2 because an int
     * holds only 32 bits. The marker is not read.
     */
    public BaseUser(String _id, String firstName, String lastName, String username, String email, String phone, String profilePhotoUrl, String coverPhotoUrl, Integer friendsCount, Integer subscribersCount, String gender, String birthdate, String city, String country, String verificationCode, Boolean emailVerified, String createdAt, String updatedAt, double lng, double lat, String distance, Boolean isSubscribed,
                    Boolean isSender, boolean hasSeenMessages, boolean hasSeenNotifications, boolean hasChangedUsername, boolean isFollowing, String mutualName, boolean isFriend, boolean isBlocked, boolean isBlocker, boolean isActive, boolean isVerified, int mask, int mask2, DefaultConstructorMarker marker) {
        // Example: mask 9 (bits 1 and 8) with mask2 0 replaces _id and username with "" and keeps
        // every other argument, isVerified included. The lat test is written as == 0 with its
        // branches swapped but acts like the rest: a set bit gives 0.
        this((mask & 1) != 0 ? "" : _id,
                (mask & 2) != 0 ? "" : firstName,
                (mask & 4) != 0 ? "" : lastName,
                (mask & 8) != 0 ? "" : username,
                (mask & 16) != 0 ? "" : email,
                (mask & 32) != 0 ? "" : phone,
                (mask & 64) != 0 ? "" : profilePhotoUrl,
                (mask & 128) != 0 ? "" : coverPhotoUrl,
                (mask & 256) != 0 ? Integer.valueOf(0) : friendsCount,
                (mask & 512) != 0 ? Integer.valueOf(0) : subscribersCount,
                (mask & 1024) != 0 ? "" : gender,
                (mask & 2048) != 0 ? "" : birthdate,
                (mask & 4096) != 0 ? "" : city,
                (mask & 8192) != 0 ? "" : country,
                (mask & 16384) != 0 ? "" : verificationCode,
                (mask & 32768) != 0 ? Boolean.valueOf(false) : emailVerified,
                (mask & 65536) != 0 ? "" : createdAt,
                (mask & 131072) != 0 ? "" : updatedAt,
                (mask & 262144) != 0 ? 0 : lng,
                (mask & 524288) == 0 ? lat : 0,
                (mask & 1048576) != 0 ? "" : distance,
                (mask & 2097152) != 0 ? Boolean.valueOf(false) : isSubscribed,
                (mask & 4194304) != 0 ? Boolean.valueOf(false) : isSender,
                (mask & 8388608) != 0 ? false : hasSeenMessages,
                (mask & 16777216) != 0 ? false : hasSeenNotifications,
                (mask & 33554432) != 0 ? false : hasChangedUsername,
                (mask & 67108864) != 0 ? false : isFollowing,
                (mask & 134217728) != 0 ? "" : mutualName,
                (mask & 268435456) != 0 ? false : isFriend,
                (mask & 536870912) != 0 ? false : isBlocked,
                (mask & 1073741824) != 0 ? false : isBlocker,
                (mask & Integer.MIN_VALUE) != 0 ? true : isActive,
                (mask2 & 1) == 0 ? isVerified : false);
    }

    public final String getBirthdate() {
        return this.birthdate;
    }

    public final String getCity() {
        return this.city;
    }

    public final String getCountry() {
        return this.country;
    }

    public final String getCoverPhotoUrl() {
        return this.coverPhotoUrl;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final String getDistance() {
        return this.distance;
    }

    public final String getEmail() {
        return this.email;
    }

    public final Boolean getEmailVerified() {
        return emailVerified;
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final Integer getFriendsCount() {
        return this.friendsCount;
    }

    public final String getGender() {
        return this.gender;
    }

    public final boolean getHasChangedUsername() {
        return this.hasChangedUsername;
    }

    public final boolean getHasSeenMessages() {
        return this.hasSeenMessages;
    }

    public final boolean getHasSeenNotifications() {
        return this.hasSeenNotifications;
    }

    public final String getLastName() {
        return this.lastName;
    }

    public final double getLat() {
        return this.lat;
    }

    public final double getLng() {
        return this.lng;
    }

    public final String getMutualName() {
        return this.mutualName;
    }

    public final String getPhone() {
        return this.phone;
    }

    public final String getProfilePhotoUrl() {
        return this.profilePhotoUrl;
    }

    public final Integer getSubscribersCount() {
        return this.subscribersCount;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    public final String getUsername() {
        return username;
    }

    public final String getVerificationCode() {
        return this.verificationCode;
    }

    public final String get_id() {
        return _id;
    }

    /**
     * This and the isBlocked, isBlocker, isFollowing and isFriend accessors, with their five
     * setters, are the only non-final methods, so a subclass can override just these.
     */
    public boolean isActive() {
        return isActive;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public boolean isBlocker() {
        return isBlocker;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public boolean isFriend() {
        return isFriend;
    }

    /**
     * Returns the Boolean box, which can be null, so unboxing it in a condition can throw.
     */
    public final Boolean isSender() {
        return this.isSender;
    }

    public final Boolean isSubscribed() {
        return isSubscribed;
    }

    public final boolean isVerified() {
        return this.isVerified;
    }

    /**
     * Changes only isActive; no other flag is adjusted.
     */
    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public final void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    /**
     * Sets isBlocked alone; isBlocker and isFriend keep their values, so callers that need them
     * consistent must set each one.
     */
    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public void setBlocker(boolean isBlocker) {
        this.isBlocker = isBlocker;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final void setCoverPhotoUrl(String coverPhotoUrl) {
        this.coverPhotoUrl = coverPhotoUrl;
    }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public final void setDistance(String distance) {
        this.distance = distance;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    public final void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Does not update friendsCount or subscribersCount; counts and flags stay in step only through
     * callers.
     */
    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    /**
     * Accepts null, which getFriendsCount then returns.
     */
    public final void setFriendsCount(Integer friendsCount) {
        this.friendsCount = friendsCount;
    }

    public final void setGender(String gender) {
        this.gender = gender;
    }

    public final void setHasChangedUsername(boolean hasChangedUsername) {
        this.hasChangedUsername = hasChangedUsername;
    }

    public final void setHasSeenMessages(boolean hasSeenMessages) {
        this.hasSeenMessages = hasSeenMessages;
    }

    public final void setHasSeenNotifications(boolean hasSeenNotifications) {
        this.hasSeenNotifications = hasSeenNotifications;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * No range check, so any double, including NaN, is stored.
     */
    public final void setLat(double lat) {
        this.lat = lat;
    }

    public final void setLng(double lng) {
        this.lng = lng;
    }

    public final void setMutualName(String mutualName) {
        this.mutualName = mutualName;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
    }

    public final void setSender(Boolean isSender) {
        this.isSender = isSender;
    }

    public final void setSubscribed(Boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public final void setSubscribersCount(Integer subscribersCount) {
        this.subscribersCount = subscribersCount;
    }

    public final void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Leaves hasChangedUsername as it is; callers set that flag themselves if needed.
     */
    public final void setUsername(String username) {
        this.username = username;
    }

    public final void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public final void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    /**
     * Replaces the identifier with no null check; nothing else in the class reads _id.
     */
    public final void set_id(String _id) {
        this._id = _id;
    }
}
