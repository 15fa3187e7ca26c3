/*
 * Static setter that injects a CommentParentRepository into an EditCommentViewModel's commentRepo
 * field directly.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.callbacks.CommentParentRepository;

public final class EditCommentBinder {
    public static void setEditCommentCallback(EditCommentViewModel target, CommentParentRepository callback) {
        target.commentRepo = callback;
    }
}
