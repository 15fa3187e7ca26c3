/*
 * Unwraps the Comment from a SingleResponse into a one-item Observable, so it can serve as a
 * flatMap step; the shared INSTANCE holds no state, so one object serves every chain that uses it.
 */
package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.models.data.Comment;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import kotlin.jvm.internal.Intrinsics;

final class CommentDataMapper<T, R> implements Function {
  public static final CommentDataMapper INSTANCE = new CommentDataMapper();

  public final Observable<Comment> apply(SingleResponse<Comment> result) {
    Intrinsics.checkParameterIsNotNull(result, "result");
    return Observable.just(result.getData());
  }

  @Override
  public Object apply(Object o) {
    return apply((SingleResponse) o);
  }
}
