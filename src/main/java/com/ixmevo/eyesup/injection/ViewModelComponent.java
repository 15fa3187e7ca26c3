/*
 * Dependency component that fills repository callbacks into five view model types. Builder.build
 * supplies a default DataSourceModule, ApiModule and RepositoryModule for any module still null,
 * and the private constructor copies them into fields. Each inject call routes to a matching
 * helper, which asks the private provide methods for repositories and hands them to the view model
 * through static Binder setters. The provide methods chain the data source module, the API module
 * and the repository module on every call, so nothing is cached: each injection gets fresh
 * repository and data source objects, though all the data sources wrap the same
 * DataCache.INSTANCE.
 */
package com.ixmevo.eyesup.injection;

import static dagger.internal.Preconditions.checkNotNull;

import com.ixmevo.eyesup.callbacks.CommentParentRepository;
import com.ixmevo.eyesup.callbacks.CommentRepository;
import com.ixmevo.eyesup.callbacks.PostRepository;
import com.ixmevo.eyesup.callbacks.ReportRepository;
import com.ixmevo.eyesup.injection.module.ApiModule;
import com.ixmevo.eyesup.injection.module.ApplicationModule;
import com.ixmevo.eyesup.injection.module.DataSourceModule;
import com.ixmevo.eyesup.injection.module.RepositoryModule;
import com.ixmevo.eyesup.viewmodels.CommentRepliesBinder;
import com.ixmevo.eyesup.viewmodels.CommentRepliesViewModel;
import com.ixmevo.eyesup.viewmodels.CommentsBinder;
import com.ixmevo.eyesup.viewmodels.CommentsViewModel;
import com.ixmevo.eyesup.viewmodels.EditCommentBinder;
import com.ixmevo.eyesup.viewmodels.EditCommentViewModel;
import com.ixmevo.eyesup.viewmodels.ReportBinder;
import com.ixmevo.eyesup.viewmodels.ReportViewModel;
import com.ixmevo.eyesup.viewmodels.ServerHealthBinder;
import com.ixmevo.eyesup.viewmodels.ServerHealthViewModel;

public final class ViewModelComponent implements ViewModelInjector {

    /**
     * Module references copied from the builder. initialize must run before any provide method, or
     * these fields are null.
     */
    private DataSourceModule dataSourceModule;
    private ApiModule apiModule;
    private RepositoryModule repositoryModule;

    public static Builder builder() {
        return new Builder();
    }

    private ViewModelComponent(Builder builder) {
        initialize(builder);
    }


    private void initialize(Builder builder) {
        dataSourceModule = builder.dataSourceModule;
        apiModule = builder.apiModule;
        repositoryModule = builder.repositoryModule;
    }

    /**
     * Builds a CommentParentRepository from a fresh CommentParentDataSource and the API service.
     * Each of the three values passes through checkNotNull, which throws NullPointerException with
     * the given message if a module returns null.
     */
    private CommentParentRepository provideCommentRepository() {
        return checkNotNull(
        repositoryModule.provideCommentRepository(checkNotNull(dataSourceModule.provideCommentParentDataSource(), "Cannot return null from a non-@Nullable @Provides method"), checkNotNull(apiModule.provideApi(), "Cannot return null from a non-@Nullable @Provides method")), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Gives the replies view model three separate repositories, one each for comment parents,
     * replies and posts, all newly built for this call.
     */
    private CommentRepliesViewModel injectCommentRepliesViewModel(CommentRepliesViewModel instance) {
        CommentRepliesBinder.setCommentCallback(instance, provideCommentRepository());
        CommentRepliesBinder.setRepliesCallback(instance, provideCommentRepliesRepository());
        CommentRepliesBinder.setCommentErrorCallback(instance, provideEditCommentRepository());
        return instance;
    }

    /**
     * The comments view model gets a comment parent repository plus a post repository, the latter
     * through the error-callback setter.
     */
    private CommentsViewModel injectCommentsViewModel(CommentsViewModel instance) {
        CommentsBinder.setCommentsCallback(instance, provideCommentRepository());
        CommentsBinder.setCommentsErrorCallback(instance, provideEditCommentRepository());
        return instance;
    }

    private EditCommentViewModel injectEditCommentViewModel(EditCommentViewModel instance) {
        EditCommentBinder.setEditCommentCallback(instance, provideCommentRepository());
        return instance;
    }

    /**
     * The report and server health view models both receive a ReportRepository, each a fresh
     * instance backed by a new ReportOptionManager.
     */
    private ReportViewModel injectReportViewModel(ReportViewModel instance) {
        ReportBinder.setReportCallback(instance, provideReportRepository());
        return instance;
    }

    private ServerHealthViewModel injectServerHealthViewModel(ServerHealthViewModel instance) {
        ServerHealthBinder.setServerHealthCallback(instance, provideReportRepository());
        return instance;
    }

    /**
     * Builds a PostRepository from a new PostDataSource and the API service; it feeds the error
     * callbacks of both comment view models.
     */
    private PostRepository provideEditCommentRepository() {
        return checkNotNull(
        repositoryModule.provideEditCommentRepository(checkNotNull(dataSourceModule.providePostDataSource(), "Cannot return null from a non-@Nullable @Provides method"), checkNotNull(apiModule.provideApi(), "Cannot return null from a non-@Nullable @Provides method")), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Builds a CommentRepository over a new CommentRepliesDataSource, used only as the replies
     * callback.
     */
    private CommentRepository provideCommentRepliesRepository() {
        return checkNotNull(
        repositoryModule.provideCommentRepliesRepository(checkNotNull(dataSourceModule.provideCommentRepliesDataSource(), "Cannot return null from a non-@Nullable @Provides method"), checkNotNull(apiModule.provideApi(), "Cannot return null from a non-@Nullable @Provides method")), "Cannot return null from a non-@Nullable @Provides method");
    }

    private ReportRepository provideReportRepository() {
        return checkNotNull(
        repositoryModule.provideReportRepository(checkNotNull(dataSourceModule.provideReportDataSource(), "Cannot return null from a non-@Nullable @Provides method"), checkNotNull(apiModule.provideApi(), "Cannot return null from a non-@Nullable @Provides method")), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Public entry points required by ViewModelInjector. Each overload only delegates, so the
     * overload chosen follows the static type of the argument at the call site.
     */
    @Override
    public void inject(CommentRepliesViewModel viewModel) {
        injectCommentRepliesViewModel(viewModel);
    }

    @Override
    public void inject(CommentsViewModel viewModel) {
        injectCommentsViewModel(viewModel);
    }

    @Override
    public void inject(EditCommentViewModel viewModel) {
        injectEditCommentViewModel(viewModel);
    }

    @Override
    public void inject(ReportViewModel viewModel) {
        injectReportViewModel(viewModel);
    }

    @Override
    public void inject(ServerHealthViewModel viewModel) {
        injectServerHealthViewModel(viewModel);
    }

    /**
     * Collects modules before building. No method stores a module, so build creates default
     * modules on its first run and reuses them if called again on the same builder.
     */
    public static final class Builder {
        private DataSourceModule dataSourceModule;
        private ApiModule apiModule;
        private RepositoryModule repositoryModule;

        private Builder() {
        }

        /**
         * Accepts an ApplicationModule only to reject null with a NullPointerException; the module
         * is not kept.
         */
        @Deprecated
        public Builder applicationModule(ApplicationModule applicationModule) {
            checkNotNull(applicationModule);
            return this;
        }

        /**
         * Fills each missing module with a new default instance, then passes this builder to the
         * component constructor, which copies the three modules out.
         */
        public ViewModelInjector build() {
            if (dataSourceModule == null) {
                this.dataSourceModule = new DataSourceModule();
            }
            if (apiModule == null) {
                this.apiModule = new ApiModule();
            }
            if (repositoryModule == null) {
                this.repositoryModule = new RepositoryModule();
            }
            return new ViewModelComponent(this);
        }
    }
}
