package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.models.data.Comment;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;

import d.d.d.e_2;
import d.d.g_2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared stateless mapper that turns a single-item response into its data.
 */
final class CommentDataMapper<T, R> implements e_2 {
  public static final CommentDataMapper INSTANCE = new CommentDataMapper();

  public final g_2<Comment> a(SingleResponse<Comment> result) {
    Intrinsics.checkParameterIsNotNull(result, "result");
    return g_2.b(result.getData());
  }

  @Override
  public Object a(Object o) {
    return a((SingleResponse) o);
  }
}
