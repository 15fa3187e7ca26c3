/*
 * Plain data model for a chat conversation: its id, type, members, last message, per-participant
 * read flags and participant join history. The full constructor sets every field except
 * hideInviteButtons, and the two shorter constructors delegate to it with defaults. Equality and
 * hashing go by _id alone. getOtherUser(String) fills the otherUser cache on first use, and
 * isConversationValid reads that cache. conversationNotPassed compares a participant's join time
 * against the last message's creation time, both converted with DateUtil.toMillis.
 */
package com.ixmevo.eyesup.models.data;

import android.text.TextUtils;

import com.ixmevo.eyesup.models.DataModel;
import com.ixmevo.eyesup.utils.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class Conversation extends DataModel implements Serializable {

    /**
     * Values stored in type; isConversationValid treats group conversations differently from
     * single and greetings ones.
     */
    public static final int CONVERSATION_TYPE_SINGLE = 0;
    public static final int CONVERSATION_TYPE_GROUP = 1;
    public static final int CONVERSATION_TYPE_GREETINGS = 2;

    private String _id;
    private String name;
    private Integer type;
    private ArrayList<User> members;
    private String groupName;
    private String groupPreviewImageUrl;
    private String createdAt;
    private String updatedAt;
    private Boolean isOnline;
    private Boolean isDeleted;
    private LastMessage lastMessage;
    /**
     * Both shorter constructors start this as true, so a conversation built from only an id counts
     * as read.
     */
    private boolean hasRead;
    /**
     * Not a constructor parameter, so it starts false until setHideInviteButtons is called.
     */
    private boolean hideInviteButtons;
    private String localId;
    private boolean isMuted;
    private ArrayList<ReadStatus> readStatus;
    private ArrayList<ParticipantHistory> participantsHistory;
    /**
     * Cache for getOtherUser(String); once non-null it is returned as-is for every later argument.
     */
    private User otherUser;
    private Boolean isInvited;
    private User inviter;
    private boolean isOpen;

    public Conversation() {
        // Defaults: empty strings, type 0 (CONVERSATION_TYPE_SINGLE), flags false, hasRead true,
        // lists and users null.
        this("", "", 0, null, "", "", "", "", false, false, null, true, "", false, null, null, null, false, null, false);
    }

    /**
     * A conversation known only by its id, with the defaults of the no-argument constructor.
     */
    public Conversation(String pId) {
        this(pId, "", 0, null, "", "", "", "", false, false, null, true, "", false, null, null, null, false, null, false);
    }

    /**
     * Stores the given lists and users by reference, so later changes the caller makes to those
     * lists show through this object.
     */
    public Conversation(String pId, String pName, Integer pType, ArrayList<User> pMembers, String groupName, String groupPreviewImageUrl,
                 String pCreatedAt, String pUpdatedAt, Boolean pOnline, Boolean pDeleted, LastMessage pLastMessage, boolean pHasRead,
                 String pLocalId, boolean pIsMuted, ArrayList<ReadStatus> pReadStatus, ArrayList<ParticipantHistory> pParticipantsHistory,
                 User pOtherUser, Boolean pIsInvited, User pInviter, boolean pIsOpen) {

        _id = pId;
        name = pName;
        type = pType;
        members = pMembers;
        this.groupName = groupName;
        this.groupPreviewImageUrl = groupPreviewImageUrl;
        createdAt = pCreatedAt;
        updatedAt = pUpdatedAt;
        isOnline = pOnline;
        isDeleted = pDeleted;
        lastMessage = pLastMessage;
        hasRead = pHasRead;
        localId = pLocalId;
        isMuted = pIsMuted;
        readStatus = pReadStatus;
        participantsHistory = pParticipantsHistory;
        otherUser = pOtherUser;
        isInvited = pIsInvited;
        inviter = pInviter;
        isOpen = pIsOpen;
    }

    /**
     * Returns the hasRead flag of the last ReadStatus whose participant matches, because the loop
     * keeps going after a match; for A with entries [A:false, B:true, A:true] the result is true.
     * A null list or no match also gives true.
     */
    public final boolean checkUserHasRead(String pParticipantId) {
        boolean hasAllRead = true;
        if (readStatus != null) {
            for (ReadStatus obj : readStatus) {
                if (Objects.equals(obj.getParticipant(), pParticipantId) && obj != null) {
                    hasAllRead = obj.getHasRead();
                }
            }
        }
        return hasAllRead;
    }

    // True when the user joined no later than the last message was created and is still an active participant.
    public final boolean conversationNotPassed(String pUserId) {

        LastMessage message = this.lastMessage;
        // Finds the history entry equal to a probe built from the user id; which fields decide the
        // match follows ParticipantHistory.equals. A null history list gives -1, and the method
        // then returns false.
        int pariticipantHistoryIndex = participantsHistory != null
                ? participantsHistory.indexOf(new ParticipantHistory(pUserId, null, false, false, 14, null))
                : -1;

        boolean wasReceived = false;
        if (pariticipantHistoryIndex >= 0) {

            ParticipantHistory history = participantsHistory.get(pariticipantHistoryIndex);
            long participantJoinDate = DateUtil.toMillis(history != null ? history.getJoinDate() : null);
            long messageTime = DateUtil.toMillis(message != null ? message.getCreatedAt() : null);
            // A null last message gives false. Equal times count as received, so a join at 1000 ms
            // and a message at 1000 ms pass if the entry is active.
            wasReceived = message != null && participantJoinDate <= messageTime && participantsHistory.get(pariticipantHistoryIndex).isActive();
        }

        return wasReceived;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only to another Conversation with the same _id; two conversations whose ids are
        // both null are equal.
        return !(obj == null || !(obj instanceof Conversation) || !Objects.equals(_id, ((Conversation) obj)._id));
    }

    public final String getCreatedAt() {
        return createdAt;
    }

    public final String getGroupName() {
        return groupName;
    }

    public final String getGroupPreviewImageUrl() {
        return groupPreviewImageUrl;
    }

    public final boolean getHasRead() {
        return hasRead;
    }

    public final boolean getHideInviteButtons() {
        return hideInviteButtons;
    }

    public final User getInviter() {
        return inviter;
    }

    public final LastMessage getLastMessage() {
        return lastMessage;
    }

    public final String getLocalId() {
        return localId;
    }

    public final ArrayList<User> getMembers() {
        return members;
    }

    public final String getName() {
        return name;
    }

    public final User getOtherUser() {
        return otherUser;
    }

    // Caches and returns the first member whose id differs from the given user id.
    public final User getOtherUser(String pUserId) {

        // The search runs only while the cache is empty, so changing members afterwards does not
        // change the result unless setOtherUser resets it.
        if (otherUser == null) {

            // Null members count as an empty list, which leaves otherUser null.
            ArrayList<User> list = (members == null) ? (new ArrayList<User>()) : members;
            for (User obj : list) {
                // With members [U1, U2] and pUserId U1, U2 is cached; if every member has pUserId,
                // nothing is cached and null is returned.
                if (!Objects.equals(pUserId, obj.get_id())) {
                    otherUser = obj;
                    break;
                }
            }
        }
        return otherUser;
    }

    public final ArrayList<ParticipantHistory> getParticipantsHistory() {
        return participantsHistory;
    }

    public final ArrayList<ReadStatus> getReadStatus() {
        return readStatus;
    }

    public final Integer getType() {
        return type;
    }

    public final String getUpdatedAt() {
        return updatedAt;
    }

    public final String get_id() {
        return _id;
    }

    @Override
    public int hashCode() {
        // A null or empty id hashes to -1. Conversations with equal ids still hash alike, as
        // equals requires.
        return (TextUtils.isEmpty(_id)) ? -1 : _id.hashCode();
    }

    /**
     * Calls getOtherUser for every type, so even a group check fills the otherUser cache as a side
     * effect.
     */
    public final boolean isConversationValid(String pUserId) {
        User otherUser = getOtherUser(pUserId);
        // && binds tighter than ||, so a group only has to be not deleted (a null isDeleted fails
        // that test), while single and greetings need an available other user.
        return (type != null && type == CONVERSATION_TYPE_GROUP && Objects.equals(isDeleted, false))
                || ((type != null && type == CONVERSATION_TYPE_SINGLE)
                || (type != null && type == CONVERSATION_TYPE_GREETINGS))
                && otherUser != null && otherUser.isAvailable();
    }

    public final Boolean isDeleted() {
        return isDeleted;
    }

    public final Boolean isInvited() {
        return isInvited;
    }

    public final boolean isMuted() {
        return isMuted;
    }

    public final Boolean isOnline() {
        return isOnline;
    }

    public final boolean isOpen() {
        return isOpen;
    }

    public final void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Only affects validity for group conversations through isConversationValid.
     */
    public final void setDeleted(Boolean deleted) {
        isDeleted = deleted;
    }

    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public final void setGroupPreviewImageUrl(String groupPreviewImageUrl) {
        this.groupPreviewImageUrl = groupPreviewImageUrl;
    }

    public final void setHasRead(boolean hasRead) {
        this.hasRead = hasRead;
    }

    public final void setHideInviteButtons(boolean hideInviteButtons) {
        this.hideInviteButtons = hideInviteButtons;
    }

    public final void setInvited(Boolean invited) {
        isInvited = invited;
    }

    public final void setInviter(User inviter) {
        this.inviter = inviter;
    }

    /**
     * conversationNotPassed reads this message's creation time.
     */
    public final void setLastMessage(LastMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public final void setLocalId(String localId) {
        this.localId = localId;
    }

    /**
     * Does not clear a cached otherUser, so getOtherUser(String) keeps returning the earlier
     * choice.
     */
    public final void setMembers(ArrayList<User> members) {
        this.members = members;
    }

    public final void setMuted(boolean muted) {
        isMuted = muted;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setOnline(Boolean online) {
        isOnline = online;
    }

    public final void setOpen(boolean open) {
        isOpen = open;
    }

    /**
     * Passing null here lets the next getOtherUser(String) call search members again.
     */
    public final void setOtherUser(User otherUser) {
        this.otherUser = otherUser;
    }

    /**
     * Replaces the list that conversationNotPassed searches by index.
     */
    public final void setParticipantsHistory(ArrayList<ParticipantHistory> participantsHistory) {
        this.participantsHistory = participantsHistory;
    }

    public final void setReadStatus(ArrayList<ReadStatus> readStatus) {
        this.readStatus = readStatus;
    }

    public final void setType(Integer type) {
        this.type = type;
    }

    public final void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public final void set_id(String _id) {
        this._id = _id;
    }
}
