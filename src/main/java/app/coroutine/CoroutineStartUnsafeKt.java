package app.coroutine;

import f.c.a.Continuation;
import f.f.a.Function1;
import f.f.a.Function2;
import f.f.b.Intrinsics;
import f.f.b.TypeIntrinsics;

public final class CoroutineStartUnsafeKt {
    /**
     * Runs block at once on the calling thread, with completion as its continuation, and reports
     * every outcome through completion.
     */
    public static final <T> void startCoroutineUnsafe(Function1<? super Continuation<? super T>, ? extends Object> block, Continuation<? super T> completion) {
        Intrinsics.b(block, "$receiver");
        Intrinsics.b(completion, "completion");
        Object result;
        try {
            result = ((Function1) TypeIntrinsics.b(block, 1)).invoke(completion);
        } catch (Throwable th) {
            completion.resumeWithException(th);
            return;
        }
        // A suspended coroutine resumes the completion itself later
        if (result != f.c.a.a.b_2.a()) {
            // A value returned directly completes the coroutine here, on the caller's thread.
            completion.resume((T) result);
        }
    }

    public static final <R, T> void startCoroutineUnsafe(Function2<? super R, ? super Continuation<? super T>, ? extends Object> block, R receiver, Continuation<? super T> completion) {
        Intrinsics.b(block, "$receiver");
        Intrinsics.b(completion, "completion");
        Object result;
        try {
            result = ((Function2) TypeIntrinsics.b(block, 2)).invoke(receiver, completion);
        } catch (Throwable th) {
            completion.resumeWithException(th);
            return;
        }
        if (result != f.c.a.a.b_2.a()) {
            completion.resume((T) result);
        }
    }
}
