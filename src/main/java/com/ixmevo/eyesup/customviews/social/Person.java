/*
 * Holds a user as a Spyglass Mentionable: the display mode decides which text is inserted for the
 * mention, and getTextForDisplayMode gives the full or first-name form. The delete style is always
 * PARTIAL_NAME_DELETE, so MentionsEditText first shortens a full-name mention to its first name
 * before deleting it. Instances survive parcelling: writeToParcel and the Parcel constructor
 * handle the same fields in the same order.
 */
package com.ixmevo.eyesup.customviews.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.linkedin.android.spyglass.mentions.Mentionable;

import java.util.ArrayList;

/**
 * A user offered as an @mention and held by the mention span once inserted: the user's id, names,
 * photo and username; enabled is false for a deactivated account and highlighted marks a verified
 * one. The display mode decides how much of the name the span shows.
 */
public class Person implements Mentionable {

    private String id;
    private String firstName;
    private String lastName;
    private String avatarUrl;
    private String username;
    private boolean enabled;
    private boolean highlighted;
    /**
     * This mode selects what getSuggestiblePrimaryText returns, and that is the text insertMention
     * puts into the editor.
     */
    private Mentionable.MentionDisplayMode displayMode;
    public static final Parcelable.Creator<Person> CREATOR = new Parcelable.Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel parcel) {
            return new Person(parcel);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    public Person(String id, String firstName, String lastName, String avatarUrl, String username,
                  boolean enabled, boolean highlighted, Mentionable.MentionDisplayMode displayMode) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.avatarUrl = avatarUrl;
        this.username = username;
        this.enabled = enabled;
        this.highlighted = highlighted;
        this.displayMode = displayMode;
    }

    public Person(String id, String firstName, String lastName, String avatarUrl, String username,
                  boolean enabled, boolean highlighted) {
        this(id, firstName, lastName, avatarUrl, username, enabled, highlighted, Mentionable.MentionDisplayMode.FULL);
    }

    public Person(String id, String firstName, String lastName, String avatarUrl, String username,
                  boolean enabled, Mentionable.MentionDisplayMode displayMode) {
        this(id, firstName, lastName, avatarUrl, username, enabled, false, displayMode);
    }

    /**
     * Empty strings, enabled, not highlighted, FULL. Its PARTIAL text is the empty first name, so
     * its mentions are deleted whole rather than shortened.
     */
    public Person() {
        this("", "", "", "", "", true, false, Mentionable.MentionDisplayMode.FULL);
    }

    /**
     * this() sets the defaults first, then each field is read in exactly the order writeToParcel
     * writes it, so the two methods must change together.
     */
    public Person(Parcel parcel) {
        this();
        this.id = parcel.readString();
        this.firstName = parcel.readString();
        this.lastName = parcel.readString();
        this.avatarUrl = parcel.readString();
        this.username = parcel.readString();
        this.enabled = (parcel.readByte() != (byte) 0);
        this.highlighted = (parcel.readByte() != (byte) 0);
        this.displayMode = (Mentionable.MentionDisplayMode) parcel.readSerializable();
    }

    @Override
    public Mentionable.MentionDeleteStyle getDeleteStyle() {
        // Every Person uses the same delete style, so the watcher's PARTIAL_NAME_DELETE branch
        // applies whenever the first-name form is non-empty.
        return Mentionable.MentionDeleteStyle.PARTIAL_NAME_DELETE;
    }

    /** FULL gives the full name; PARTIAL the first name, when there is a last name too. */
    @Override
    public String getTextForDisplayMode(Mentionable.MentionDisplayMode mode) {
        String text;
        switch (mode) {
            case FULL:
                return getFullName();
            case PARTIAL:
                // The first name is returned only when both names are non-null. Example: "Ann" and
                // "Lee" give "Ann", but a null last name gives "", which makes MentionsEditText
                // delete the mention whole. Empty strings count as present.
                ArrayList<String> words = new ArrayList<>();
                if (firstName != null) {
                    words.add(firstName);
                }
                if (lastName != null) {
                    words.add(lastName);
                }
                if (words.size() > 1) {
                    text = words.get(0);
                } else {
                    text = "";
                }
                return text;
            case NONE:
            default:
                return "";
        }
    }

    @Override
    public String getSuggestiblePrimaryText() {
        // The display mode set at construction decides whether a suggestion inserts the full or
        // the first-name form.
        return getTextForDisplayMode(displayMode);
    }

    public final String getFullName() {
        // Example: "Ann" and "Lee" give "Ann Lee". A null part is concatenated as the text "null",
        // and this length is what insertMentionAt compares against.
        return firstName + (" ") + lastName;
    }

    public final String getId() {
        return this.id;
    }

    /** The mentioned user's id; the same as getId. */
    public final String getUserId() {
        return this.id;
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final String getLastName() {
        return this.lastName;
    }

    /** The text the mention shows in its display mode. */
    public final String getDisplayName() {
        return getTextForDisplayMode(displayMode);
    }

    public final String getAvatarUrl() {
        return this.avatarUrl;
    }

    public final String getUsername() {
        return this.username;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isHighlighted() {
        return this.highlighted;
    }

    public final Mentionable.MentionDisplayMode getDisplayMode() {
        return this.displayMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The booleans are written as single bytes, 1 or 0, and the enum as a Serializable; the
        // Parcel constructor reads them back in this order.
        dest.writeString(this.id);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.username);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
        dest.writeByte((byte) (this.highlighted ? 1 : 0));
        dest.writeSerializable(this.displayMode);
    }
}
