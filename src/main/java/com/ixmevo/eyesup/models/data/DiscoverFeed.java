package com.ixmevo.eyesup.models.data;

import android.text.TextUtils;

import com.ixmevo.eyesup.models.DataModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A post as the discover grid shows it: its pictures or video thumbnail and its likes. The server
 * sends the Post shape; a shared post comes in the same shape. Equal when the _id is.
 */
public class DiscoverFeed extends DataModel implements Serializable {
    private String _id;
    private List<String> imageUrls = new ArrayList<>();
    private String videoUrl, videoThumbnailUrl;
    private int likersCount;
    private boolean isLiked;
    private Boolean isDeleted = false;
    private DiscoverFeed sharedPost;
    /** The feed key ("prefix-type") the item was loaded under, kept with it in the cache. */
    private String filter = "";

    public DiscoverFeed(String _id) {
        this._id = _id;
    }

    public String get_id() {
        return _id;
    }

    public String getId() {
        return _id;
    }

    /** A copy of the image URLs, empty rather than null. */
    public ArrayList<String> getUnmanagedImageUrls() {
        return imageUrls == null ? new ArrayList<String>() : new ArrayList<>(imageUrls);
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoThumbnailUrl() {
        return videoThumbnailUrl;
    }

    public int getLikersCount() {
        return likersCount;
    }

    public void setLikersCount(int likersCount) {
        this.likersCount = likersCount;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public Boolean isDeleted() {
        return isDeleted;
    }

    public DiscoverFeed getSharedPost() {
        return sharedPost;
    }

    /** Shown in the grid: not deleted, and it or its shared post has images or a playable video. */
    public boolean isValid() {
        return !Boolean.TRUE.equals(isDeleted) && (hasMedia() || sharedPost != null && sharedPost.hasMedia());
    }

    private boolean hasMedia() {
        return imageUrls != null && !imageUrls.isEmpty() || !TextUtils.isEmpty(videoThumbnailUrl) && !TextUtils.isEmpty(videoUrl);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof DiscoverFeed && TextUtils.equals(_id, ((DiscoverFeed) obj)._id);
    }

    @Override
    public int hashCode() {
        return _id == null ? 0 : _id.hashCode();
    }
}
