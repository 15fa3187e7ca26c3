/*
 * Looks up comment parents by id. The lookup goes to the shared ModelCache singleton, while the
 * DataCache passed in is only checked for null and stored.
 */
package com.ixmevo.eyesup.datasource;

import com.ixmevo.eyesup.cache.DataCache;
import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.models.data.CommentParent;

import kotlin.jvm.internal.Intrinsics;

public final class CommentParentDataSource {
    private final DataCache dataStore;

    public CommentParentDataSource(DataCache dataStore) {
        Intrinsics.checkParameterIsNotNull(dataStore, "dataStore");
        this.dataStore = dataStore;
    }

    /**
     * Rejects a null id with an exception, then returns whatever
     * ModelCache.instance.getCommentParentById yields for that id.
     */
    public final CommentParent findCommentParent(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        return ModelCache.instance.getCommentParentById(id);
    }
}
