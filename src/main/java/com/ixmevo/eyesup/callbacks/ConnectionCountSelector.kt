/*
 * Exposes the connection count of a ServerHealth, which may be null, as a (ServerHealth) -> Int?
 * function.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.ServerHealth

object ConnectionCountSelector : (ServerHealth) -> Int?
{
    override fun invoke(it: ServerHealth): Int?
    {
        return it.connections
    }

}
