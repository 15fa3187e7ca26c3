/*
 * Lets a ServerHealth-to-Double function parameter take the OS average usage percentage.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.ServerHealth

object OsUsageMapper : (ServerHealth) -> Double {
    override fun invoke(health: ServerHealth): Double {
        return health.osAvgUsagePercentage
    }
}
