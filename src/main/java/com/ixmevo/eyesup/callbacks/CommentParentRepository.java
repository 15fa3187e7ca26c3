/*
 * Loads, posts, edits, likes and deletes top-level comments on the server and keeps ModelCache in
 * step for fetches. Page fetches clear a post's cached comments before saving the new page unless
 * refresh is set, and single fetches with a body cache their data. Socket rooms for a post are
 * joined and left under this instance's hashCode, so the same repository object has to do both.
 */
package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.datasource.CommentParentDataSource;
import com.ixmevo.eyesup.models.data.Comment;
import com.ixmevo.eyesup.models.data.CommentParent;
import com.ixmevo.eyesup.models.repository.request.PostCommentEditRequest;
import com.ixmevo.eyesup.models.repository.response.BaseResponse;
import com.ixmevo.eyesup.models.repository.response.ListResponse;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;
import com.ixmevo.eyesup.network.ServerManager;
import com.ixmevo.eyesup.network.ApiService;
import com.ixmevo.eyesup.connectivity.SocketManager;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import retrofit2.Response;

/**
 * Repository for top-level comments. Requests go through ServerManager's shared apiService. Only
 * getCommentParent reads the local data source.
 */
public final class CommentParentRepository {
  private final String TAG;
  /**
   * Local store read only by getCommentParent(String); other reads go to ModelCache.
   */
  private final CommentParentDataSource commentParentDao;
  private final ApiService api;

  /**
   * Synchronous local lookup; no request is made.
   */
  public final CommentParent getCommentParent(String commentId) {
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");
    return this.commentParentDao.findCommentParent(commentId);
  }

  /**
   * Posts through ServerRepository and narrows each response to its data with
   * CommentParentDataMapper; unlike the fetches, nothing is cached here.
   */
  public final Observable<CommentParent> saveCommentParent(CommentParent comment) {
    Intrinsics.checkParameterIsNotNull(comment, "comment");
    Observable<CommentParent> observable = ServerRepository.INSTANCE.postComment(comment).flatMap((Function)
            CommentParentDataMapper.INSTANCE);
    // A Kotlin-style assertion; the message is only the label reported if the chain were null.
    Intrinsics.checkExpressionValueIsNotNull(observable, "observable\n             …t.data)\n                }");

    return observable;
  }

  /**
   * One page of a post's top-level comments, emitted as a single List. With refresh false and data
   * present, the post's cached comments are deleted before the page is saved; with refresh true
   * the page is saved on top of what is cached. Example: refresh false and page 2 with 20 items
   * deletes the post's cached entries, then saves those 20.
   */
  public final Observable<List<CommentParent>> fetchCommentParents(
          final String parentId, int page, int pageSize, final boolean refresh) {

    // parentId is declared nullable, but null stops here with NullPointerException before any
    // request.
    if (parentId == null) {
      Intrinsics.throwNpe();
    }
    Observable<List<CommentParent>> observable =
            ServerManager.INSTANCE.getApiService().getPostComments(parentId, page, pageSize)
                    .flatMap((Function<ListResponse<CommentParent>, Observable<List<CommentParent>>>)
                            (new Function <ListResponse<CommentParent>, Observable<List<CommentParent>>>() {
                              public final Observable<List<CommentParent>> apply(ListResponse<CommentParent> result) {
                                Intrinsics.checkParameterIsNotNull(result, "result");
                                if (result.getData() != null && !refresh) {
                                  ModelCache.instance.deleteCommentParentsForPost(parentId == null ? "" : parentId);
                                }

                                // Runs after the delete in both modes, so the delete never removes
                                // the page just received.
                                ModelCache.instance.saveCommentParentsWithDelay(result.getData());
                                // One emission carrying the whole list, not one per comment.
                                return Observable.<List<CommentParent>>fromArray(new List[]{result.getData()});
                              }
                            }
                            ));
    Intrinsics.checkExpressionValueIsNotNull(observable, "observable\n             …t.data)\n                }");

    return observable;
  }

  public Observable<BaseResponse> editComment(String commentId, PostCommentEditRequest request) {
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");
    Intrinsics.checkParameterIsNotNull(request, "request");
    return ServerManager.INSTANCE.getApiService().editComment(commentId, request);
  }

  /**
   * Passes isLike through; the response is returned as is and the cache is not touched.
   */
  public Observable<SingleResponse<Comment>> likeComment(String commentId, boolean isLike) {
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");

    return ServerManager.INSTANCE.getApiService().likeComment(commentId, isLike);
  }


  /**
   * Keeps the raw Response so callers can read the HTTP status; CommentParentConsumer caches the
   * body's data for each response on the way through.
   */
  public final Observable<Response<SingleResponse<CommentParent>>> fetchCommentParentWithResponse(
          String commentId) {
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");

    Observable<Response<SingleResponse<CommentParent>>> observable =
            ServerManager.INSTANCE.getApiService().getCommentParent(commentId).doOnNext((Consumer<Response<
                    SingleResponse<CommentParent>>>) CommentParentConsumer.INSTANCE);
    Intrinsics.checkExpressionValueIsNotNull(observable, "ApiBuilder.apiHandler.ge…(it1) }\n                }");

    return observable;
  }

  public Observable<SingleResponse<CommentParent>> likeCommentParent(String commentId, boolean isLike) {
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");

    return ServerManager.INSTANCE.getApiService().reactToComment(commentId, isLike);
  }

  /**
   * Reads ModelCache, whereas getCommentParent(String) reads the local data source.
   */
  public final CommentParent getCachedCommentParent(String commentId) {
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");
    return ModelCache.instance.getCommentParentById(commentId);
  }

  /**
   * Keyed by this object's hashCode, so unwatchPost needs the same repository instance to leave
   * the room it joined.
   */
  public final void watchPost(String postId) {
    Intrinsics.checkParameterIsNotNull(postId, "postId");
    SocketManager.INSTANCE.joinPostRoom(postId, this.hashCode());
  }

  public final void unwatchPost(String postId) {
    Intrinsics.checkParameterIsNotNull(postId, "postId");
    SocketManager.INSTANCE.leavePostRoom(postId, this.hashCode());
  }

  /**
   * Deletes on the server only; cached local copies stay until cleared separately.
   */
  public Observable<BaseResponse> removeCommentParent(String commentId){
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");
    return ServerManager.INSTANCE.getApiService().deleteComment(commentId);
  }

  public CommentParentRepository(CommentParentDataSource dao, ApiService api) {
    Intrinsics.checkParameterIsNotNull(dao, "dao");
    Intrinsics.checkParameterIsNotNull(api, "api");

    this.TAG = CommentParentRepository.class.getSimpleName();
    this.commentParentDao = dao;
    this.api = api;
  }

  /**
   * Drops the post's cached comments (those already sent), so the next load starts afresh.
   */
  public final void clearPostComments(String postId) {
    Intrinsics.checkParameterIsNotNull(postId, "postId");
    ModelCache.instance.deleteCommentParentsForPost(postId);
  }

  /**
   * One comment by id (GET comments/{id}), read as CommentParent. Only answers with a body are
   * emitted; with refresh the fresh copy also replaces the cached one.
   */
  public Observable<SingleResponse<CommentParent>> getCommentParent(String commentId, final boolean refresh) {
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");
    // Bodiless responses, such as Retrofit error statuses, are filtered out, so the stream
    // completes without an item rather than failing.
    return ServerManager.INSTANCE.getApiService().getCommentParent(commentId)
            .filter(response -> response.body() != null)
            .map(response -> {
              SingleResponse<CommentParent> body = response.body();
              // A body whose data is null is still emitted but never cached.
              if (refresh && body.getData() != null) {
                ModelCache.instance.saveCommentParent(body.getData());
              }
              return body;
            });
  }

  /**
   * One comment by id (GET comments/{id}), read as Comment. Only answers with a body are emitted;
   * with refresh the fresh copy also replaces the cached one.
   */
  public Observable<SingleResponse<Comment>> getComment(String commentId, final boolean refresh) {
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");
    return ServerManager.INSTANCE.getApiService().getComment(commentId)
            .filter(response -> response.body() != null)
            .map(response -> {
              SingleResponse<Comment> body = response.body();
              // Same flow as getCommentParent but caches through saveComment, so the data lands as
              // a Comment, not a CommentParent.
              if (refresh && body.getData() != null) {
                ModelCache.instance.saveComment(body.getData());
              }
              return body;
            });
  }
}
