/*
 * Stateless one-argument function, shared through INSTANCE, that maps a ServerHealth to its
 * connection count; getConnections is called without a null check, so the argument must not be
 * null.
 */
package com.ixmevo.eyesup.viewmodels;

import com.ixmevo.eyesup.models.ServerHealth;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ConnectionsMapper extends Lambda<Integer> implements Function1<ServerHealth, Integer> {
    public static final ConnectionsMapper INSTANCE = new ConnectionsMapper();

    ConnectionsMapper() {
        super(1);
    }

    @Override
    public final Integer invoke(ServerHealth it) {
        return it.getConnections();
    }
}
