/*
 * Wraps a Post in the delete case; the reference is fixed at construction and may be null.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Post;

public final class PostListDeleteEvent {
    private final Post post;

    public PostListDeleteEvent(Post post) {
        this.post = post;
    }

    public final Post getPost() {
        return this.post;
    }
}
