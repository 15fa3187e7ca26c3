/*
 * Models one notification and turns it into navigation. getIntent chooses a destination screen and
 * its extras from type, collectionName, subCollectionName and the related ids. getTag derives a
 * key from the same fields. Both branch first on type, which starts at -1 and may be null; a null
 * type gives a null intent and the plain collectionId as tag. equals treats notifications with the
 * same _id, or with the same groupId and type, as one.
 */
package com.ixmevo.eyesup.models.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ixmevo.eyesup.models.DataModel;
import com.ixmevo.eyesup.models.repository.data.NotifsCount;
import com.ixmevo.eyesup.presenters.MainActivityPresenter;
import com.ixmevo.eyesup.screens.chat.ChatTabsFragment;
import com.ixmevo.eyesup.screens.dashboard.DashboardFragment;
import com.ixmevo.eyesup.screens.activities.ChatActivity;
import com.ixmevo.eyesup.screens.activities.CommentActivity;
import com.ixmevo.eyesup.screens.activities.CommentReplyActivity;
import com.ixmevo.eyesup.screens.activities.ContactActivity;
import com.ixmevo.eyesup.screens.activities.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

public class Notification extends DataModel {

    /**
     * Type codes compared with the type field in getIntent and getTag; the values are not declared
     * in numeric order.
     */
    public static final int TYPE_LIKE = 0;
    public static final int TYPE_REPLY_COMMENT = 6;
    public static final int TYPE_COMMENT_POST = 5;
    public static final int TYPE_SHARED_POST = 1;
    public static final int TYPE_TAGGED_POST = 2;
    public static final int TYPE_MENTION_POST = 3;
    public static final int TYPE_MENTION_COMMENT = 7;
    public static final int TYPE_MENTION_REPLY = 8;
    public static final int TYPE_LIKE_COMMENT = 9;
    public static final int TYPE_LIKE_REPLY = 10;
    public static final int TYPE_FOLLOW = 11;
    public static final int TYPE_MESSAGE = 12;
    public static final int TYPE_MESSAGE_GROUP_CHAT_INVITE = 13;
    public static final int TYPE_MENTION_GROUP_CHAT = 4;
    public static final int TYPE_OPEN_PLAYSTORE = 14;
    public static final int TYPE_OPEN_BOARD = 15;
    public static final int TYPE_OPEN_NEARBY = 16;

    /**
     * Collection names that decide whether a post-type notification opens the comment screen or
     * the reply screen.
     */
    public static final String COLLECTION_TYPE_POST = "posts";
    public static final String COLLECTION_TYPE_POST_COMMENTS = "postComments";

    public static final int GROUP_IN_APP = 100;
    public static final int GROUP_MESSAGING = 101;
    public static final int GROUP_FAILED_MESSAGING = 102;

    public static final Companion Companion = new Companion();

    private String _id = "";
    private String collectionId;
    private String collectionName;
    private String notifiedUserId;
    private String notifierUserId;
    private String groupId;
    /**
     * When set, store_uri replaces the default store link in the TYPE_OPEN_PLAYSTORE branch of
     * getIntent; both fields start null.
     */
    private String androidText, store_uri;

    private int notifiersCount;
    private PostNotification post;
    private Comment comment;
    private User notifierUser;
    private Conversation conversation;
    private User notifiedUser;
    private String text;
    private String title;
    private String createdAt;
    private Boolean hasRead;
    private String subCollectionId;
    private String subCollectionName;
    /**
     * Boxed so it can be null; getIntent and getTag check for null before any comparison that
     * unboxes it.
     */
    private Integer type;
    private NotifsCount userNotices;

    /**
     * Strings used for routing start empty rather than null, hasRead starts false, and type starts
     * at -1. No branch of getIntent matches -1, so a fresh instance yields a null intent. Object
     * fields, androidText, store_uri and userNotices stay null, and notifiersCount stays 0.
     */
    public Notification() {
        this._id = "";
        this.collectionId = "";
        this.collectionName = "";
        this.notifiedUserId = "";
        this.notifierUserId = "";
        this.groupId = "";
        this.text = "";
        this.title = "";
        this.createdAt = "";
        this.hasRead = false;
        this.subCollectionId = "";
        this.subCollectionName = "";
        this.type = -1;
    }

    /**
     * Shallow copy: post, notifierUser and notifiedUser are shared with the original. groupId,
     * title, comment, conversation, androidText, store_uri, notifiersCount and userNotices are not
     * copied and keep their constructor values. Example: for a TYPE_COMMENT_POST original with
     * groupId g1 and notifier u7, getTag gives g1u7, but on the copy it gives u7.
     */
    public final Notification copy() {

        Notification copy = new Notification();
        copy._id = this._id;
        copy.collectionId = this.collectionId;
        copy.collectionName = this.collectionName;
        copy.notifiedUserId = this.notifiedUserId;
        copy.notifierUserId = this.notifierUserId;
        copy.text = this.text;
        copy.createdAt = this.createdAt;
        copy.hasRead = this.hasRead;
        copy.subCollectionId = this.subCollectionId;
        copy.subCollectionName = this.subCollectionName;
        copy.post = this.post;
        copy.notifierUser = this.notifierUser;
        copy.notifiedUser = this.notifiedUser;
        copy.type = this.type;

        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof Notification) {
            boolean isGroupTypeMatch = Objects.equals(type, ((Notification) obj).type);
            boolean idMatch = Objects.equals(_id, ((Notification) obj)._id);
            boolean result = false;
            // && binds tighter than ||, so this reads (same groupId and same type) or same _id.
            // Example: ids a and b, both with groupId g1 and type 5, are equal; two objects with
            // id a are equal whatever their groups. Two fresh instances share the empty _id and
            // are equal.
            if (Objects.equals(groupId, ((Notification) obj).groupId) && isGroupTypeMatch || idMatch) {
                result = true;
            }
            return result;
        }

        return false;

    }

    /**
     * Same as getIntent(context, false), so no server-check extra is added.
     */
    public final Intent getIntent(Context context) {
        return getIntent(context, false);
    }

    /**
     * Returns null when type is null, when type matches no branch, or for TYPE_FOLLOW with a null
     * collectionId; callers must handle a null intent.
     */
    public final Intent getIntent(Context context, boolean isServerCheck) {
        Intent pushNotificationActivity = null;
        if (type == null) {
            return null;
        } else if (type == 2 || type == 1 || type == 3 || type == 7 || type == 6 || type == 10 || type == 5 || type == 8 || type == 9 || type == 0) {
            if (COLLECTION_TYPE_POST.equals(collectionName)) {
                // A post notification about a comment opens the reply screen, with subCollectionId
                // as the comment id and an empty reply id.
                if (COLLECTION_TYPE_POST_COMMENTS.equals(subCollectionName)) {

                    pushNotificationActivity = createReplyIntent(context, subCollectionId, "");
                    if (isServerCheck && pushNotificationActivity != null) {
                        pushNotificationActivity.putExtra("KEY_CHECK_SERVER", true);
                    }
                } else {
                    pushNotificationActivity = new Intent(context, CommentActivity.class);
                    pushNotificationActivity.putExtra("EXTRA_POST_ID", collectionId);
                    // Likes, shares, tags and post mentions (codes 0 to 3) open the post without
                    // scrolling to comments; the other post types reaching here scroll.
                    pushNotificationActivity.putExtra("not_scroll_to_comments", type == 0 || type == 2 || type == 1 || type == 3 ? true : false);
                    pushNotificationActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    pushNotificationActivity.putExtra("showKeyboard", false);

                    if (isServerCheck) {
                        pushNotificationActivity.putExtra("KEY_CHECK_SERVER", true);
                    }
                }
            } else {

                // Outside the posts collection, collectionId names the comment and subCollectionId
                // the reply.
                pushNotificationActivity = createReplyIntent(context, collectionId, subCollectionId);
                if (isServerCheck && pushNotificationActivity != null) {
                    pushNotificationActivity.putExtra("KEY_CHECK_SERVER", true);
                }
            }
        } else if (this.type == TYPE_FOLLOW) {
            // Without a user id no intent is built, and the method returns null.
            if (collectionId != null) {
                pushNotificationActivity = new Intent(context, ContactActivity.class);
                pushNotificationActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                pushNotificationActivity.putExtra("USERID", collectionId);
                if (isServerCheck) {
                    // The server-check flag uses the key CHECKSERVER here, while the post branches
                    // use KEY_CHECK_SERVER.
                    pushNotificationActivity.putExtra("CHECKSERVER", true);
                }
            }
        } else if (this.type == TYPE_MESSAGE || this.type == TYPE_MENTION_GROUP_CHAT) {
            pushNotificationActivity = new Intent(context, ChatActivity.class);
            // Both extras are null when notifierUser is missing.
            pushNotificationActivity.putExtra("EXTRA_CONVERSATION_NAME", notifierUser != null ? notifierUser.getFullName() : null);
            pushNotificationActivity.putExtra("user_id", notifierUser != null ? notifierUser.get_id() : null);

            pushNotificationActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The null checks guard the string switches, which throw on a null value.
            // collectionName is handled after subCollectionName, so when both name the same kind,
            // collectionId overwrites subCollectionId under that extra key. Names other than
            // messages and conversations add nothing.
            if (this.subCollectionName != null) {
                switch (this.subCollectionName) {
                    case "messages":
                        pushNotificationActivity.putExtra("EXTRA_MESSAGE_ID", subCollectionId);

                        break;

                    case "conversations":
                        pushNotificationActivity.putExtra("EXTRA_CONVERSATION_ID", subCollectionId);
                        break;

                }
            }
            if (this.collectionName != null) {
                switch (this.collectionName) {
                    case "messages":
                        pushNotificationActivity.putExtra("EXTRA_MESSAGE_ID", collectionId);

                        break;

                    case "conversations":
                        pushNotificationActivity.putExtra("EXTRA_CONVERSATION_ID", collectionId);
                        break;

                }
            }

        } else if (this.type == TYPE_MESSAGE_GROUP_CHAT_INVITE) {
            pushNotificationActivity = new Intent(context, MainActivity.class);
            pushNotificationActivity.putExtra("main_tab_position", MainActivityPresenter.Companion.getChatTabPosition());
            pushNotificationActivity.putExtra("chat_tab_position", ChatTabsFragment.COMPANION.getInvitesPosition());
            pushNotificationActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pushNotificationActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (this.type == TYPE_OPEN_PLAYSTORE) {
            // Falls back to the store page for this app's package when no store_uri was supplied;
            // ACTION_VIEW lets the system choose the handler.
            String url = store_uri != null ? store_uri : "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            pushNotificationActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (this.type == TYPE_OPEN_BOARD) {
            pushNotificationActivity = new Intent(context, MainActivity.class);
            pushNotificationActivity.putExtra("main_tab_position", MainActivityPresenter.Companion.getTabPosition());
            pushNotificationActivity.putExtra("main_dashboard_position", DashboardFragment.COMPANION.getFirstTabIndex());
        } else if (this.type == TYPE_OPEN_NEARBY) {
            pushNotificationActivity = new Intent(context, MainActivity.class);
            pushNotificationActivity.putExtra("main_tab_position", MainActivityPresenter.Companion.getNearbyTabPosition());
            // Index 1 of the contact tabs; the other destinations take their indexes from the
            // screens' companions.
            pushNotificationActivity.putExtra("contact_tab_position", 1);
        }

        return pushNotificationActivity;
    }

    /**
     * Starts from collectionId and replaces it by type. Follow, store, board, nearby and the
     * default -1 match no branch and keep collectionId.
     */
    public final String getTag() {

        String tag = this.collectionId;

        if (this.type == null) {
            return tag;
        }

        // post notifications on a post comment use the subcollection id as tag
        if (this.type == TYPE_LIKE || this.type == TYPE_TAGGED_POST ||
                this.type == TYPE_SHARED_POST || this.type == TYPE_MENTION_POST
                || this.type == TYPE_REPLY_COMMENT || this.type == TYPE_LIKE_REPLY
                || this.type == TYPE_LIKE_COMMENT) {
            if (Intrinsics.areEqual((Object) COLLECTION_TYPE_POST, (Object) this.collectionName)
                    && Intrinsics.areEqual((Object) this.subCollectionName, (Object) Notification.COLLECTION_TYPE_POST_COMMENTS)) {
                tag = this.subCollectionId;
            }

            // message notifications inside a conversation use the subcollection id as tag
        } else if (this.type == TYPE_MESSAGE || this.type == TYPE_MENTION_GROUP_CHAT || this.type == TYPE_MESSAGE_GROUP_CHAT_INVITE) {
            if (Intrinsics.areEqual((Object) this.subCollectionName, (Object) "conversations")) {
                tag = this.subCollectionId;
            }

            // comment on post notification using groupId and notifier userId as tag
        } else if (this.type == TYPE_COMMENT_POST) {
            // Example: groupId g1 and notifierUserId u7 give the tag g1u7.
            tag = Intrinsics.stringPlus(this.groupId, this.notifierUserId);
            // mention comment notification using groupId and post id as tag
        } else if (this.type == TYPE_MENTION_COMMENT) {
            tag = Intrinsics.stringPlus(this.groupId, this.post != null ? this.post.get_id() : null);
            // mention reply notification using groupId and comment id as tag
        } else if (this.type == TYPE_MENTION_REPLY) {
            tag = Intrinsics.stringPlus(this.groupId, this.comment != null ? this.comment.get_id() : null);
        }
        return tag;
    }

    /**
     * Builds the comment-reply screen intent. commentId selects the comment and replyId the reply,
     * which is empty when there is none. needs_refetch is always true. The flags clear screens
     * above an existing instance or start it in a new task.
     */
    private Intent createReplyIntent(Context context, String commentId, String replyId) {

        Intent replyIntent = new Intent(context, CommentReplyActivity.class);
        replyIntent.putExtra("EXTRA_COMMENT_ID", commentId);
        replyIntent.putExtra("needs_refetch", true);
        replyIntent.putExtra("reply_id", replyId);
        replyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        return replyIntent;

    }

    public final User getNotifierUser() {
        return notifierUser;
    }

    public final void setNotifierUser(User val) {
        notifierUser = val;
    }

    public final Conversation getConversation() {
        return conversation;
    }

    public final void setConversation(Conversation val) {
        conversation = val;
    }

    public final User getNotifiedUser() {
        return notifiedUser;
    }

    public final void setNotifiedUser(User val) {
        notifiedUser = val;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String val) {
        title = val;
    }

    public final String getGroupId() {
        return groupId;
    }

    public final void setGroupId(String val) {
        groupId = val;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String val) {
        text = val;
    }

    public final String get_id() {
        return _id;
    }

    public final void set_id(String val) {
        _id = val;
    }

    public final PostNotification getPost() {
        return post;
    }

    public final void setPost(PostNotification val) {
        post = val;
    }

    public final Comment getComment() {
        return comment;
    }

    public final void setComment(Comment val) {
        comment = val;
    }

    public final String getAndroidText() {
        return androidText;
    }

    public final void setAndroidText(String val) {
        androidText = val;
    }


    public final int getNotifiersCount() {
        return notifiersCount;
    }

    public final void setNotifiersCount(int val) {
        notifiersCount = val;
    }

    public final String getCollectionId() {
        return collectionId;
    }

    public final void setCollectionId(String val) {
        collectionId = val;
    }

    public final String getCollectionName() {
        return collectionName;
    }

    public final void setCollectionName(String val) {
        collectionName = val;
    }

    public final String getNotifiedUserId() {
        return notifiedUserId;
    }

    public final void setNotifiedUserId(String val) {
        notifiedUserId = val;
    }

    public final String getNotifierUserId() {
        return notifierUserId;
    }

    public final void setNotifierUserId(String val) {
        notifierUserId = val;
    }

    public final String getStore_uri() {
        return store_uri;
    }

    public final void setStore_uri(String val) {
        store_uri = val;
    }

    public final String getCreatedAt() {
        return createdAt;
    }

    public final void setCreatedAt(String val) {
        createdAt = val;
    }


    public final Boolean getHasRead() {
        return hasRead;
    }

    public final void setHasRead(Boolean val) {
        hasRead = val;
    }


    public final String getSubCollectionId() {
        return subCollectionId;
    }

    public final void setSubCollectionId(String val) {
        subCollectionId = val;
    }

    public final String getSubCollectionName() {
        return subCollectionName;
    }

    public final void setSubCollectionName(String val) {
        subCollectionName = val;
    }


    public final Integer getType() {
        return type;
    }

    public final void setType(Integer val) {
        type = val;
    }


    public final NotifsCount getUserNotices() {
        return userNotices;
    }

    public final void setUserNotices(NotifsCount val) {
        userNotices = val;
    }

    /**
     * Empty holder reached through the static Companion field; its private constructor keeps that
     * the only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
