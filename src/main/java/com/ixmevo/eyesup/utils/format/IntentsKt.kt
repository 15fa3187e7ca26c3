@file:JvmName("IntentsKt")

package com.ixmevo.eyesup.utils.format

import android.app.Activity
import android.app.Service
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.provider.MediaStore
import android.support.v7.widget.LinearLayoutManager
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.GsonBuilder
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.EyesUpGlideModule
import com.ixmevo.eyesup.GlideAccess
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.call.signaling.CallRecordingRequest
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.AccountEvent
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.network.ServerManager2
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.activities.ChatActivity
import com.ixmevo.eyesup.screens.activities.CommentActivity
import com.ixmevo.eyesup.screens.activities.CommentReplyActivity
import com.ixmevo.eyesup.screens.activities.ConnectionsActivity
import com.ixmevo.eyesup.screens.activities.ContactActivity
import com.ixmevo.eyesup.screens.activities.CropImageActivity
import com.ixmevo.eyesup.screens.activities.EditCommentActivity
import com.ixmevo.eyesup.screens.activities.ForgotPasswordActivity
import com.ixmevo.eyesup.screens.activities.ForwardActivity
import com.ixmevo.eyesup.screens.activities.InAppWebViewActivity
import com.ixmevo.eyesup.screens.activities.InviteFriendsActivity
import com.ixmevo.eyesup.screens.activities.LikesActivity
import com.ixmevo.eyesup.screens.activities.MainActivity
import com.ixmevo.eyesup.screens.activities.MediaGalleryActivity
import com.ixmevo.eyesup.screens.activities.PhotoActivity
import com.ixmevo.eyesup.screens.activities.PostActivity
import com.ixmevo.eyesup.screens.activities.ReportActivity
import com.ixmevo.eyesup.screens.activities.SelectContactsActivity
import com.ixmevo.eyesup.screens.activities.SharerActivity
import com.ixmevo.eyesup.screens.activities.VerifyMobileActivity
import com.ixmevo.eyesup.screens.activities.exoplayer.ExoPlayerActivity
import com.ixmevo.eyesup.screens.activities.login.LoginEmailActivity
import com.ixmevo.eyesup.screens.activities.mention.MentionActivity
import com.ixmevo.eyesup.screens.activities.search.HashtagPostsActivity
import com.ixmevo.eyesup.screens.activities.search.SearchActivity
import com.ixmevo.eyesup.screens.activities.settings.AboutActivity
import com.ixmevo.eyesup.screens.activities.settings.AccountSettingsActivity
import com.ixmevo.eyesup.screens.activities.settings.EditProfileActivity
import com.ixmevo.eyesup.screens.activities.signup.SignupPersonalInformationActivity
import com.ixmevo.eyesup.screens.activities.signup.SignupUserNameActivity
import com.ixmevo.eyesup.service.UploadService
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.service.VoipService.CallStateHolder
import com.ixmevo.eyesup.utils.ViewUtils

import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope

import me.leolin.shortcutbadger.ShortcutBadger

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.telephonyManager

/** Opens [MediaGalleryActivity] for picking a single image. */
fun openMediaGallery(activity: Activity) {
    val intent = Intent(activity, MediaGalleryActivity::class.java)
    intent.putExtra(MediaGalleryActivity.mediaTypeKey, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
    intent.putExtra(MediaGalleryActivity.limitKey, 1)
    intent.putExtra(MediaGalleryActivity.limitErrorKey, R.string.max_limit_warning)
    activity.startActivityForResult(intent, 413)
}

/** Opens [MediaGalleryActivity] for picking profile media with a max limit. */
fun openProfileMediaGallery(activity: Activity, limit: Int) {
    val intent = Intent(activity, MediaGalleryActivity::class.java)
    intent.putExtra(MediaGalleryActivity.mediaTypeKey, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
    intent.putExtra(MediaGalleryActivity.limitKey, limit)
    intent.putExtra(MediaGalleryActivity.limitErrorKey, R.string.max_profile_limit_warning)
    activity.startActivityForResult(intent, 407)
}

/** Opens [MediaGalleryActivity] with explicit limits. */
fun openMediaGalleryWithLimits(
    activity: Activity,
    requestCode: Int,
    limit: Int,
    limitError: Int,
    maxVideoDuration: Int
) {
    val intent = Intent(activity, MediaGalleryActivity::class.java)
    intent.putExtra(MediaGalleryActivity.limitKey, limit)
    intent.putExtra(MediaGalleryActivity.limitErrorKey, limitError)
    intent.putExtra(MediaGalleryActivity.maxVideoDurationKey, maxVideoDuration)
    activity.startActivityForResult(intent, requestCode)
}

/** Opens [SelectContactsActivity] with an action, limit, and ids to exclude. */
fun openSelectContacts(activity: Activity, actionToDo: Int, limit: Int, excludedFriends: String?) {
    val intent = Intent(activity, SelectContactsActivity::class.java)
    intent.putExtra("extra_action_to_do", actionToDo)
    intent.putExtra("extra_limit", limit)
    intent.putExtra("extra_excluded_friends", excludedFriends)
    // actionToDo doubles as the request code, so the result comes back under the same number as
    // the action.
    activity.startActivityForResult(intent, actionToDo)
}

/**
 * Opens [SelectContactsActivity] for adding people to an existing conversation. Forwards
 * the conversation id and the member list (omitted from the picked list).
 */
fun openSelectContactsForConversation(
    activity: Activity,
    actionToDo: Int,
    conversationId: String,
    members: String,
    isGroupChat: Boolean = false
) {
    val intent = Intent(activity, SelectContactsActivity::class.java)
    intent.putExtra("extra_action_to_do", actionToDo)
    intent.putExtra("extra_conversation_id", conversationId)
    intent.putExtra("extra_group_chat_boolean", isGroupChat)
    intent.putExtra("extras_omit_friends", members)
    intent.putExtra("extra_limit", 50)
    // The request code is fixed at 3 whatever actionToDo is, and the limit is fixed at 50.
    activity.startActivityForResult(intent, 3)
}

fun openPostDashboardTab(activity: Activity, tabPosition: Int?) {
    val intent = Intent(activity, PostActivity::class.java)
    intent.putExtra("EXTRA_DASHBOARD_TAB_POSITION", tabPosition)
    // Request code 500 is shared with openPostById and openPostComments, so the result alone does
    // not tell which one launched PostActivity.
    activity.startActivityForResult(intent, 500)
}

/**
 * Shows [message] as a toast when [activity] is an active [BaseActivity].
 */
fun showToast(activity: Activity, message: String) {
    // An inactive screen or a non-BaseActivity gets no toast, so messages arriving after the
    // screen has gone are dropped.
    if (activity is BaseActivity) {
        if (activity.isActivityActive())
            ViewUtils.showToast(activity, message, false)
    }
}

fun openPostById(activity: Activity, postId: String, position: Int) {
    val intent = Intent(activity, PostActivity::class.java)
    intent.putExtra(PostActivity.extraPostId, postId)
    intent.putExtra(PostActivity.extraPosition, position)
    activity.startActivityForResult(intent, 500)
}

fun openMention(activity: Activity, mentionText: String, mentionedUsersJson: String) {
    val intent = Intent(activity, MentionActivity::class.java)
    intent.putExtra("EXTRA_MENTION_TEXT", mentionText)
    intent.putExtra("EXTRA_MENTION_USERS", mentionedUsersJson)
    activity.startActivityForResult(intent, 416)
}

fun openEditProfile(activity: Activity, profileActivity: Boolean = false) {
    val intent = Intent(activity, EditProfileActivity::class.java)
    intent.putExtra("profile_activity", profileActivity)
    activity.startActivityForResult(intent, 511)
}

/**
 * Handles an incoming call from a push payload: parses the peers, ids and conversation, and
 * starts [VoipService] with the incoming action, or the busy action while a phone call is
 * active. Duplicate/out-of-order payloads are suppressed by comparing the call start timestamp
 * and conversation id against the last processed call.
 */
@Synchronized
fun handleIncomingCallPayload(service: Service, jsonPayload: JSONObject) {
    // This and handleCallPayload are both top-level @Synchronized functions in this file, so they
    // lock the same monitor. The read, compare and update of lastCallTimestamp and
    // lastConversationId below therefore can't interleave between threads or between the two
    // handlers.
    try {
        // Returns before the dedupe fields are touched, so a payload dropped during a call leaves
        // lastCallTimestamp and lastConversationId unchanged.
        if (CallStateHolder.isCallInProgress()) {
            return
        }
        var callTimestamp: Long = 0L
        // A missing callStartTimestamp leaves 0, which the age check below drops once any call
        // with a positive timestamp has been processed.
        if (jsonPayload.has("callStartTimestamp")) callTimestamp = jsonPayload.getLong("callStartTimestamp")
        var conversationId = ""
        if (jsonPayload.has("conversationId")) conversationId = jsonPayload.getString("conversationId")
        // If we have already processed an event that is newer than this,
        // then discard this one and do not process it as it is too old
        if (callTimestamp < lastCallTimestamp) {
            return
        }
        // If we have already processed an event with this exact callStartTimestamp,
        // then discard this one and do not process it as it is a duplicate
        if (callTimestamp == lastCallTimestamp && conversationId == lastConversationId) {
            return
        }
        // The pair is recorded before parsing and before the caller and callee checks. A payload
        // later rejected (sent by us, meant for someone else, or throwing while parsing) still
        // blocks any repeat with the same timestamp and conversation.
        lastCallTimestamp = callTimestamp
        lastConversationId = conversationId

        var caller: User? = null
        var callee: User? = null
        var callerId = ""
        var calleeId = ""
        var isVideo = false
        // A fresh Gson with the User deserializer is built on each call. Caller and callee are fed
        // to it by turning the JSONObject value back into a string.
        val gson = GsonBuilder().registerTypeAdapter(User::class.java, User.UserDeserializer()).create()
        if (jsonPayload.has("caller")) caller = gson.fromJson(jsonPayload.get("caller").toString(), User::class.java)
        if (jsonPayload.has("callee")) callee = gson.fromJson(jsonPayload.get("callee").toString(), User::class.java)
        if (jsonPayload.has("callerId")) callerId = jsonPayload.getString("callerId")
        if (jsonPayload.has("calleeId")) calleeId = jsonPayload.getString("calleeId")
        if (jsonPayload.has("isVideo")) isVideo = jsonPayload.getBoolean("isVideo")

        // If I am the caller then ignore this
        if (callerId == UserFacade.getCurrentUser()?._id) {
            return
        }

        // If I am not the callee then ignore this
        if (calleeId != UserFacade.getCurrentUser()?._id) {
            return
        }

        val serviceIntent = Intent(service, VoipService::class.java)
        if (caller != null) {
            // The cast selects the Parcelable overload of putExtra. It throws ClassCastException
            // at runtime for a value that is not Parcelable, and the catch below logs it.
            serviceIntent.putExtra("EXTRA_USER_CALLER", caller as Parcelable)
        }
        if (callee != null) {
            serviceIntent.putExtra("EXTRA_USER_CALLEE", callee as Parcelable)
        }
        // Every call start in this file, outgoing ones included, uses the same EXRA_ key spelling.
        // Changing it in one place only would split the keys.
        serviceIntent.putExtra("EXRA_CALLEE_ID", calleeId)
        serviceIntent.putExtra("EXRA_CALLER_ID", callerId)
        serviceIntent.putExtra("conversationId", conversationId)
        // Busy takes precedence while a regular phone call is ringing or off-hook. Only the
        // incoming action carries the remote-video flag.
        if (isInCall(service)) {
            serviceIntent.action = "com.ixmevo.eyesup.call.busy"
        } else {
            serviceIntent.action = "com.ixmevo.eyesup.call.incoming"
            serviceIntent.putExtra("EXTRA_HAS_REMOTE_VIDEO", isVideo)
        }
        startCallService(service, serviceIntent)
    } catch (e: Exception) {
        Crashlytics.logException(e)
    }
}

fun openSignupPersonalInformation(context: Context) {
    val intent = Intent(context, SignupPersonalInformationActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

fun openVerifyMobile(context: Context, action: Int) {
    val intent = Intent(context, VerifyMobileActivity::class.java)
    intent.putExtra("EXTRA_ACTION", action)
    context.startActivity(intent)
}

fun openMainTab(context: Context, tabPosition: Int, dashboardPosition: Int) {
    val intent = Intent(context, MainActivity::class.java)
    intent.putExtra("main_tab_position", tabPosition)
    intent.putExtra("main_dashboard_position", dashboardPosition)
    // CLEAR_TASK with NEW_TASK discards the whole existing task before MainActivity starts with
    // the given tab positions.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(intent)
}

fun openConnections(context: Context, actionType: Int, userId: String, otherFirstName: String? = "") {
    val intent = Intent(context, ConnectionsActivity::class.java)
    intent.putExtra("extra_action_type", actionType)
    intent.putExtra("extra_user_id", userId)
    intent.putExtra("extra_other_first_name", otherFirstName)
    context.startActivity(intent)
}

/**
 * Starts the call service: on API 26+ while the app is not in the foreground it uses
 * startForegroundService, otherwise a plain startService. Failures are reported to Crashlytics.
 */
private fun startCallService(context: Context, intent: Intent) {
    try {
        // On API 26+ a backgrounded app has to use startForegroundService, and the started service
        // must then call startForeground within the platform's time limit or be stopped.
        // foregroundStarted is reset first so a value from an earlier call does not carry over.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !EyesUpApplication.inForeground) {
            CallStateHolder.foregroundStarted = false
            // Reached only on API 26+ with the app in the background. In every other case the
            // plain startService below is used.
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    } catch (e: Exception) {
        Crashlytics.logException(e)
        e.printStackTrace()
    }
}

/**
 * Starts an outgoing video call to [user] via the call service, unless a call is ringing or
 * already in progress (toasting the matching warning instead). Passes the callee id and a
 * local-video flag.
 */
fun startOutgoingCall(context: Context, user: User)
{
    // The ringing check applies only when the context is an active BaseActivity. From any other
    // context it is skipped and only the in-progress check remains.
    if (CallStateHolder.hasIncomingCall && context is BaseActivity && context.isActivityActive()) {
        Toast.makeText(context, R.string.error_incoming_call, Toast.LENGTH_SHORT).show()
        return
    }
    else if (CallStateHolder.isCallInProgress()) {
        if (context is BaseActivity && context.isActivityActive())
            Toast.makeText(context, R.string.call_already_in_progress, Toast.LENGTH_SHORT).show()
        return
    } else {
        val serviceIntent = Intent(context, VoipService::class.java)
        serviceIntent.action = "com.ixmevo.eyesup.call.outgoing"
        serviceIntent.putExtra("EXRA_CALLEE_ID", user._id)
        // true marks this as a video call; startAudioCall sends false through the same outgoing
        // action.
        serviceIntent.putExtra("EXTRA_HAS_LOCAL_VIDEO", true)
        startCallService(context, serviceIntent)
    }
}

/** Opens [newActivity] with the NEW_TASK and SINGLE_TOP flags. */
fun openActivityClearingTask(context: Context, newActivity: Class<*>) {
    val intent = Intent(context, newActivity)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

fun openHashtagPosts(context: Context, hashtag: String) {
    val intent = Intent(context, HashtagPostsActivity::class.java)
    intent.putExtra("EXTRA_HASHTAG", hashtag)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    context.startActivity(intent)
}

fun openChat(context: Context, messageId: String, index: Int, searchQuery: String, conversationId: String) {
    val i = Intent(context, ChatActivity::class.java)
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    i.putExtra("EXTRA_CONVERSATION_ID", conversationId)
    i.putExtra("EXTRA_MESSAGE_ID", messageId)
    i.putExtra("EXTRA_INDEX", index)
    i.putExtra("EXTRA_SEARCHED", searchQuery)
    context.startActivity(i)
}

fun openEditComment(context: Context, commentId: String?, isReply: Boolean?) {
    val intent = Intent(context, EditCommentActivity::class.java)
    intent.putExtra("EXTRA_COMMENT_ID", commentId)
    intent.putExtra("EXTRA_IS_REPLY", isReply)
    context.startActivity(intent)
}

/**
 * Opens the chat screen for an existing conversation, passing the conversation id, display
 * names, the hide-presence flag, the conversation type and the friend status.
 */
fun openChatConversation(context: Context, conversationId: String, hidePresence: Boolean? = false, conversationType: Int? = 0, friendStatus: Boolean = true, conversationFirstName: String? = "", conversationName: String? = "") {
    val intent = Intent(context, ChatActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.putExtra("EXTRA_CONVERSATION_ID", conversationId)
    intent.putExtra("EXTRA_CONVERSATION_FIRST_NAME", conversationFirstName)
    intent.putExtra("EXTRA_CONVERSATION_NAME", conversationName)
    intent.putExtra("EXTRA_HIDE_PRESENCE", hidePresence)
    intent.putExtra("EXTRA_CONVERSATION_TYPE", conversationType)
    intent.putExtra("friend_status", friendStatus)
    context.startActivity(intent)
}

/**
 * Opens the chat screen for a conversation with [userId]. Ignored when the id is empty.
 * Passes the friend-status flag and the conversation names.
 */
fun openChatWithUser(context: Context, userId: String, friendStatus: Boolean?, conversationName: String?, conversationFirstName: String?) {
    if (!TextUtils.isEmpty(userId)) {
        val i = Intent(context, ChatActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.putExtra("user_id", userId)
        i.putExtra("friend_status", friendStatus)
        i.putExtra("EXTRA_CONVERSATION_NAME", conversationName)
        i.putExtra("EXTRA_CONVERSATION_FIRST_NAME", conversationFirstName)
        context.startActivity(i)
    }
}

fun openSharer(context: Context, postId: String?, sharesCount: Int?) {
    val intent = Intent(context, SharerActivity::class.java)
    intent.putExtra("EXTRA_POST_ID", postId)
    intent.putExtra("EXTRA_SHARES_COUNT", sharesCount)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

fun openForward(context: Context, messageId: String?, conversation: String?) {
    val intent = Intent(context, ForwardActivity::class.java)
    intent.putExtra("EXTRA_CONVERSATION", conversation)
    intent.putExtra("EXTRA_MESSAGE_ID", messageId)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

fun openPhoto(context: Context, conversationId: String?, messageId: String?, totalPhotos:Int = 0) {
    val intent = Intent(context, PhotoActivity::class.java)
    intent.putExtra("EXTRA_CONVERSATION_ID", conversationId)
    intent.putExtra("EXTRA_MESSAGE_ID", messageId)
    intent.putExtra("EXTRA_TOTAL_PHOTOS", totalPhotos)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

/**
 * Opens [PhotoActivity] for a post's image set, passing the privacy-filtered flag and whether
 * it is opened from a comment.
 */
fun openPhotoPost(context: Context, images: String, postId: String, postPrivacyFiltered: Boolean?, ownerPostId: String, isPostComment: Boolean) {
    val intent = Intent(context, PhotoActivity::class.java)
    intent.putExtra("EXTRA_IMAGE_URLS", images)
    intent.putExtra("EXTRA_POST_ID", postId)
    intent.putExtra("EXTRA_OWNER_POST_ID", ownerPostId)
    intent.putExtra("EXTRA_POST_PRIVACY_FILTERED", postPrivacyFiltered)
    intent.putExtra("EXTRA_POST_COMMENT", isPostComment)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

/**
 * Opens [ExoPlayerActivity] for a video inside a conversation, passing the video URL and the
 * conversation, user and message ids.
 */
fun openExoPlayerPost(context: Context, video: String, conversationId: String?, messageId: String?, userId: String?) {
    val intent = Intent(context, ExoPlayerActivity::class.java)
    intent.putExtra("extra_exo_player", video)
    intent.putExtra("EXTRA_CONVERSATION_ID", conversationId)
    intent.putExtra("extra_user_id", userId)
    intent.putExtra("EXTRA_MESSAGE_ID", messageId)
    intent.putExtra("extra_exo_player_post", true)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

/**
 * Opens the fullscreen [ExoPlayerActivity] for a video of [postId]; [isPostVideo] is passed as
 * the post flag.
 */
fun openExoPlayerForPost(context: Context, video: String, postId: String, isPostVideo: Boolean = false) {
    val intent = Intent(context, ExoPlayerActivity::class.java)
    intent.putExtra("extra_exo_player", video)
    intent.putExtra("extra_exo_player_post", isPostVideo)
    intent.putExtra("EXTRA_POST_ID", postId)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

/**
 * Opens the contact profile screen for [userId]. Ignored for empty ids. If the id is the
 * current user's, only opens the profile when [allowSelf] is true.
 */
fun openContactProfile(context: Context, userId: String?, allowSelf: Boolean = true) {
    if (!TextUtils.isEmpty(userId)) {
        val currentUserId = UserFacade.getCurrentUser()?._id
        // With no current user the id is null, so any non-empty userId counts as another user and
        // the profile opens.
        val hasUser = userId == currentUserId

        // With allowSelf false, opening one's own profile does nothing.
        if (hasUser) {
            if (allowSelf) {
                val intent = Intent(context.applicationContext, ContactActivity::class.java)
                intent.putExtra("USERID", userId)
                context.startActivity(intent)
            }
        } else {
            val intent = Intent(context.applicationContext, ContactActivity::class.java)
            intent.putExtra("USERID", userId)
            context.startActivity(intent)
        }
    }
}

/**
 * Opens the likes screen for a post or comment. [isComment] tells whether [id] is a comment
 * id; [likersCount] is passed along.
 */
fun openLikes(context: Context, id: String?, isComment: Boolean, likersCount: Int) {
    val intent = Intent(context, LikesActivity::class.java)
    intent.putExtra("EXTRA_ID", id)
    intent.putExtra("EXTRA_IS_COMMENT", isComment)
    intent.putExtra("EXTRA_LIKERS_COUNT", likersCount)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

/** Opens the comments screen for [postId], optionally without scrolling to the comments list. */
fun openComments(context: Context, postId: String, notScrollToComments: Boolean, postPrivacyFiltered: Boolean? = true) {
    val intent = Intent(context, CommentActivity::class.java)
    intent.putExtra("EXTRA_POST_ID", postId)
    intent.putExtra("not_scroll_to_comments", notScrollToComments)
    intent.putExtra("EXTRA_POST_PRIVACY_FILTERED", postPrivacyFiltered)
    context.startActivity(intent)
}

/** Opens the comments screen for [postId] with the keyboard flag and [firstName]. */
fun openCommentsWithKeyboard(context: Context, postId: String, showKeyboard: Boolean, firstName: String?, postPrivacyFiltered: Boolean? = true, newTask: Boolean? = false) {
    val intent = Intent(context, CommentActivity::class.java)
    intent.putExtra("EXTRA_POST_ID", postId)
    intent.putExtra("showKeyboard", showKeyboard)
    intent.putExtra("EXTRA_FIRST_NAME", firstName)
    intent.putExtra("EXTRA_POST_PRIVACY_FILTERED", postPrivacyFiltered)
    // When newTask is true, SINGLE_TOP with CLEAR_TOP reuses an existing CommentActivity and
    // finishes the activities above it. No NEW_TASK flag is added.
    if (newTask!!) intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    context.startActivity(intent)
}

/** Opens the comments screen for [postId] with the keyboard and scroll flags, replying to [firstName]. */
fun openCommentsScrolled(context: Context, postId: String, showKeyboard: Boolean, firstName: String?, notScrollToComments: Boolean, postPrivacyFiltered: Boolean? = true) {
    val intent = Intent(context, CommentActivity::class.java)
    intent.putExtra("EXTRA_POST_ID", postId)
    intent.putExtra("showKeyboard", showKeyboard)
    intent.putExtra("EXTRA_FIRST_NAME", firstName)
    intent.putExtra("not_scroll_to_comments", notScrollToComments)
    intent.putExtra("EXTRA_POST_PRIVACY_FILTERED", postPrivacyFiltered)
    context.startActivity(intent)
}

/**
 * Logs out the current user: resets stored session preferences, uploads, server and socket
 * state, caches, image caches and notifications, then restarts at [LoginEmailActivity] with a
 * cleared task. [clearProfileInfo] wipes the stored profile photo, name and username.
 */
fun logoutUser(context: Context, clearProfileInfo: Boolean = false) {
    // A logout during a call posts CallRecordingRequest before anything else is torn down.
    if (CallStateHolder.isCallInProgress()) {
        EventBus.getDefault().post(CallRecordingRequest())
    }

    try {
        // The push-token update is issued while the auth token is still set, ahead of
        // setAuthToken("") and cancelAllCalls further down. Any failure here is logged and logout
        // continues.
        val token = FirebaseInstanceId.getInstance().token
        if (token != null) {
            ServerRepository.updatePushToken(token)
        }
    } catch (e: Exception) {
        Crashlytics.logException(e)
    }

    // Built from nullable fields by string templates. With no current user this is "null null",
    // and the else branch stores that text.
    val fullName = "${UserFacade.getCurrentUser()?.firstName} ${UserFacade.getCurrentUser()?.lastName}"
    // Either branch yields the username to store: "" when clearing, otherwise the current
    // username, which may be null.
    val username = if (clearProfileInfo) {
        PreferenceStore.putEncryptedString(context, "user_profile_URL", "")
        PreferenceStore.putEncryptedString(context, "user_first_name", "")
        ""
    } else {
        PreferenceStore.putEncryptedString(context, "user_profile_URL", UserFacade.getCurrentUser()?.profilePhotoUrl)
        PreferenceStore.putEncryptedString(context, "user_first_name", fullName)
        UserFacade.getCurrentUser()?.username
    }

    PreferenceStore.putEncryptedString(context, "user_user", username)
    // Posted after the profile fields are saved and before sockets, server state and the current
    // user are cleared below.
    EventBus.getDefault().post(AccountEvent(AccountEvent.Type.LOGOUT))
    PreferenceStore.resetNearbyDefaults(context)
    PreferenceStore.putBoolean(context, "user_authenticate", false)
    PreferenceStore.putEncryptedString(context, "user_logged_in", "")
    PreferenceStore.putEncryptedString(context, "key_unsent_post_request", "")
    // Pending uploads are discarded, not finished. The unsent post request was already blanked
    // just above.
    UploadService.retryQueue.clear()
    UploadService.uploadInProgress = false
    SocketManager.paused = true
    SocketManager.disconnect(false)
    ServerManager.authToken = ""
    ServerManager.cancelAllCalls()
    ServerManager2.clearConnectionPool()
    ServerManager.closeConnections()
    ServerManager2.closeSessionAsync()
    ServerRepository.refreshing = false
    UserFacade.INSTANCE.setCurrentUser(null)
    SocketManager.currentUser = null
    ModelCache.clearCache()
    ModelCache.clearSearchSuggestions()
    ModelCache.clearNotifications()
    context.notificationManager.cancelAll()
    EyesUpGlideModule.companion.clearProgressListeners()
    GlideAccess.getGlide(EyesUpApplication.appContext).clearMemory()
    // Runs off the main thread
    GlobalScope.launch { GlideAccess.getGlide(context.applicationContext).clearDiskCache() }

    ShortcutBadger.removeCount(context)

    // NEW_TASK with CLEAR_TASK empties the task, so Back from the login screen cannot return to
    // screens of the signed-out session.
    val intent = Intent(context, LoginEmailActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(intent)
}

/** Opens the report screen for a user, passing the reported user's id and name. */
fun openReportUser(activity: BaseActivity, userId: String, userFirstname: String) {
    val intent = Intent(activity, ReportActivity::class.java)
    intent.putExtra("report_id", userId)
    intent.putExtra("owner_name", userFirstname)
    intent.putExtra("report_type", 0)
    // Request code 9080 is shared by all four report launches. report_type tells them apart: 0
    // user, 1 post, 2 comment, 3 message.
    activity.startActivityForResult(intent, 9080)
}

fun showFragmentMessage(fragment: BaseFragment, message: String) {
    // Empty messages are skipped, and so is a fragment no longer attached to an activity.
    if (!TextUtils.isEmpty(message)) {
        val activity = fragment.activity
        if (activity != null) showToast(activity, message)
    }
}

/**
 * Handles an incoming call push payload at app level and starts the [VoipService] (incoming or
 * busy). Same dedupe logic as [handleIncomingCallPayload] (latest timestamp + conversation id
 * win, duplicates dropped).
 */
@Synchronized
@Throws(JSONException::class)
fun handleCallPayload(jsonPayload: JSONObject) {
    if (CallStateHolder.isCallInProgress()) {
        return
    }

    var callTimestamp: Long = 0L
    // getLong, getString and getBoolean throw JSONException on a value of the wrong type. This
    // function has no catch, so the exception reaches the caller, possibly after the dedupe fields
    // were updated.
    if (jsonPayload.has("callStartTimestamp")) callTimestamp = jsonPayload.getLong("callStartTimestamp")
    var conversationId = ""
    if (jsonPayload.has("conversationId")) conversationId = jsonPayload.getString("conversationId")
    // If we have already processed an event that is newer than this,
    // then discard this one and do not process it as it is too old
    if (callTimestamp < lastCallTimestamp) {
        return
    }
    // If we have already processed an event with this exact callStartTimestamp,
    // then discard this one and do not process it as it is a duplicate
    if (callTimestamp == lastCallTimestamp && conversationId == lastConversationId) {
        return
    }
    // Same ordering as handleIncomingCallPayload: the pair is recorded before parsing and the user
    // checks, so a payload that fails later still suppresses its repeats.
    lastCallTimestamp = callTimestamp
    lastConversationId = conversationId

    var caller: User? = null
    var callee: User? = null
    var callerId = ""
    var calleeId = ""
    var isVideo = false
    val gson = GsonBuilder().registerTypeAdapter(User::class.java, User.UserDeserializer()).create()
    if (jsonPayload.has("caller")) caller = gson.fromJson(jsonPayload.get("caller").toString(), User::class.java)
    if (jsonPayload.has("callee")) callee = gson.fromJson(jsonPayload.get("callee").toString(), User::class.java)
    if (jsonPayload.has("callerId")) callerId = jsonPayload.getString("callerId")
    if (jsonPayload.has("calleeId")) calleeId = jsonPayload.getString("calleeId")
    if (jsonPayload.has("isVideo")) isVideo = jsonPayload.getBoolean("isVideo")

    // If I am the caller then ignore this
    if (callerId == UserFacade.getCurrentUser()?._id) {
        return
    }

    // If I am not the callee then ignore this
    if (calleeId != UserFacade.getCurrentUser()?._id) {
        return
    }

    // No Service is passed in here, so the application context builds and starts the intent.
    val serviceIntent = Intent(EyesUpApplication.appContext, VoipService::class.java)
    if (caller != null) {
        serviceIntent.putExtra("EXTRA_USER_CALLER", caller as Parcelable)
    }
    if (callee != null) {
        serviceIntent.putExtra("EXTRA_USER_CALLEE", callee as Parcelable)
    }
    serviceIntent.putExtra("EXRA_CALLEE_ID", calleeId)
    serviceIntent.putExtra("EXRA_CALLER_ID", callerId)
    serviceIntent.putExtra("conversationId", conversationId)
    if (isInCall(EyesUpApplication.appContext)) {
        serviceIntent.action = "com.ixmevo.eyesup.call.busy"
    } else {
        serviceIntent.action = "com.ixmevo.eyesup.call.incoming"
        serviceIntent.putExtra("EXTRA_HAS_REMOTE_VIDEO", isVideo)
    }
    startCallService(EyesUpApplication.appContext, serviceIntent)
}

/** True when [manager] is set and reports a position greater than 0. */
fun isListScrollable(fragment: BaseFragment, manager: LinearLayoutManager?): Boolean {
    val firstVisibleItemPosition = manager?.findFirstVisibleItemPosition()
    return firstVisibleItemPosition != null && firstVisibleItemPosition > 0
}

/** Height in px of the device status bar, or 0 if the dimen can't be resolved. */
fun getStatusBarHeight(activity: Activity): Int {
    // getIdentifier returns 0 when no such resource exists, hence the > 0 check before reading the
    // size.
    val resourceId: Int = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) {
        activity.resources.getDimensionPixelSize(resourceId)
    } else 0
}

/** Height in px of the device navigation bar for the given orientation, or 0 if unresolved. */
fun getNavigationBarHeight(activity: Activity, orientation: Int): Int {
    // Any orientation other than portrait, including undefined, looks up the landscape dimen.
    val resourceName = if (orientation == Configuration.ORIENTATION_PORTRAIT) "navigation_bar_height" else "navigation_bar_height_landscape"
    val resourceId = activity.resources.getIdentifier(resourceName, "dimen", "android")
    return if (resourceId > 0) {
        activity.resources.getDimensionPixelSize(resourceId)
    } else 0
}

/**
 * Shows [message] as a forced toast when [activity] is an active [BaseActivity].
 */
fun showToastForced(activity: Activity, message: String) {
    if (activity is BaseActivity) {
        if (activity.isActivityActive())
            ViewUtils.showToast(activity, message, true)
    }
}

fun openForwardFromActivity(activity: Activity, messageId: String?, conversation: String?) {
    val intent = Intent(activity, ForwardActivity::class.java)
    intent.putExtra("EXTRA_CONVERSATION", conversation)
    intent.putExtra("EXTRA_MESSAGE_ID", messageId)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    activity.startActivityForResult(intent, 509)
}

fun openAbout(context: Context) {
    val intent = Intent(context, AboutActivity::class.java)
    context.startActivity(intent)
}

fun startAudioCall(context: Context, user: User) {
    if (CallStateHolder.hasIncomingCall && context is BaseActivity && context.isActivityActive()) {
        Toast.makeText(context, R.string.error_incoming_call, Toast.LENGTH_SHORT).show()
        return
    }
    if (CallStateHolder.isCallInProgress()) {
        if (context is BaseActivity && context.isActivityActive()) {
            Toast.makeText(context, R.string.call_already_in_progress, Toast.LENGTH_SHORT).show()
        }
        return
    }
    val serviceIntent = Intent(context, VoipService::class.java)
    serviceIntent.action = "com.ixmevo.eyesup.call.outgoing"
    serviceIntent.putExtra("EXRA_CALLEE_ID", user._id)
    serviceIntent.putExtra("EXTRA_HAS_LOCAL_VIDEO", false)
    serviceIntent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    startCallService(context, serviceIntent)
}

fun startActivity(context: Context, newActivity: Class<*>) {
    val intent = Intent(context, newActivity)
    context.startActivity(intent)
}

/** Opens the contact profile screen for [userId]; ignored when the id is empty. */
fun openContactProfileSimple(context: Context, userId: String?) {
    if (!TextUtils.isEmpty(userId)) {
        val intent = Intent(context.applicationContext, ContactActivity::class.java)
        intent.putExtra("USERID", userId)
        context.startActivity(intent)
    }
}

/** Opens the forgot-password screen, passing the verification code and mobile number along. */
fun openForgotPassword(context: Context, verificationCode: String, mobileNumber: String) {
    val intent = Intent(context, ForgotPasswordActivity::class.java)
    intent.putExtra("EXTRA_VERIFICATION_CODE", verificationCode)
    intent.putExtra("EXTRA_MOBILE_NUMBER", mobileNumber)
    context.startActivity(intent)
}

fun openContactProfileNewTask(context: Context, userId: String?, allowSelf: Boolean) {
    if (!TextUtils.isEmpty(userId)) {
        val currentUserId = UserFacade.getCurrentUser()?._id
        val hasUser = userId == currentUserId

        if (hasUser) {
            if (allowSelf) {
                val intent = Intent(context.applicationContext, ContactActivity::class.java)
                intent.putExtra("USERID", userId)
                // NEW_TASK allows this to start from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        } else {
            val intent = Intent(context.applicationContext, ContactActivity::class.java)
            intent.putExtra("USERID", userId)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}

fun openContactProfileClearTop(context: Context, userId: String?, allowSelf: Boolean = true) {
    if (!TextUtils.isEmpty(userId)) {
        val currentUserId = UserFacade.getCurrentUser()?._id
        val hasUser = userId == currentUserId

        if (hasUser) {
            if (allowSelf) {
                val intent = Intent(context.applicationContext, ContactActivity::class.java)
                intent.putExtra("USERID", userId)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                context.startActivity(intent)
            }
        } else {
            val intent = Intent(context.applicationContext, ContactActivity::class.java)
            intent.putExtra("USERID", userId)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            context.startActivity(intent)
        }
    }
}

fun openReportPost(activity: BaseActivity, postId: String, userFirstname: String) {
    val intent = Intent(activity, ReportActivity::class.java)
    intent.putExtra("report_id", postId)
    intent.putExtra("owner_name", userFirstname)
    intent.putExtra("report_type", 1)
    activity.startActivityForResult(intent, 9080)
}

fun openPostComments(activity: Activity, postId: String) {
    val intent = Intent(activity, PostActivity::class.java)
    intent.putExtra(PostActivity.extraCommentsPostId, postId)
    intent.putExtra(PostActivity.extraShowComments, true)
    activity.startActivityForResult(intent, 500)
}

fun openImageCrop(activity: Activity, path: String, cropModule: String) {
    val cropImage = Intent(activity, CropImageActivity::class.java)
    cropImage.putExtra("extra_image_path", path)
    cropImage.putExtra("extra_cropped_image_module", cropModule)
    activity.startActivityForResult(cropImage, 507)
}

/** Brings the main screen to the front, clearing the activities above it. */
fun openMainTabClear(context: Context) {
    val intent = Intent(context, MainActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    context.startActivity(intent)
}

/** Opens the forward screen for a [User]. */
fun openForwardUser(context: Context, user: User?) {
    val intent = Intent(context, ForwardActivity::class.java)
    intent.putExtra("extra_user_id", user as Parcelable)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

/** Opens [newActivity] in a fresh task, clearing all existing activities first. */
fun startActivityNewTask(context: Context, newActivity: Class<*>) {
    val intent = Intent(context, newActivity)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(intent)
}

fun openPhotoUrl(context: Context, photoUrl: String?) {
    if (!TextUtils.isEmpty(photoUrl)) {
        val intent = Intent(context, PhotoActivity::class.java)
        intent.putExtra("EXTRA_PHOTO_URL", photoUrl)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        context.startActivity(intent)
    }
}

/**
 * Opens the replies of [commentId], passing [userId] when given. Ignored for a null comment id.
 */
fun openCommentReplies(context: Context, commentId: String?, userId: String?) {
    // Only null is filtered; an empty commentId still opens the screen.
    if (commentId != null) {
        val intent = Intent(context, CommentReplyActivity::class.java)
        intent.putExtra("EXTRA_COMMENT_ID", commentId)
        if (userId != null) intent.putExtra("extra_user_id", userId)
        context.startActivity(intent)
    }
}

fun openReportComment(activity: BaseActivity, commentId: String, userFirstName: String) {
    val intent = Intent(activity, ReportActivity::class.java)
    intent.putExtra("report_id", commentId)
    intent.putExtra("owner_name", userFirstName)
    intent.putExtra("report_type", 2)
    activity.startActivityForResult(intent, 9080)
}

fun openSearch(context: Context) {
    val intent = Intent(context, SearchActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

fun openForwardPost(context: Context, postId: String?) {
    val intent = Intent(context, ForwardActivity::class.java)
    intent.putExtra("EXTRA_POST_ID", postId)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    context.startActivity(intent)
}

fun openWebPage(context: Context, url: String, toolbarTitle: String?) {
    val intent = Intent(context, InAppWebViewActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.putExtra(InAppWebViewActivity.extraSharedLink, url)
    intent.putExtra("EXTRA_TOOLBAR_TITLE", toolbarTitle)
    context.startActivity(intent)
}

fun openReportMessage(activity: BaseActivity, messageId: String, userFirstName: String) {
    val intent = Intent(activity, ReportActivity::class.java)
    intent.putExtra("report_id", messageId)
    intent.putExtra("owner_name", userFirstName)
    intent.putExtra("report_type", 3)
    activity.startActivityForResult(intent, 9080)
}

fun openLoginEmail(context: Context) {
    val intent = Intent(context, LoginEmailActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(intent)
}

fun openSignupUserName(context: Context, userName: String?) {
    val intent = Intent(context, SignupUserNameActivity::class.java)
    intent.putExtra("extra_signup_user_name", userName)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    context.startActivity(intent)
}

fun openInviteFriends(context: Context) {
    val intent = Intent(context, InviteFriendsActivity::class.java)
    intent.putExtra("mobile_search", "main_activity")
    context.startActivity(intent)
}

fun openCommentReply(context: Context, commentId: String?) {
    if (commentId != null) {
        val intent = Intent(context, CommentReplyActivity::class.java)
        intent.putExtra("EXTRA_COMMENT_ID", commentId)
        context.startActivity(intent)
    }
}

fun openInviteFriendsAfterSignup(context: Context) {
    val intent = Intent(context, InviteFriendsActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.putExtra("prev_activity", "SignupSuccessfulActivity")
    context.startActivity(intent)
}

fun openAccountSettings(context: Context, password: String) {
    val intent = Intent(context, AccountSettingsActivity::class.java)
    intent.putExtra("extra_password", password)
    context.startActivity(intent)
}

/** Returns the active connectivity type (`TYPE_WIFI`/`TYPE_MOBILE`), or -1 when offline/unknown. */
fun getNetworkType(context: Context): Int {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = connectivityManager.activeNetworkInfo
    // Other transports, such as Ethernet or Bluetooth, also return -1, the same as being offline.
    if (networkInfo != null && (networkInfo.type == ConnectivityManager.TYPE_WIFI || networkInfo.type == ConnectivityManager.TYPE_MOBILE)) {
        return networkInfo.type
    }
    return -1
}

/** Opens [url] in the external browser; on failure toasts when the context is an active fragment. */
fun openUrl(context: Context, url: String) {
    // Any launch failure, such as no app handling ACTION_VIEW for the url, ends here and is
    // swallowed unless the toast condition holds.
    try {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        context.startActivity(i)
    } catch (e: Exception) {
        val contextObj: Any = context
        if (contextObj is BaseFragment && contextObj.canShowDialogs()) {
            Toast.makeText(context, "Failed to launch browser.", Toast.LENGTH_SHORT).show()
        }
    }
}

fun openEmail(context: Context, email: String?) {
    // The prefix check is case-sensitive, so "MAILTO:" links are ignored. The explicit null check
    // lets email be smart-cast for startsWith.
    if (!TextUtils.isEmpty(email) && email != null && email.startsWith("mailto:")) {
        try {
            context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(email)))
        } catch (e: ActivityNotFoundException) {
            // No app handles mailto links; ignored.
        }
    }
}

/** False on a mobile network when the user has not enabled "upload over mobile data". */
fun isMobileUploadAllowed(context: Context): Boolean {
    // Offline gives -1, so uploads count as allowed with no network. Only a mobile connection
    // consults the preference, which defaults to false.
    return getNetworkType(context) != ConnectivityManager.TYPE_MOBILE
            || PreferenceStore.getBoolean(context, "network_can_upload_mobile", false)
}

/** Opens the dialer for [number] when it is a `tel:` link (no-op otherwise or for empty input). */
fun openDialer(context: Context, number: String?) {
    // Same case-sensitive prefix rule as openEmail, with "tel:". ACTION_DIAL only fills in the
    // dialer; the user still places the call.
    if (!TextUtils.isEmpty(number) && number !=null && number.startsWith("tel:")) {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(number)))
    }
}

/** True while a regular phone call is ringing or off-hook. */
fun isInCall(context: Context): Boolean {
    return context.telephonyManager.callState ==
            TelephonyManager.CALL_STATE_OFFHOOK
            || context.telephonyManager.callState ==
            TelephonyManager.CALL_STATE_RINGING
}

/**
 * Shared by both push handlers and held only in memory. It starts again at "" when the process is
 * recreated.
 */
private var lastConversationId: String = ""

/**
 * Highest callStartTimestamp accepted so far. Together with lastConversationId it forms the pair
 * both handlers compare against.
 */
private var lastCallTimestamp: Long = 0

/** Opens [MediaGalleryActivity] for [requestCode] with a selection limit and a media type ("" for any). */
fun Activity.openMediaGallery(requestCode: Int, limit: Int, mediaType: String) {
    val intent = Intent(this, MediaGalleryActivity::class.java)
    intent.putExtra(MediaGalleryActivity.mediaTypeKey, mediaType)
    intent.putExtra(MediaGalleryActivity.limitKey, limit)
    startActivityForResult(intent, requestCode)
}
