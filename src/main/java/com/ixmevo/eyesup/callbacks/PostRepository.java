/*
 * Fetches single posts from the server and mirrors each into ModelCache, reads posts from the
 * local data source, and sets a post's notification mute on the server before recording it
 * locally.
 */
package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.datasource.PostDataSource;
import com.ixmevo.eyesup.models.data.Post;
import com.ixmevo.eyesup.models.repository.response.BaseResponse;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;
import com.ixmevo.eyesup.network.ServerManager;
import com.ixmevo.eyesup.network.ApiService;

import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import kotlin.jvm.internal.Intrinsics;

import retrofit2.Response;

public final class PostRepository {
  private final PostDataSource postDao;
  private final ApiService api;

  // Falls back to includeDetails = true when bit 2 of the defaults mask is set.
  public static Observable fetchPostResponse(PostRepository repository, String postId, Boolean includeDetails, int defaultsMask, Object marker){
    // Example: mask 3 gives 3 & 2 = 2, so includeDetails becomes true; mask 1 gives 0 and keeps
    // the caller's value, and a null there still turns into true below.
    if ((defaultsMask & 2) !=0){
      includeDetails = true;
    }
    return repository.fetchPostResponse(postId, includeDetails);
  }

  /**
   * Local lookup only; no request is made.
   */
  public final Post getPost(String postId) {
    Intrinsics.checkParameterIsNotNull(postId, "postId");
    return this.postDao.findPost(postId);
  }

  /**
   * The post object is changed and cached only after the server answers, once per emitted
   * response; on error it stays as it was.
   */
  public final Observable<BaseResponse> updateNotificationsMuted(
          final Post post, final boolean muted) {
    Intrinsics.checkParameterIsNotNull(post, "post");

    Observable<BaseResponse> observable = ServerManager.INSTANCE.getApiService().morePostObservable(
            post.get_id(), muted).doOnNext((Consumer<BaseResponse>)(new Consumer <BaseResponse>() {
      public void accept(BaseResponse response){
        // Mutates the caller's Post before saving it, so the caller sees the new flag too.
        post.setNotificationsMuted(muted);
        ModelCache.instance.savePost(post);
      }
    }));

    Intrinsics.checkExpressionValueIsNotNull(observable, "ApiBuilder.apiHandler.po…t(post)\n                }");
    return observable;
  }

  public final Observable<Response<SingleResponse<Post>>> fetchPostResponse(String postId, Boolean includeDetails) {
    Intrinsics.checkParameterIsNotNull(postId, "postId");

    // A null includeDetails is sent as true.
    Observable<Response<SingleResponse<Post>>> observable = ServerManager.INSTANCE.getApiService().getPost(
            (String)postId, includeDetails!= null ? includeDetails : true).doOnNext((Consumer <Response <SingleResponse<Post>>>)
            PostConsumer.INSTANCE);

    Intrinsics.checkExpressionValueIsNotNull(observable, "ApiBuilder.apiHandler.ge…(it1) }\n                }");
    return observable;
  }

  public PostRepository(PostDataSource dao, ApiService api) {
    Intrinsics.checkParameterIsNotNull(dao, "dao");
    Intrinsics.checkParameterIsNotNull(api, "api");

    this.postDao = dao;
    this.api = api;
  }
}
