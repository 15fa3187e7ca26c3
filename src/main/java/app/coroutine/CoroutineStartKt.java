package app.coroutine;

import f.Unit;
import f.c.a.Continuation;
import f.f.a.Function1;
import f.f.a.Function2;
import f.f.b.Intrinsics;

import g.a.a.ai;

public final class CoroutineStartKt {
    /**
     * Starts block with completion as its continuation. The overload with a receiver passes
     * receiver to block ahead of completion.
     */
    public static final <T> void startCoroutine(Function1<? super Continuation<? super T>, ? extends Object> block, Continuation<? super T> completion) throws Throwable {
        Intrinsics.b(block, "$receiver");
        Intrinsics.b(completion, "completion");
        ai.a(f.c.a.a.b_2.a(block, completion), Unit.a);
    }

    public static final <R, T> void startCoroutine(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion) {
        Intrinsics.b(block, "$receiver");
        Intrinsics.b(completion, "completion");
        ai.a(f.c.a.a.b_2.a(block, receiver, completion), Unit.a);
    }
}
