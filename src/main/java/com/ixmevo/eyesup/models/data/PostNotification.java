/*
 * Carries a post's data: an id, a type code, public, deleted and visible flags, raw and cleaned
 * text, a location, shared link, post and user ids, video and image URLs, and lists of tagged
 * users, mentioned users and hashtags. A post can nest another PostNotification in sharedPost, so
 * a shared post is reached by following getSharedPost until it returns null. Three list fields
 * (mentionUserIds, hashTags, imageUrls) are kept non-null by the main constructor and their
 * setters, while taggedUserIds and sharedPost may be null. Getters return the stored objects
 * themselves, so a caller that edits a returned list changes this post.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public class PostNotification extends DataModel {

    private String _id;

    private Integer type;

    private Boolean isPublic;

    /**
     * May be null: neither the constructor nor setTaggedUserIds checks it, and the no-argument
     * constructor stores null here.
     */
    private List<String> taggedUserIds;

    private String ownerId;

    private String createdAt;

    private String updatedAt;

    private Boolean isDeleted;

    private String text;

    private String location;

    private String sharedLink;

    private String sharedPostId;

    private String sharedUserId;

    /**
     * This field, hashTags and imageUrls are never set to null through the constructors or
     * setters, so readers can iterate them without a null test.
     */
    private List<String> mentionUserIds;

    private List<String> hashTags;

    private String videoUrl;

    private String videoThumbnailUrl;

    private List<String> imageUrls;

    private String textClean;

    /**
     * Nested post, for example the post this one shares; null when there is none, which is also
     * the default.
     */
    private PostNotification sharedPost;

    private Boolean isVisible;

    public final String getCreatedAt() {
        return createdAt;
    }

    public final List<String> getHashTags() {
        // Returns the stored list itself, so additions made by the caller appear in this object.
        return hashTags;
    }

    public final List<String> getImageUrls() {
        return imageUrls;
    }

    public final String getLocation() {
        return location;
    }

    public final List<String> getMentionUserIds() {
        return mentionUserIds;
    }

    public final String getOwnerId() {
        return ownerId;
    }

    public final String getSharedLink() {
        return sharedLink;
    }

    public final PostNotification getSharedPost() {
        return sharedPost;
    }

    public final String getSharedPostId() {
        return sharedPostId;
    }

    public final String getSharedUserId() {
        return sharedUserId;
    }

    public final List<String> getTaggedUserIds() {
        return taggedUserIds;
    }

    public final String getText() {
        return text;
    }

    public final String getTextClean() {
        return textClean;
    }

    public final Integer getType() {
        return type;
    }

    public final String getUpdatedAt() {
        return updatedAt;
    }

    public final String getVideoThumbnailUrl() {
        return videoThumbnailUrl;
    }

    public final String getVideoUrl() {
        return videoUrl;
    }

    public final String get_id() {
        return _id;
    }

    public final Boolean isDeleted() {
        return isDeleted;
    }

    public final Boolean isPublic() {
        return isPublic;
    }

    public final Boolean isVisible() {
        return isVisible;
    }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public final void setDeleted(Boolean deleted) {
        isDeleted = deleted;
    }

    public final void setHashTags(List<String> hashTags) {
        // The Kotlin runtime check throws on null, so the field stays non-null; to clear the tags,
        // pass an empty list instead. "<set-?>" is only the name reported in the exception.
        Intrinsics.checkParameterIsNotNull(hashTags, "<set-?>");
        this.hashTags = hashTags;
    }

    public final void setImageUrls(List<String> imageUrls) {
        Intrinsics.checkParameterIsNotNull(imageUrls, "<set-?>");
        this.imageUrls = imageUrls;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final void setMentionUserIds(List<String> mentionUserIds) {
        Intrinsics.checkParameterIsNotNull(mentionUserIds, "<set-?>");
        this.mentionUserIds = mentionUserIds;
    }

    public final void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public final void setPublic(Boolean aPublic) {
        isPublic = aPublic;
    }

    public final void setSharedLink(String sharedLink) {
        this.sharedLink = sharedLink;
    }

    public final void setSharedPost(PostNotification sharedPost) {
        this.sharedPost = sharedPost;
    }

    public final void setSharedPostId(String sharedPostId) {
        this.sharedPostId = sharedPostId;
    }

    public final void setSharedUserId(String sharedUserId) {
        this.sharedUserId = sharedUserId;
    }

    public final void setTaggedUserIds(List<String> taggedUserIds) {
        // Unlike the other three list setters, this one accepts null.
        this.taggedUserIds = taggedUserIds;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setTextClean(String textClean) {
        this.textClean = textClean;
    }

    public final void setType(Integer type) {
        this.type = type;
    }

    public final void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public final void setVideoThumbnailUrl(String videoThumbnailUrl) {
        this.videoThumbnailUrl = videoThumbnailUrl;
    }

    public final void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public final void setVisible(Boolean visible) {
        isVisible = visible;
    }

    public final void set_id(String _id) {
        this._id = _id;
    }

    public PostNotification(String _id,
                            Integer type,
                            Boolean isPublic,
                            List<String> taggedUserIds,
                            String ownerId,
                            String createdAt,
                            String updatedAt,
                            Boolean isDeleted,
                            String text,
                            String location,
                            String sharedLink,
                            String sharedPostId,
                            String sharedUserId,
                            List<String> mentionUserIds,
                            List<String> hashTags,
                            String videoUrl,
                            String videoThumbnailUrl,
                            List<String> imageUrls,
                            String textClean,
                            PostNotification sharedPost,
                            Boolean isVisible) {
        // Only the three list parameters are checked, and they are checked before any field is
        // assigned; every other reference, including taggedUserIds and sharedPost, may be null.
        Intrinsics.checkParameterIsNotNull(mentionUserIds, "mentionUserIds");
        Intrinsics.checkParameterIsNotNull(hashTags, "hashTags");
        Intrinsics.checkParameterIsNotNull(imageUrls, "imageUrls");
        this._id = _id;
        this.type = type;
        this.isPublic = isPublic;
        // Lists are stored by reference, so later changes to the caller's list are visible here.
        this.taggedUserIds = taggedUserIds;
        this.ownerId = ownerId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.isDeleted = isDeleted;
        this.text = text;
        this.location = location;
        this.sharedLink = sharedLink;
        this.sharedPostId = sharedPostId;
        this.sharedUserId = sharedUserId;
        this.mentionUserIds = mentionUserIds;
        this.hashTags = hashTags;
        this.videoUrl = videoUrl;
        this.videoThumbnailUrl = videoThumbnailUrl;
        this.imageUrls = imageUrls;
        this.textClean = textClean;
        this.sharedPost = sharedPost;
        this.isVisible = isVisible;
    }

    public PostNotification() {
        // Defaults: type 0, isPublic true, isDeleted and isVisible false, empty strings, null
        // taggedUserIds and sharedPost. Each of the three checked lists gets its own new
        // ArrayList, so separate instances never share one default list.
        this("", 0, true, null, "", "", "",
                false, "", "", "", "", "", new ArrayList<String>(),
                new ArrayList<String>(), "", "", new ArrayList<String>(),
                "", null, false);
    }

    // Each set bit in mask replaces the matching argument with its default value
    public PostNotification(String _id,
                            Integer type,
                            Boolean isPublic,
                            List<String> taggedUserIds,
                            String ownerId,
                            String createdAt,
                            String updatedAt,
                            Boolean isDeleted,
                            String text,
                            String location,
                            String sharedLink,
                            String sharedPostId,
                            String sharedUserId,
                            List<String> mentionUserIds,
                            List<String> hashTags,
                            String videoUrl,
                            String videoThumbnailUrl,
                            List<String> imageUrls,
                            String textClean,
                            PostNotification sharedPost,
                            Boolean isVisible,
                            int mask,
                            DefaultConstructorMarker marker) {
        // For example, mask 0x2001 gives _id "" and a fresh empty mentionUserIds, and every other
        // value comes from the arguments. A masked list slot is replaced by a new ArrayList before
        // the main constructor runs its null checks, so a null passed there does not throw. The
        // highest bit, 0x100000, selects isVisible.
        this((mask & 1) != 0 ? "" : _id,
                (mask & 2) != 0 ? Integer.valueOf(0) : type,
                (mask & 4) != 0 ? Boolean.valueOf(true) : isPublic,
                (mask & 8) != 0 ? (List<String>) null : taggedUserIds,
                (mask & 0x10) != 0 ? "" : ownerId,
                (mask & 0x20) != 0 ? "" : createdAt,
                (mask & 0x40) != 0 ? "" : updatedAt,
                (mask & 0x80) != 0 ? Boolean.valueOf(false) : isDeleted,
                (mask & 0x100) != 0 ? "" : text,
                (mask & 0x200) != 0 ? "" : location,
                (mask & 0x400) != 0 ? "" : sharedLink,
                (mask & 0x800) != 0 ? "" : sharedPostId,
                (mask & 0x1000) != 0 ? "" : sharedUserId,
                (mask & 0x2000) != 0 ? new ArrayList<String>() : mentionUserIds,
                (mask & 0x4000) != 0 ? new ArrayList<String>() : hashTags,
                (mask & 0x8000) != 0 ? "" : videoUrl,
                (mask & 0x10000) != 0 ? "" : videoThumbnailUrl,
                (mask & 0x20000) != 0 ? new ArrayList<String>() : imageUrls,
                (mask & 0x40000) != 0 ? "" : textClean,
                (mask & 0x80000) != 0 ? (PostNotification) null : sharedPost,
                (mask & 0x100000) != 0 ? Boolean.valueOf(false) : isVisible);
    }
}
