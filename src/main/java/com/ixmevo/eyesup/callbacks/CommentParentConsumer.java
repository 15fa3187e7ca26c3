/*
 * Caches the CommentParent carried by a raw Retrofit response as it passes through a stream,
 * without altering the stream.
 */
package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.models.data.CommentParent;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;

import io.reactivex.functions.Consumer;

import retrofit2.Response;

final class CommentParentConsumer<T> implements Consumer<Response<SingleResponse<CommentParent>>> {
  public static final CommentParentConsumer INSTANCE = new CommentParentConsumer();

  @Override
  public final void accept(Response<SingleResponse<CommentParent>> it1){
    SingleResponse<CommentParent> body = it1.body();
    // Retrofit gives a null body for an error status, so such responses, and bodies without data,
    // leave the cache untouched.
    CommentParent data = body != null ? body.getData() : null;
    if (data != null) {
      ModelCache.instance.saveCommentParent(data);
    }
  }
}
