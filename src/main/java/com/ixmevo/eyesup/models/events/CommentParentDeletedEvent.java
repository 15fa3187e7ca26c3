/*
 * Wraps the CommentParent for the deleted case; the reference is set once and, with no null check,
 * may be null.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.CommentParent;

public final class CommentParentDeletedEvent {
    private final CommentParent comment;

    public CommentParentDeletedEvent(CommentParent comment) {
        this.comment = comment;
    }

    public final CommentParent getComment() {
        return this.comment;
    }
}
