/*
 * Callbacks for retrying, binding a post with two flags, and liking or sharing a post.
 */
package com.ixmevo.eyesup.customviews;

import com.ixmevo.eyesup.models.data.Post;

public interface PostListener {
    void onRetry();

    void onPostBound(Post post, boolean firstOption, boolean secondOption);

    void onPostLiked(Post post);

    void onPostShared(Post post);
}
