/*
 * Stateless one-argument predicate, shared through INSTANCE, that is true when a ServerHealth
 * carries an average OS usage percentage. invoke boxes the result of hasOsAvgUsage, so it can
 * filter out entries whose value is null.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.models.ServerHealth;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class OsUsagePresentPredicate extends Lambda<Boolean> implements Function1<ServerHealth, Boolean> {
    public static final OsUsagePresentPredicate INSTANCE = new OsUsagePresentPredicate();

    OsUsagePresentPredicate() {
        super(1);
    }

    @Override
    public Boolean invoke(ServerHealth it) {
        return hasOsAvgUsage(it);
    }

    public final boolean hasOsAvgUsage(ServerHealth it) {
        return it.getOsAvgUsagePercentage() != null;
    }
}
