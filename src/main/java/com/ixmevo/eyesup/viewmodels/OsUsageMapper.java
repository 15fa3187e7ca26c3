/*
 * Stateless one-argument function, shared through INSTANCE, that returns a ServerHealth's average
 * OS usage percentage as a boxed Double that may be null.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.models.ServerHealth;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class OsUsageMapper extends Lambda<Double> implements Function1<ServerHealth, Double> {
    public static final OsUsageMapper INSTANCE = new OsUsageMapper();

    OsUsageMapper() {
        super(1);
    }

    @Override
    public final Double invoke(ServerHealth it) {
        return it.getOsAvgUsagePercentage();
    }
}
