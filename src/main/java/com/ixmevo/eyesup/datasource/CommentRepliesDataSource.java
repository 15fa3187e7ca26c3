package com.ixmevo.eyesup.datasource;

import com.ixmevo.eyesup.cache.DataCache;

import f.f.b.Intrinsics;

/**
 * Holds the shared DataCache; a new wrapper is built for each injection.
 */
public final class CommentRepliesDataSource {
    private final DataCache dataStore;

    public CommentRepliesDataSource(DataCache dataStore) {
        Intrinsics.b(dataStore, "dataStore");
        this.dataStore = dataStore;
    }
}
