/*
 * Holds one group invitation as read from the server. Only member can be replaced through a
 * setter; the other fields have getters alone, and no constructor here sets them.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

import java.io.Serializable;

/**
 * A pending invitation to a group conversation: who is invited (member) and by whom (inviter).
 */
public class GroupInvitation extends DataModel implements Serializable {
    private String _id;
    private User member;
    private User inviter;
    private String conversationId;
    private String createdAt;

    public String get_id() {
        return _id;
    }

    public User getMember() {
        return member;
    }

    /**
     * Swaps the invited user in place and leaves the inviter, conversation and creation time as
     * they were.
     */
    public void setMember(User member) {
        this.member = member;
    }

    public User getInviter() {
        return inviter;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
