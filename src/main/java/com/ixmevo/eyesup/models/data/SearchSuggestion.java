/*
 * Records one search suggestion: a required id, an optional User, a type code and an optional
 * creation string. The shorter constructors fill the trailing fields with defaults (null user,
 * type 0, null createdAt) and all of them funnel into the four-argument constructor. That
 * constructor, like set_id, throws on a null _id, but user and createdAt may be null.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class SearchSuggestion extends DataModel {

    public static final Companion Companion = new Companion(null);

    /**
     * Field names kept as strings; "user._id" is a dotted path to the _id of the nested user.
     */
    public static final String FIELD_TYPE = "type";

    public static final String FIELD_USER_ID = "user._id";

    public static final int SEARCH_TYPE_HASHTAG = 1;

    public static final int SEARCH_TYPE_TEXT = 2;

    /**
     * Type defaults to 0, the same value as SEARCH_TYPE_USER, so the one-, two-argument and
     * no-argument constructors produce user-type suggestions unless setType changes it.
     */
    public static final int SEARCH_TYPE_USER = 0;

    private String _id;

    private User user;

    private int type;

    private String createdAt;

    public final String getCreatedAt() {
        return createdAt;
    }

    public final int getType() {
        return type;
    }

    public final User getUser() {
        return user;
    }

    public final String get_id() {
        return _id;
    }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setUser(User user) {
        this.user = user;
    }

    public final void set_id(String _id) {
        // Throws on null, so _id stays non-null after construction.
        Intrinsics.checkParameterIsNotNull(_id, "<set-?>");
        this._id = _id;
    }

    public SearchSuggestion(String _id, User user, int type, String createdAt) {
        // Only _id is checked; a suggestion may have no user and no creation string.
        Intrinsics.checkParameterIsNotNull(_id, "_id");
        this._id = _id;
        this.user = user;
        this.type = type;
        this.createdAt = createdAt;
    }

    public SearchSuggestion(String _id) {
        this(_id, null, 0, null);
    }

    public SearchSuggestion(String _id, User user) {
        this(_id, user, 0, null);
    }

    public SearchSuggestion(String _id, User user, int type) {
        this(_id, user, type, null);
    }

    public SearchSuggestion() {
        // The defaults are an empty id, no user, type 0 and a null createdAt.
        this("", null, 0, null);
    }

    // Each set bit in mask replaces the matching argument with its default value
    public SearchSuggestion(String _id, User user, int type, String createdAt,
                            int mask, DefaultConstructorMarker marker) {
        // For example, mask 9 (bits 1 and 8) gives _id "" and createdAt null, while user and type
        // come from the arguments.
        this((mask & 1) != 0 ? "" : _id,
                (mask & 2) != 0 ? (User) null : user,
                (mask & 4) != 0 ? 0 : type,
                (mask & 8) != 0 ? (String) null : createdAt);
    }

    public static final class Companion {
        private Companion() {}

        /**
         * The marker is ignored; this constructor delegates to the private one, which lets the
         * static Companion field be created with a null argument.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
