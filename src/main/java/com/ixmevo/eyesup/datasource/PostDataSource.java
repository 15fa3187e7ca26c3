/*
 * Looks up posts by id through the ModelCache singleton and keeps the non-null DataCache it was
 * built with.
 */
package com.ixmevo.eyesup.datasource;

import com.ixmevo.eyesup.cache.DataCache;
import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.models.data.Post;

import kotlin.jvm.internal.Intrinsics;

public final class PostDataSource {
    private final DataCache dataStore;

    public PostDataSource(DataCache dataStore) {
        Intrinsics.checkParameterIsNotNull(dataStore, "dataStore");
        this.dataStore = dataStore;
    }

    /**
     * A null id throws before the lookup; otherwise the result of ModelCache.instance.getPostById
     * is returned unchanged.
     */
    public final Post findPost(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        return ModelCache.instance.getPostById(id);
    }
}
