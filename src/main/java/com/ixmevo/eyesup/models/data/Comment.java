/*
 * Holds one comment's text, author, timestamps, mention and hash-tag lists, like state and send
 * status, and offers a shallow copy and an identity test by server or local id. Construction goes
 * through the masked constructor, which fills in defaults for flagged arguments and passes
 * everything to the full constructor, where the three list arguments are checked for null. The
 * managed lists and the transient unmanaged lists are linked only through the setUnmanaged
 * setters, which copy the given items into fresh managed lists. The getUnmanaged getters return
 * new copies built from the managed lists.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public class Comment extends DataModel {
    /**
     * Shared instance created once when the class loads; the Companion type holds no state or
     * behaviour here.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Send-state codes stored in status; the defaulting constructor uses 1, equal to STATUS_SENT,
     * so a comment built without an explicit status starts as sent.
     */
    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_UNSENT = 2;
    /**
     * Compared in equals against both the other comment's _id and its localId, so a comment still
     * known only by its local id can match its server-confirmed counterpart.
     */
    private String _id;
    private String commentId;
    private String createdAt;
    private List<String> hashTags;
    private Integer index;
    private Boolean isDeleted;
    /**
     * Not taken by any constructor, so it stays null until setLiked is called; copy carries it
     * over by direct assignment.
     */
    private Boolean isLiked;
    /**
     * Defaults to true when mask bit 262144 is set, so a comment made with the no-argument
     * constructor starts collapsed.
     */
    private boolean isCollapsed;
    /**
     * Not a constructor argument; it is 0 until set, and copy transfers it through setLikersCount.
     */
    private int likersCount;
    private boolean loader;
    private String localId;
    private ArrayList<String> mentionUserIds;
    private List<User> mentionUsers;
    private String message;
    private String messageClean;
    private String parentCommentUserId;
    private String parentId;
    private Post post;
    private int status;
    private String updatedAt;
    private User user;
    private String userId;
    /**
     * Transient, so serialization that honours the modifier skips them; the constructor starts
     * both empty, only the setUnmanaged setters replace them, and the getUnmanaged getters never
     * read them.
     */
    private transient ArrayList<String> unmanagedHashTags;
    private transient ArrayList<User> unmanagedMentionedUsers;

    public static final class Companion {
        private Companion() {
        }

        /**
         * Used only to build the static Companion field; the marker argument is ignored.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Builds a new comment from the same field values through the full constructor, then sets
     * likersCount and isLiked, which that constructor does not accept. The copy is shallow: the
     * mention, hash-tag and mention-id lists, the user and the post are the same objects as in the
     * original. A list changed through either comment therefore shows in both, while the copy's
     * transient lists start empty.
     */
    public final Comment copy() {
        Comment comment = new Comment(this._id, this.message, this.messageClean, this.userId, this.createdAt, this.updatedAt, this.isDeleted, this.user, this.status, this.parentId, this.localId, this.loader, this.index, this.mentionUsers, this.hashTags, this.mentionUserIds, this.commentId, this.post, this.isCollapsed, this.parentCommentUserId);
        comment.setLikersCount(getLikersCount());
        comment.isLiked = this.isLiked;
        return comment;
    }

    /**
     * Mask 1048575 has all 20 low bits set, so every argument is replaced by its default: empty
     * strings for ids, text and timestamps, isDeleted false, status 1, loader false, isCollapsed
     * true, empty lists, and null user, index and post.
     */
    public Comment() {
        this(null, null, null, null, null, null, null, null, 0, null, null, false, null, null, null, null, null, null, false, null, 1048575, null);
    }

    public Comment(String id, String message, String messageClean, String userId, String createdAt, String updatedAt, Boolean isDeleted, User user, int status, String parentId, String localId, boolean loader, Integer index, List<User> mentionUsers, List<String> hashTags, ArrayList<String> mentionUserIds, String commentId, Post post, boolean isCollapsed, String parentCommentUserId) {
        // Each check throws on a null list, so mentionUsers, hashTags and mentionUserIds start
        // non-null; their setters apply the same check.
        Intrinsics.checkParameterIsNotNull(mentionUsers, "mentionUsers");
        Intrinsics.checkParameterIsNotNull(hashTags, "hashTags");
        Intrinsics.checkParameterIsNotNull(mentionUserIds, "mentionUserIds");
        this._id = id;
        this.message = message;
        this.messageClean = messageClean;
        this.userId = userId;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.isDeleted = isDeleted;
        this.user = user;
        this.status = status;
        this.parentId = parentId;
        this.localId = localId;
        this.loader = loader;
        this.index = index;
        this.mentionUsers = mentionUsers;
        this.hashTags = hashTags;
        this.mentionUserIds = mentionUserIds;
        this.commentId = commentId;
        this.post = post;
        this.isCollapsed = isCollapsed;
        this.parentCommentUserId = parentCommentUserId;
        this.unmanagedMentionedUsers = new ArrayList();
        this.unmanagedHashTags = new ArrayList();
    }

    // Two comments match when their server ids or local ids coincide in any combination, except
    // that two empty or missing local ids do not count as a match.
    public boolean equals(Object obj) {
        // areEqual treats two nulls as equal. Two comments that both lack an _id therefore compare
        // equal even when every other field differs.
        return (obj == null || !(obj instanceof Comment) || (!Intrinsics.areEqual((Object) this._id, (Object) ((Comment) obj)._id) && !(this.localId != null && !this.localId.isEmpty() && Intrinsics.areEqual((Object) this.localId, (Object) ((Comment) obj).localId)) && !Intrinsics.areEqual((Object) this._id, (Object) ((Comment) obj).localId) && !Intrinsics.areEqual((Object) this.localId, (Object) ((Comment) obj)._id))) ? false : true;
    }

    public final String getCommentId() {
        return this.commentId;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final List<String> getHashTags() {
        return this.hashTags;
    }

    /**
     * Returns the same field as get_id.
     */
    public final String getId() {
        return this._id;
    }

    public final Integer getIndex() {
        return this.index;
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

    public final String getParentCommentUserId() {
        return this.parentCommentUserId;
    }

    public final String getParentId() {
        return this.parentId;
    }

    public final Post getPost() {
        return this.post;
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * Returns a fresh list holding the current hashTags items, built from hashTags rather than
     * from the unmanagedHashTags field, so edits to the result leave the comment unchanged. For
     * example, with hashTags [a, b] the result is a new [a, b]; adding c to it leaves hashTags at
     * two items.
     */
    public final ArrayList<String> getUnmanagedHashTags() {
        ArrayList<String> arrayList = new ArrayList();
        for (String hashTag : this.hashTags) {
            arrayList.add(hashTag);
        }
        return arrayList;
    }

    /**
     * Copies mentionUsers item by item into a new list; the users themselves are shared, not
     * copied.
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

    public final boolean isCollapsed() {
        return this.isCollapsed;
    }

    /**
     * Boxed, so it is null when the full constructor or setDeleted receives null; the defaulting
     * constructor uses false.
     */
    public final Boolean isDeleted() {
        return this.isDeleted;
    }

    public final Boolean isLiked() {
        return this.isLiked;
    }

    public final void setCollapsed(boolean isCollapsed) {
        this.isCollapsed = isCollapsed;
    }

    public final void setCommentId(String commentId) {
        this.commentId = commentId;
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

    public final void setIndex(Integer index) {
        this.index = index;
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

    public final void setParentCommentUserId(String parentCommentUserId) {
        this.parentCommentUserId = parentCommentUserId;
    }

    public final void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public final void setPost(Post post) {
        this.post = post;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    /**
     * Stores value as unmanagedHashTags and replaces hashTags with a new list of the same items,
     * so later changes to value do not reach hashTags. A null value throws at the check, unlike
     * setUnmanagedMentionedUsers.
     */
    public final void setUnmanagedHashTags(ArrayList<String> value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.unmanagedHashTags = value;
        this.hashTags = new ArrayList();
        for (String hashTag : value) {
            this.hashTags.add(hashTag);
        }
    }

    /**
     * A null argument leaves mentionUsers as a new empty list rather than null. mentionUserIds is
     * not touched here, so it can fall out of step with mentionUsers.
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
    public Comment(String id, String message, String messageClean, String userId, String createdAt, String updatedAt, Boolean isDeleted, User user, int status, String parentId, String localId, boolean loader, Integer index, List mentionUsers, List hashTags, ArrayList mentionUserIds, String commentId, Post post, boolean isCollapsed, String parentCommentUserId, int mask, DefaultConstructorMarker marker) {
        // Example: mask 1025 (bits 1 and 1024) replaces only id and localId with empty strings and
        // passes every other argument through unchanged; the marker argument is ignored.
        this((mask & 1) != 0 ? "" : id,
                (mask & 2) != 0 ? "" : message,
                (mask & 4) != 0 ? "" : messageClean,
                (mask & 8) != 0 ? "" : userId,
                (mask & 16) != 0 ? "" : createdAt,
                (mask & 32) != 0 ? "" : updatedAt,
                (mask & 64) != 0 ? Boolean.valueOf(false) : isDeleted,
                (mask & 128) != 0 ? null : user,
                (mask & 256) != 0 ? 1 : status,
                (mask & 512) != 0 ? "" : parentId,
                (mask & 1024) != 0 ? "" : localId,
                (mask & 2048) != 0 ? false : loader,
                (mask & 4096) != 0 ? null : index,
                (mask & 8192) != 0 ? new ArrayList() : mentionUsers,
                (mask & 16384) != 0 ? new ArrayList() : hashTags,
                (mask & 32768) != 0 ? new ArrayList() : mentionUserIds,
                (mask & 65536) != 0 ? "" : commentId,
                (mask & 131072) != 0 ? null : post,
                (mask & 262144) != 0 ? true : isCollapsed,
                (mask & 524288) != 0 ? "" : parentCommentUserId);
    }
}
