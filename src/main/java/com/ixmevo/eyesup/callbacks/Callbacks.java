/*
 * Declares the callback shapes that asynchronous loads report through: plain lists, single
 * results, bare completion, ranged and paged lists, change notifications and reply threads, each
 * with a matching failure path.
 */
package com.ixmevo.eyesup.callbacks;

import java.util.List;

/**
 * Callback interfaces. Each reports failure with a message string: ResultCallback and
 * ListChangeListener through onError2, the others through onError.
 */
public final class Callbacks {

  public interface ListCallback<T> {
    void onSuccess(List<? extends T> items);

    void onError(String message);
  }

  public interface CompletionCallback {
    void onComplete();
    void onError(String message);
  }

  public interface ResultCallback<T> {
    void onResult(T result);
    void onError2(String message);
  }

  /**
   * Both paths echo the start and end bounds, so a caller that asked for several ranges can match
   * each answer or failure to its request.
   */
  public interface PageRangeCallback<T> {
    void onSuccess(List<? extends T> items, int start, int end);
    void onError(String message, int start, int end);
  }

  public interface ListChangeListener<T> {
    void onItemsAdded(List<? extends T> items);
    void onItemsReplaced(List<? extends T> items);
    void onError2(String message);
  }

  /**
   * The page is a boxed Integer and may be null, unlike the int pages of PagedListCallback.
   */
  public interface PagedListChangeListener<T>  extends ListChangeListener<T> {
    void onItemsPaged(List<? extends T> items, Integer page);
  }

  public interface PagedListCallback<T> {
    void onAppended(List<? extends T> items, int page);
    void onSuccess(List<? extends T> items, int page);
    void onError(String message, int page);
   }

  public interface ReplyCallback<T> {
    void onSuccess(List<? extends T> items, int position, String parentId, int page);
    void onError(String message);
    void onUpdated(List<? extends T> items, int position, String parentId, int page);
  }
}
