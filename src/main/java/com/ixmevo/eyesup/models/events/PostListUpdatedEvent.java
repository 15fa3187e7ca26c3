/*
 * Wraps a Post in the updated case; the reference is fixed at construction and may be null.
 */
package com.ixmevo.eyesup.models.events;

import com.ixmevo.eyesup.models.data.Post;

public final class PostListUpdatedEvent {
    private final Post post;

    public PostListUpdatedEvent(Post post) {
        this.post = post;
    }

    public final Post getPost() {
        return this.post;
    }
}
