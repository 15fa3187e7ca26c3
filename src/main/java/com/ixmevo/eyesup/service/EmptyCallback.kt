/*
 * Socket acknowledgement callback that accepts any arguments and does nothing with them.
 */
package com.ixmevo.eyesup.service

internal object EmptyCallback : io.socket.client.Ack {
    override fun call(vararg args: Any?) {

    }
}
