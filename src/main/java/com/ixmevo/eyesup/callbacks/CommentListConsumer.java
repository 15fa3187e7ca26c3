/*
 * Saves each list of comments passing through a stream into the shared ModelCache; it keeps no
 * state, so the single INSTANCE is reused.
 */
package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.models.data.Comment;

import io.reactivex.functions.Consumer;

import java.util.List;

final class CommentListConsumer<T> implements Consumer<List<Comment>> {
  public static final CommentListConsumer INSTANCE = new CommentListConsumer();

  @Override
  public final void accept(List<Comment> comments) {
    ModelCache.instance.saveComments(comments);
  }
}
