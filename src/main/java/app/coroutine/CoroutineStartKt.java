/*
 * Starts a suspending block as a new coroutine that runs through the dispatcher of the
 * completion's context. Both overloads build the coroutine without running it, wrap it with the
 * context's interceptor, then resume it with Unit so its body begins; the second overload also
 * passes a receiver as the block's first argument.
 */
package app.coroutine;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.DispatchedContinuationKt;

public final class CoroutineStartKt {
    public static final <T> void startCoroutine(Function1<? super Continuation<? super T>, ? extends Object> block, Continuation<? super T> completion) throws Throwable {
        Intrinsics.checkParameterIsNotNull(block, "$receiver");
        Intrinsics.checkParameterIsNotNull(completion, "completion");
        // intercepted lets resumeCancellableWith hand the first step to the context's dispatcher
        // instead of running it inline, and Unit is the start value every fresh coroutine expects.
        DispatchedContinuationKt.resumeCancellableWith(kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(kotlin.coroutines.intrinsics.IntrinsicsKt.createCoroutineUnintercepted(block, completion)), Unit.INSTANCE);
    }

    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion) {
        Intrinsics.checkParameterIsNotNull(block, "$receiver");
        Intrinsics.checkParameterIsNotNull(completion, "completion");
        DispatchedContinuationKt.resumeCancellableWith(kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(kotlin.coroutines.intrinsics.IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion)), Unit.INSTANCE);
    }
}
