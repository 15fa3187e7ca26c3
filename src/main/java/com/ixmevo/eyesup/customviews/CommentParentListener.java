package com.ixmevo.eyesup.customviews;

import com.ixmevo.eyesup.models.data.CommentParent;

/**
 * Callbacks for the long press (action menu), Reply and like of a comment parent.
 */
public interface CommentParentListener {
    void onCommentParentLongClicked(CommentParent commentParent);

    void onCommentParentReplied(CommentParent commentParent);

    void onCommentParentLiked(CommentParent commentParent);
}
