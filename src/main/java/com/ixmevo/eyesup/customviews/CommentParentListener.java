package com.ixmevo.eyesup.customviews;

import com.ixmevo.eyesup.models.data.CommentParent;

/**
 * Callbacks for editing, deleting and reporting a comment parent.
 */
public interface CommentParentListener {
    void onCommentParentEdited(CommentParent commentParent);

    void onCommentParentReplied(CommentParent commentParent);

    void onCommentParentReported(CommentParent commentParent);
}
