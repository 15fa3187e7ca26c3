package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.models.data.Comment;

import d.d.d.d_2;

import java.util.List;

final class CommentListConsumer<T> implements d_2<List<Comment>> {
  public static final CommentListConsumer INSTANCE = new CommentListConsumer();

  @Override
  public final void a(List<Comment> comments) {
    ModelCache.instance.saveComments(comments);
  }
}
