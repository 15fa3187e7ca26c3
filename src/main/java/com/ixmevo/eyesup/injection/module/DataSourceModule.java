/*
 * Creates the data sources behind the repositories, one new object per call. Each wraps the shared
 * DataCache.INSTANCE singleton, so sources created separately hold the same cache reference.
 */
package com.ixmevo.eyesup.injection.module;

import com.ixmevo.eyesup.cache.DataCache;
import com.ixmevo.eyesup.datasource.CommentParentDataSource;
import com.ixmevo.eyesup.datasource.CommentRepliesDataSource;
import com.ixmevo.eyesup.datasource.PostDataSource;
import com.ixmevo.eyesup.datasource.ReportOptionManager;

public final class DataSourceModule {
    public final CommentRepliesDataSource provideCommentRepliesDataSource() {
        return new CommentRepliesDataSource(DataCache.INSTANCE);
    }

    public final CommentParentDataSource provideCommentParentDataSource() {
        return new CommentParentDataSource(DataCache.INSTANCE);
    }

    public final PostDataSource providePostDataSource() {
        return new PostDataSource(DataCache.INSTANCE);
    }

    /**
     * The report data source is a ReportOptionManager, which RepositoryModule pairs with
     * ReportRepository.
     */
    public final ReportOptionManager provideReportDataSource() {
        return new ReportOptionManager(DataCache.INSTANCE);
    }
}
