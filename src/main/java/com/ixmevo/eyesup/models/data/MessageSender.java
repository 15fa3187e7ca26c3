/*
 * Holds the profile of a message's sender, passes it between Android components as a Parcel, and
 * converts it to a User. Four constructors fill the fields: the no-argument one uses fixed
 * defaults, the Parcel one reads fields in exactly the order writeToParcel writes them, the
 * full-argument one stores what it is given, and the bitmask one replaces selected arguments with
 * defaults before delegating. equals and hashCode depend on _id alone. Only fields written to the
 * parcel survive a round trip; phoneFormats, isOnline and fullName come back as null, false and
 * empty.
 */
package com.ixmevo.eyesup.models.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixmevo.eyesup.models.DataModel;
import com.ixmevo.eyesup.utils.StringHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.List;

public class MessageSender extends DataModel implements Parcelable, Serializable {

    /**
     * Sole identity key: equals and hashCode compare only this value, and getId and get_id both
     * return it.
     */
    private String _id;
    private String firstName;
    private String lastName;
    private String username;
    private String phone;
    private String profilePhotoUrl;
    private String coverPhotoUrl;
    private String gender;
    private String city;
    private String country;
    private String verificationCode;
    /**
     * Boxed so it can be null; writeToParcel stores null the same as false, so a null value is
     * read back as false.
     */
    private Boolean emailVerified;
    private String createdAt;
    private String updatedAt;
    private boolean isActive;
    private boolean isVerified;
    private List<String> phoneFormats;
    /**
     * No constructor accepts this value and it is not parcelled; only setOnline sets it, and
     * toUser passes it on.
     */
    private boolean isOnline;
    /**
     * Constructors set this to empty and setFullName changes it, but getFullName builds its result
     * from firstName and lastName without reading this field.
     */
    private String fullName;

    /**
     * Defaults: every string is empty, emailVerified is false, isActive is true, isVerified is
     * false and phoneFormats is null.
     */
    public MessageSender() {
        this("", "", "", "", "", "", "", "", "", "", "", false, "", "", true, false, null);
    }

    /**
     * Reads eleven strings, a byte for emailVerified, two strings, then bytes for isActive and
     * isVerified, matching writeToParcel's sequence. Changing one side without the other shifts
     * every later field. A nonzero byte means true.
     */
    public MessageSender(Parcel parcel) {
        this(parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readByte() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readByte() != 0,
                parcel.readByte() != 0,
                null);
    }

    /**
     * Stores each argument as given, with no null checks, and keeps the list reference it
     * receives; fullName always starts empty.
     */
    public MessageSender(String _id, String firstName, String lastName, String username, String phone, String profilePhotoUrl, String coverPhotoUrl, String gender, String city, String country, String verificationCode, Boolean emailVerified, String createdAt, String updatedAt, boolean isActive, boolean isVerified, List<String> phoneFormats) {
        this._id = _id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.username = username;
        this.phone = phone;
        this.profilePhotoUrl = profilePhotoUrl;
        this.coverPhotoUrl = coverPhotoUrl;
        this.gender = gender;
        this.city = city;
        this.country = country;
        this.verificationCode = verificationCode;
        this.emailVerified = emailVerified;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.isActive = isActive;
        this.isVerified = isVerified;
        this.phoneFormats = phoneFormats;

        this.fullName = "";
    }

    // Each bit set in defaultsMask replaces the matching argument with its default value
    public MessageSender(String _id, String firstName, String lastName, String username, String phone, String profilePhotoUrl, String coverPhotoUrl, String gender, String city, String country, String verificationCode, Boolean emailVerified, String createdAt, String updatedAt, boolean isActive, boolean isVerified, List<String> phoneFormats, int defaultsMask, DefaultConstructorMarker marker) {
        // Example: defaultsMask 0x4001 turns _id into an empty string and isActive into true, and
        // every other argument passes through unchanged; the marker argument is not read.
        this((defaultsMask & 1) != 0 ? "" : _id,
                (defaultsMask & 0x2) != 0 ? "" : firstName,
                (defaultsMask & 0x4) != 0 ? "" : lastName,
                (defaultsMask & 0x8) != 0 ? "" : username,
                (defaultsMask & 0x10) != 0 ? "" : phone,
                (defaultsMask & 0x20) != 0 ? "" : profilePhotoUrl,
                (defaultsMask & 0x40) != 0 ? "" : coverPhotoUrl,
                (defaultsMask & 0x80) != 0 ? "" : gender,
                (defaultsMask & 0x100) != 0 ? "" : city,
                (defaultsMask & 0x200) != 0 ? "" : country,
                (defaultsMask & 0x400) != 0 ? "" : verificationCode,
                (defaultsMask & 0x800) != 0 ? Boolean.valueOf(false) : emailVerified,
                (defaultsMask & 0x1000) != 0 ? "" : createdAt,
                (defaultsMask & 0x2000) != 0 ? "" : updatedAt,
                (defaultsMask & 0x4000) != 0 ? true : isActive,
                (defaultsMask & 0x8000) != 0 ? false : isVerified,
                (defaultsMask & 0x10000) != 0 ? null : phoneFormats);
    }

    /**
     * Returns the same value as get_id.
     */
    public final String getId() {
        return _id;
    }

    public final String get_id() {
        return _id;
    }

    public final void set_id(String _id) {
        this._id = _id;
    }


    public boolean isActive() {
        return isActive;
    }

    public final boolean isVerified() {
        return isVerified;
    }

    public final boolean isOnline() {
        return isOnline;
    }

    public final void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    /**
     * Built again on each call from firstName and lastName through StringHelper.capitalizeWords;
     * Java string concatenation turns a null part into the text null before capitalizing.
     */
    public final String getFullName() {

        return StringHelper.INSTANCE.capitalizeWords(firstName + " " + lastName);
    }

    public final void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public final String getFirstName() {
        return firstName;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final String getLastName() {
        return lastName;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getPhone() {
        return phone;
    }

    public final void setPhone(String phone) {
        this.phone = phone;
    }

    public final String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public final void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
    }

    public final String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }

    public final void setCoverPhotoUrl(String coverPhotoUrl) {
        this.coverPhotoUrl = coverPhotoUrl;
    }

    public final String getGender() {
        return gender;
    }

    public final String getCity() {
        return city;
    }

    public final String getCountry() {
        return country;
    }

    public final String getVerificationCode() {
        return verificationCode;
    }

    public final Boolean getEmailVerified() {
        return emailVerified;
    }

    public final String getCreatedAt() {
        return createdAt;
    }

    public final String getUpdatedAt() {
        return updatedAt;
    }


    public final List<String> getPhoneFormats() {
        return phoneFormats;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public final void setVerified(boolean verified) {
        isVerified = verified;
    }

    public final void setGender(String gender) {
        this.gender = gender;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public final void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public final void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public final void setPhoneFormats(List<String> phoneFormats) {
        this.phoneFormats = phoneFormats;
    }

    @Override
    public boolean equals(Object obj) {
        // Two senders are equal when their _id values match, including when both are null. Every
        // other field is ignored, so objects with the same id but different names compare equal.
        return obj != null && obj instanceof MessageSender && Intrinsics.areEqual((Object) _id, (Object) ((MessageSender) obj)._id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: hashes only _id, and gives 0 for a null id.
        return _id != null ? _id.hashCode() : 0;
    }

    /**
     * The new User's constructor receives id, names, username, phone and both photo URLs. The
     * setters below then copy the remaining fields, including isOnline, which the parcel does not
     * carry.
     */
    public final User toUser() {
        // the masks make User use its own defaults for every argument after coverPhotoUrl
        User user = new User(
                this._id, this.firstName, this.lastName, this.username, null, this.phone, this.profilePhotoUrl,
                this.coverPhotoUrl, null, null, null, null, null, null, null, null,
                null, null, 0, 0, null, null, null, false, false, false,
                false, null, false, false, false, false, false,
                null, null, null, false, null, null, -256, 127, null
        );

        // These run after construction, so they replace whatever defaults the User constructor
        // applied to these fields.
        user.setGender(this.gender);
        user.setCity(this.city);
        user.setCountry(this.country);
        user.setVerificationCode(this.verificationCode);
        user.setEmailVerified(this.emailVerified);
        user.setCreatedAt(this.createdAt);
        user.setUpdatedAt(this.updatedAt);
        user.setActive(this.isActive());
        user.setVerified(this.isVerified);
        user.setPhoneFormats(this.phoneFormats);
        user.setOnline(this.isOnline);

        return user;
    }


    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents mask is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order exactly; phoneFormats,
        // isOnline and fullName are not written.
        dest.writeString(_id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(username);
        dest.writeString(phone);
        dest.writeString(profilePhotoUrl);
        dest.writeString(coverPhotoUrl);
        dest.writeString(gender);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(verificationCode);
        // Only a true value writes 1; false and null both write 0.
        dest.writeByte((byte) (Intrinsics.areEqual(emailVerified, true) ? 1 : 0));
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        dest.writeByte((byte) (isActive() ? 1 : 0));
        dest.writeByte((byte) (isVerified ? 1 : 0));
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final CREATOR CREATOR = new CREATOR();

    public static final class CREATOR implements Parcelable.Creator<MessageSender> {
        public CREATOR() {
        }

        @Override
        public MessageSender createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which reads the fields in write order.
            return new MessageSender(source);
        }

        @Override
        public MessageSender[] newArray(int size) {
            // Returns an array of the requested size with every slot null, as Parcelable.Creator
            // expects.
            return new MessageSender[size];
        }
    }
}
