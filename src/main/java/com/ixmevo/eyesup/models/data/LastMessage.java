/*
 * Carries the fields of a conversation's newest message, with getters and a few setters, and turns
 * back into a Message through toMessage. An instance is built either empty, with an empty mention
 * list and blank timestamps, or field by field through the long constructor. Either way createdAt
 * and updatedAt change only through their setters. toMessage relies on MessageSender.toUser and on
 * the argument order of Message's constructor, so a change to either shape means updating that
 * call.
 */
package com.ixmevo.eyesup.models.data;

import com.ixmevo.eyesup.models.DataModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * The last message of a conversation, as the server sends it inside a conversation and as
 * Message.toLastMessage copies it. The sender is a MessageSender rather than a full User.
 */
public class LastMessage extends DataModel implements Serializable {

    private String _id;
    private Integer type;
    private Integer audioDuration;
    private Integer videoDuration;
    private Boolean isSecret;
    private String attachmentUrl;
    private User contact;
    private MessageSender sender;
    private String text;
    private String textClean;
    private String thumbnailUrl;
    /**
     * The boxed fields (type, the durations, isSecret, width, height) can be null for "not sent".
     * The primitive ones (isDeleted, deliveryStatus, index, progress) fall back to false or 0
     * instead.
     */
    private boolean isDeleted;
    private String conversationId;
    private String localId;
    private String senderId;
    private int deliveryStatus;
    private String postId;
    private Conversation conversation;
    private int index;
    private ArrayList<User> mentionUsers;
    private Integer width;
    private Integer height;
    private User member;
    private String localCreatedAt;
    private int progress;
    /**
     * createdAt and updatedAt start as "" rather than null, and neither constructor sets them, so
     * toMessage passes "" on when no setter was called.
     */
    private String createdAt = "";
    private String updatedAt = "";

    /**
     * Every other field stays null, 0 or false. Only the mention list is created, so
     * getMentionUsers returns an empty list rather than null.
     */
    public LastMessage() {
        this.mentionUsers = new ArrayList<>();
    }

    /**
     * Stores each argument as given with no null checks. A null mentionUsers is kept here and only
     * replaced by an empty list inside toMessage.
     */
    public LastMessage(String id, Integer type, Integer audioDuration, Integer videoDuration, Boolean isSecret, String attachmentUrl, User contact, MessageSender sender, String text, String textClean, String thumbnailUrl, boolean isDeleted, String conversationId, String localId, String senderId, int deliveryStatus, String postId, Conversation conversation, int index, ArrayList<User> mentionUsers, Integer width, Integer height, User member, String localCreatedAt, int progress) {
        this._id = id;
        this.type = type;
        this.audioDuration = audioDuration;
        this.videoDuration = videoDuration;
        this.isSecret = isSecret;
        this.attachmentUrl = attachmentUrl;
        this.contact = contact;
        this.sender = sender;
        this.text = text;
        this.textClean = textClean;
        this.thumbnailUrl = thumbnailUrl;
        this.isDeleted = isDeleted;
        this.conversationId = conversationId;
        this.localId = localId;
        this.senderId = senderId;
        this.deliveryStatus = deliveryStatus;
        this.postId = postId;
        this.conversation = conversation;
        this.index = index;
        this.mentionUsers = mentionUsers;
        this.width = width;
        this.height = height;
        this.member = member;
        this.localCreatedAt = localCreatedAt;
        this.progress = progress;
    }

    /**
     * The full Message this one was copied from, as far as it carries it: the sender goes back
     * through MessageSender.toUser, and the timestamps are set afterwards as toLastMessage does.
     */
    public final Message toMessage() {
        // The sender is turned back into a User only when present. A null mention list becomes
        // empty and a null localCreatedAt becomes "". The positions LastMessage has no field for
        // are filled with null, 0L, "" or false.
        Message message = new Message(_id, type, audioDuration, videoDuration, isSecret, attachmentUrl, contact,
                sender != null ? sender.toUser() : null, text, textClean, thumbnailUrl, isDeleted, null,
                conversationId, localId, senderId, deliveryStatus, postId, conversation, index,
                mentionUsers != null ? mentionUsers : new ArrayList<User>(), width, height, member, 0L, 0L, "",
                (Date) null, false, false, localCreatedAt != null ? localCreatedAt : "", null, null, null, null,
                progress, null);
        // The constructor call above carries no timestamps. Without these two setters the Message
        // would lose createdAt and updatedAt.
        message.setCreatedAt(createdAt);
        message.setUpdatedAt(updatedAt);
        return message;
    }

    /**
     * Each accessor is final. Only _id, type, sender, text, textClean, isDeleted, createdAt and
     * updatedAt can change after construction.
     */
    public final String get_id() { return _id; }
    public final void set_id(String _id) { this._id = _id; }
    public final Integer getType() { return type; }
    public final void setType(Integer type) { this.type = type; }
    public final Integer getAudioDuration() { return audioDuration; }
    public final Integer getVideoDuration() { return videoDuration; }
    /**
     * Boxed, so it may return null. A caller that unboxes it must check for null first.
     */
    public final Boolean isSecret() { return isSecret; }
    public final String getAttachmentUrl() { return attachmentUrl; }
    public final User getContact() { return contact; }
    public final MessageSender getSender() { return sender; }
    public final void setSender(MessageSender sender) { this.sender = sender; }
    public final String getText() { return text; }
    public final void setText(String text) { this.text = text; }
    public final String getTextClean() { return textClean; }
    public final void setTextClean(String textClean) { this.textClean = textClean; }
    public final String getThumbnailUrl() { return thumbnailUrl; }
    public final boolean isDeleted() { return isDeleted; }
    public final void setDeleted(boolean deleted) { this.isDeleted = deleted; }
    public final String getConversationId() { return conversationId; }
    public final String getLocalId() { return localId; }
    public final String getSenderId() { return senderId; }
    public final int getDeliveryStatus() { return deliveryStatus; }
    public final String getPostId() { return postId; }
    public final Conversation getConversation() { return conversation; }
    public final int getIndex() { return index; }
    /**
     * Returns the stored list itself, which may be null when the long constructor was given null.
     */
    public final ArrayList<User> getMentionUsers() { return mentionUsers; }
    public final Integer getWidth() { return width; }
    public final Integer getHeight() { return height; }
    public final User getMember() { return member; }
    public final String getLocalCreatedAt() { return localCreatedAt; }
    public final int getProgress() { return progress; }
    public final String getCreatedAt() { return createdAt; }
    public final void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
    public final String getUpdatedAt() { return updatedAt; }
    public final void setUpdatedAt(String updatedAt) { this.updatedAt = updatedAt; }
}
