/*
 * An RxJava error consumer that discards every Throwable it receives.
 */
package com.ixmevo.eyesup.callbacks

import io.reactivex.functions.Consumer

object ErrorIgnoringConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
