package com.ixmevo.eyesup.callbacks;

import com.ixmevo.eyesup.models.data.CommentParent;
import com.ixmevo.eyesup.models.repository.response.SingleResponse;

import d.d.d.e_2;
import d.d.g_2;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared stateless mapper that unwraps a SingleResponse to its CommentParent for
 * saveCommentParent.
 */
final class CommentParentDataMapper<T, R> implements e_2 {
  public static final CommentParentDataMapper INSTANCE = new CommentParentDataMapper();

  public final g_2<CommentParent> a(SingleResponse<CommentParent> result) {
    Intrinsics.checkParameterIsNotNull(result, "result");
    return g_2.b(result.getData());
  }

  @Override
  public Object a(Object o) {
    return a((SingleResponse) o);
  }
}
