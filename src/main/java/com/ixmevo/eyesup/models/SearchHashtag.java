/*
 * Holds a mutable string _id and int hashCount; the masked constructor swaps in defaults for
 * flagged arguments before delegating to the two-argument one.
 */
package com.ixmevo.eyesup.models;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * SearchHashtag class representing a hashtag search result.
 * @property _id the hashtag
 * @property hashCount the count for the hashtag
 */
public final class SearchHashtag {
    private String _id;
    private int hashCount;

    public SearchHashtag() {
        // Mask 3 sets bits 1 and 2, so _id becomes "" rather than the null passed here, and
        // hashCount becomes 0.
        this(null, 0, 3, null);
    }

    public SearchHashtag(String _id, int hashCount) {
        this._id = _id;
        this.hashCount = hashCount;
    }

    public SearchHashtag(String _id, int hashCount, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : _id, (mask & 2) != 0 ? 0 : hashCount);
    }

    public final int getHashCount() {
        return this.hashCount;
    }

    public final String get_id() {
        return this._id;
    }

    public final void setHashCount(int hashCount) {
        this.hashCount = hashCount;
    }

    public final void set_id(String _id) {
        this._id = _id;
    }
}
