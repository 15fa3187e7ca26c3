package com.ixmevo.eyesup.service

/**
 * Does nothing with the arguments it receives; used where a callback is required.
 */
internal object EmptyCallback : d.e.b.a_2 {
    override fun a(args: Array<Any?>) {

    }
}
