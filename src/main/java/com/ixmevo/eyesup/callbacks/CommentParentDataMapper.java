/*
 * Unwraps the CommentParent from a SingleResponse into a one-item Observable for use in flatMap.
 */
package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.models.data.CommentParent;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import kotlin.jvm.internal.Intrinsics;

final class CommentParentDataMapper<T, R> implements Function {
  public static final CommentParentDataMapper INSTANCE = new CommentParentDataMapper();

  public final Observable<CommentParent> apply(SingleResponse<CommentParent> result) {
    Intrinsics.checkParameterIsNotNull(result, "result");
    return Observable.just(result.getData());
  }

  /**
   * Untyped entry point used by raw Function casts; it casts to SingleResponse, so any other input
   * fails with ClassCastException.
   */
  @Override
  public Object apply(Object o) {
    return apply((SingleResponse) o);
  }
}
