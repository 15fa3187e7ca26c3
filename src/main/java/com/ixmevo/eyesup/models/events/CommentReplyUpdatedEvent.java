/*
 * Wraps a reply Comment for the updated case; unlike the CommentParent events, this one rejects a
 * null comment.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Comment;

import kotlin.jvm.internal.Intrinsics;

public final class CommentReplyUpdatedEvent {
    private final Comment comment;

    public CommentReplyUpdatedEvent(Comment comment) {
        // Throws on a null comment, so getComment never returns null.
        Intrinsics.checkParameterIsNotNull(comment, "comment");
        this.comment = comment;
    }

    public final Comment getComment() {
        return this.comment;
    }
}
