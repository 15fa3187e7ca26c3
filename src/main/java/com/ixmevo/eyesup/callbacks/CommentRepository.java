/*
 * Sends replies, loads pages of replies into ModelCache, and clears cached replies or whole
 * threads. Page loads clear a parent's cached replies before saving unless refresh is set, and
 * every loaded page is then saved by CommentListConsumer. likeComment and unlikeComment join and
 * leave a comment's socket room under this instance's hashCode, so both have to be called on the
 * same object.
 */
package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.datasource.CommentRepliesDataSource;
import com.ixmevo.eyesup.models.data.Comment;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.response.ListResponse;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;
import com.ixmevo.eyesup.network.ServerManager;
import com.ixmevo.eyesup.network.ApiService;
import com.ixmevo.eyesup.connectivity.SocketManager;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Repository for comment replies. Every request goes through the shared apiService of ServerManager.
 */
public final class CommentRepository {
  private final String TAG;
  private final CommentRepliesDataSource commentDao;
  private final ApiService api;

  /**
   * dao and api must be non-null; requests still go through ServerManager's shared apiService.
   */
  public CommentRepository(CommentRepliesDataSource dao, ApiService api) {
    Intrinsics.checkParameterIsNotNull(dao, "dao");
    Intrinsics.checkParameterIsNotNull(api, "api");

    this.TAG = CommentRepository.class.getSimpleName();
    this.commentDao = dao;
    this.api = api;
  }

  /**
   * Sends a reply and emits the created Comment unwrapped by CommentDataMapper; nothing is cached
   * here.
   */
  public final Observable<Comment> addComment(Comment comment) {
    Intrinsics.checkParameterIsNotNull(comment, "comment");

    ApiService apiHandler = ServerManager.INSTANCE.getApiService();
    String parentId = comment.getParentId();
    String message = comment.getMessage();
    String messageClean = comment.getMessageClean();
    String localId = comment.getLocalId();
    // The cast needs getMentionUserIds to return an ArrayList at runtime, else ClassCastException.
    ArrayList<String> mentionUserIds = (ArrayList<String>) comment.getMentionUserIds();
    // Appends each mentioned user's id to that list without removing duplicates; a user with a
    // null id stops the call with NullPointerException before any request.
    for (User user : comment.getMentionUsers()) {
      String userId = user.get_id();
      if (userId == null) {
        Intrinsics.throwNpe();
      }
      mentionUserIds.add(userId);
    }

    Observable<Comment> observable = apiHandler.replyToComment(
            parentId,
            message,
            messageClean,
            localId,
            mentionUserIds,
            comment.getUnmanagedHashTags()
    ).flatMap((Function)CommentDataMapper.INSTANCE);
    Intrinsics.checkExpressionValueIsNotNull(observable, "observable\n             …t.data)\n                }");

    return observable;
  }

  /**
   * Raw response, not cached, unlike CommentParentRepository.getComment with refresh.
   */
  public final Observable<Response<SingleResponse<Comment>>> fetchReply(String replyId) {
    Intrinsics.checkParameterIsNotNull(replyId, "replyId");

    return ServerManager.INSTANCE.getApiService().getComment(replyId);
  }

  /**
   * Note the parameter order page, refresh, pageSize, while the request takes page then pageSize.
   * Example: refresh false and a page with data deletes the parent's cached replies, then doOnNext
   * saves the page; refresh true only saves it.
   */
  public final Observable<List<Comment>> fetchComments(String commentParentId, int page, boolean refresh,
                                                int pageSize) {
    Intrinsics.checkParameterIsNotNull(commentParentId, "commentParentId");
    Observable<List<Comment>> observable = ServerManager.INSTANCE.getApiService().getCommentReplies(
            commentParentId, page, pageSize).flatMap((Function <ListResponse<Comment>,
            Observable<List<Comment>>>)new Function <ListResponse<Comment>, Observable<List<Comment>>>() {
      public final Observable<List<Comment>> apply(ListResponse<Comment> result) {
        Intrinsics.checkParameterIsNotNull(result, "result");
        if (result.getData() != null && !refresh) {
          ModelCache.instance.removeCommentsByCommentId(commentParentId);
        }
        // A single emission holding the whole page.
        return Observable.<List<Comment>>fromArray(new List[]{result.getData()});
      }
    }).doOnNext((Consumer< List<Comment>>) CommentListConsumer.INSTANCE);
    Intrinsics.checkExpressionValueIsNotNull(observable, "observable\n             …mments)\n                }");

    return observable;
  }

  /**
   * Only joins the comment's socket room; no request is sent to the server.
   */
  public final void likeComment(String commentId) {
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");
    SocketManager.INSTANCE.commentJoin(commentId, this.hashCode());
  }

  /**
   * Leaves the room joined by likeComment; the hashCode key matches only on the same instance.
   */
  public final void unlikeComment(String commentId) {
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");
    SocketManager.INSTANCE.leaveCommentRoom(commentId, this.hashCode());
  }

  /**
   * Drops the cached replies of one parent (those already sent).
   */
  public final void clearReplies(String commentParentId) {
    Intrinsics.checkParameterIsNotNull(commentParentId, "commentParentId");
    ModelCache.instance.removeCommentsByCommentId(commentParentId);
  }

  /**
   * Drops a whole thread from the cache: the parent comment and its sent replies.
   */
  public final void deleteThread(String commentParentId) {
    Intrinsics.checkParameterIsNotNull(commentParentId, "commentParentId");
    ModelCache.instance.deleteCommentParent(commentParentId);
    ModelCache.instance.removeCommentsByCommentId(commentParentId);
  }
}
