package com.ixmevo.eyesup.models.repository.data;

import kotlin.jvm.internal.Intrinsics;

/**
 * All string fields are non-null: the constructor and every string setter throw if given null.
 * Only isDeleted is a primitive and cannot be null.
 */
public class Announcement {

    private String _id;
    private String title;
    private String body;
    private boolean isDeleted;
    private String createdAt;
    private String updatedAt;
    private String imageUrl;

    public Announcement(String _id, String title, String body, boolean isDeleted, String createdAt, String updatedAt, String imageUrl) {
        // Checks run before any field is set, so a null argument leaves no partly built object.
        Intrinsics.checkParameterIsNotNull(_id, "_id");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(body, "body");
        Intrinsics.checkParameterIsNotNull(createdAt, "createdAt");
        Intrinsics.checkParameterIsNotNull(updatedAt, "updatedAt");
        Intrinsics.checkParameterIsNotNull(imageUrl, "imageUrl");
        this._id = _id;
        this.title = title;
        this.body = body;
        this.isDeleted = isDeleted;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.imageUrl = imageUrl;
    }

    public final String getBody() {
        return this.body;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    public final String get_id() {
        return this._id;
    }

    public final boolean isDeleted() {
        return this.isDeleted;
    }

    public final void setBody(String str) {
        // Rejects null, which keeps body non-null as the constructor requires. The other string
        // setters here do the same.
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.body = str;
    }

    public final void setCreatedAt(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.createdAt = str;
    }

    public final void setDeleted(boolean z) {
        this.isDeleted = z;
    }

    public final void setImageUrl(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.imageUrl = str;
    }

    public final void setTitle(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.title = str;
    }

    public final void setUpdatedAt(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this.updatedAt = str;
    }

    public final void set_id(String str) {
        Intrinsics.checkParameterIsNotNull(str, "<set-?>");
        this._id = str;
    }
}
