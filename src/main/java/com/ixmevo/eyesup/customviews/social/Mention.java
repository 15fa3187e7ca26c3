package com.ixmevo.eyesup.customviews.social;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Mention entity whose display text depends on a display mode.
 */
public final class Mention implements com.linkedin.android.spyglass.mentions.Mentionable {

    private String id;
    private String firstName;
    private String lastName;
    private String displayName;
    private String avatarUrl;
    private boolean enabled;
    private boolean highlighted;
    private com.linkedin.android.spyglass.mentions.Mentionable.MentionDisplayMode displayMode;
    public static final MentionCreator CREATOR = new MentionCreator();


    public Mention(String id, String firstName, String lastName, String displayName, String avatarUrl,
                  boolean enabled, boolean highlighted, com.linkedin.android.spyglass.mentions.Mentionable.MentionDisplayMode displayMode) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.enabled = enabled;
        this.highlighted = highlighted;
        this.displayMode = displayMode;
    }

    /**
     * Defaults: empty strings, enabled, not highlighted, FULL mode. The Parcel constructor relies
     * on these.
     */
    public Mention() {
        this("", "", "", "", "", true, false, com.linkedin.android.spyglass.mentions.Mentionable.MentionDisplayMode.FULL);
    }

    @Override
    public com.linkedin.android.spyglass.mentions.Mentionable.MentionDeleteStyle a() {
        return com.linkedin.android.spyglass.mentions.Mentionable.MentionDeleteStyle.PARTIAL_NAME_DELETE;
    }

    /**
     * With FULL, a null name part is concatenated as "null", so first "Ana" and last null gives
     * "Ana null".
     */
    @Override
    public String a(com.linkedin.android.spyglass.mentions.Mentionable.MentionDisplayMode mode) {
        String text;
        switch (mode) {
            case FULL:
                return getFullName();
            case PARTIAL:
                // The first name is only shown when both name parts are present
                ArrayList words = new ArrayList();
                String word = getFirstName();
                if (word != null) {
                    words.add(word);
                }

                word = getLastName();
                if (word != null) {
                    words.add(word);
                }

                // Only when both parts are non-null. First "Ana" with last null gives "", while
                // "Ana" with "Lee" gives "Ana".
                if (words.size() > 1) {
                    text = (String) words.get(0);
                } else {
                    text = "";
                }

                return text;
            case NONE:
                return "";
            default:
                return "";
        }
    }

    @Override
    public String b() {
        // Text for the mode stored in this instance, not one passed in.
        return this.a(this.displayMode);
    }

    public final String getFullName() {
        // No trimming, so empty parts leave a bare space: "" and "Lee" gives " Lee".
        return firstName + (" ") + lastName;
    }

    public final String getId() {
        return this.id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final String getLastName() {
        return this.lastName;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getAvatarUrl() {
        return this.avatarUrl;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isHighlighted() {
        return this.highlighted;
    }

    public final com.linkedin.android.spyglass.mentions.Mentionable.MentionDisplayMode getDisplayMode() {
        return this.displayMode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.displayName);
        dest.writeString(this.avatarUrl);
        dest.writeInt(this.enabled ? 1 : 0);
    }

    public Mention(Parcel parcel) {
        // Sets the defaults first. Fields are then read in the same order they were written.
        this();
        this.id = parcel.readString();
        this.firstName = parcel.readString();
        this.lastName = parcel.readString();
        this.displayName = parcel.readString();
        this.avatarUrl = parcel.readString();
        this.enabled = (parcel.readByte() != (byte) 0);
    }

    /**
     * Exposed as the public static CREATOR that Parcelable requires.
     */
    public static final class MentionCreator implements Parcelable.Creator {

        public Mention fromParcel(Parcel in) {
            return new Mention(in);
        }

        public Mention[] createArray(int size) {
            return new Mention[size];
        }

        private MentionCreator() {
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return this.fromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return this.createArray(size);
        }
    }
}
