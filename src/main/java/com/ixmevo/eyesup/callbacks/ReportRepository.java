/*
 * Syncs report options of one type from the server into the local ReportOptionManager and sends
 * reports about users, posts, comments and messages. fetchReportOptions clears the stored options
 * of a type before saving the fresh ones, so the stored set is replaced rather than merged.
 */
package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.datasource.ReportOptionManager;
import com.ixmevo.eyesup.models.data.ReportOption;
import com.ixmevo.eyesup.models.repository.response.BaseResponse;
import com.ixmevo.eyesup.models.repository.response.ListResponse;
import com.ixmevo.eyesup.network.ServerManager;
import com.ixmevo.eyesup.network.ApiService;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Observable;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ReportRepository {
  private final ApiService api;
  private final ReportOptionManager reportDao;

  /**
   * Store used by the callbacks inside fetchReportOptions.
   */
  public final ReportOptionManager getReportDao() {
    return this.reportDao;
  }

  /**
   * Emits options one at a time and saves each as it passes. Data present: the type's stored
   * options are removed first, even when the list is empty. Data null: nothing is emitted and the
   * store is left alone. Example: three options for type 1 clear type 1, then give three emissions
   * and three saves.
   */
  public final Observable<ReportOption> fetchReportOptions(final int type) {
    Observable<ReportOption> observable =
            ServerManager.INSTANCE.getApiService().getReportOptions(type).flatMap((Function<ListResponse<ReportOption>, Observable<ReportOption>>)(new Function<ListResponse<ReportOption>, Observable<ReportOption>>() {
              public final Observable<ReportOption> apply(ListResponse result) {
                Intrinsics.checkParameterIsNotNull(result, "result");
                if (result.getData() != null) {
                  ReportRepository.this.getReportDao().removeReportOptionsOfType(type);
                } else {
                  return Observable.empty();
                }
                // Flattening to single items is what lets doOnNext save them one by one.
                return Observable.fromIterable((Iterable)result.getData());
              }
            })).doOnNext((Consumer<ReportOption>)(new Consumer<ReportOption>() {
              public final void accept(ReportOption option) {
                ReportOptionManager dao = ReportRepository.this.getReportDao();
                Intrinsics.checkExpressionValueIsNotNull(option, "option");
                dao.saveReportOption(option);
              }
            }));

    Intrinsics.checkExpressionValueIsNotNull(observable, "observable\n             …option)\n                }");

    return observable;
  }
  /**
   * Like the other report methods: all three arguments must be non-null and are forwarded
   * unchanged; nothing is stored locally.
   */
  public final Observable<BaseResponse> reportUser(String otherUserId, String id, String connection) {
    Intrinsics.checkParameterIsNotNull(otherUserId, "otherUserId");
    Intrinsics.checkParameterIsNotNull(id, "id");
    Intrinsics.checkParameterIsNotNull(connection, "connection");
    return ServerManager.INSTANCE.getApiService().reportUser(otherUserId, id, connection);
  }
  public final Observable<BaseResponse> reportPost(String postId, String id, String connection) {
    Intrinsics.checkParameterIsNotNull(postId, "postId");
    Intrinsics.checkParameterIsNotNull(id, "id");
    Intrinsics.checkParameterIsNotNull(connection, "connection");
    return ServerManager.INSTANCE.getApiService().reportPost(postId, id, connection);
  }
  /**
   * Local read only; no request is made.
   */
  public final List<ReportOption> getCachedReportOptions(int type) {
    return this.reportDao.getReportOptionsOfType(type);
  }
  public final Observable<BaseResponse> reportComment(String commentId, String id, String connection) {
    Intrinsics.checkParameterIsNotNull(commentId, "commentId");
    Intrinsics.checkParameterIsNotNull(id, "id");
    Intrinsics.checkParameterIsNotNull(connection, "connection");
    return ServerManager.INSTANCE.getApiService().reportComment(commentId, id, connection);
  }
  /**
   * Clears the same stored set that fetchReportOptions replaces when data arrives.
   */
  public final void clearCachedReportOptions(int type) {
    this.reportDao.removeReportOptionsOfType(type);
  }
  public final Observable<BaseResponse> reportMessage(String messageId, String id, String connection) {
    Intrinsics.checkParameterIsNotNull(messageId, "messageId");
    Intrinsics.checkParameterIsNotNull(id, "id");
    Intrinsics.checkParameterIsNotNull(connection, "connection");
    return ServerManager.INSTANCE.getApiService().reportMessage(messageId, id, connection);
  }
  /**
   * dao backs the cached option reads and writes; requests use ServerManager's shared apiService.
   */
  public ReportRepository(ReportOptionManager dao, ApiService api) {
    Intrinsics.checkParameterIsNotNull(dao, "dao");
    Intrinsics.checkParameterIsNotNull(api, "api");
    this.reportDao = dao;
    this.api = api;
  }
}
