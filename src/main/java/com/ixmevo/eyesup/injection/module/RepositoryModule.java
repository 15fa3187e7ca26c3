/*
 * Builds each repository from a data source plus the ApiService, and checks both arguments for
 * null before construction. ViewModelComponent calls these methods afresh for every injection, so
 * each call returns a new repository.
 */
package com.ixmevo.eyesup.injection.module;

import com.ixmevo.eyesup.callbacks.CommentParentRepository;
import com.ixmevo.eyesup.callbacks.CommentRepository;
import com.ixmevo.eyesup.callbacks.PostRepository;
import com.ixmevo.eyesup.callbacks.ReportRepository;
import com.ixmevo.eyesup.datasource.CommentParentDataSource;
import com.ixmevo.eyesup.datasource.CommentRepliesDataSource;
import com.ixmevo.eyesup.datasource.PostDataSource;
import com.ixmevo.eyesup.datasource.ReportOptionManager;
import com.ixmevo.eyesup.network.ApiService;

import kotlin.jvm.internal.Intrinsics;

public final class RepositoryModule {

    /**
     * Pairs the replies data source with a CommentRepository; ViewModelComponent passes the result
     * as the replies callback.
     */
    public final CommentRepository provideCommentRepliesRepository(CommentRepliesDataSource dao, ApiService api) {
        Intrinsics.checkParameterIsNotNull(dao, "dao");
        Intrinsics.checkParameterIsNotNull(api, "api");
        return new CommentRepository(dao, api);
    }

    /**
     * Returns a CommentParentRepository built over the CommentParentDataSource; ViewModelComponent
     * wires it as the comment callback for three view models.
     */
    public final CommentParentRepository provideCommentRepository(CommentParentDataSource dao, ApiService api) {
        Intrinsics.checkParameterIsNotNull(dao, "dao");
        Intrinsics.checkParameterIsNotNull(api, "api");
        return new CommentParentRepository(dao, api);
    }

    /**
     * Returns a PostRepository over the PostDataSource; ViewModelComponent uses it as the error
     * callback for the replies and comments view models.
     */
    public final PostRepository provideEditCommentRepository(PostDataSource dao, ApiService api) {
        Intrinsics.checkParameterIsNotNull(dao, "dao");
        Intrinsics.checkParameterIsNotNull(api, "api");
        return new PostRepository(dao, api);
    }

    /**
     * Returns a ReportRepository over the ReportOptionManager; the report and server health view
     * models each receive one.
     */
    public final ReportRepository provideReportRepository(ReportOptionManager dao, ApiService api) {
        Intrinsics.checkParameterIsNotNull(dao, "dao");
        Intrinsics.checkParameterIsNotNull(api, "api");
        return new ReportRepository(dao, api);
    }
}
