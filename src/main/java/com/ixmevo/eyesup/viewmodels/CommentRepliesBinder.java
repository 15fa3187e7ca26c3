/*
 * Static setters that inject repositories into a CommentRepliesViewModel by assigning its fields
 * directly, with no checks. A repeat call for the same field replaces the earlier value, and
 * passing null clears it.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.callbacks.CommentParentRepository;
import com.ixmevo.eyesup.callbacks.CommentRepository;
import com.ixmevo.eyesup.callbacks.PostRepository;

public final class CommentRepliesBinder {
    public static void setRepliesCallback(CommentRepliesViewModel target, CommentRepository callback) {
        target.commentReplyRepo = callback;
    }

    public static void setCommentCallback(CommentRepliesViewModel target, CommentParentRepository callback) {
        target.commentRepo = callback;
    }

    public static void setCommentErrorCallback(CommentRepliesViewModel target, PostRepository callback) {
        target.postRepo = callback;
    }
}
