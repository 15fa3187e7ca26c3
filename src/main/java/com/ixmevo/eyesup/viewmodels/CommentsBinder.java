/*
 * Static setters that inject a comment repository and a post repository into a CommentsViewModel
 * by direct field assignment; a later call overwrites an earlier one.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.callbacks.CommentParentRepository;
import com.ixmevo.eyesup.callbacks.PostRepository;

public final class CommentsBinder {
    public static void setCommentsCallback(CommentsViewModel target, CommentParentRepository callback) {
        target.commentRepo = callback;
    }

    public static void setCommentsErrorCallback(CommentsViewModel target, PostRepository callback) {
        target.postRepo = callback;
    }
}
