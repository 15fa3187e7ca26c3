/*
 * Caches the Post from a raw Retrofit response as it flows through a stream; a missing body, as on
 * error statuses, or missing data leaves the cache untouched. The stateless INSTANCE is shared.
 */
package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.models.data.Post;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;

import io.reactivex.functions.Consumer;

import retrofit2.Response;

final class PostConsumer<T> implements Consumer<Response<SingleResponse<Post>>> {
  public static final PostConsumer INSTANCE = new PostConsumer();

  @Override
  public final void accept(Response<SingleResponse<Post>> response){
    SingleResponse<Post> body = response.body();
    Post data = body != null ? body.getData() : null;
    if (data != null) {
      ModelCache.instance.savePost(data);
    }
  }
}
