/*
 * Runs a suspending block at once on the calling thread, with completion as its continuation and
 * no interceptor or dispatcher in between. The block's outcome is sent to completion in one of
 * three ways: an exception becomes a failure result, the suspended marker means completion will be
 * resumed later, and any other return value is passed on as the success result. The second
 * overload does the same with a receiver passed first.
 */
package app.coroutine;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;

public final class CoroutineStartUnsafeKt {
    public static final <T> void startCoroutineUnsafe(Function1<? super Continuation<? super T>, ? extends Object> block, Continuation<? super T> completion) {
        Intrinsics.checkParameterIsNotNull(block, "$receiver");
        Intrinsics.checkParameterIsNotNull(completion, "completion");
        Object result;
        try {
            // The arity check confirms the block is a one-argument function before the raw cast,
            // so invoke receives only the continuation.
            result = ((Function1) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 1)).invoke(completion);
        } catch (Throwable th) {
            // Returning here keeps completion from being resumed a second time by the code below.
            completion.resumeWith(kotlin.ResultKt.createFailure(th));
            return;
        }
        // A suspended coroutine resumes the completion itself later
        if (result != kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            completion.resumeWith(result);
        }
    }

    public static final <R, T> void startCoroutineUnsafe(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion) {
        Intrinsics.checkParameterIsNotNull(block, "$receiver");
        Intrinsics.checkParameterIsNotNull(completion, "completion");
        Object result;
        try {
            // The receiver goes first and the continuation last, matching the two-argument shape
            // checked just before.
            result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, completion);
        } catch (Throwable th) {
            completion.resumeWith(kotlin.ResultKt.createFailure(th));
            return;
        }
        if (result != kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            completion.resumeWith(result);
        }
    }
}
