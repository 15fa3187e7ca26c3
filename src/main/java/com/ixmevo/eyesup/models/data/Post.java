/*
 * Holds one social post as a serializable data model: author, text, media URLs, tagged, mentioned
 * and liking users, counters, visibility flags and an optional reshared Post nested inside it. The
 * primary constructor takes every field except the two counters and the collapse flag, and a
 * second constructor substitutes defaults chosen by bit masks; the no-argument constructor goes
 * through it to build a fully defaulted post. Plain accessors sit beside "unmanaged" accessors
 * that copy list contents in and out as ArrayLists. Four availability checks combine deletion
 * state, owner availability, the public flag and friendship, first for this post and then for its
 * shared post, each variant dropping some of those tests, while equality and hashing rest on the
 * id alone.
 */
package com.ixmevo.eyesup.models.data;

import android.text.TextUtils;

import com.ixmevo.eyesup.models.DataModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Identity is the _id alone, so two instances with different content but the same id compare equal
 * and hash alike, which matters wherever posts are held in sets or used as map keys.
 */
public class Post extends DataModel implements Serializable {
    public static final String TAG = "POST_TAG";
    /**
     * Created in the static block; its getters are the only readers of the three private FIELD_
     * strings.
     */
    public static final Post.Companion Companion;
    /**
     * Each FIELD_ string is set once in the static block to the literal name of the matching
     * field.
     */
    private static String FIELD_IS_PUBLIC;
    private static String FIELD_SHOW_IN_FRIENDS;
    private static String FIELD_SHOW_IN_DISCOVER;
    /**
     * Neither counter is a constructor argument, so both start at 0 in a new post and copy() has
     * to carry them over separately.
     */
    private int commentsCount;
    private int likersCount;
    /**
     * Kept non-null by the primary constructor and set_id; the defaulting constructor substitutes
     * an empty string.
     */
    private String _id;
    private Integer type;
    /**
     * Three states matter here: the availability checks treat true and false differently, and a
     * null value falls through to the owner-id comparison.
     */
    private Boolean isPublic;
    private User owner;
    private String location;
    private String text;
    private String textClean;
    /**
     * Kept non-null by the primary constructor and setImageUrls; isValid and getUnmanagedImageUrls
     * read it without a null test.
     */
    private List<String> imageUrls;
    private String videoUrl;
    private String videoThumbnailUrl;
    private List<User> taggedUsers;
    private int sharesCount;
    private List<User> likers;
    private String createdAt;
    private String updatedAt;
    private String sharedLink;
    private User sharedUser;
    /**
     * Non-null when this post reshares another; the availability checks look at it only when its
     * _id is non-empty.
     */
    private Post sharedPost;
    /**
     * The availability checks require this to equal false exactly, so null makes a post
     * unavailable just as true does.
     */
    private Boolean isDeleted;
    private boolean isLiked;
    private List<User> mentionUsers;
    private List<String> mentionUserIds;
    private List<String> hashTags;
    private String ownerId;
    private String showInFriends;
    private String showInDiscover;
    private int taggedUsersCount;
    /**
     * Unlike the other lists, neither the constructor nor setTaggedUserIds rejects null, and the
     * defaulting constructor leaves it null.
     */
    private List<String> taggedUserIds;
    private boolean notificationsMuted;
    private Double lat;
    private Double lng;
    private String shareFilter;
    private Integer shareIcon;
    private Boolean shouldLoadFullPhoto;
    /**
     * Not a constructor argument; the primary constructor always sets it to true, and copy()
     * restores the source value afterwards.
     */
    private Boolean isCollapsed;
    /**
     * Java serialization skips transient fields, so these are null after deserialization; the
     * unmanaged getters never read them, they read the managed lists instead.
     */
    private transient ArrayList<String> unmanagedImageUrls;
    private transient ArrayList<User> unmanagedTaggedUsers;
    private transient ArrayList<User> unmanagedLikers;
    private transient ArrayList<User> unmanagedMentionedUsers;
    private transient ArrayList<String> unmanagedHashTags;
    private transient ArrayList<String> unmanagedMentionUserIds;

    /**
     * Returns the same value as get_id.
     */
    public final String getId() {
        String _id = this._id;
        return _id;
    }

    public final void set_id(String id) {
        // checkParameterIsNotNull throws on null, which keeps _id non-null after construction.
        Intrinsics.checkParameterIsNotNull(id, "<set-?>");
        this._id = id;
    }

    public final Integer getType() {
        return this.type;
    }

    public final void setType(Integer type) {
        this.type = type;
    }

    public final Boolean isPublic() {
        return this.isPublic;
    }

    public final void setPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public final User getOwner() {
        return this.owner;
    }

    public final void setOwner(User owner) {
        this.owner = owner;
    }

    public final String getLocation() {
        return this.location;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getTextClean() {
        return this.textClean;
    }

    public final void setTextClean(String textClean) {
        this.textClean = textClean;
    }

    public final List<String> getImageUrls() {
        return this.imageUrls;
    }

    public final void setImageUrls(List<String> imageUrls) {
        Intrinsics.checkParameterIsNotNull(imageUrls, "<set-?>");
        this.imageUrls = imageUrls;
    }

    public final String getVideoUrl() {
        return this.videoUrl;
    }

    public final void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public final String getVideoThumbnailUrl() {
        return this.videoThumbnailUrl;
    }

    public final void setVideoThumbnailUrl(String videoThumbnailUrl) {
        this.videoThumbnailUrl = videoThumbnailUrl;
    }

    public final List<User> getTaggedUsers() {
        return this.taggedUsers;
    }

    public final void setTaggedUsers(List<User> taggedUsers) {
        Intrinsics.checkParameterIsNotNull(taggedUsers, "<set-?>");
        this.taggedUsers = taggedUsers;
    }

    public final int getSharesCount() {
        return this.sharesCount;
    }

    public final void setSharesCount(int sharesCount) {
        this.sharesCount = sharesCount;
    }

    public final List<User> getLikers() {
        return this.likers;
    }

    public final void setLikers(List<User> likers) {
        Intrinsics.checkParameterIsNotNull(likers, "<set-?>");
        this.likers = likers;
    }

    public final String getCreatedAt() {
        return this.createdAt;
    }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public final String getUpdatedAt() {
        return this.updatedAt;
    }

    public final void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public final String getSharedLink() {
        return this.sharedLink;
    }

    public final void setSharedLink(String sharedLink) {
        this.sharedLink = sharedLink;
    }

    public final User getSharedUser() {
        return this.sharedUser;
    }

    public final void setSharedUser(User sharedUser) {
        this.sharedUser = sharedUser;
    }

    public final Post getSharedPost() {
        return this.sharedPost;
    }

    public final void setSharedPost(Post sharedPost) {
        this.sharedPost = sharedPost;
    }

    public final Boolean isDeleted() {
        return this.isDeleted;
    }

    public final void setDeleted(Boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public final boolean isLiked() {
        return this.isLiked;
    }

    public final void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public final List<User> getMentionUsers() {
        return this.mentionUsers;
    }

    public final void setMentionUsers(List<User> mentionUsers) {
        Intrinsics.checkParameterIsNotNull(mentionUsers, "<set-?>");
        this.mentionUsers = mentionUsers;
    }

    public final List<String> getMentionUserIds() {
        return this.mentionUserIds;
    }

    public final void setMentionUserIds(List<String> mentionUserIds) {
        Intrinsics.checkParameterIsNotNull(mentionUserIds, "<set-?>");
        this.mentionUserIds = mentionUserIds;
    }

    public final List<String> getHashTags() {
        return this.hashTags;
    }

    public final void setHashTags(List<String> hashTags) {
        Intrinsics.checkParameterIsNotNull(hashTags, "<set-?>");
        this.hashTags = hashTags;
    }

    public final String getOwnerId() {
        return this.ownerId;
    }

    public final void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public final String getShowInFriends() {
        return this.showInFriends;
    }

    public final void setShowInFriends(String showInFriends) {
        this.showInFriends = showInFriends;
    }

    public final String getShowInDiscover() {
        return this.showInDiscover;
    }

    public final void setShowInDiscover(String showInDiscover) {
        this.showInDiscover = showInDiscover;
    }

    public final int getTaggedUsersCount() {
        return this.taggedUsersCount;
    }

    public final void setTaggedUsersCount(int taggedUsersCount) {
        this.taggedUsersCount = taggedUsersCount;
    }

    public final List<String> getTaggedUserIds() {
        return this.taggedUserIds;
    }

    public final void setTaggedUserIds(List<String> taggedUserIds) {
        this.taggedUserIds = taggedUserIds;
    }

    public final boolean getNotificationsMuted() {
        return this.notificationsMuted;
    }

    public final void setNotificationsMuted(boolean notificationsMuted) {
        this.notificationsMuted = notificationsMuted;
    }

    public final Double getLat() {
        return this.lat;
    }

    public final void setLat(Double lat) {
        this.lat = lat;
    }

    public final Double getLng() {
        return this.lng;
    }

    public final void setLng(Double lng) {
        this.lng = lng;
    }

    public final String getShareFilter() {
        return this.shareFilter;
    }

    public final void setShareFilter(String shareFilter) {
        this.shareFilter = shareFilter;
    }

    public final Integer getShareIcon() {
        return this.shareIcon;
    }

    public final void setShareIcon(Integer shareIcon) {
        this.shareIcon = shareIcon;
    }

    public final Boolean getShouldLoadFullPhoto() {
        return this.shouldLoadFullPhoto;
    }

    public final void setShouldLoadFullPhoto(Boolean shouldLoadFullPhoto) {
        this.shouldLoadFullPhoto = shouldLoadFullPhoto;
    }

    public final Boolean isCollapsed() {
        return this.isCollapsed;
    }

    public final void setCollapsed(Boolean isCollapsed) {
        this.isCollapsed = isCollapsed;
    }

    public final int getCommentsCount() {
        int commentsCount = this.commentsCount;
        return this.commentsCount;
    }

    public final void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public final int getLikersCount() {
        int likersCount = this.likersCount;
        return this.likersCount;
    }

    public final void setLikersCount(int likersCount) {
        this.likersCount = likersCount;
    }

    // The unmanaged getters return fresh copies of the backing lists.
    public final ArrayList<String> getUnmanagedImageUrls() {
        // Builds a new list holding the same String references, so the caller can add or remove
        // items without touching imageUrls; requires imageUrls to be non-null, which the
        // constructors and setter enforce.
        ArrayList<String> list = new ArrayList<>();
        for (String imageUrl : this.imageUrls) {
            list.add(imageUrl);
        }
        return list;
    }

    public final void setUnmanagedImageUrls(ArrayList<String> value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        // The caller's list is stored as given, while imageUrls below gets its own copy, so later
        // edits to value show up in the transient field but not in imageUrls.
        this.unmanagedImageUrls = value;
        // Replaced before copying, so earlier elements are discarded rather than appended to; an
        // empty value leaves imageUrls empty.
        this.imageUrls = (List)(new ArrayList());
        Iterator iterator = value.iterator();

        while(iterator.hasNext()) {
            Object element = iterator.next();
            String imageUrl = (String)element;
            this.imageUrls.add(imageUrl);
        }

    }

    /**
     * Same copy-out as getUnmanagedImageUrls; the User objects themselves are shared with
     * taggedUsers, so changing one user is visible through both lists.
     */
    public final ArrayList<User> getUnmanagedTaggedUsers() {
        ArrayList<User> list = new ArrayList<>();
        for (User user : this.taggedUsers) {
            list.add(user);
        }
        return list;
    }

    /**
     * Same pattern as setUnmanagedImageUrls: keeps value in the transient field and rebuilds
     * taggedUsers as an independent copy.
     */
    public final void setUnmanagedTaggedUsers(ArrayList<User> value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.unmanagedTaggedUsers = value;
        this.taggedUsers = (List)(new ArrayList());
        Iterator iterator = value.iterator();

        while(iterator.hasNext()) {
            Object element = iterator.next();
            User user = (User)element;
            this.taggedUsers.add(user);
        }

    }

    /**
     * Copy-out of likers; adding to the result does not change likers or likersCount.
     */
    public final ArrayList<User> getUnmanagedLikers() {
        ArrayList<User> list = new ArrayList<>();
        for (User user : this.likers) {
            list.add(user);
        }
        return list;
    }

    /**
     * Rebuilds likers from value; likersCount is not touched, so the count and list size can
     * differ after this call.
     */
    public final void setUnmanagedLikers(ArrayList<User> value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.unmanagedLikers = value;
        this.likers = (List)(new ArrayList());
        Iterator iterator = value.iterator();

        while(iterator.hasNext()) {
            Object element = iterator.next();
            User user = (User)element;
            this.likers.add(user);
        }

    }

    /**
     * Copy-out of mentionUsers, sharing the User references.
     */
    public final ArrayList<User> getUnmanagedMentionedUsers() {
        ArrayList<User> list = new ArrayList<>();
        for (User user : this.mentionUsers) {
            list.add(user);
        }
        return list;
    }

    /**
     * Keeps value in the transient field and rebuilds mentionUsers as an independent copy.
     */
    public final void setUnmanagedMentionedUsers(ArrayList<User> value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.unmanagedMentionedUsers = value;
        this.mentionUsers = (List)(new ArrayList());
        Iterator iterator = value.iterator();

        while(iterator.hasNext()) {
            Object element = iterator.next();
            User user = (User)element;
            this.mentionUsers.add(user);
        }

    }

    /**
     * Copy-out of hashTags.
     */
    public final ArrayList<String> getUnmanagedHashTags() {
        ArrayList<String> list = new ArrayList<>();
        for (String hashTag : this.hashTags) {
            list.add(hashTag);
        }
        return list;
    }

    /**
     * Keeps value in the transient field and rebuilds hashTags as an independent copy.
     */
    public final void setUnmanagedHashTags(ArrayList<String> value) {
        Intrinsics.checkParameterIsNotNull(value, "value");
        this.unmanagedHashTags = value;
        this.hashTags = (List)(new ArrayList());
        Iterator iterator = value.iterator();

        while(iterator.hasNext()) {
            Object element = iterator.next();
            String hashTag = (String)element;
            this.hashTags.add(hashTag);
        }

    }

    /**
     * Copy-out of mentionUserIds.
     */
    public final ArrayList<String> getUnmanagedMentionUserIds() {
        ArrayList<String> list = new ArrayList<>();
        for (String userId : this.mentionUserIds) {
            list.add(userId);
        }
        return list;
    }

    /**
     * Unlike the other unmanaged setters this accepts null: mentionUserIds still becomes an empty
     * list, and the transient field stores the null.
     */
    public final void setUnmanagedMentionUserIds(ArrayList<String> unmanagedMentionUserIds) {
        this.unmanagedMentionUserIds = unmanagedMentionUserIds;
        this.mentionUserIds = (List)(new ArrayList());
        if (unmanagedMentionUserIds != null) {
            Iterator iterator = unmanagedMentionUserIds.iterator();

            while(iterator.hasNext()) {
                Object element = iterator.next();
                String userId = (String)element;
                this.mentionUserIds.add(userId);
            }
        }

    }

    /**
     * Stores every argument by reference, with no copying, so a list passed in stays shared with
     * the caller.
     */
    public Post(String _id, Integer type, Boolean isPublic, User owner, String location, String text, String textClean, List<String> imageUrls, String videoUrl, String videoThumbnailUrl, List<User> taggedUsers, int sharesCount, List<User> likers, String createdAt, String updatedAt, String sharedLink, User sharedUser, Post sharedPost, Boolean isDeleted, boolean isLiked, List<User> mentionUsers, List<String> mentionUserIds, List<String> hashTags, String ownerId, String showInFriends, String showInDiscover, int taggedUsersCount, List<String> taggedUserIds, boolean notificationsMuted, Double lat, Double lng, String shareFilter, Integer shareIcon, Boolean shouldLoadFullPhoto) {
        super();
        // Only _id and the six lists are rejected when null; every other reference argument may be
        // null.
        Intrinsics.checkParameterIsNotNull(_id, "_id");
        Intrinsics.checkParameterIsNotNull(imageUrls, "imageUrls");
        Intrinsics.checkParameterIsNotNull(taggedUsers, "taggedUsers");
        Intrinsics.checkParameterIsNotNull(likers, "likers");
        Intrinsics.checkParameterIsNotNull(mentionUsers, "mentionUsers");
        Intrinsics.checkParameterIsNotNull(mentionUserIds, "mentionUserIds");
        Intrinsics.checkParameterIsNotNull(hashTags, "hashTags");
        this._id = _id;
        this.type = type;
        this.isPublic = isPublic;
        this.owner = owner;
        this.location = location;
        this.text = text;
        this.textClean = textClean;
        this.imageUrls = imageUrls;
        this.videoUrl = videoUrl;
        this.videoThumbnailUrl = videoThumbnailUrl;
        this.taggedUsers = taggedUsers;
        this.sharesCount = sharesCount;
        this.likers = likers;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.sharedLink = sharedLink;
        this.sharedUser = sharedUser;
        this.sharedPost = sharedPost;
        this.isDeleted = isDeleted;
        this.isLiked = isLiked;
        this.mentionUsers = mentionUsers;
        this.mentionUserIds = mentionUserIds;
        this.hashTags = hashTags;
        this.ownerId = ownerId;
        this.showInFriends = showInFriends;
        this.showInDiscover = showInDiscover;
        this.taggedUsersCount = taggedUsersCount;
        this.taggedUserIds = taggedUserIds;
        this.notificationsMuted = notificationsMuted;
        this.lat = lat;
        this.lng = lng;
        this.shareFilter = shareFilter;
        this.shareIcon = shareIcon;
        this.shouldLoadFullPhoto = shouldLoadFullPhoto;
        // These seven assignments ignore the arguments: isCollapsed always starts true and every
        // transient list starts empty.
        this.isCollapsed = Boolean.valueOf(true);
        this.unmanagedImageUrls = new ArrayList();
        this.unmanagedTaggedUsers = new ArrayList();
        this.unmanagedLikers = new ArrayList();
        this.unmanagedMentionedUsers = new ArrayList();
        this.unmanagedHashTags = new ArrayList();
        this.unmanagedMentionUserIds = new ArrayList();
    }

    // Uses the default value for every argument whose bit is set in the masks.
    public Post(String _id, Integer type, Boolean isPublic, User owner, String location, String text, String textClean, List imageUrls, String videoUrl, String videoThumbnailUrl, List taggedUsers, int sharesCount, List likers, String createdAt, String updatedAt, String sharedLink, User sharedUser, Post sharedPost, Boolean isDeleted, boolean isLiked, List mentionUsers, List mentionUserIds, List hashTags, String ownerId, String showInFriends, String showInDiscover, int taggedUsersCount, List taggedUserIds, boolean notificationsMuted, Double lat, Double lng, String shareFilter, Integer shareIcon, Boolean shouldLoadFullPhoto, int mask, int extraMask, DefaultConstructorMarker marker) {
        // Bit n of mask picks the default for argument n+1; for example, mask 129 (1 | 128) with
        // extraMask 0 gives _id "" and a new empty imageUrls, with every other argument used as
        // passed. Bit 31 (-2147483648) covers shareFilter, and extraMask bits 1 and 2 cover
        // shareIcon (0) and shouldLoadFullPhoto (false). The default owner is a newly built User,
        // while sharedUser, sharedPost, showInFriends, showInDiscover, taggedUserIds, lat and lng
        // default to null.
        this((mask & 1) != 0 ? "" : _id, (mask & 2) != 0 ? Integer.valueOf(0) : type, (mask & 4) != 0 ? Boolean.valueOf(true) : isPublic, (mask & 8) != 0 ? new User(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, 0.0D, 0.0D, null, null, null, false, false, false, false, null, false, false, false, false, false, null, null, null, false, null, null, -1, 127, (DefaultConstructorMarker)null) : owner, (mask & 16) != 0 ? "" : location, (mask & 32) != 0 ? "" : text, (mask & 64) != 0 ? "" : textClean, (mask & 128) != 0 ? (List)(new ArrayList()) : imageUrls, (mask & 256) != 0 ? "" : videoUrl, (mask & 512) != 0 ? "" : videoThumbnailUrl, (mask & 1024) != 0 ? (List)(new ArrayList()) : taggedUsers, (mask & 2048) != 0 ? 0 : sharesCount, (mask & 4096) != 0 ? (List)(new ArrayList()) : likers, (mask & 8192) != 0 ? "" : createdAt, (mask & 16384) != 0 ? "" : updatedAt, (mask & 32768) != 0 ? "" : sharedLink, (mask & 65536) != 0 ? (User)null : sharedUser, (mask & 131072) != 0 ? (Post)null : sharedPost, (mask & 262144) != 0 ? Boolean.valueOf(false) : isDeleted, (mask & 524288) != 0 ? false : isLiked, (mask & 1048576) != 0 ? (List)(new ArrayList()) : mentionUsers, (mask & 2097152) != 0 ? (List)(new ArrayList()) : mentionUserIds, (mask & 4194304) != 0 ? (List)(new ArrayList()) : hashTags, (mask & 8388608) != 0 ? "" : ownerId, (mask & 16777216) != 0 ? (String)null : showInFriends, (mask & 33554432) != 0 ? (String)null : showInDiscover, (mask & 67108864) != 0 ? 0 : taggedUsersCount, (mask & 134217728) != 0 ? (List)null : taggedUserIds, (mask & 268435456) != 0 ? false : notificationsMuted, (mask & 536870912) != 0 ? (Double)null : lat, (mask & 1073741824) != 0 ? (Double)null : lng, (mask & -2147483648) != 0 ? "" : shareFilter, (extraMask & 1) != 0 ? Integer.valueOf(0) : shareIcon, (extraMask & 2) != 0 ? Boolean.valueOf(false) : shouldLoadFullPhoto);
    }

    /**
     * Returns the same value as getId.
     */
    public final String get_id() {
        return this._id;
    }

    /**
     * Read with Java precedence as (user owns it && public) || (public && no shared post) ||
     * shared post is public. Traces: a public post with no shared post returns true for any
     * userId; a private reshare of a post whose isPublic is true also returns true; a private
     * original post returns false even for its owner.
     */
    public final boolean canShare(String userId) {
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        return Intrinsics.areEqual(userId, this.owner != null ? this.owner.get_id() : null) && Intrinsics.areEqual(this.isPublic, Boolean.valueOf(true)) || (Intrinsics.areEqual(this.isPublic, Boolean.valueOf(true)) && this.sharedPost == null || Intrinsics.areEqual(this.sharedPost != null ? this.sharedPost.isPublic : null, Boolean.valueOf(true)));
    }

    /**
     * Shallow copy: the new post receives the same list, owner, sharedUser and sharedPost
     * references, so mutating a list inside either post is visible through the other.
     */
    public final Post copy() {
        Post copy = new Post(this._id, this.type, this.isPublic, this.owner, this.location, this.text, this.textClean, this.imageUrls, this.videoUrl, this.videoThumbnailUrl, this.taggedUsers, this.sharesCount, this.likers, this.createdAt, this.updatedAt, this.sharedLink, this.sharedUser, this.sharedPost, this.isDeleted, this.isLiked, this.mentionUsers, this.mentionUserIds, this.hashTags, this.ownerId, this.showInFriends, this.showInDiscover, this.taggedUsersCount, this.taggedUserIds, this.notificationsMuted, this.lat, this.lng, this.shareFilter, this.shareIcon, this.shouldLoadFullPhoto);
        // The constructor resets isCollapsed to true and both counters to 0, so these three values
        // are copied across after construction.
        copy.isCollapsed = this.isCollapsed;
        copy.likersCount = this.getLikersCount();
        copy.commentsCount = this.getCommentsCount();
        return copy;
    }

    /**
     * True when the post has media: any image URL, or both a video URL and a video thumbnail URL
     * that are non-empty; failing that, the same test is applied to the shared post. A text-only
     * post with no shared post returns false.
     */
    public final boolean isValid() {
        return !this.imageUrls.isEmpty() || !TextUtils.isEmpty((CharSequence)this.videoThumbnailUrl) && !TextUtils.isEmpty((CharSequence)this.videoUrl) || (this.sharedPost != null && (!this.sharedPost.imageUrls.isEmpty() || !TextUtils.isEmpty((CharSequence)this.sharedPost.videoThumbnailUrl) && !TextUtils.isEmpty((CharSequence)this.sharedPost.videoUrl)));
    }

    public final boolean isAvailable(String currentUserId) {
        Intrinsics.checkParameterIsNotNull(currentUserId, "currentUserId");
        // The conditional operator binds more loosely than &&, so this reads (isDeleted is false
        // && owner present) ? owner.isAvailable() : false.
        boolean isAvailable = Intrinsics.areEqual(this.isDeleted, false) && this.owner != null ? this.owner.isAvailable() : false;
        if (isAvailable) {
            // Visibility ladder: public passes; private passes if the owner is a friend; anything
            // else, including a null isPublic, passes only for the owner's own id.
            if (Intrinsics.areEqual(this.isPublic, true)) {
                isAvailable = true;
            } else if (Intrinsics.areEqual(this.isPublic, false) && this.owner != null ? this.owner.isFriend() : false) {
                isAvailable = true;
            } else {
                isAvailable = Intrinsics.areEqual(currentUserId, this.owner != null ? this.owner.getId() : null);
            }
        }

        // The shared post is inspected only when present with a non-empty _id, so a shared post
        // with an empty id does not block the outer post.
        if (isAvailable && this.sharedPost != null && !TextUtils.isEmpty((CharSequence)this.sharedPost._id)) {
            // The shared post's isDeleted must be exactly false; null or true makes the whole post
            // unavailable.
            if (isAvailable && Intrinsics.areEqual(this.sharedPost != null ? this.sharedPost.isDeleted : null, false)) {
                // Then the shared post's owner must be present and available, and the shared
                // post's visibility is tested with the same public, friend, owner-id ladder.
                isAvailable = this.sharedPost != null && this.sharedPost.owner != null && this.sharedPost.owner.isAvailable();
                if (isAvailable) {
                    if (Intrinsics.areEqual(this.sharedPost.isPublic, true)) {
                        isAvailable = true;
                    } else if (Intrinsics.areEqual(this.sharedPost.isPublic, false) && this.sharedPost.owner.isFriend()) {
                        isAvailable = true;
                    } else {
                        isAvailable = Intrinsics.areEqual(currentUserId, this.sharedPost.owner.getId());
                    }
                }
            } else {
                isAvailable = false;
            }
        }

        return isAvailable;
    }

    /**
     * Same outline as isAvailable, except that visibility ignores friendship and the shared post
     * is checked only for deletion and owner availability, not for visibility.
     */
    public final boolean isPostOnlyAvailableUpdated(String currentUserId) {
        Intrinsics.checkParameterIsNotNull(currentUserId, "currentUserId");
        boolean isAvailable = Intrinsics.areEqual(this.isDeleted, false) && this.owner != null ? this.owner.isAvailable() : false;
        if (isAvailable) {
            if (Intrinsics.areEqual(this.isPublic, true)) {
                isAvailable = true;
            } else if (Intrinsics.areEqual(this.isPublic, false)) {
                isAvailable = true;
            } else {
                isAvailable = Intrinsics.areEqual(currentUserId, this.owner != null ? this.owner.getId() : null);
            }
        }

        // For the shared post, only a non-deleted state and an available, non-null owner are
        // required.
        if (isAvailable && this.sharedPost != null && !TextUtils.isEmpty((CharSequence)this.sharedPost._id)) {
            if (isAvailable && Intrinsics.areEqual(this.sharedPost != null ? this.sharedPost.isDeleted : null, false)) {
                isAvailable = this.sharedPost != null && this.sharedPost.owner != null && this.sharedPost.owner.isAvailable();
            } else {
                isAvailable = false;
            }
        }

        return isAvailable;
    }

    /**
     * The loosest check: no owner availability test, so a null or unavailable owner does not make
     * the post unavailable on its own.
     */
    public final boolean isAvailableUpdated(String currentUserId) {
        Intrinsics.checkParameterIsNotNull(currentUserId, "currentUserId");
        // Starts from deletion alone; only isDeleted equal to false lets the visibility tests run.
        boolean isAvailable = Intrinsics.areEqual(this.isDeleted, false);
        if (isAvailable) {
            // True and false both pass; only null falls to the owner-id comparison, which fails
            // when owner is null.
            if (Intrinsics.areEqual(this.isPublic, true)) {
                isAvailable = true;
            } else if (Intrinsics.areEqual(this.isPublic, false)) {
                isAvailable = true;
            } else {
                isAvailable = Intrinsics.areEqual(currentUserId, this.owner != null ? this.owner.getId() : null);
            }
        }

        // The shared post gets the same loose treatment: it must not be deleted, and its
        // visibility passes unless isPublic is null and the current user does not own it.
        if (isAvailable && this.sharedPost != null && !TextUtils.isEmpty((CharSequence)this.sharedPost._id)) {
            if (isAvailable && Intrinsics.areEqual(this.sharedPost != null ? this.sharedPost.isDeleted : null, false)) {
                if (Intrinsics.areEqual(this.sharedPost.isPublic, true)) {
                    isAvailable = true;
                } else if (Intrinsics.areEqual(this.sharedPost.isPublic, false)) {
                    isAvailable = true;
                } else {
                    isAvailable = Intrinsics.areEqual(currentUserId, this.sharedPost.owner != null ? this.sharedPost.owner.getId() : null);
                }
            } else {
                isAvailable = false;
            }
        }

        return isAvailable;
    }

    /**
     * Full owner and visibility checks for this post as in isAvailable, but the shared post is
     * checked only for deletion and owner availability, not visibility.
     */
    public final boolean isPostOnlyAvailable(String currentUserId) {
        Intrinsics.checkParameterIsNotNull(currentUserId, "currentUserId");
        boolean isAvailable = Intrinsics.areEqual(this.isDeleted, false) && this.owner != null ? this.owner.isAvailable() : false;
        if (isAvailable) {
            if (Intrinsics.areEqual(this.isPublic, true)) {
                isAvailable = true;
            } else if (Intrinsics.areEqual(this.isPublic, false) && this.owner != null ? this.owner.isFriend() : false) {
                isAvailable = true;
            } else {
                isAvailable = Intrinsics.areEqual(currentUserId, this.owner != null ? this.owner.getId() : null);
            }
        }

        // A shared post with a non-empty _id must be exactly non-deleted and have an available
        // owner; its isPublic value is ignored.
        if (isAvailable && this.sharedPost != null && !TextUtils.isEmpty((CharSequence)this.sharedPost._id)) {
            if (isAvailable && Intrinsics.areEqual(this.sharedPost != null ? this.sharedPost.isDeleted : null, false)) {
                isAvailable = this.sharedPost != null && this.sharedPost.owner != null && this.sharedPost.owner.isAvailable();
            } else {
                isAvailable = false;
            }
        }

        return isAvailable;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only _id, matching hashCode, so the two stay consistent when posts are held in
        // hash-based collections.
        return obj != null && obj instanceof Post && Intrinsics.areEqual(this._id, ((Post)obj)._id);
    }

    @Override
    public int hashCode() {
        // Guards against a null _id, giving 0.
        return this._id != null ? this._id.hashCode() : 0;
    }

    /**
     * mask -1 has all 32 bits set and extraMask 3 sets both remaining bits, so every null or zero
     * passed here is replaced by its default, giving an empty-id post with empty lists and a
     * default owner.
     */
    public Post() {
        this((String)null, (Integer)null, (Boolean)null, (User)null, (String)null, (String)null, (String)null, (List)null, (String)null, (String)null, (List)null, 0, (List)null, (String)null, (String)null, (String)null, (User)null, (Post)null, (Boolean)null, false, (List)null, (List)null, (List)null, (String)null, (String)null, (String)null, 0, (List)null, false, (Double)null, (Double)null, (String)null, (Integer)null, (Boolean)null, -1, 3, (DefaultConstructorMarker)null);
    }

    static {
        // Runs once at class load, before any Companion getter can be called.
        Companion = new Post.Companion((DefaultConstructorMarker)null);
        FIELD_IS_PUBLIC = "isPublic";
        FIELD_SHOW_IN_FRIENDS = "showInFriends";
        FIELD_SHOW_IN_DISCOVER = "showInDiscover";
    }

    /**
     * Exposes the field name strings, which can be used to refer to these fields by name.
     */
    public static final class Companion {
        public final String getFIELD_IS_PUBLIC() {
            return Post.FIELD_IS_PUBLIC;
        }

        public final String getFIELD_SHOW_IN_FRIENDS() {
            return Post.FIELD_SHOW_IN_FRIENDS;
        }

        public final String getFIELD_SHOW_IN_DISCOVER() {
            return Post.FIELD_SHOW_IN_DISCOVER;
        }

        private Companion() {
        }

        /**
         * Delegates to the private constructor; the marker argument is ignored and the static
         * block passes null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
