/*
 * Exposes the average OS usage percentage of a ServerHealth, which may be null, as a function
 * value.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.ServerHealth

object OsUsageSelector : (ServerHealth) -> Double?
{
    override fun invoke(it: ServerHealth): Double?
    {
        return it.osAvgUsagePercentage
    }
}
