// Stand-in for Anko's sdk25 coroutines listeners (not served): onClick / onTouch run the handler in a coroutine on the main thread.
@file:JvmName("Sdk25CoroutinesListenersWithCoroutinesKt")
package org.jetbrains.anko.sdk25.coroutines

import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

fun View.onClick(context: CoroutineContext = Dispatchers.Main, handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v -> GlobalScope.launch(context) { handler(v) } }
}

fun View.onTouch(context: CoroutineContext = Dispatchers.Main, returnValue: Boolean = false,
                 handler: suspend CoroutineScope.(v: View, event: MotionEvent) -> Unit) {
    setOnTouchListener { v, event -> GlobalScope.launch(context) { handler(v, event) }; returnValue }
}
