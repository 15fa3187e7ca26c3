package com.ixmevo.eyesup.models.repository.data;

import com.ixmevo.eyesup.models.DataModel;

/**
 * Every count starts null, meaning no value has been set; only the id starts as an empty string.
 */
public class NotifsCount extends DataModel {

    private String _id;
    private Integer unreadConversationsCount = null;
    private Integer unreadGreetingsConversationsCount = null;
    private Integer unreadGroupConversationsCount = null;
    private Integer unreadNotificationsCount = null;
    private Integer unreadSingleConversationsCount = null;

    public NotifsCount() {
        this._id = "";
    }

    /**
     * Sums the single, group, greetings and notification counts, with null counted as 0.
     * unreadConversationsCount is not included. For example, single 2, group null, greetings 1 and
     * notifications 4 give 7. Plain int addition wraps past Integer.MAX_VALUE.
     */
    public final int getTotalAppBadgeCount() {
        int unreadSingleConversationsCount = 0 + (this.unreadSingleConversationsCount != null ? this.unreadSingleConversationsCount.intValue() : 0);
        int unreadGroupConversationsCount = unreadSingleConversationsCount + (this.unreadGroupConversationsCount != null ? this.unreadGroupConversationsCount.intValue() : 0);
        int unreadGreetingsConversationsCount = unreadGroupConversationsCount + (this.unreadGreetingsConversationsCount != null ? this.unreadGreetingsConversationsCount.intValue() : 0);
        return unreadGreetingsConversationsCount + (this.unreadNotificationsCount != null ? this.unreadNotificationsCount.intValue() : 0);
    }

    public final Integer getUnreadConversationsCount() {
        return this.unreadConversationsCount;
    }

    public final Integer getUnreadGreetingsConversationsCount() {
        return this.unreadGreetingsConversationsCount;
    }

    public final Integer getUnreadGroupConversationsCount() {
        return this.unreadGroupConversationsCount;
    }

    public final Integer getUnreadNotificationsCount() {
        return this.unreadNotificationsCount;
    }

    public final Integer getUnreadSingleConversationsCount() {
        return this.unreadSingleConversationsCount;
    }

    public final String get_id() {
        return this._id;
    }

    public final void setUnreadConversationsCount(Integer num) {
        this.unreadConversationsCount = num;
    }

    public final void setUnreadGreetingsConversationsCount(Integer num) {
        this.unreadGreetingsConversationsCount = num;
    }

    public final void setUnreadGroupConversationsCount(Integer num) {
        this.unreadGroupConversationsCount = num;
    }

    public final void setUnreadNotificationsCount(Integer num) {
        this.unreadNotificationsCount = num;
    }

    public final void setUnreadSingleConversationsCount(Integer num) {
        this.unreadSingleConversationsCount = num;
    }

    public final void set_id(String str) {
        this._id = str;
    }
}
