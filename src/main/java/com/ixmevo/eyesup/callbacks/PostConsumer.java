package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.models.data.Post;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;

import d.d.d.d_2;

import retrofit2.Response;

final class PostConsumer<T> implements d_2<Response<SingleResponse<Post>>> {
  public static final PostConsumer INSTANCE = new PostConsumer();

  @Override
  public final void a(Response<SingleResponse<Post>> response){
    SingleResponse<Post> body = response.body();
    Post data = body != null ? body.getData() : null;
    if (data != null) {
      ModelCache.instance.savePost(data);
    }
  }
}
