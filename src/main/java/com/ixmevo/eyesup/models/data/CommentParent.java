/*
 * Holds a top-level comment on a post together with its reply Comment objects, reply count,
 * mentions, hash tags, like state and send status. As in Comment, a masked constructor fills in
 * defaults and forwards to the full constructor, which rejects null lists, and copy duplicates the
 * object shallowly. The setUnmanaged setters copy items into fresh managed lists, and the
 * getUnmanaged getters return copies of those lists. Identity is decided by server id or local id,
 * and an empty or missing id never produces a match.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommentParent extends DataModel implements Serializable {
    /**
     * Shared instance created once when the class loads; the Companion type holds no state or
     * behaviour here.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Send-state codes for status; the defaulting constructor uses 1, equal to STATUS_SENT.
     */
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_UNSENT = 2;
    private String _id;
    /**
     * Replies; the full constructor and setComments refuse null, and copy shares this same list
     * object with the original.
     */
    private List<Comment> comments;
    /**
     * Not a constructor argument, so it is 0 until set; no shown code derives it from
     * comments.size(), so the two can differ.
     */
    private int commentsCount;
    private String createdAt;
    private List<String> hashTags;
    private Boolean isDeleted;
    /**
     * Not taken by any constructor, so it stays null until setLiked is called.
     */
    private Boolean isLiked;
    private int likersCount;
    private boolean loader;
    private String localId;
    private ArrayList<String> mentionUserIds;
    private List<User> mentionUsers;
    private String message;
    private String messageClean;
    private String postId;
    private int status;
    private String updatedAt;
    private User user;
    private String userId;
    /**
     * Transient, so Java serialization skips them; after deserialization they are null because
     * this class's constructors do not run then, which does not affect the getUnmanaged getters
     * since they never read these fields.
     */
    private transient ArrayList<String> unmanagedHashTags;
    private transient ArrayList<User> unmanagedMentionedUsers;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Shallow copy: the reply list, mention lists, hash-tag list and user are shared with the
     * original, so adding a reply through one shows in the other. likersCount, commentsCount and
     * isLiked are set after construction because the constructor takes none of them.
     */
    public final CommentParent copy() {
        CommentParent commentParent = new CommentParent(this._id, this.postId, this.message, this.messageClean, this.userId, this.createdAt, this.updatedAt, this.isDeleted, this.user, this.comments, this.status, this.localId, this.loader, this.mentionUsers, this.hashTags, this.mentionUserIds);
        commentParent.setLikersCount(getLikersCount());
        commentParent.commentsCount = getCommentsCount();
        commentParent.isLiked = this.isLiked;
        return commentParent;
    }

    public CommentParent() {
        // Mask 65535 has all 16 low bits set, so every argument becomes its default: empty
        // strings, isDeleted false, null user, status 1, loader false and empty lists. Such a
        // parent has an empty _id and localId and so equals no parent, itself included.
        this(null, null, null, null, null, null, null, null, null, null, 0, null, false, null, null, null, 65535, null);
    }

    public CommentParent(String id, String postId, String message, String messageClean, String userId, String createdAt, String updatedAt, Boolean isDeleted, User user, List<Comment> comments, int status, String localId, boolean loader, List<User> mentionUsers, List<String> hashTags, ArrayList<String> mentionUserIds) {
        // Each check throws on a null list, so comments, mentionUsers, hashTags and mentionUserIds
        // start non-null.
        Intrinsics.checkParameterIsNotNull(comments, "comments");
        Intrinsics.checkParameterIsNotNull(mentionUsers, "mentionUsers");
        Intrinsics.checkParameterIsNotNull(hashTags, "hashTags");
        Intrinsics.checkParameterIsNotNull(mentionUserIds, "mentionUserIds");
        this._id = id;
        this.postId = postId;
        this.message = message;
        this.messageClean = messageClean;
        this.userId = userId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.isDeleted = isDeleted;
        this.user = user;
        this.comments = comments;
        this.status = status;
        this.localId = localId;
        this.loader = loader;
        this.mentionUsers = mentionUsers;
        this.hashTags = hashTags;
        this.mentionUserIds = mentionUserIds;
        this.unmanagedMentionedUsers = new ArrayList();
        this.unmanagedHashTags = new ArrayList();
    }

    // Two parents match when their server ids or local ids coincide in any combination; a missing
    // id matches nothing.
    public boolean equals(Object obj) {
        // Only this object's ids are tested for emptiness, and each is compared with both ids of
        // the other. Example: this has _id "" and localId "L1", the other has _id "L1"; the _id
        // branch is skipped as empty, and localId "L1" equals the other's _id, so the result is
        // true. A null or non-CommentParent argument gives false through instanceof.
        return obj instanceof CommentParent && (this._id != null && !this._id.isEmpty() && (this._id.equals(((CommentParent) obj)._id) || this._id.equals(((CommentParent) obj).localId)) || this.localId != null && !this.localId.isEmpty() && (this.localId.equals(((CommentParent) obj)._id) || this.localId.equals(((CommentParent) obj).localId)));
    }

    public final List<Comment> getComments() {
        return this.comments;
    }

    public final int getCommentsCount() {
        return this.commentsCount;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final List<String> getHashTags() {
        return this.hashTags;
    }

    public final String getId() {
        return this._id;
    }

    public final int getLikersCount() {
        return this.likersCount;
    }

    public final boolean getLoader() {
        return this.loader;
    }

    public final String getLocalId() {
        return this.localId;
    }

    public final ArrayList<String> getMentionUserIds() {
        return this.mentionUserIds;
    }

    public final List<User> getMentionUsers() {
        return this.mentionUsers;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getMessageClean() {
        return this.messageClean;
    }

    public final String getPostId() {
        return this.postId;
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * Returns a new list with the current hashTags items; the unmanagedHashTags field is not read,
     * so the result reflects the last setHashTags or setUnmanagedHashTags call.
     */
    public final ArrayList<String> getUnmanagedHashTags() {
        ArrayList<String> arrayList = new ArrayList();
        for (String hashTag : this.hashTags) {
            arrayList.add(hashTag);
        }
        return arrayList;
    }

    /**
     * Copies mentionUsers item by item into a new list; the users themselves are shared.
     */
    public final ArrayList<User> getUnmanagedMentionedUsers() {
        ArrayList<User> arrayList = new ArrayList();
        for (User mentionedUser : this.mentionUsers) {
            arrayList.add(mentionedUser);
        }
        return arrayList;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    public final User getUser() {
        return this.user;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final String get_id() {
        return this._id;
    }

    /**
     * Boxed, so it is null when the constructor or setDeleted receives null; the defaulting
     * constructor uses false.
     */
    public final Boolean isDeleted() {
        return this.isDeleted;
    }

    public final Boolean isLiked() {
        return this.isLiked;
    }

    public final void setComments(List<Comment> comments) {
        Intrinsics.checkParameterIsNotNull(comments, "<set-?>");
        this.comments = comments;
    }

    public final void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public final void setDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public final void setHashTags(List<String> hashTags) {
        Intrinsics.checkParameterIsNotNull(hashTags, "<set-?>");
        this.hashTags = hashTags;
    }

    public final void setLiked(Boolean isLiked) {
        this.isLiked = isLiked;
    }

    public final void setLikersCount(int likersCount) {
        this.likersCount = likersCount;
    }

    public final void setLoader(boolean loader) {
        this.loader = loader;
    }

    public final void setLocalId(String localId) {
        this.localId = localId;
    }

    public final void setMentionUserIds(ArrayList<String> mentionUserIds) {
        Intrinsics.checkParameterIsNotNull(mentionUserIds, "<set-?>");
        this.mentionUserIds = mentionUserIds;
    }

    public final void setMentionUsers(List<User> mentionUsers) {
        Intrinsics.checkParameterIsNotNull(mentionUsers, "<set-?>");
        this.mentionUsers = mentionUsers;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setMessageClean(String messageClean) {
        this.messageClean = messageClean;
    }

    public final void setPostId(String postId) {
        this.postId = postId;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Unlike the Comment version, a null argument is accepted: hashTags becomes a new empty list
     * and unmanagedHashTags becomes null.
     */
    public final void setUnmanagedHashTags(ArrayList<String> unmanagedHashTags) {
        this.unmanagedHashTags = unmanagedHashTags;
        this.hashTags = new ArrayList();
        if (unmanagedHashTags != null) {
            for (String hashTag : unmanagedHashTags) {
                this.hashTags.add(hashTag);
            }
        }
    }

    /**
     * Copies the users into a new mentionUsers list so later changes to the argument do not reach
     * it; a null argument yields an empty list, and mentionUserIds is left unchanged.
     */
    public final void setUnmanagedMentionedUsers(ArrayList<User> unmanagedMentionedUsers) {
        this.unmanagedMentionedUsers = unmanagedMentionedUsers;
        this.mentionUsers = new ArrayList();
        if (unmanagedMentionedUsers != null) {
            for (User mentionedUser : unmanagedMentionedUsers) {
                this.mentionUsers.add(mentionedUser);
            }
        }
    }

    public final void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public final void setUser(User user) {
        this.user = user;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }

    public final void set_id(String id) {
        this._id = id;
    }

    // Each bit set in mask replaces the matching argument with its default value.
    public CommentParent(String id, String postId, String message, String messageClean, String userId, String createdAt, String updatedAt, Boolean isDeleted, User user, List comments, int status, String localId, boolean loader, List mentionUsers, List hashTags, ArrayList mentionUserIds, int mask, DefaultConstructorMarker marker) {
        // Example: mask 1024 replaces only status with 1, keeping every other argument, while bit
        // 512 alone replaces comments with a new empty list. The marker argument is ignored.
        this((mask & 1) != 0 ? "" : id,
                (mask & 2) != 0 ? "" : postId,
                (mask & 4) != 0 ? "" : message,
                (mask & 8) != 0 ? "" : messageClean,
                (mask & 16) != 0 ? "" : userId,
                (mask & 32) != 0 ? "" : createdAt,
                (mask & 64) != 0 ? "" : updatedAt,
                (mask & 128) != 0 ? Boolean.valueOf(false) : isDeleted,
                (mask & 256) != 0 ? null : user,
                (mask & 512) != 0 ? new ArrayList() : comments,
                (mask & 1024) != 0 ? 1 : status,
                (mask & 2048) != 0 ? "" : localId,
                (mask & 4096) != 0 ? false : loader,
                (mask & 8192) != 0 ? new ArrayList() : mentionUsers,
                (mask & 16384) != 0 ? new ArrayList() : hashTags,
                (mask & 32768) != 0 ? new ArrayList() : mentionUserIds);
    }
}
