/*
 * Describes one report option: an id, a toxicity number, display text, a type code, created and
 * updated strings, and a deleted flag. Identity is _id alone, since equals and hashCode read only
 * that field. The main constructor and the setters reject null for all four string fields, so any
 * instance built through them holds no null string.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class ReportOption extends DataModel {

    /**
     * Holds no state, so this single instance carries nothing beyond its type.
     */
    public static final Companion Companion = new Companion(null);
    private String _id;

    private int toxicity;

    private String text;

    private int type;

    private String createdAt;

    private String updatedAt;

    private boolean isDeleted;

    /**
     * Candidate values for type; the no-argument constructor leaves type at 0, which equals
     * TYPE_USER.
     */
    public static final int TYPE_COMMENT = 2;

    public static final int TYPE_MESSAGE = 3;

    public static final int TYPE_POST = 1;

    public static final int TYPE_USER = 0;

    @Override
    public boolean equals(Object obj) {
        // Two options are equal exactly when their _id values match; toxicity, text and the other
        // fields are ignored.
        if (obj == null ||
                !(obj instanceof ReportOption) ||
                !Intrinsics.areEqual(_id, ((ReportOption) obj)._id))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Reads the same field as equals, so equal options always share a hash code; null maps to
        // 0.
        return _id != null ? _id.hashCode() : 0;
    }

    public final String getCreatedAt() {
        return createdAt;
    }

    public final String getText() {
        return text;
    }

    public final int getToxicity() {
        return toxicity;
    }

    public final int getType() {
        return type;
    }

    public final String getUpdatedAt() {
        return updatedAt;
    }

    public final String get_id() {
        return _id;
    }

    public final boolean isDeleted() {
        return isDeleted;
    }

    public final void setCreatedAt(String createdAt) {
        // Each string setter throws on null, keeping the non-null rule that the constructor also
        // enforces.
        Intrinsics.checkParameterIsNotNull(createdAt, "<set-?>");
        this.createdAt = createdAt;
    }

    public final void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public final void setText(String text) {
        Intrinsics.checkParameterIsNotNull(text, "<set-?>");
        this.text = text;
    }

    public final void setToxicity(int toxicity) {
        this.toxicity = toxicity;
    }

    public final void setType(int type) {
        this.type = type;
    }

    public final void setUpdatedAt(String updatedAt) {
        Intrinsics.checkParameterIsNotNull(updatedAt, "<set-?>");
        this.updatedAt = updatedAt;
    }

    public final void set_id(String _id) {
        Intrinsics.checkParameterIsNotNull(_id, "<set-?>");
        this._id = _id;
    }

    public ReportOption(String _id, int toxicity, String text, int type,
                        String createdAt, String updatedAt, boolean isDeleted) {
        // The strings are checked before any assignment; the int and boolean parameters cannot be
        // null and need no check.
        Intrinsics.checkParameterIsNotNull(_id, "_id");
        Intrinsics.checkParameterIsNotNull(text, "text");
        Intrinsics.checkParameterIsNotNull(createdAt, "createdAt");
        Intrinsics.checkParameterIsNotNull(updatedAt, "updatedAt");
        this._id = _id;
        this.toxicity = toxicity;
        this.text = text;
        this.type = type;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.isDeleted = isDeleted;
    }

    public ReportOption() {
        this("", 0, "", 0, "", "",
                false);
    }

    // Each set bit in mask replaces the matching argument with its default value
    public ReportOption(String _id, int toxicity, String text, int type,
                        String createdAt, String updatedAt, boolean isDeleted,
                        int mask, DefaultConstructorMarker marker) {
        // For example, mask 0x41 gives _id "" and isDeleted false. The last test is written with
        // == 0 and its branches swapped, but it still yields false when bit 0x40 is set.
        this((mask & 1) != 0 ? "" : _id,
                (mask & 2) != 0 ? 0 : toxicity,
                (mask & 4) != 0 ? "" : text,
                (mask & 8) != 0 ? 0 : type,
                (mask & 0x10) != 0 ? "" : createdAt,
                (mask & 0x20) != 0 ? "" : updatedAt,
                (mask & 0x40) == 0 ? isDeleted : false);
    }

    public static final class Companion {
        private Companion() {}

        /**
         * The marker is ignored; this public constructor just delegates to the private one, which
         * lets the static Companion field be created with a null argument.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
