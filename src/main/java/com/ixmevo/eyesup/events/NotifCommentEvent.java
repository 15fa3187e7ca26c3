/*
 * Carries an optional Notification payload. Unlike the follow and mention events, it compares by
 * payload: equals, hashCode and toString all derive from that one field, so two events built from
 * equal notifications are interchangeable as keys.
 */
package com.ixmevo.eyesup.events;

import com.ixmevo.eyesup.models.data.Notification;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NotifCommentEvent {
    private final Notification payload;

    public NotifCommentEvent() {
        this(null, 1, null);
    }

    /**
     * Bridge for default arguments: when bit 0 of i is set, the payload falls back to null. The
     * no-arg constructor passes i = 1, which gives 1 & 1 = 1 and an empty event; with i = 0, the
     * given notification is kept.
     */
    public NotifCommentEvent(Notification notification, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? (Notification) null : notification);
    }

    public NotifCommentEvent(Notification payload) {
        this.payload = payload;
    }

    public final Notification getPayload() {
        return payload;
    }

    @Override
    public boolean equals(Object other) {
        // The same instance short-circuits to true; otherwise the other object must be a
        // NotifCommentEvent whose payload is equal, compared null-safely.
        if (this != other) {
            return (other instanceof NotifCommentEvent) && Intrinsics.areEqual(this.payload, ((NotifCommentEvent) other).payload);
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A null payload hashes to 0, which matches equals, since two null-payload events compare
        // equal.
        Notification notification = this.payload;
        if (notification != null) {
            return notification.hashCode();
        }
        return 0;
    }

    @Override
    public String toString() {
        return "NotifCommentEvent(payload=" + this.payload + ")";
    }
}
