/*
 * Maps a ServerHealth to its connections value, which may be null.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.ServerHealth

object ServerConnectionsSelector : (ServerHealth) -> Int?{
    override fun invoke(p: ServerHealth): Int? {
        return p.connections
    }

}
