/*
 * Defines how dependencies are filled into the five view model types. ViewModelComponent
 * implements it, and callers obtain one from ViewModelComponent.builder().build(). Each overload
 * takes a view model that is already constructed and sets its callbacks in place rather than
 * returning a new object.
 */
package com.ixmevo.eyesup.injection;

import com.ixmevo.eyesup.viewmodels.CommentRepliesViewModel;
import com.ixmevo.eyesup.viewmodels.CommentsViewModel;
import com.ixmevo.eyesup.viewmodels.EditCommentViewModel;
import com.ixmevo.eyesup.viewmodels.ReportViewModel;
import com.ixmevo.eyesup.viewmodels.ServerHealthViewModel;

public interface ViewModelInjector {
    void inject(CommentRepliesViewModel commentRepliesViewModel);

    void inject(CommentsViewModel commentsViewModel);

    void inject(EditCommentViewModel editCommentViewModel);

    void inject(ReportViewModel reportViewModel);

    void inject(ServerHealthViewModel serverHealthViewModel);
}
