/*
 * Models a user as it moves through the app: JSON from the server through UserDeserializer,
 * Parcels between Android components through writeToParcel, the Parcel constructor and CREATOR,
 * and chat senders through toMessageSender. The public constructors all end in one constructor
 * that assigns fields one by one; the no-argument one reaches it through the mask constructor so
 * that each parameter gets a default value. The Parcel writer and reader must keep the same field
 * order and types. Display helpers build the shown name, handle and block state from the raw
 * fields, and identity rests on _id alone.
 */
package com.ixmevo.eyesup.models.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ixmevo.eyesup.models.DataModel;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * A user as the server sends it: the fields of BaseUser plus fullName, phoneFormats, photos,
 * isOnline, about, localId, type, isFollower and isAvailable; hasEyesUp, contactName and
 * contactNumberId are set on the device when matching address-book contacts. Two users are equal
 * when their _id is, so User(id) finds a user in a list. Parcelable for intents, Serializable
 * inside Post and Conversation.
 */
public class User extends DataModel implements Parcelable, Serializable {
    /**
     * The boxed Integer and Boolean fields can hold null for "not sent". The primitive booleans
     * cannot, and fall back to false.
     */
    private String _id, firstName, lastName, username, email, phone, profilePhotoUrl, coverPhotoUrl;
    private Integer friendsCount, subscribersCount;
    private String gender, birthdate, city, country, verificationCode;
    private Boolean emailVerified;
    private String createdAt, updatedAt;
    /**
     * Plain doubles, so a location that was never set reads as 0.0, 0.0 rather than as absent.
     */
    private double lng, lat;
    private String distance;
    private Boolean isSubscribed, isSender;
    private boolean hasSeenMessages, hasSeenNotifications, hasChangedUsername;
    private boolean isFollowing;
    private String mutualName;
    private boolean isFriend, isBlocked, isBlocker, isActive, isVerified;
    private String fullName;
    private List<String> phoneFormats;
    private List<Photo> photos;
    private boolean isOnline;
    private String about, localId;
    private Integer type;
    private boolean isFollower;
    /** Sent by the server: false once the user deactivated the account or blocked me. */
    private boolean isAvailable = true;
    /**
     * hasEyesUp, contactName and contactNumberId are not parameters of any constructor and are not
     * passed to MessageSender. They travel only through the Parcel and these setters.
     */
    private boolean hasEyesUp;
    private String contactName, contactNumberId;

    /**
     * Leaves every string "", counts 0, coordinates 0.0, lists empty, isActive and isAvailable
     * true and every other flag false.
     */
    public User() {
        // mask -1 sets all 32 bits and mask2 127 (binary 1111111) sets bits 0 to 6, so every null,
        // 0.0 and false passed here is replaced by its default. type, contactName and
        // contactNumberId are not among the parameters and stay null.
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, 0.0, 0.0, null, null, null, false, false, false, false, null, false, false, false, false, false,
                null, null, null, false, null, null, -1, 127, null);
    }

    /**
     * Takes every other default from User() and only then overwrites _id. The three-argument form
     * below does the same for the names.
     */
    public User(String _id) {
        this();
        this._id = _id;
    }

    public User(String _id, String firstName, String lastName) {
        this(_id);
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * Stores each argument as given, with no defaults or null checks, so nulls passed here stay
     * null. Fields that are not parameters keep their declared values: isAvailable true, type
     * null, the other flags false.
     */
    public User(String _id, String firstName, String lastName, String username, String email, String phone, String profilePhotoUrl, String coverPhotoUrl, Integer friendsCount, Integer subscribersCount, String gender, String birthdate, String city, String country, String verificationCode, Boolean emailVerified, String createdAt, String updatedAt, double lng, double lat, String distance, Boolean isSubscribed, Boolean isSender, boolean hasSeenMessages, boolean hasSeenNotifications, boolean hasChangedUsername, boolean isFollowing, String mutualName, boolean isFriend, boolean isBlocked, boolean isBlocker, boolean isActive, boolean isVerified, String fullName, List<String> phoneFormats, List<Photo> photos, boolean isOnline, String about, String localId) {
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
        this.fullName = fullName;
        this.phoneFormats = phoneFormats;
        this.photos = photos;
        this.isOnline = isOnline;
        this.about = about;
        this.localId = localId;
    }

    /**
     * Bit i of mask picks the default for the i-th parameter, from _id at bit 0 to isActive at bit
     * 31; bits 0 to 6 of mask2 cover isVerified to localId. marker is never read.
     */
    public User(String _id, String firstName, String lastName, String username, String email, String phone, String profilePhotoUrl, String coverPhotoUrl, Integer friendsCount, Integer subscribersCount, String gender, String birthdate, String city, String country, String verificationCode, Boolean emailVerified, String createdAt, String updatedAt, double lng, double lat, String distance, Boolean isSubscribed, Boolean isSender, boolean hasSeenMessages, boolean hasSeenNotifications, boolean hasChangedUsername, boolean isFollowing, String mutualName, boolean isFriend, boolean isBlocked, boolean isBlocker, boolean isActive, boolean isVerified, String fullName, List<String> phoneFormats, List<Photo> photos, boolean isOnline, String about, String localId, int mask, int mask2, DefaultConstructorMarker marker) {
        // Example: mask 1 with mask2 0 replaces only _id with "" and passes every other argument
        // through. Bit 31 is the sign bit, hence -2147483648. isActive is the one flag whose
        // default is true. Each default list is a new ArrayList, so no two users share one.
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
                (mask & 524288) != 0 ? 0 : lat,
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
                (mask & -2147483648) != 0 ? true : isActive,
                (mask2 & 1) != 0 ? false : isVerified,
                (mask2 & 2) != 0 ? "" : fullName,
                (mask2 & 4) != 0 ? new ArrayList<>() : phoneFormats,
                (mask2 & 8) != 0 ? new ArrayList<>() : photos,
                (mask2 & 16) != 0 ? false : isOnline,
                (mask2 & 32) != 0 ? "" : about,
                (mask2 & 64) != 0 ? "" : localId);
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProfilePhotoUrl() {
        return profilePhotoUrl;
    }

    public void setProfilePhotoUrl(String profilePhotoUrl) {
        this.profilePhotoUrl = profilePhotoUrl;
    }

    public String getCoverPhotoUrl() {
        return coverPhotoUrl;
    }

    public void setCoverPhotoUrl(String coverPhotoUrl) {
        this.coverPhotoUrl = coverPhotoUrl;
    }

    public Integer getFriendsCount() {
        return friendsCount;
    }

    public void setFriendsCount(Integer friendsCount) {
        this.friendsCount = friendsCount;
    }

    public Integer getSubscribersCount() {
        return subscribersCount;
    }

    public void setSubscribersCount(Integer subscribersCount) {
        this.subscribersCount = subscribersCount;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * Boxed, so it may return null. Callers must check before unboxing it in a condition.
     */
    public Boolean getEmailVerified() {
        return emailVerified;
    }

    public void setEmailVerified(Boolean emailVerified) {
        this.emailVerified = emailVerified;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * May return null. The same holds for isSender, so both need a null check before being used as
     * a plain boolean.
     */
    public Boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(Boolean isSubscribed) {
        this.isSubscribed = isSubscribed;
    }

    public Boolean isSender() {
        return isSender;
    }

    public void setSender(Boolean isSender) {
        this.isSender = isSender;
    }

    public boolean getHasSeenMessages() {
        return hasSeenMessages;
    }

    public void setHasSeenMessages(boolean hasSeenMessages) {
        this.hasSeenMessages = hasSeenMessages;
    }

    public boolean getHasSeenNotifications() {
        return hasSeenNotifications;
    }

    public void setHasSeenNotifications(boolean hasSeenNotifications) {
        this.hasSeenNotifications = hasSeenNotifications;
    }

    public boolean getHasChangedUsername() {
        return hasChangedUsername;
    }

    public void setHasChangedUsername(boolean hasChangedUsername) {
        this.hasChangedUsername = hasChangedUsername;
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public String getMutualName() {
        return mutualName;
    }

    public void setMutualName(String mutualName) {
        this.mutualName = mutualName;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public void setFriend(boolean isFriend) {
        this.isFriend = isFriend;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public boolean isBlocker() {
        return isBlocker;
    }

    public void setBlocker(boolean isBlocker) {
        this.isBlocker = isBlocker;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    /**
     * getFullName prefers this value. Setting null or "" makes it fall back to the first and last
     * name.
     */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public List<String> getPhoneFormats() {
        return phoneFormats;
    }

    public void setPhoneFormats(List<String> phoneFormats) {
        this.phoneFormats = phoneFormats;
    }

    /**
     * Empty after User() or UserDeserializer, but null after the long constructor or
     * setPhotos(null). writeToParcel accepts null either way.
     */
    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    /**
     * type is never set by a constructor, so it stays null until the setter runs or the Parcel or
     * JSON supplies it.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public boolean isFollower() {
        return isFollower;
    }

    public void setFollower(boolean isFollower) {
        this.isFollower = isFollower;
    }

    /**
     * Together with isActive and the two block flags, this feeds isBlockOrDeactivated.
     */
    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    /**
     * hasEyesUp starts false and is not sent to the Parcel constructor by any other path than
     * writeToParcel.
     */
    public boolean getHasEyesUp() {
        return hasEyesUp;
    }

    public void setHasEyesUp(boolean hasEyesUp) {
        this.hasEyesUp = hasEyesUp;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getContactNumberId() {
        return contactNumberId;
    }

    public void setContactNumberId(String contactNumberId) {
        this.contactNumberId = contactNumberId;
    }
    /** The same as get_id(). */
    public String getId() {
        return _id;
    }

    /** The name shown for a user: fullName when the server sent one, else first and last name. */
    public String getFullName() {
        // TextUtils.isEmpty treats null and "" alike, so a blank fullName falls through to the two
        // name fields.
        if (!TextUtils.isEmpty(fullName)) return fullName;
        // Example: firstName "Ana" and lastName null give "Ana ", which trims to "Ana". Both null
        // give " ", which trims to "".
        String name = (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
        return name.trim();
    }

    /** The username as shown under a name: "@username", or "" when there is none. */
    public String getDisplayUserName() {
        // Example: username "ana" gives "@ana". A null or "" username gives "" with no "@".
        return TextUtils.isEmpty(username) ? "" : "@" + username;
    }

    /** Online is shown only for friends. */
    public boolean isOnlineAndFriend() {
        // Both flags must be true. An online user who is not a friend reads as false.
        return isOnline && isFriend;
    }

    /** True when either side blocked, or the account is deactivated or otherwise unavailable. */
    public boolean isBlockOrDeactivated() {
        // A User() default has isActive and isAvailable true and both block flags false, so it
        // returns false. Setting any one of those four the other way makes it true.
        return isBlocked || isBlocker || !isActive || !isAvailable;
    }

    @Override
    public boolean equals(Object obj) {
        // Only _id is compared. Two users with null ids are equal, which matches hashCode giving 0
        // for a null id.
        return this == obj || obj instanceof User && TextUtils.equals(_id, ((User) obj)._id);
    }

    @Override
    public int hashCode() {
        // Hashing the same single field as equals keeps HashMap and HashSet lookups consistent
        // with equals.
        return _id == null ? 0 : _id.hashCode();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field written to the Parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is a contract with User(Parcel). Adding, removing or reordering a
        // field on one side only makes every later read come out of the wrong slot.
        dest.writeString(_id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(username);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(profilePhotoUrl);
        dest.writeString(coverPhotoUrl);
        // writeValue tags the value's type and keeps null, which writeInt could not. The reader
        // uses readValue to match.
        dest.writeValue(friendsCount);
        dest.writeValue(subscribersCount);
        dest.writeString(gender);
        dest.writeString(birthdate);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(verificationCode);
        dest.writeValue(emailVerified);
        dest.writeString(createdAt);
        dest.writeString(updatedAt);
        dest.writeDouble(lng);
        dest.writeDouble(lat);
        dest.writeString(distance);
        dest.writeValue(isSubscribed);
        dest.writeValue(isSender);
        // Each primitive boolean takes one byte, 1 or 0. The reader turns any nonzero byte back
        // into true.
        dest.writeByte((byte) (hasSeenMessages ? 1 : 0));
        dest.writeByte((byte) (hasSeenNotifications ? 1 : 0));
        dest.writeByte((byte) (hasChangedUsername ? 1 : 0));
        dest.writeByte((byte) (isFollowing ? 1 : 0));
        dest.writeString(mutualName);
        dest.writeByte((byte) (isFriend ? 1 : 0));
        dest.writeByte((byte) (isBlocked ? 1 : 0));
        dest.writeByte((byte) (isBlocker ? 1 : 0));
        dest.writeByte((byte) (isActive ? 1 : 0));
        dest.writeByte((byte) (isVerified ? 1 : 0));
        dest.writeString(fullName);
        // writeStringList pairs with createStringArrayList in the reader. A null list comes back
        // as null.
        dest.writeStringList(phoneFormats);
        // writeSerializable takes a Serializable and the List interface is not one, so the photos
        // are put into an ArrayList first. A null list is written as null.
        dest.writeSerializable(photos == null ? null : new ArrayList<>(photos));
        dest.writeByte((byte) (isOnline ? 1 : 0));
        dest.writeString(about);
        dest.writeString(localId);
        dest.writeValue(type);
        dest.writeByte((byte) (isFollower ? 1 : 0));
        // isAvailable, hasEyesUp and the two contact fields come last. New fields must be appended
        // here and in the reader at the same position.
        dest.writeByte((byte) (isAvailable ? 1 : 0));
        dest.writeByte((byte) (hasEyesUp ? 1 : 0));
        dest.writeString(contactName);
        dest.writeString(contactNumberId);    }

    /**
     * The cast of readSerializable to List<Photo> cannot be checked at runtime, hence the
     * suppression.
     */
    @SuppressWarnings("unchecked")
    protected User(Parcel in) {
        // This constructor does not chain to this(), so none of the User() defaults apply. Every
        // field comes from the Parcel, and isAvailable's initializer is overwritten by the byte
        // read below.
        _id = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        username = in.readString();
        email = in.readString();
        phone = in.readString();
        profilePhotoUrl = in.readString();
        coverPhotoUrl = in.readString();
        // readValue needs a class loader to rebuild the tagged value, and the Integer and Boolean
        // class loaders are enough for these boxed types.
        friendsCount = (Integer) in.readValue(Integer.class.getClassLoader());
        subscribersCount = (Integer) in.readValue(Integer.class.getClassLoader());
        gender = in.readString();
        birthdate = in.readString();
        city = in.readString();
        country = in.readString();
        verificationCode = in.readString();
        emailVerified = (Boolean) in.readValue(Boolean.class.getClassLoader());
        createdAt = in.readString();
        updatedAt = in.readString();
        lng = in.readDouble();
        lat = in.readDouble();
        distance = in.readString();
        isSubscribed = (Boolean) in.readValue(Boolean.class.getClassLoader());
        isSender = (Boolean) in.readValue(Boolean.class.getClassLoader());
        hasSeenMessages = in.readByte() != 0;
        hasSeenNotifications = in.readByte() != 0;
        hasChangedUsername = in.readByte() != 0;
        isFollowing = in.readByte() != 0;
        mutualName = in.readString();
        isFriend = in.readByte() != 0;
        isBlocked = in.readByte() != 0;
        isBlocker = in.readByte() != 0;
        isActive = in.readByte() != 0;
        isVerified = in.readByte() != 0;
        fullName = in.readString();
        // Returns null when null was written, so phoneFormats can be null after a round trip even
        // though the other paths give an empty list.
        phoneFormats = in.createStringArrayList();
        // Returns null when null was written, matching the writer.
        photos = (List<Photo>) in.readSerializable();
        isOnline = in.readByte() != 0;
        about = in.readString();
        localId = in.readString();
        type = (Integer) in.readValue(Integer.class.getClassLoader());
        isFollower = in.readByte() != 0;
        isAvailable = in.readByte() != 0;
        hasEyesUp = in.readByte() != 0;
        contactName = in.readString();
        contactNumberId = in.readString();    }

    /**
     * The platform calls createFromParcel to rebuild a User sent in an Intent or Bundle. newArray
     * only sizes an empty array.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Passes only the id, names, username, phone, the two photo URLs, gender, city, country,
     * verification code, email flag, timestamps, isActive, isVerified and phoneFormats. A user
     * rebuilt from the MessageSender cannot carry email, counts, location, relationship flags or
     * the device-side contact fields.
     */
    public final MessageSender toMessageSender() {
        return new MessageSender(get_id(), getFirstName(), getLastName(), getUsername(), getPhone(), getProfilePhotoUrl(), getCoverPhotoUrl(), getGender(), getCity(), getCountry(), getVerificationCode(), getEmailVerified(), getCreatedAt(), getUpdatedAt(), isActive(), isVerified(), getPhoneFormats());
    }

    /**
     * Reads a user with the plain field mapping, then fills what the server may leave out: lists
     * become empty rather than null, and a missing isAvailable stays true.
     */
    public static class UserDeserializer implements JsonDeserializer<User> {
        /**
         * A plain Gson with no adapters registered. Mapping through it fills the fields directly
         * instead of coming back into this deserializer.
         */
        private static final Gson gson = new Gson();

        @Override
        public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Gson uses User's no-argument constructor when one exists, so any field the JSON
            // leaves out keeps its User() default. A JSON null element gives back null.
            User user = gson.fromJson(json, User.class);
            // A field present in the JSON as null can still leave the lists null, so both are
            // checked again after parsing.
            if (user != null && user.phoneFormats == null) user.phoneFormats = new ArrayList<>();
            if (user != null && user.photos == null) user.photos = new ArrayList<>();
            return user;
        }
    }
}
