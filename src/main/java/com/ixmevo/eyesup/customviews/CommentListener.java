package com.ixmevo.eyesup.customviews;

import com.ixmevo.eyesup.models.data.Comment;

/**
 * Callbacks for comment clicks, likes and the likers count, and for replies with their text.
 */
public interface CommentListener {
    void onCommentClicked(Comment comment);

    void onCommentReplied(Comment comment, String replyText);

    void onCommentLiked(Comment comment);

    void onCommentLikersClicked(Comment comment);
}
