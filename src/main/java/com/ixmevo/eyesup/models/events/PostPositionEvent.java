/*
 * Bundles a Post, an optional position and an isFromComment flag, all fixed at construction; none
 * of them is null-checked.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Post;

public final class PostPositionEvent {
    private final boolean isFromComment;
    /**
     * The position is a boxed Integer, so it may be null; readers must check it before unboxing,
     * or a NullPointerException follows.
     */
    private final Integer position;
    private final Post post;

    public PostPositionEvent(Post post, Integer position, boolean isFromComment) {
        this.post = post;
        this.position = position;
        this.isFromComment = isFromComment;
    }

    public final Integer getPosition() {
        return this.position;
    }

    public final Post getPost() {
        return this.post;
    }

    public final boolean isFromComment() {
        return this.isFromComment;
    }
}
