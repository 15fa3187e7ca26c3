/*
 * Message holds one chat message: its kind (a MESSAGE_TYPE_* code), its delivery state (a
 * MESSAGE_STATUS_* code), media and attachment data, sender and mentions, timestamps and rich-link
 * preview fields. The no-argument and (id, type) constructors go through the bit-mask constructor,
 * which swaps masked arguments for defaults and then calls the full constructor that assigns every
 * field. equals treats two objects as the same message when their server ids match, their local
 * ids match, or one's local id equals the other's server id. toLastMessage copies a subset of the
 * fields into a LastMessage.
 */
package com.ixmevo.eyesup.models.data;

import android.text.TextUtils;

import com.ixmevo.eyesup.models.DataModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Message extends DataModel implements Serializable {

	/**
	 * Codes stored in type. isMesssageFromCallOrAdmin tests for three of them: 5, 7 and 8.
	 */
	public static final int MESSAGE_TYPE_TEXT = 0;
	public static final int MESSAGE_TYPE_QUICK_AUDIO = 1;
	public static final int MESSAGE_TYPE_PHOTO = 2;
	public static final int MESSAGE_TYPE_VIDEO = 3;
	public static final int MESSAGE_TYPE_CONTACT = 4;
	public static final int MESSAGE_TYPE_ADMIN = 5;
	public static final int MESSAGE_TYPE_POST = 6;
	public static final int MESSAGE_TYPE_CALL_ENDED = 7;
	public static final int MESSAGE_TYPE_MISSED_CALL = 8;
	public static final int MESSAGE_TYPE_SCREENSHOT = 9;
	public static final int MESSAGE_TYPE_ADMIN_FOR_FOLLOWING = 10;

	/**
	 * Codes stored in deliveryStatus. Only -1 is negative, and isMessageSentOrReceive accepts just
	 * 0 and 1.
	 */
	public static final int MESSAGE_STATUS_SENDING = -1;
	public static final int MESSAGE_STATUS_SENT = 0;
	public static final int MESSAGE_STATUS_RECEIVED = 1;
	public static final int MESSAGE_STATUS_UNSENT = 2;
	public static final int MESSAGE_STATUS_COMPRESS_FAILED = 3;
	public static final int MESSAGE_STATUS_COMPRESS_CANCELLED = 4;

	/**
	 * Holds no members and is built with a null marker through the public Companion constructor.
	 */
	public static final Companion Companion = new Companion(null);

	/**
	 * createdAt and updatedAt start as "". The full constructor sets them to "" again, so only
	 * their setters change them; toLastMessage copies both across.
	 */
	private String createdAt = "";

	private int index;

	private String updatedAt = "";

	/**
	 * transient, so Java serialization skips it. No getter reads it: getUnmanagedMentionedUsers
	 * builds its result from mentionUsers.
	 */
	private transient ArrayList<User> unmanagedMentionedUsers = new ArrayList<>();

	/**
	 * Server id. equals counts it only when non-empty, and setId and set_id both write it.
	 */
	private String _id;

	private Integer type;

	private Integer audioDuration;

	private Integer videoDuration;

	private Boolean isSecret;

	private String attachmentUrl;

	private User contact;

	private User sender;

	private String text;

	private String textClean;

	private String thumbnailUrl;

	private boolean isDeleted;

	private Post post;

	private String conversationId;

	/**
	 * Compared against both localId and _id of the other message in equals.
	 */
	private String localId;

	private String senderId;

	/**
	 * One of the MESSAGE_STATUS_* codes. Through the no-argument constructor it defaults to 0
	 * (MESSAGE_STATUS_SENT), not to -1.
	 */
	private int deliveryStatus;

	private String postId;

	private Conversation conversation;

	private Integer width;

	private Integer height;

	private User member;

	private long nowTime;
	/**
	 * The constructor and setMentionUsers reject null, and setUnmanagedMentionedUsers always
	 * stores a new list, so those paths leave it non-null.
	 */
	private ArrayList<User> mentionUsers;

	private long createdAtLong;

	private String createdAtFormattedToDate;

	private Date newDate;

	private boolean isFromToday;

	private boolean showStatusIcon;

	private String localCreatedAt;

	private String richLinkTitle;

	private String richLinkImageUrl;

	private String richLinkFinalUrl;

	private String richLinkDescription;

	private int progress;

	private String participantId;

	/**
	 * Mask -1 sets all 32 bits of the first mask and 31 (0x1F) sets all five bits of the second,
	 * so every argument takes its default. For example, id becomes "", type 0, mentionUsers a
	 * fresh empty list, and the rich-link fields null.
	 */
	public Message() {
		this(null, null, null, null, null, null, null, null, null, null, null, false, null, null, null, null, 0, null, null, 0, null, null, null, null, 0, 0, null, null, false, false, null, null, null, null, null, 0, null, -1, 31, null);
	}

	/**
	 * A message with only its id and type; mask -4 leaves the first two arguments as given and
	 * every other argument takes its default.
	 */
	public Message(String id, Integer type) {
		this(id, type, null, null, null, null, null, null, null, null, null, false, null, null, null, null, 0, null, null, 0, null, null, null, null, 0, 0, null, null, false, false, null, null, null, null, null, 0, null, -4, 31, null);
	}

	/**
	 * Throws if mentionUsers, createdAtFormattedToDate or localCreatedAt is null. createdAt,
	 * updatedAt and unmanagedMentionedUsers are not parameters and are reset after the
	 * assignments.
	 */
	public Message(String id, Integer type, Integer audioDuration, Integer videoDuration, Boolean isSecret, String attachmentUrl, User contact, User sender, String text, String textClean, String thumbnailUrl, boolean isDeleted, Post post, String conversationId, String localId, String senderId, int deliveryStatus, String postId, Conversation conversation, int index, ArrayList<User> mentionUsers, Integer width, Integer height, User member, long nowTime, long createdAtLong, String createdAtFormattedToDate, Date newDate, boolean isFromToday, boolean showStatusIcon, String localCreatedAt, String richLinkTitle, String richLinkImageUrl, String richLinkFinalUrl, String richLinkDescription, int progress, String participantId) {
		Intrinsics.checkParameterIsNotNull(mentionUsers, "mentionUsers");
		Intrinsics.checkParameterIsNotNull(createdAtFormattedToDate, "createdAtFormattedToDate");
		Intrinsics.checkParameterIsNotNull(localCreatedAt, "localCreatedAt");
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
		this.post = post;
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
		this.nowTime = nowTime;
		this.createdAtLong = createdAtLong;
		this.createdAtFormattedToDate = createdAtFormattedToDate;
		this.newDate = newDate;
		this.isFromToday = isFromToday;
		this.showStatusIcon = showStatusIcon;
		this.localCreatedAt = localCreatedAt;
		this.richLinkTitle = richLinkTitle;
		this.richLinkImageUrl = richLinkImageUrl;
		this.richLinkFinalUrl = richLinkFinalUrl;
		this.richLinkDescription = richLinkDescription;
		this.progress = progress;
		this.participantId = participantId;
		this.createdAt = "";
		this.updatedAt = "";
		this.unmanagedMentionedUsers = new ArrayList<>();
	}

	// Each set bit in the two masks replaces the matching argument with its default value.
	public Message(String id, Integer type, Integer audioDuration, Integer videoDuration, Boolean isSecret, String attachmentUrl, User contact, User sender, String text, String textClean, String thumbnailUrl, boolean isDeleted, Post post, String conversationId, String localId, String senderId, int deliveryStatus, String postId, Conversation conversation, int index, ArrayList mentionUsers, Integer width, Integer height, User member, long nowTime, long createdAtLong, String createdAtFormattedToDate, Date newDate, boolean isFromToday, boolean showStatusIcon, String localCreatedAt, String richLinkTitle, String richLinkImageUrl, String richLinkFinalUrl, String richLinkDescription, int progress, String participantId, int defaultMask, int defaultMask2, DefaultConstructorMarker marker) {
		// Bits 0 to 31 of defaultMask map to the first 32 arguments in order, and bits 0 to 4 of
		// defaultMask2 map to the last five. Most strings default to "", while the four rich-link
		// strings and participantId default to null. Bit 0x100000 supplies a new list, so a caller
		// passing null for mentionUsers with that bit set still passes the non-null check. The
		// createdAtLong test is written with == 0, but a set bit still gives 0L.
		this((defaultMask & 1) != 0 ? "" : id,
				(defaultMask & 2) != 0 ? Integer.valueOf(0) : type,
				(defaultMask & 4) != 0 ? Integer.valueOf(0) : audioDuration,
				(defaultMask & 8) != 0 ? Integer.valueOf(0) : videoDuration,
				(defaultMask & 0x10) != 0 ? Boolean.valueOf(false) : isSecret,
				(defaultMask & 0x20) != 0 ? "" : attachmentUrl,
				(defaultMask & 0x40) != 0 ? null : contact,
				(defaultMask & 0x80) != 0 ? null : sender,
				(defaultMask & 0x100) != 0 ? "" : text,
				(defaultMask & 0x200) != 0 ? "" : textClean,
				(defaultMask & 0x400) != 0 ? "" : thumbnailUrl,
				(defaultMask & 0x800) != 0 ? false : isDeleted,
				(defaultMask & 0x1000) != 0 ? null : post,
				(defaultMask & 0x2000) != 0 ? "" : conversationId,
				(defaultMask & 0x4000) != 0 ? "" : localId,
				(defaultMask & 0x8000) != 0 ? "" : senderId,
				(defaultMask & 0x10000) != 0 ? 0 : deliveryStatus,
				(defaultMask & 0x20000) != 0 ? "" : postId,
				(defaultMask & 0x40000) != 0 ? null : conversation,
				(defaultMask & 0x80000) != 0 ? 0 : index,
				(defaultMask & 0x100000) != 0 ? new ArrayList() : mentionUsers,
				(defaultMask & 0x200000) != 0 ? null : width,
				(defaultMask & 0x400000) != 0 ? null : height,
				(defaultMask & 0x800000) != 0 ? null : member,
				(defaultMask & 0x1000000) != 0 ? 0L : nowTime,
				(defaultMask & 0x2000000) == 0 ? createdAtLong : 0L,
				(defaultMask & 0x4000000) != 0 ? "" : createdAtFormattedToDate,
				(defaultMask & 0x8000000) != 0 ? null : newDate,
				(defaultMask & 0x10000000) != 0 ? false : isFromToday,
				(defaultMask & 0x20000000) != 0 ? false : showStatusIcon,
				(defaultMask & 0x40000000) != 0 ? "" : localCreatedAt,
				(defaultMask & 0x80000000) != 0 ? null : richLinkTitle,
				(defaultMask2 & 1) != 0 ? null : richLinkImageUrl,
				(defaultMask2 & 2) != 0 ? null : richLinkFinalUrl,
				(defaultMask2 & 4) != 0 ? null : richLinkDescription,
				(defaultMask2 & 8) != 0 ? 0 : progress,
				(defaultMask2 & 0x10) != 0 ? null : participantId);
	}

	// Messages match by server id, by local id, or by one's local id equal to the other's server id.
	@Override
	public boolean equals(Object obj) {
		// The same instance is equal to itself without any id checks.
		if(obj == this)
			return true;
		if(obj == null || !(obj instanceof Message))
			return false;

		// Server ids count only when non-empty, so two messages with null ids, or two with the
		// default "" id, don't match here.
		if(!TextUtils.isEmpty(this._id) && Intrinsics.areEqual(this._id, ((Message)obj)._id))
			return true;

		// The local ids are compared only when at least one side is non-empty. Two null or two ""
		// local ids therefore don't match, but "a1" against "a1" does.
		if(!TextUtils.isEmpty(this.localId) || !TextUtils.isEmpty(((Message)obj).localId)) {
			if(Intrinsics.areEqual(this.localId, ((Message)obj).localId))
				return true;
		}
		// This and the last step pair one message's local id with the other's server id, in both
		// directions. Each needs a non-empty id, so an empty or null local id on one side and an
		// empty or null server id on the other don't match.
		if(!TextUtils.isEmpty(this._id) && Intrinsics.areEqual(((Message)obj).localId, this._id))
			return true;

		// Last direction: this message's non-empty local id equal to the other's server id. For
		// example, a local copy with localId "x" matches a server copy with _id "x".
		return !TextUtils.isEmpty(this.localId) && Intrinsics.areEqual(this.localId, ((Message)obj)._id);
	}

	public final String getAttachmentUrl() {
		return this.attachmentUrl;
	}

	public final Integer getAudioDuration() {
		return this.audioDuration;
	}

	/**
	 * A null audioDuration yields 0, so callers get a plain int and never a null unbox.
	 */
	public final int getAudioDurationMessage() {
		Integer integer = this.audioDuration == null ? 0 : this.audioDuration;
		return integer;
	}

	public final User getContact() {
		return this.contact;
	}

	public final Conversation getConversation() {
		return this.conversation;
	}

	public final String getConversationId() {
		return this.conversationId;
	}

	public final String getCreatedAt() {
		return this.createdAt;
	}

	public final String getCreatedAtFormattedToDate() {
		return this.createdAtFormattedToDate;
	}

	public final long getCreatedAtLong() {
		return this.createdAtLong;
	}

	public final int getDeliveryStatus() {
		return this.deliveryStatus;
	}

	public final Integer getHeight() {
		return this.height;
	}

	public final String getId() {
		return this._id;
	}

	public final int getIndex() {
		return this.index;
	}

	public final String getLocalCreatedAt() {
		return this.localCreatedAt;
	}

	public final String getLocalId() {
		return this.localId;
	}

	public final User getMember() {
		return this.member;
	}

	public final ArrayList<User> getMentionUsers() {
		return this.mentionUsers;
	}

	public final Date getNewDate() {
		return this.newDate;
	}

	public final long getNowTime() {
		return this.nowTime;
	}

	public final String getParticipantId() {
		return this.participantId;
	}

	public final Post getPost() {
		return this.post;
	}

	public final String getPostId() {
		return this.postId;
	}

	public final int getProgress() {
		return this.progress;
	}

	public final String getRichLinkDescription() {
		return this.richLinkDescription;
	}

	public final String getRichLinkFinalUrl() {
		return this.richLinkFinalUrl;
	}

	public final String getRichLinkImageUrl() {
		return this.richLinkImageUrl;
	}

	public final String getRichLinkTitle() {
		return this.richLinkTitle;
	}

	public final User getSender() {
		return this.sender;
	}

	public final String getSenderId() {
		return this.senderId;
	}

	public final boolean getShowStatusIcon() {
		return this.showStatusIcon;
	}

	public final String getText() {
		return this.text;
	}

	public final String getTextClean() {
		return this.textClean;
	}

	public final String getThumbnailUrl() {
		return this.thumbnailUrl;
	}

	public final Integer getType() {
		return this.type;
	}

	/**
	 * Returns a fresh copy of mentionUsers on every call, so adding to or removing from the result
	 * leaves this message's list unchanged.
	 */
	public final ArrayList<User> getUnmanagedMentionedUsers() {
		ArrayList<User> mentionUsers = new ArrayList<>();
		for(User user: this.mentionUsers) {
			mentionUsers.add(user);
		}
		return mentionUsers;
	}

	public final String getUpdatedAt() {
		return this.updatedAt;
	}

	public final Integer getVideoDuration() {
		return this.videoDuration;
	}

	public final Integer getWidth() {
		return this.width;
	}

	public final String get_id() {
		return this._id;
	}

	public final boolean isDeleted() {
		return this.isDeleted;
	}

	public final boolean isFromToday() {
		return this.isFromToday;
	}

	/**
	 * True only for 0 (MESSAGE_STATUS_SENT) and 1 (MESSAGE_STATUS_RECEIVED). Sending, unsent and
	 * the compress failure codes all give false.
	 */
	public final boolean isMessageSentOrReceive() {
		return this.deliveryStatus == 0 || this.deliveryStatus == 1;
	}

	public final boolean isMesssageFromCallOrAdmin() {
		Integer temp = this.type;
		// True when type is 7 (call ended), 8 (missed call) or 5 (admin). A null type gives false,
		// and 10 (MESSAGE_TYPE_ADMIN_FOR_FOLLOWING) is not included.
		if((temp != null && ((Integer)this.type).intValue() == 7) || ((temp != null && ((Integer)this.type).intValue() == 8) || (temp != null && ((Integer)this.type).intValue() == 5)))
			return true;
		return false;
	}

	public final Boolean isSecret() {
		return this.isSecret;
	}

	public final void setAttachmentUrl(String attachmentUrl) {
		this.attachmentUrl = attachmentUrl;
	}

	public final void setAudioDuration(Integer audioDuration) {
		this.audioDuration = audioDuration;
	}

	public final void setContact(User contact) {
		this.contact = contact;
	}

	public final void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public final void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public final void setCreatedAt(String createdAt) {
		// Throws on null, unlike setUpdatedAt, which accepts null.
		Intrinsics.checkParameterIsNotNull(createdAt, "<set-?>");
		this.createdAt = createdAt;
	}

	public final void setCreatedAtFormattedToDate(String createdAtFormattedToDate) {
		Intrinsics.checkParameterIsNotNull(createdAtFormattedToDate, "<set-?>");
		this.createdAtFormattedToDate = createdAtFormattedToDate;
	}

	public final void setCreatedAtLong(long createdAtLong) {
		this.createdAtLong = createdAtLong;
	}

	public final void setDeleted(boolean deleted) {
		this.isDeleted = deleted;
	}

	public final void setDeliveryStatus(int deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}

	public final void setFromToday(boolean fromToday) {
		this.isFromToday = fromToday;
	}

	public final void setHeight(Integer height) {
		this.height = height;
	}

	/**
	 * Throws on null. set_id writes the same field without that check.
	 */
	public final void setId(String id) {
		Intrinsics.checkParameterIsNotNull(id, "id");
		this._id = id;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final void setLocalCreatedAt(String localCreatedAt) {
		Intrinsics.checkParameterIsNotNull(localCreatedAt, "<set-?>");
		this.localCreatedAt = localCreatedAt;
	}

	public final void setLocalId(String localId) {
		this.localId = localId;
	}

	public final void setMember(User member) {
		this.member = member;
	}

	/**
	 * Stores the given list itself rather than a copy, so later changes the caller makes to that
	 * list show up in this message.
	 */
	public final void setMentionUsers(ArrayList<User> mentionUsers) {
		Intrinsics.checkParameterIsNotNull(mentionUsers, "<set-?>");
		this.mentionUsers = mentionUsers;
	}

	public final void setNewDate(Date newDate) {
		this.newDate = newDate;
	}

	public final void setNowTime(long nowTime) {
		this.nowTime = nowTime;
	}

	public final void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

	public final void setPost(Post post) {
		this.post = post;
	}

	public final void setPostId(String postId) {
		this.postId = postId;
	}

	public final void setProgress(int progress) {
		this.progress = progress;
	}

	public final void setRichLinkDescription(String richLinkDescription) {
		this.richLinkDescription = richLinkDescription;
	}

	public final void setRichLinkFinalUrl(String richLinkFinalUrl) {
		this.richLinkFinalUrl = richLinkFinalUrl;
	}

	public final void setRichLinkImageUrl(String richLinkImageUrl) {
		this.richLinkImageUrl = richLinkImageUrl;
	}

	public final void setRichLinkTitle(String richLinkTitle) {
		this.richLinkTitle = richLinkTitle;
	}

	public final void setSecret(Boolean secret) {
		this.isSecret = secret;
	}

	public final void setSender(User sender) {
		this.sender = sender;
	}

	public final void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	public final void setShowStatusIcon(boolean showStatusIcon) {
		this.showStatusIcon = showStatusIcon;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final void setTextClean(String textClean) {
		this.textClean = textClean;
	}

	public final void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public final void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Keeps value in the transient field and rebuilds mentionUsers as a new list holding the same
	 * users. A null value leaves mentionUsers empty rather than null, so
	 * getUnmanagedMentionedUsers can still iterate it.
	 */
	public final void setUnmanagedMentionedUsers(ArrayList<User> value) {
		this.unmanagedMentionedUsers = value;
		mentionUsers = new ArrayList<>();
		if(value != null) {
			for(User user: value) {
				mentionUsers.add(user);
			}
		}
	}

	public final void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public final void setVideoDuration(Integer videoDuration) {
		this.videoDuration = videoDuration;
	}

	public final void setWidth(Integer width) {
		this.width = width;
	}

	public final void set_id(String id) {
		this._id = id;
	}

	/**
	 * Copies this message's fields into a new LastMessage. The sender passes through
	 * toMessageSender, and a null sender becomes null. post, nowTime, createdAtLong,
	 * createdAtFormattedToDate, newDate, the rich-link fields and participantId are not passed.
	 */
	public final LastMessage toLastMessage() {
		// The mentionUsers list object itself is passed, not a copy made here.
		LastMessage message = new LastMessage(this._id, this.type, this.audioDuration, this.videoDuration, this.isSecret, this.attachmentUrl, this.contact, (sender != null) ? sender.toMessageSender() : null, this.text, this.textClean, this.thumbnailUrl, this.isDeleted, this.conversationId, this.localId, this.senderId, this.deliveryStatus, this.postId, this.conversation, this.index, this.mentionUsers, this.width, this.height, this.member, this.localCreatedAt, this.progress);
		// createdAt and updatedAt are not constructor arguments of LastMessage, so they are set
		// after it is built.
		message.setCreatedAt(this.createdAt);
		message.setUpdatedAt(this.updatedAt);
		return message;
	}

	/**
	 * Has no fields or methods of its own. Its only job is to back the static Companion field.
	 */
	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

}
