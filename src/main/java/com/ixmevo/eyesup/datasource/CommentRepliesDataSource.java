/*
 * Wraps the shared DataCache given by DataSourceModule, and throws at construction if that cache
 * is null.
 */
package com.ixmevo.eyesup.datasource;

import com.ixmevo.eyesup.cache.DataCache;

import kotlin.jvm.internal.Intrinsics;

public final class CommentRepliesDataSource {
    private final DataCache dataStore;

    public CommentRepliesDataSource(DataCache dataStore) {
        Intrinsics.checkParameterIsNotNull(dataStore, "dataStore");
        this.dataStore = dataStore;
    }
}
