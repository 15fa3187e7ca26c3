// Stand-in for Anko's AsyncKt (not served): doAsync runs on a background executor, uiThread posts to the main looper.
@file:JvmName("AsyncKt")
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

typealias AsyncContext<T> = AnkoAsyncContext<T>

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private val backgroundExecutor = Executors.newCachedThreadPool()

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.myLooper() == Looper.getMainLooper()) f(ref) else mainHandler.post { f(ref) }
    return true
}

/**
 * With no handler, a failure is logged under the Anko tag, whereas Anko's default handler prints
 * the stack trace.
 */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = null, task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return backgroundExecutor.submit<Unit> {
        try { context.task() } catch (t: Throwable) {
            if (exceptionHandler != null) exceptionHandler(t) else android.util.Log.e("Anko", "doAsync task failed", t)
        }
    }
}

fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else mainHandler.post { f() }
}
