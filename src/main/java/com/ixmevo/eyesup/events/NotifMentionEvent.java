/*
 * Carries an optional Notification payload. The no-arg constructor leaves it null by way of the
 * bridge constructor below.
 */
package com.ixmevo.eyesup.events;

import com.ixmevo.eyesup.models.data.Notification;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NotifMentionEvent {
    private final Notification payload;

    public NotifMentionEvent() {
        this(null, 1, null);
    }

    /**
     * When bit 0 of i is set, the notification argument is discarded in favour of null; the no-arg
     * constructor passes i = 1.
     */
    public NotifMentionEvent(Notification notification, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? (Notification) null : notification);
    }

    public NotifMentionEvent(Notification payload) {
        this.payload = payload;
    }

    public final Notification getPayload() {
        return payload;
    }
}
