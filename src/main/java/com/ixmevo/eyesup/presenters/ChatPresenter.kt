/*
 * Drives the chat screen. It finds or creates a conversation, fetches and prepares its messages,
 * and sends text, media, voice and contact messages. It also reacts to socket, upload and data
 * events from the EventBus. Opening runs through switchConversation, whose result listeners call
 * setConversation; that joins the socket room, fetches messages with this presenter as the
 * ListChangeListener, and loads members for type 1 conversations. onItemsReplaced and onItemsAdded
 * then hand prepared messages to ChatView. New messages go through sendMessage to MessageService,
 * while retries, deletes and cancels go to ChatUploadService by intent. Nearly every callback
 * checks the Lifecycle state before it touches the view.
 */
package com.ixmevo.eyesup.presenters

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.LoaderManager
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.CursorLoader
import android.content.Intent
import android.content.Loader
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.linkedin.android.spyglass.mentions.Mentionable
import com.linkedin.android.spyglass.suggestions.SuggestionsResult
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ChatMessagesAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.bus.FinishedUploadQueueEvent
import com.ixmevo.eyesup.bus.LeaveConversationEvent
import com.ixmevo.eyesup.bus.RejoinConversationEvent
import com.ixmevo.eyesup.events.MessageEvent
import com.ixmevo.eyesup.events.NotifFollowEvent
import com.ixmevo.eyesup.events.SyncEvent
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.labels.TimerConfig
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.dialogs.ConversationOptionsDialog
import com.ixmevo.eyesup.customviews.social.MentionsEditText
import com.ixmevo.eyesup.customviews.social.RichEditorView
import com.ixmevo.eyesup.customviews.social.UserMention
import com.ixmevo.eyesup.cache.ModelCache as ChatDatabase
import com.ixmevo.eyesup.cache.DataCache as DatabaseStore
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.CompressionEvent
import com.ixmevo.eyesup.models.events.ConversationDeactivatedEvent
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent
import com.ixmevo.eyesup.models.events.ConversationUpdatedEvent
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.events.MessageAddedEvent
import com.ixmevo.eyesup.models.events.MessageDeletedEvent
import com.ixmevo.eyesup.models.events.MessageNotifyDateEvent
import com.ixmevo.eyesup.models.events.MessageTypingEvent
import com.ixmevo.eyesup.models.events.MessageUpdatedEvent
import com.ixmevo.eyesup.models.events.MessageUpdatedFronLocal
import com.ixmevo.eyesup.models.repository.data.Screenshot
import com.ixmevo.eyesup.models.repository.data.Typing
import com.ixmevo.eyesup.models.repository.request.ConversationRequest
import com.ixmevo.eyesup.models.repository.request.MessageRequest
import com.ixmevo.eyesup.network.ServerManager as ConnectionChecker
import com.ixmevo.eyesup.network.ServerManager2.CheckState
import com.ixmevo.eyesup.network.NetworkUtils.hasNetworkConnection as isNetworkAvailable
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.callbacks.ServerRepository as ApiManager
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.repository.MessageFacade as ChatRepositoryImpl
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.repository.api.MessageService as ChatRepository
import com.ixmevo.eyesup.screens.activities.ChatActivity
import com.ixmevo.eyesup.screens.activities.PostActivity
import com.ixmevo.eyesup.screens.views.ChatView
import com.ixmevo.eyesup.service.ChatUploadService
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.preferences.PreferenceStore as ListStore
import com.ixmevo.eyesup.utils.MediaUtils as AppUtils
import com.ixmevo.eyesup.utils.AudioFocusHelper as AudioFocus
import com.ixmevo.eyesup.utils.AudioRecorder
import com.ixmevo.eyesup.utils.FileCacheUtils
import com.ixmevo.eyesup.utils.VideoCompressor
import com.ixmevo.eyesup.utils.DateUtil as DateUtils
import com.ixmevo.eyesup.utils.DelayedTaskScheduler as Debouncer
import com.ixmevo.eyesup.utils.FileUtils
import com.ixmevo.eyesup.utils.PermissionHelper
import com.ixmevo.eyesup.utils.PermissionHelper.INSTANCE as PermissionHandler
import com.ixmevo.eyesup.utils.format.TimeFormatKt.formatMinuteSecond as formatDuration
import com.ixmevo.eyesup.utils.format.TimeFormatKt.toLocalDateTimeText as formatMessageDate
import com.ixmevo.eyesup.utils.format.AppUtilsKt.getMediaDuration as getVideoLengthSeconds
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.isInCall as isOnPhoneCall
import com.ixmevo.eyesup.utils.format.AppUtilsKt.observable
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.startOutgoingCall as startVideoCall
import com.ixmevo.eyesup.utils.format.startAudioCall as startVoiceCall
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.telephonyManager
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.Serializable
import java.lang.reflect.Type
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * One instance serves as the loader callback, Handler callback, text watcher, view listener,
 * mention query receiver, adapter and recycler listener, and the ListChangeListener for message
 * fetches. A conversation is found by pendingConversationId first, then by conversationId, then by
 * participantId, so conversationId may start as null.
 */
class ChatPresenter(private val activity: BaseActivity,
                    var conversationId: String?,
                    val participantId: String?,
                    private var isGroupChat: Boolean,
                    private val view: ChatView,
                    private val tabLayout: LinearLayout,
                    private val messageEditText: MentionsEditText,
                    private val lifecycle: Lifecycle,
                    private var pendingConversationId: String?,
                    private var richEditor: RichEditorView) : AuthStatusChecker(), LoaderManager.LoaderCallbacks<Cursor>,
        Handler.Callback, TextWatcher, View.OnClickListener, View.OnFocusChangeListener, View.OnLongClickListener,
        View.OnTouchListener, QueryTokenReceiver, ChatMessagesAdapter.Listener, EyesUpRecyclerView.PullEventListener,
        EyesUpRecyclerView.OnVerticalScrollListener, MentionsEditText.MentionWatcher, Callbacks.ListChangeListener<Message> {

    companion object {
        @JvmField
        val TAG: String = ChatPresenter::class.java.simpleName
    }

    /**
     * Null until setConversation runs; afterwards it is replaced only by setConversation and by
     * the deleted and updated conversation events.
     */
    var conversation: Conversation? = null
        private set
    /**
     * refreshHeader sets this to true and setConversation clears it; the delayed check in
     * loadMessages redraws the header only while it is still false.
     */
    var headerUpdated: Boolean = false
    /**
     * Blocks repeat presses of the follow button until followCooldownTimer finishes and clears it.
     */
    private var followInProgress: Boolean = false
    /**
     * Records which call button asked for permission 313, so handlePermissionResult starts a video
     * call when true and a voice call when false.
     */
    private var pendingVideoCall: Boolean = false
    /**
     * refreshHeader hides the presence image while this is true; it is set back to false when the
     * contact is a friend.
     */
    var canRetry: Boolean = false
    /**
     * Set only by membersListener, so it stays null until members are fetched. Until then mention
     * suggestions are empty and sendMessage cannot match any mention.
     */
    private var members: List<User>? = null
    /**
     * Decides which callback onLoadFinished uses: false sends the list to onMediaLoaded, true
     * sends it to onGalleryMediaUpdated and then resets the flag.
     */
    var refreshOnResume: Boolean = false
    var hidePresence: Boolean = false
    private var loadingMedia: Boolean = false
    /**
     * Set by onRejoinConversation. While true, setConversation redraws the header and schedules
     * loadConversationHistory, and the conversation error listeners do not close the screen.
     */
    var resyncPending: Boolean = false
    /**
     * Increased by the number of gallery items picked in handleActivityResult, and exposed to
     * other classes as pendingRequests.
     */
    private var pendingMediaCount: Int = 0
    /**
     * Passed to the upload service with every intent. It rises by the size of each gallery batch
     * and by one for each contact message, and falls as unfinished-queue events arrive.
     */
    var queuedItems: Int = 0
    /**
     * Time of the last click canClick accepted, on the elapsedRealtime clock.
     */
    private var lastClickTime: Long = 0
    /**
     * Time of the last createConversation request; switchConversation sends at most one every
     * 2,000 ms.
     */
    private var lastFetchTime: Long = 0
    private var hasText: Boolean = false
    /**
     * True while loadConversationHistory's request is running; setConversation and
     * refreshIfPending start no second one meanwhile.
     */
    var historyLoading: Boolean = false
    private var scrolledAway: Boolean = false
    /**
     * Position of the message a pendingConversationId lookup returned. loadMessages widens the
     * first page to reach it, and onItemsReplaced scrolls there and resets it to 0.
     */
    private var scrollToIndex: Int = 0
    private var recordStartTime: Long = 0
    /**
     * File path the camera intent writes to. handleCapturedMedia reads it after the result arrives
     * and then sets it to "".
     */
    var pendingFilePath: String? = null
    /**
     * Whether the last typing state sent over the socket was true; onTextChanged starts the
     * refresh loop only while this is false.
     */
    private var typingSent: Boolean = false
    /**
     * Last typing event received from another user, or null when no one is typing; the scroll
     * handlers show or hide the indicator from it.
     */
    var typingStatus: Typing? = null
    /**
     * 0 means the first page: onItemsReplaced then replaces the list instead of appending to it,
     * and onItemsAdded turns off loading more.
     */
    var page: Int = 0
    var contact: User? = null
    /**
     * Set once messages have been requested while the network is up, so later setConversation
     * calls do not fetch the first page again.
     */
    private var joined: Boolean = false

    private val appContext: Context = activity.applicationContext
    /**
     * Bound to this presenter's handleMessage, so a message whose what equals pageSize turns
     * typing off; it also runs the repeating runnable from startTypingRefresh.
     */
    private val handler = Handler(this)
    private val conversationRepository: ChatRepository = ChatRepositoryImpl()
    private var gson = Gson()
    /**
     * Gson type for parsing the JSON list of selected friends in handleActivityResult.
     */
    private val userListType: Type = object : TypeToken<ArrayList<User>>() {}.type

    // Handler message id that stops the typing indicator
    private val pageSize = 9638
    private val refreshWhat = 9639

    private var secondsLeft: Int = 60
    /**
     * Empty when no user is signed in, so comparisons with sender ids match no one.
     */
    val currentUserId: String = UserFacade.getCurrentUser()?.get_id() ?: ""
    val currentUser: User? = UserFacade.getCurrentUser()
    var draftText: String = ""
    var conversationName: String? = ""
    var firstLoad: Boolean = true
    /**
     * Stream of messages from the upload service; setupViewsIfNeeded subscribes messageObserver to
     * it on the main thread.
     */
    private val uploadSubject = ChatUploadService.messagePublisher
    val compositeDisposable = CompositeDisposable()
    private val audioFocus by lazy { AudioFocus(appContext, 5, 2) }
    private val mediaDebouncer = Debouncer()
    /**
     * Queue of post message ids, exposed as pendingIds.
     */
    private val pendingQueue = LinkedList<String>()
    private var uploadFinished: Boolean = true
    private val callDebouncer = Debouncer()
    private val loadMoreDebouncer = Debouncer()
    private val fetchDebouncer = Debouncer()
    /**
     * Socket room joined most recently, so joinConversationRoom can leave it when the conversation
     * id changes.
     */
    private var lastConversationId: String = ""
    /**
     * Placed ahead of the fetched list in loadConversationHistory and cleared on every outcome of
     * that request.
     */
    val bufferedMessages: MutableList<Message> = ArrayList()
    /**
     * Messages cancelled while sending. prepareMessage marks any later copy with the same localId
     * as deleted; onMessageDeletedEvent removes entries by localId.
     */
    var cancelledMessages: MutableList<Message> = ArrayList()
    /**
     * Local ids reported by onMessageDeletedEvent. prepareMessage marks matching messages deleted,
     * and onMessageAddedEvent no longer shows them.
     */
    private val deletedLocalIds: MutableList<String> = ArrayList()
    /**
     * View id of the last click, so onClick can drop a repeat press on the same view inside the
     * one-second window but accept a different view.
     */
    private var lastClickedId: Int = -1
    /**
     * Request code to open the gallery with once storage permission 301 is granted: 400 from
     * openGallery or 411 from handleAttachmentSource.
     */
    private var storageRequestCode: Int = 400
    /**
     * Message to download once storage permission 301 is granted. It is cleared whenever a gallery
     * request asks for the same permission, so the grant opens the gallery instead.
     */
    private var pendingDownload: Message? = null
    /**
     * Size of the history fetch in loadConversationHistory; a merged list of at least this many
     * messages turns loading more on.
     */
    private val pageSizeDefault = 60
    private var handlerDebounce = Handler()
    /**
     * Posts the stop message that handleMessage turns into setTyping(false). onTextChanged
     * re-posts it three seconds after each edit, so typing stops three seconds after the last
     * keystroke.
     */
    private val typingStopTask = Runnable { handler.sendEmptyMessageDelayed(pageSize, 0L) }
    /**
     * Request code of the camera intent that is waiting for a result, or -1 when none is;
     * handleCapturedMedia reads it and then resets it.
     */
    var pendingRequestCode: Int = -1
    private val youLabel: String = appContext.getString(R.string.you)
    var audioRecorder: AudioRecorder? = AudioRecorder(activity)
        private set
    private val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * Handles getConversation by id: a result is applied only while the screen is at least
     * CREATED.
     */
    private val initialConversationListener = object : Callbacks.ResultCallback<Conversation> {
        override fun onResult(result: Conversation?) {
            if (result != null && lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                setConversation(result)
            }
        }

        // A server message is shown as it is. Without one, a toast appears and the screen closes
        // after one second, unless a resync is under way.
        override fun onError2(message: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (!TextUtils.isEmpty(message)) {
                    view.showError(message!!)
                } else {
                    view.showErrorToast(R.string.get_conversation_failed)
                    if (!resyncPending) {
                        Handler().postDelayed({ view.finish() }, 1_000L)
                    }
                }
                resyncPending = false
                historyLoading = false
            }
        }
    }

    /**
     * Handles getMessage for pendingConversationId; the returned message carries its position and,
     * when present, its conversation.
     */
    private val conversationListener = object : Callbacks.ResultCallback<Message> {
        override fun onResult(result: Message?) {
            if (result != null && lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                // Cleared so the next switchConversation looks the conversation up by id instead
                // of fetching the message again.
                pendingConversationId = null
                scrollToIndex = result.index
                val resultConversation = result.conversation
                if (resultConversation != null) {
                    setConversation(resultConversation)
                } else {
                    // With no conversation in the message, its conversation id is stored and
                    // switchConversation fetches the conversation by id.
                    conversationId = result.conversationId
                    switchConversation()
                }
            }
        }

        override fun onError2(message: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (!TextUtils.isEmpty(message)) {
                    view.showError(message!!)
                } else {
                    // Without a server message, the result depends on the socket state. The first
                    // branch closes the screen as in initialConversationListener.
                    if (SocketManager.isReconnectingForever()) {
                        view.showErrorToast(R.string.get_conversation_failed)
                        if (!resyncPending) {
                            Handler().postDelayed({ view.finish() }, 1_000L)
                        }
                    } else if (SocketManager.isIdle()) {
                        // Waits two seconds and re-checks that the socket is still idle and the
                        // server check is NONE or CHECKED before it stops the loaders and shows
                        // the failure.
                        Handler().postDelayed({
                            if (SocketManager.isIdle() && ConnectionChecker.state == CheckState.NONE ||
                                    SocketManager.isIdle() && ConnectionChecker.state == CheckState.CHECKED) {
                                view.finishLoading()
                                view.onLoadComplete()
                                view.showErrorToast(R.string.get_conversation_failed)
                            }
                        }, 2_000L)
                    }
                    resyncPending = false
                    historyLoading = false
                }
            }
        }
    }

    /**
     * Handles createConversation for a participant: on success the new conversation goes through
     * setConversation like any other.
     */
    private val createConversationListener = object : Callbacks.ResultCallback<Conversation> {
        override fun onResult(result: Conversation?) {
            if (result != null && lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                setConversation(result)
            }
        }

        override fun onError2(message: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                // With no conversation id, messages stored for the participant are shown instead;
                // the loaders are stopped only when none are stored.
                if (conversationId.isNullOrEmpty()) {
                    // Without a conversation yet, fall back to the messages stored for this participant
                    val storedMessages = ChatDatabase.getParticipantMessages(participantId!!, true)
                    // distinctBy keeps the first message for each server id, so duplicates stored
                    // locally appear once.
                    val result = prepareMessages(storedMessages.distinctBy { it.get_id() })
                    if (result.size > 0) {
                        view.resetMessages(result, true)
                        return
                    }
                }
                view.finishLoading()
                view.onLoadComplete()
            }
        }
    }

    /**
     * Stores the member list of a type 1 conversation; errors leave the previous list in place.
     */
    private val membersListener = object : Callbacks.ResultCallback<List<User>> {
        override fun onError2(message: String?) {
        }

        override fun onResult(result: List<User>?) {
            members = result
        }
    }

    /**
     * Runs 61,000 ms with one-second ticks. The extra second makes the first tick report 60, since
     * toSeconds truncates 60,9xx ms to 60. At the end it shows 0 and the maximum-length notice,
     * and calls stopRecording(false), which skips cancelling this finished timer and still sends
     * the clip.
     */
    private val countdownTimer = object : CountDownTimer(1_000L + 60_000L, 1_000L) {
        override fun onFinish() {
            updateRecordingTime(0)
            view.showMaxVoiceDuration()
            stopRecording(false)
        }

        override fun onTick(millisUntilFinished: Long) {
            // Drops any tick that still reads above 60 seconds.
            if (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) <= 60) {
                updateRecordingTime(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished).toInt())
            }
        }
    }

    /**
     * Lock around building and dispatching a send request. sendMessage is called from the main
     * thread, from the gallery coroutine and from the Timer thread in stopRecording.
     */
    private val sendLock = Any()

    /**
     * Shows each message from the upload stream with its status icon. Subscriptions are collected
     * in compositeDisposable; errors and completion are ignored.
     */
    private var messageObserver: Observer<Message> = object : Observer<Message> {
        override fun onComplete() {
        }

        override fun onNext(message: Message) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                message.showStatusIcon = true
                view.onMessageReady(message)
            }
        }

        override fun onSubscribe(disposable: Disposable) {
            compositeDisposable.add(disposable)
        }

        override fun onError(e: Throwable) {
        }
    }

    /**
     * On leaving, it posts LeaveConversationEvent and, 600 ms later on a Timer thread, goes back
     * (onBackPressed on the UI thread) if this is the task root, or finishes the screen otherwise.
     */
    val exitListener: ConversationOptionsDialog.Listener = object : ConversationOptionsDialog.Listener {
        override fun onConversationLeft(conversationId: String?) {
            EventBus.getDefault().post(LeaveConversationEvent(conversation))
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    if (activity.isTaskRoot) {
                        activity.runOnUiThread { activity.onBackPressed() }
                    } else {
                        view.finish()
                    }
                }
            }, 600L)
        }

        override fun onDismissed(conversationId: String?) {
        }
    }

    /**
     * Applies the server's answer to a follow change, then copies the contact's flags into the
     * conversation and header; results that arrive before the screen is STARTED are dropped.
     */
    private val followListener = object : Callbacks.ResultCallback<User> {
        override fun onResult(result: User?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                contact = result
                syncContactStatus()
            }
        }

        override fun onError2(message: String?) {
        }
    }

    /**
     * Each change to this property is pushed to the view; exceptions from the view are printed
     * instead of being thrown.
     */
    var showNewMessageIndicator: Boolean by observable(false, {}) {
        try {
            view.setNewMessageVisible(showNewMessageIndicator)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Lets followInProgress stay set for TimerConfig.MAX_TIMER_SPAM_FOLLOW, with nothing done on
     * each tick.
     */
    private val followCooldownTimer = object : CountDownTimer(TimerConfig.MAX_TIMER_SPAM_FOLLOW, TimerConfig.TIMER_INTEVAL) {
        override fun onFinish() {
            followInProgress = false
        }

        override fun onTick(millisUntilFinished: Long) {
        }
    }

    /**
     * Records the start time that stopRecording uses for the clip length, resets the countdown to
     * 60, takes audio focus and starts the 61-second limit timer.
     */
    private fun startRecording() {
        recordStartTime = System.currentTimeMillis()
        audioRecorder?.startThread()
        secondsLeft = 60
        audioFocus.requestFocus()
        countdownTimer.start()
    }

    /**
     * A call counts when either the in-app VoIP service or the phone reports one.
     */
    private fun isOnCall(): Boolean {
        return VoipService.callActive || isOnPhoneCall(appContext)
    }

    /**
     * Without camera permission it asks with code 307, whose grant calls captureVideo; while a
     * VoIP call is active it shows an error instead.
     */
    private fun recordVideo() {
        if (!AppUtils.hasCameraPermission(activity)) {
            AppUtils.requestCameraPermission(activity, 307)
        } else if (!VoipService.callActive) {
            captureVideo()
        } else {
            view.showErrorToast(R.string.call_record_video_error)
        }
    }

    /**
     * Without camera permission it asks with code 302, whose grant opens the camera with 401, the
     * same code used here.
     */
    private fun takePhoto() {
        if (!AppUtils.hasCameraPermission(activity)) {
            AppUtils.requestCameraPermission(activity, 302)
        } else if (!VoipService.CallStateHolder.isCallOngoing()) {
            openCamera(401)
        } else {
            view.showErrorToast(R.string.callOngoingError)
        }
    }

    /**
     * Offers members whose full name contains the typed keywords (case-insensitive), leaving out
     * users already mentioned and the current user. For example, "an" matches "Anna Lee" and "Dan
     * Ross". The result is reported under the "Users" bucket, and is empty while members is null.
     */
    private fun showMentionSuggestions(queryToken: QueryToken, mentionedIds: ArrayList<String>) {
        val suggestions = ArrayList<UserMention>()
        val users = members
        if (users != null) {
            val matches = users.filter { user ->
                !mentionedIds.contains(user.get_id()) &&
                        user.fullName.toLowerCase().contains(queryToken.keywords.toLowerCase()) &&
                        user.get_id() != currentUserId
            }
            for (user in matches) {
                suggestions.add(UserMention(user.get_id(), user.firstName ?: "", user.lastName,
                        user.profilePhotoUrl, user.username, user.isAvailable, user.isVerified))
            }
        }
        val result = SuggestionsResult(queryToken, suggestions)
        view.onReceiveSuggestionsResult(result, "Users")
    }

    /**
     * Stores the conversation and uses "" when its id is null. With an empty id on the first load,
     * it sets firstLoad to false and calls switchConversation again after 2.5 s. On that second
     * call, or with any real id, it does the full setup: conversation type, mention tokens, socket
     * room, messages, history resync and members.
     */
    private fun setConversation(conversation: Conversation) {
        this.conversation = conversation
        conversationId = conversation.get_id() ?: ""
        if (conversationId != null && conversationId != "" || !firstLoad) {
            view.setConversationType(conversation.type ?: 0)
            view.setupMentionTokens()
            joinConversationRoom()
            if (resyncPending) {
                refreshHeader()
            }
            headerUpdated = false
            // The first page is fetched only until it has been requested with the network up; an
            // offline request leaves joined false so the next call tries again.
            if (!joined) {
                loadMessages(true)
                if (isNetworkAvailable(appContext)) {
                    joined = true
                }
            }
            // After a rejoin, the longer history reload starts half a second later, unless one is
            // already running.
            if (resyncPending && !historyLoading) {
                Handler().postDelayed({ loadConversationHistory() }, 500L)
            }
            // Only type 1 conversations load a member list; mentions and the member count on the
            // title depend on it.
            if (this.conversation?.type == 1) {
                view.onLoadingMembers()
                conversationRepository.getConversationUsers(conversationId ?: "", membersListener)
            }
        } else {
            firstLoad = false
            try {
                Handler().postDelayed({ switchConversation() }, 2_500L)
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
    }

    /**
     * callDebouncer runs this 500 ms later. The Runnable either starts a call and returns, or
     * picks one error string and posts its toast with runOnUiThread.
     */
    private fun callUser(user: User, audioOnly: Boolean) {
        callDebouncer.schedule(Void::class.java, Runnable {
            val errorRes: Int
            if (isNetworkAvailable(appContext)) {
                if (SocketManager.isReconnectingForever()) {
                    if (VoipService.incomingActive) {
                        errorRes = R.string.error_incoming_call
                    } else {
                        // A call is refused while the VoIP service has a call, the phone reports
                        // TelephonyManager state 1 or 2 (ringing or off-hook), or the VoIP call
                        // state is the ongoing state.
                        if (!VoipService.callActive && appContext.telephonyManager.callState != 2
                                && appContext.telephonyManager.callState != 1
                                && VoipService.callState != "com.ixmevo.eyesup.call.ongoing") {
                            if (audioOnly) {
                                startVoiceCall(appContext, user)
                                return@Runnable
                            }
                            startVideoCall(appContext, user)
                            return@Runnable
                        }
                        errorRes = R.string.error_ongoing_call
                    }
                } else {
                    errorRes = R.string.error_offline_call
                }
            } else {
                errorRes = R.string.error_offline_call
            }
            activity.runOnUiThread { view.showErrorToast(errorRes) }
        }, 500L, TimeUnit.MILLISECONDS)
    }

    /**
     * Starts ChatUploadService with the action to run on one message id and the conversation's
     * context: id, participant, photo, type, friendship, name, queued count and the failure text.
     * The action given here replaces the sync action passed to the Intent constructor.
     */
    private fun startUploadService(action: String, messageId: String) {
        val intent = Intent("android.intent.action.SYNC", null, appContext, ChatUploadService::class.java)
        intent.action = action
        intent.putExtra("EXTRA_MESSAGE_ID", messageId)
        intent.putExtra("EXTRA_CONVERSATION_ID", conversationId ?: "")
        intent.putExtra("EXTRA_PARTICIPANT_ID", participantId)
        intent.putExtra("EXTRA_PROFILE_PHOTO", getConversationPhotoUrl())
        // The type is boxed to Serializable so putExtra accepts it when it is null.
        intent.putExtra("EXTRA_CONVERSATION_TYPE", conversation?.type as Serializable?)
        intent.putExtra("EXTRA_IS_FRIEND", contact?.isFriend ?: false)
        intent.putExtra("EXTRA_FAILED_POSTING_TITLE", conversationName)
        intent.putExtra("EXTRA_FAILED_POSTING_MESSAGE", appContext.getString(R.string.message_sending_failed))
        intent.putExtra("EXTRA_QUED_ITEMS", queuedItems)
        intent.putExtra("EXTRA_CONVERSATION_NAME", conversationName)
        appContext.startService(intent)
    }

    /**
     * Reads the video's dimensions on a background thread, then sends from the UI thread with the
     * video's own path as the thumbnail path.
     */
    private fun sendVideo(isEphemeral: Boolean, type: Int, path: String, isBatch: Boolean = false) {
        doAsync {
            val dimensions = AppUtils.getImageDimensions(path)
            uiThread {
                sendMessage(isEphemeral, type, attachmentPath = path, thumbnailPath = path,
                        width = dimensions["image_width"], height = dimensions["image_height"], isBatch = isBatch)
            }
        }
    }

    /**
     * Picks the message type by file kind: images are sent as type 2 with their measured size,
     * videos as type 3 through sendVideo, and audio as type 1. An empty path or any other kind of
     * file sends nothing.
     */
    private fun sendMedia(isEphemeral: Boolean, path: String?, width: Int? = null, height: Int? = null, isBatch: Boolean = false) {
        if (!TextUtils.isEmpty(path)) {
            if (AppUtils.isImageFile(path)) {
                val dimensions = AppUtils.getImageSize(path ?: "")
                sendMessage(isEphemeral, 2, attachmentPath = path ?: "", width = dimensions["image_width"],
                        height = dimensions["image_height"], isBatch = isBatch)
            } else if (AppUtils.isVideoFile(path)) {
                sendVideo(isEphemeral, 3, path!!, isBatch)
            } else if (AppUtils.isAudioFile(path)) {
                // Positional call: the path goes into attachmentPath, text and textClean are null,
                // and width and height are passed on from the caller.
                sendMessage(isEphemeral, 1, null, null, path, null, null, null, null, width, height, isBatch)
            }
        }
    }

    /**
     * With storage permission the gallery opens with code 400 at once. Otherwise 400 is stored so
     * the grant for permission 301 opens the same gallery, and any waiting download is dropped.
     */
    private fun openGallery() {
        if (AppUtils.hasStoragePermissions(activity)) {
            view.openGallery(400, ChatUploadService.pendingItemCount)
        } else {
            storageRequestCode = 400
            pendingDownload = null
            AppUtils.requestStoragePermissions(activity, 301)
        }
    }

    /**
     * Permission code 308 is granted through initMediaLoader, the same step taken here when
     * permission is already held.
     */
    private fun loadGalleryMedia() {
        if (AppUtils.hasStoragePermissions(activity)) {
            initMediaLoader()
        } else {
            AppUtils.requestStoragePermissions(activity, 308)
        }
    }

    /**
     * Only checks permission and call state and shows the hint after 200 ms; recording itself
     * starts from onTouch on the same button.
     */
    private fun startAudioInput() {
        if (AppUtils.hasAudioStoragePermissions(activity)) {
            if (isOnCall()) {
                view.showErrorToast(R.string.callOngoingError_mic)
            } else {
                mediaDebouncer.schedule(Void::class.java, Runnable { view.showAudioTooltip() }, 200L, TimeUnit.MILLISECONDS)
            }
        } else {
            AppUtils.requestAudioStoragePermissions(activity, 306)
        }
    }

    /**
     * Does nothing for a contact who is not a friend. It records a video request for the
     * permission result, then starts the call, or shows an error when the contact is still
     * unknown.
     */
    private fun onVideoCallClicked() {
        val user = contact
        if (user != null && !user.isFriend) {
            return
        }
        pendingVideoCall = true
        if (AppUtils.hasCameraAudioPermissions(activity)) {
            if (contact != null) {
                videoCall(contact!!)
            } else {
                view.showErrorToast(R.string.video_internet_error)
            }
        } else {
            AppUtils.requestCameraAudioPermissions(activity, 313)
        }
    }

    /**
     * Starts the camera with code 415 and the value 30, and stores the output path for
     * handleCapturedMedia, which rejects clips longer than 30 seconds.
     */
    private fun captureVideo() {
        if (!VoipService.CallStateHolder.isCallOngoing()) {
            pendingFilePath = AppUtils.captureVideo(activity, 415, true, 30)
        } else {
            view.showErrorToast(R.string.call_record_video_error)
        }
    }

    /**
     * Type 1 conversations use the group preview image; all other types use the other member's
     * profile photo.
     */
    private fun getConversationPhotoUrl(): String? {
        return if (conversation?.type != 1) {
            conversation?.otherUser?.profilePhotoUrl
        } else {
            conversation?.groupPreviewImageUrl
        }
    }

    /**
     * Loader id 1 runs the query from onCreateLoader; clearing refreshOnResume first sends the
     * result to onMediaLoaded.
     */
    private fun initMediaLoader() {
        refreshOnResume = false
        activity.loaderManager?.initLoader(1, null, this)
    }

    /**
     * Rebuilds the toolbar on the UI thread from the current conversation. For one-to-one chats it
     * finds the other member, stores it as contact, saves it and picks the follow button state.
     * For type 1 it shows call buttons. Presence is shown only when online and canRetry is false.
     */
    fun refreshHeader() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            activity.runOnUiThread {
                headerUpdated = true
                // Starts from the conversation's online flag, and is false whenever the device has
                // no network.
                var online = if (isNetworkAvailable(appContext)) conversation?.isOnline ?: false else false
                conversationName = conversation?.groupName
                if (conversation?.type != 1) {
                    // The contact is the first member whose id differs from the current user's.
                    val user = conversation?.members?.firstOrNull { currentUserId != it.get_id() }
                    if (user != null) {
                        contact = user
                        view.updateToolbarButtonsAndNavigation()
                        // isGroupChat takes the contact's friend flag here. onClick sends gallery
                        // items only while it is true, and switchConversation picks the new
                        // conversation's type from it.
                        isGroupChat = user.isFriend
                        view.setFriendStatus(user.isFriend)
                        ChatDatabase.saveUser(contact)
                        conversationName = user.fullName
                        online = user.isOnlineAndFriend && isNetworkAvailable(appContext)
                        // Checked in order: an unavailable user gets the reduced toolbar, then a
                        // friend, then a followed user, then everyone else gets the follow button.
                        if (!user.isAvailable) {
                            view.updateToolbarButtons()
                        } else if (user.isFriend) {
                            canRetry = false
                            view.showToolbarFollow()
                        } else if (user.isFollowing) {
                            view.showToolbarFollowing()
                        } else {
                            view.showToolbarFollowButton()
                        }
                    }
                } else {
                    view.showToolbarVoiceVideo()
                    isGroupChat = true
                    view.setFriendStatus(true)
                }
                view.showConversationTitle(conversationName)
                if (canRetry || !online) {
                    view.hidePresenceImage()
                } else {
                    view.showPresenceImage()
                }
            }
        }
    }

    /**
     * Copies the contact's state into the conversation, then redraws the header. It returns
     * without change when there is no conversation, when the type is not 0, 1 or 2, or when the
     * contact is not found.
     */
    private fun syncContactStatus() {
        val currentConversation = conversation ?: return
        val type = currentConversation.type
        val online: Boolean
        // Type 1 is marked online only when some member has the contact's id and the contact is
        // online.
        if (type != 0 && type != 2) {
            if (type != 1) {
                return
            }
            val groupMembers = members ?: return
            groupMembers.firstOrNull { user ->
                contact != null && contact?.get_id() == user.get_id() && (contact?.isOnline ?: false)
            } ?: return
            online = true
        } else {
            // Types 0 and 2 copy the contact's follow, friend and online flags onto the matching
            // member; the conversation is online when that member is online and a friend.
            val conversationMembers = currentConversation.members ?: return
            val member = conversationMembers.firstOrNull { user ->
                contact != null && contact?.get_id() == user.get_id()
            } ?: return
            member.isFollowing = contact?.isFollowing ?: false
            member.isFriend = contact?.isFriend ?: false
            member.isFollower = contact?.isFollower ?: false
            member.isOnline = contact?.isOnline ?: false
            online = member.isOnlineAndFriend
        }
        currentConversation.isOnline = online
        refreshHeader()
    }

    private fun voiceCall(user: User) {
        callUser(user, true)
    }

    private fun videoCall(user: User) {
        callUser(user, false)
    }

    /**
     * Fills the date fields the adapter shows. A message whose localId was cancelled or deleted is
     * marked deleted first and handed to deleteMessage, which removes it through the upload
     * service.
     */
    private fun prepareMessage(message: Message): Message {
        val cancelled = cancelledMessages.firstOrNull { it.localId == message.localId }
        if ((cancelled != null || deletedLocalIds.contains(message.localId)) && !message.isDeleted) {
            message.isDeleted = true
            deleteMessage(message, false)
        }
        message.nowTime = System.currentTimeMillis()
        // createdAtLong drives newDate and isFromToday; isFromToday compares the message day with
        // today on the device calendar.
        message.createdAtLong = DateUtils.toMillis(message.createdAt)
        message.createdAtFormattedToDate = formatMessageDate(message.createdAt)
        message.newDate = Date(message.createdAtLong)
        message.isFromToday = DateUtils.isSameDay(message.newDate, Calendar.getInstance().time)
        return message
    }

    /**
     * Returns a new list of prepared messages, empty for a null input.
     */
    private fun prepareMessages(list: List<Message>?): MutableList<Message> {
        val result = ArrayList<Message>()
        if (list != null) {
            for (message in list) {
                result.add(prepareMessage(message))
            }
        }
        return result
    }

    /**
     * Stores the message as the conversation's last message and saves the conversation; it does
     * nothing while the conversation is null.
     */
    private fun updateLastMessage(message: Message) {
        conversation?.lastMessage = message.toLastMessage()
        conversation?.let { UserFacade.INSTANCE.saveConversation(it) }
    }

    /**
     * Reads the duration from the file's metadata and truncates it to seconds, so 12,900 ms gives
     * 12. A missing file gives 0. The retriever is released even when reading fails.
     */
    private fun getVideoDuration(path: String?): Int? {
        val videoFile = File(path)
        val seconds: Int
        if (videoFile.exists()) {
            val retriever = MediaMetadataRetriever()
            seconds = try {
                retriever.setDataSource(appContext, Uri.fromFile(videoFile))
                val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                TimeUnit.MILLISECONDS.toSeconds(time.toLong()).toInt()
            } finally {
                retriever.release()
            }
        } else {
            seconds = 0
        }
        return seconds
    }

    /**
     * Queues a download of the attachment URL into the public Downloads folder under the name
     * after the last "/", so ".../files/clip.mp4" is saved as "clip.mp4". Any exception shows a
     * toast and is logged to Crashlytics.
     */
    fun downloadAttachment(message: Message) {
        try {
            if (!TextUtils.isEmpty(message.attachmentUrl) && lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                val attachmentUrl = message.attachmentUrl!!
                val filename = attachmentUrl.substring(attachmentUrl.lastIndexOf("/") + 1, attachmentUrl.length)
                val request = DownloadManager.Request(Uri.parse(attachmentUrl))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
                val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                if (activity.isActivityActive()) {
                    Toast.makeText(activity, String.format(activity.getString(R.string.downloading_file), filename), Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            view.showErrorToast(R.string.error_download_message)
            Crashlytics.logException(e)
        }
    }

    private fun toggleTabLayout(show: Boolean) {
        if (show) {
            tabLayout.show()
        } else {
            tabLayout.hide()
        }
    }

    /**
     * Because && binds tighter than ||, the recording UI switches at 59 seconds, or at 58 when no
     * tick has updated secondsLeft from 60 yet. Each call then shows the remaining time as minutes
     * and seconds.
     */
    private fun updateRecordingTime(seconds: Int) {
        if (seconds == 59 || seconds == 58 && secondsLeft == 60) {
            view.stopRecordingUI()
        }
        secondsLeft = seconds
        view.setRecorderTime(formatDuration(TimeUnit.SECONDS.toMillis(secondsLeft.toLong())))
    }

    /**
     * Same flow as onVideoCallClicked but for a voice call, with its own error when the contact is
     * still unknown.
     */
    fun onVoiceCallClicked() {
        val user = contact
        if (user != null && !user.isFriend) {
            return
        }
        pendingVideoCall = false
        if (AppUtils.hasCameraAudioPermissions(activity)) {
            if (contact != null) {
                voiceCall(contact!!)
            } else {
                view.showErrorToast(R.string.call_internet_error)
            }
        } else {
            AppUtils.requestCameraAudioPermissions(activity, 313)
        }
    }

    /**
     * Handles the camera result recorded in pendingRequestCode. Codes 401 and 412 are photos, sent
     * as type 2 and ephemeral for 412, and only when both measured sides are above 0. Code 415 is
     * a video, rejected when longer than 30 seconds. Other codes only reset the request code.
     */
    fun handleCapturedMedia() {
        val requestCode = pendingRequestCode
        if (requestCode != 401 && requestCode != 412) {
            if (requestCode == 415) {
                if (!TextUtils.isEmpty(pendingFilePath)) {
                    if (getVideoLengthSeconds(appContext, pendingFilePath!!) > 30) {
                        view.showInfoToast(R.string.max_message_video_limit_error_msg)
                    } else {
                        AppUtils.scanMediaFile(activity, pendingFilePath)
                        sendVideo(false, 3, pendingFilePath!!)
                    }
                }
                pendingFilePath = ""
            }
        } else if (!TextUtils.isEmpty(pendingFilePath)) {
            AppUtils.scanMediaFile(activity, pendingFilePath)
            doAsync {
                val dimensions = AppUtils.getImageSize(pendingFilePath ?: "")
                uiThread {
                    if ((dimensions["image_width"] ?: 0) > 0) {
                        if ((dimensions["image_height"] ?: 0) > 0) {
                            sendMessage(requestCode == 412, 2, attachmentPath = pendingFilePath ?: "",
                                    width = dimensions["image_width"], height = dimensions["image_height"])
                        } else {
                            view.showInfoToast(R.string.error_fetch_image)
                        }
                    } else {
                        view.showInfoToast(R.string.error_fetch_image)
                    }
                    // The photo path is cleared only after the background size check ends, since
                    // that check reads pendingFilePath.
                    pendingFilePath = ""
                }
            }
        }
        pendingRequestCode = -1
    }

    /**
     * Removes only queued stop messages; the repeating runnable from startTypingRefresh is removed
     * by setTyping(false).
     */
    fun cancelTypingRefresh() {
        handler.removeMessages(pageSize)
    }

    /**
     * Sends "typing" at once and again every five seconds, until setTyping(false) clears the
     * handler.
     */
    fun startTypingRefresh() {
        val runnable = object : Runnable {
            override fun run() {
                setTyping(true)
                handler.postDelayed(this, 5_000L)
            }
        }
        handler.post(runnable)
    }

    /**
     * Does nothing for type 1 conversations, which never set a typing status.
     */
    fun clearTypingStatus() {
        if (conversation?.type != 1 && typingStatus != null) {
            typingStatus = null
            view.hideTypingIndicator()
        }
    }

    /**
     * Reruns the media query with refreshOnResume set, so onLoadFinished updates the open gallery
     * instead of loading it again; without storage permission nothing happens.
     */
    fun reloadGalleryMedia() {
        if (AppUtils.hasStoragePermissions(activity)) {
            refreshOnResume = true
            activity.loaderManager?.restartLoader(1, null, this)
        }
    }

    /**
     * Debounced by 500 ms. It skips the fetch while the other user's typing indicator is shown,
     * and otherwise asks for 20 messages around the last loaded one, which come back to
     * onItemsReplaced or onItemsAdded.
     */
    override fun onPullLoad() {
        loadMoreDebouncer.schedule(Void::class.java, Runnable {
            if (typingStatus != null) {
                val typing = typingStatus?.isTyping!!
                if (typing && view.isTypingVisible) {
                    return@Runnable
                }
            }
            if (conversationId != null) {
                ApiManager.fetchMessagesAround(view.lastLoadedMessageId, 20, 0, this@ChatPresenter)
            }
        }, 500L, TimeUnit.MILLISECONDS)
    }

    /**
     * Shows the removal notice only while the screen is STARTED and the conversation reports that
     * the current user is no longer valid in it.
     */
    fun showInvalidConversationIfNeeded() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && isConversationInvalid()) {
            view.showRemovedFromConversation()
        }
    }

    override fun onReachTop() {
    }

    /**
     * False while no conversation is loaded.
     */
    fun isConversationInvalid(): Boolean {
        if (conversation != null) {
            val current = conversation
            if (current != null && !current.isConversationValid(currentUserId)) {
                return true
            }
        }
        return false
    }

    fun showIndicatorIfScrolled() {
        if (scrolledAway) {
            showNewMessageIndicator = true
        }
    }

    /**
     * Registers only once, since EventBus rejects a second registration. It also tells
     * VideoCompressor the chat is visible.
     */
    fun registerBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        VideoCompressor.Companion.setChatVisible(true)
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
        VideoCompressor.Companion.setChatVisible(false)
    }

    fun markConversationRead() {
        ChatDatabase.clearUnread(conversationId)
    }

    /**
     * Leaves the previous room when the id has changed, then joins the current one; a null id
     * joins "".
     */
    fun joinConversationRoom() {
        if (lastConversationId.isNotEmpty() && lastConversationId != conversationId) {
            SocketManager.leaveConversation(lastConversationId)
        }
        SocketManager.joinConversation(conversationId ?: "")
        lastConversationId = conversationId ?: ""
    }

    /**
     * For this conversation, an unfinished event lowers queuedItems by one, and a count that drops
     * below 0 is reset to 0. For example, 2 becomes 1 and stays, but 0 becomes -1 and then 0. A
     * finished event sets the count to 0.
     */
    @Subscribe
    fun OnFinishedUploadQueueEvent(isFinished: FinishedUploadQueueEvent) {
        if (isFinished.conversationId == conversationId) {
            uploadFinished = isFinished.isFinished
            if (!isFinished.isFinished) {
                queuedItems--
                if (queuedItems >= 0) {
                    return
                }
            }
            queuedItems = 0
        }
    }

    /**
     * Forgets the remembered room when it is this conversation, so a later joinConversationRoom
     * leaves nothing twice.
     */
    fun leaveConversationRoom() {
        if (lastConversationId == conversationId) {
            lastConversationId = ""
        }
        SocketManager.leaveConversation(conversationId ?: "")
    }

    /**
     * Accepts at most one click per 1,000 ms. A rejected click does not move lastClickTime, so
     * with clicks at 5,000 and 5,400 ms the second is refused and one at 6,050 ms passes.
     */
    fun canClick(): Boolean {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }

    fun releaseRecorder() {
        audioRecorder?.release()
    }

    /**
     * Marks the conversation read on the server; on success the next gallery load is treated as a
     * refresh.
     */
    fun syncConversation() {
        val id = conversationId
        if (id != null) {
            ApiManager.readConversation(id, object : Callbacks.CompletionCallback {
                override fun onComplete() {
                    refreshOnResume = true
                }

                override fun onError(message: String?) {
                }
            })
        }
    }

    /**
     * Queries external media of type 1 or 3 (images and videos in MediaStore), oldest first.
     * onLoadFinished reads the columns by position: path, duration, width, height.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): CursorLoader {
        return CursorLoader(appContext, MediaStore.Files.getContentUri("external"),
                arrayOf("_data", "duration", "width", "height"), "media_type=1 OR media_type=3", null,
                "date_added ASC")
    }

    /**
     * Shows member suggestions for a token longer than one character that contains "@", and hides
     * them for a lone "@". The returned list is always empty, since results go to the view through
     * showMentionSuggestions.
     */
    override fun onQueryReceived(queryToken: QueryToken): List<String> {
        val list = ArrayList<String>()
        val token = queryToken.tokenString
        if (!TextUtils.isEmpty(token) && token.length > 1) {
            if (token.contains("@")) {
                showMentionSuggestions(queryToken, richEditor.personMentionsId)
                return list
            }
        }
        if (!TextUtils.isEmpty(token) && token == "@") {
            richEditor.displaySuggestions(false)
        }
        return list
    }

    fun onInfo(resId: Int) {
        view.showInfoToast(resId)
    }

    /**
     * Acts only on RESULT_OK (-1) while the conversation is valid. Code 1 sends the first selected
     * friend as a contact message. Codes 400 and 411 send a batch of gallery items, ephemeral for
     * 411. Code 406 sends one picked file. All other codes are ignored.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == -1 && !isConversationInvalid()) {
            view.hideTabAndGallery()
            if (requestCode != 1) {
                if (requestCode != 400) {
                    if (requestCode == 406) {
                        if (data != null) {
                            sendMedia(false, FileUtils.getPath(activity, data.data))
                        }
                        return
                    }
                    if (requestCode != 411) {
                        return
                    }
                }
                if (data != null) {
                    val mediaList: ArrayList<Media> = data.extras?.getParcelableArrayList(PostActivity.returnSelectedFilesKey)
                            ?: ArrayList()
                    // Counted before sending so the upload service sees the whole batch in its
                    // queued total.
                    queuedItems += mediaList.size
                    uploadFinished = false
                    pendingMediaCount += mediaList.size
                    // Send the selected items one after another with a short pause between them
                    GlobalScope.launch {
                        for (media in mediaList) {
                            sendMedia(requestCode == 411, media.path, media.width, media.height, true)
                            delay(300)
                        }
                    }
                }
            } else {
                // Only the first friend in the list is sent, even when several were selected.
                val selectedFriends = data?.extras?.getString("extras_return_selected_friends")
                if (!TextUtils.isEmpty(selectedFriends)) {
                    val users: ArrayList<User> = gson.fromJson(selectedFriends, userListType)
                    if (!users.isEmpty()) {
                        queuedItems++
                        val user = users[0]
                        sendMessage(false, 4, contactId = user.get_id(), contactUser = user)
                    }
                }
            }
        }
    }

    /**
     * Routes a permission result to the action that asked for it, keyed by the request code used
     * at the request.
     */
    fun handlePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            313 -> PermissionHandler.dispatchPermissionResult(activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    if (pendingVideoCall) {
                        val user = contact
                        if (user != null) {
                            videoCall(user)
                        }
                    } else {
                        val user = contact
                        if (user != null) {
                            voiceCall(user)
                        }
                    }
                }

                override fun onShowRationale() {
                }

                override fun onPermanentlyDenied() {
                    view.showTitle(PermissionHandler.getCameraAudioMessage(permissions, grantResults))
                }
            })
            // A grant finishes the waiting download when there is one, and otherwise opens the
            // gallery with the stored code.
            301, 305 -> PermissionHandler.dispatchPermissionResult(activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    val download = pendingDownload
                    pendingDownload = null
                    if (download != null) {
                        downloadAttachment(download)
                    } else {
                        view.openGallery(storageRequestCode, ChatUploadService.pendingItemCount)
                    }
                }

                override fun onShowRationale() {
                    view.showErrorToast(PermissionHandler.storageDeniedMessage)
                }

                override fun onPermanentlyDenied() {
                    view.showTitle(PermissionHandler.storageSettingsMessage)
                }
            })
            302, 304 -> PermissionHandler.dispatchPermissionResult(activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    // 302 (the camera button) takes a photo with 401; 304 (the ephemeral menu) with 412.
                    openCamera(if (requestCode == 302) 401 else 412)
                }

                override fun onShowRationale() {
                    view.showErrorToast(PermissionHandler.getCameraStorageMessage(permissions, grantResults))
                }

                override fun onPermanentlyDenied() {
                    view.showTitle(PermissionHandler.cameraSettingsMessage)
                }
            })
            // A grant does nothing here; the user presses the audio button again to record.
            306 -> PermissionHandler.dispatchPermissionResult(activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                }

                override fun onShowRationale() {
                    view.showErrorToast(PermissionHandler.getStorageAudioMessage(permissions, grantResults))
                }

                override fun onPermanentlyDenied() {
                    view.showTitle(PermissionHandler.getStorageAudioMessage(permissions, grantResults))
                }
            })
            // A grant starts the video capture that recordVideo asked for.
            307 -> PermissionHandler.dispatchPermissionResult(activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    captureVideo()
                }

                override fun onShowRationale() {
                    view.showErrorToast(PermissionHandler.getCameraStorageMessage(permissions, grantResults))
                }

                override fun onPermanentlyDenied() {
                    view.showTitle(PermissionHandler.cameraSettingsMessage)
                }
            })
            // A grant starts the media query that loadGalleryMedia asked for.
            308 -> PermissionHandler.dispatchPermissionResult(activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    initMediaLoader()
                }

                override fun onShowRationale() {
                    view.showErrorToast(PermissionHandler.storageDeniedMessage)
                }

                override fun onPermanentlyDenied() {
                    view.showTitle(PermissionHandler.storageSettingsMessage)
                }
            })
        }
    }

    /**
     * Walks the cursor from last to first, so the newest media comes first. It skips empty paths,
     * excluded extensions, sides above 7296 and shapes of 4:1 or more. The ratios use integer
     * division, so 1000×4500 gives 4 and is dropped, while 1000×3900 gives 3 and is kept. Size is
     * whole megabytes of 1,048,576 bytes.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, cursor: Cursor?) {
        val listOfMediaItems = ArrayList<Media>()
        cursor?.moveToLast()
        while (cursor != null && !cursor.isBeforeFirst) {
            val filePath = cursor.getString(0)
            if (!TextUtils.isEmpty(filePath)) {
                val duration = if (cursor.columnCount >= 2) cursor.getInt(1) else 0
                val width = if (cursor.columnCount >= 3) cursor.getInt(2) else 0
                val height = if (cursor.columnCount >= 4) cursor.getInt(3) else 0
                if (duration > 0) {
                    @Suppress("UNUSED_VARIABLE")
                    val durationSeconds = duration / 1000
                }
                val fileExt = MimeTypeMap.getFileExtensionFromUrl(filePath)?.toLowerCase() ?: ""
                val size = File(filePath).length() / 1048576
                val heightRatio = if (width > 0 && height > 0) height / width else 0
                val widthRatio = if (width > 0 && height > 0) width / height else 0
                if (!TimerConfig.EXCLUDED_MEDIA_VIDEO_SUFFIX.contains(fileExt) && height <= 7296 && width <= 7296
                        && heightRatio < 4 && widthRatio < 4) {
                    listOfMediaItems.add(Media(filePath ?: "", duration, width, height, size))
                }
            }
            cursor.moveToPrevious()
        }
        // A refresh result updates the open gallery and clears the flag; a first load fills the
        // gallery.
        if (!refreshOnResume) {
            view.onMediaLoaded(listOfMediaItems)
        } else {
            view.onGalleryMediaUpdated(listOfMediaItems)
            refreshOnResume = false
        }
    }

    override fun onMentionAdded(mention: Mentionable, text: String, start: Int, end: Int) {
    }

    override fun onMessageClick(message: Message?) {
        view.showRetryOptions(message)
    }

    /**
     * Ignores messages with no server id. Option 0 copies the clean text; option 1 confirms
     * deletion of the user's own message and offers a report for anyone else's.
     */
    fun handleMessageClick(message: Message?, option: Int) {
        if (message != null && !TextUtils.isEmpty(message.get_id())) {
            when (option) {
                0 -> AppUtils.copyToClipboard(activity, ChatActivity.TAG, message.textClean)
                1 -> {
                    if (currentUserId == message.sender?.get_id()) {
                        view.confirmDeleteMessage(message, false)
                    } else {
                        view.showReportDialog(message)
                    }
                }
            }
        }
    }

    /**
     * Marks the message deleted and redraws it at once. A remote delete asks ApiManager to remove
     * it and clears cached attachment and thumbnail files; a null pending id removes the row,
     * otherwise the upload service deletes by that id. A local delete goes to the service by the
     * message id. A message still sending (status -1) is also cancelled.
     */
    fun deleteMessage(message: Message, remote: Boolean) {
        message.isDeleted = true
        view.onMessageAppended(message)
        if (remote) {
            val pendingId = ApiManager.removeMessage(message.get_id() ?: "")
            val attachmentUrl = message.attachmentUrl
            if (attachmentUrl != null) {
                FileCacheUtils.INSTANCE.deleteFileByType(appContext, message.type, attachmentUrl)
            }
            val thumbnailUrl = message.thumbnailUrl
            if (thumbnailUrl != null) {
                FileCacheUtils.INSTANCE.deleteFileInFolder(appContext, thumbnailUrl, "images")
            }
            if (pendingId == null) {
                view.onMessageRemoved(message)
            } else {
                startUploadService("com.ixmevo.eyesup.delete_message", pendingId)
            }
        } else {
            startUploadService("com.ixmevo.eyesup.delete_message", message.get_id() ?: "")
        }
        if (message.deliveryStatus == -1) {
            cancelledMessages.add(message)
            startUploadService("com.ixmevo.eyesup.cancel_sending_message", message.get_id() ?: "")
        }
    }

    /**
     * Fetch failure for this presenter's message requests: the loading state is ended when no
     * conversation exists or the socket is idle, and loading complete is always reported.
     */
    override fun onError2(message: String?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (conversation == null || SocketManager.isIdle()) {
                view.finishLoading()
                view.onLoadComplete()
            }
            view.onLoadComplete()
        }
    }

    /**
     * Option 0 copies the number, option 1 opens the dialer with it and option 2 opens the contact
     * insert screen with it as the phone; empty numbers do nothing.
     */
    fun handleContactAction(number: String, option: Int) {
        if (!TextUtils.isEmpty(number)) {
            when (option) {
                0 -> AppUtils.copyToClipboard(activity, ChatActivity.TAG, number)
                1 -> {
                    val uri = Uri.parse("tel:" + number)
                    activity.startActivity(Intent("android.intent.action.DIAL", uri))
                }
                2 -> {
                    val intent = Intent("android.intent.action.INSERT")
                    intent.type = "vnd.android.cursor.dir/raw_contact"
                    intent.putExtra("phone", number)
                    activity.startActivity(intent)
                }
            }
        }
    }

    /**
     * Sends only while the conversation is valid and there is text, an attachment or a contact.
     * Mentions are resolved against members only in type 1 conversations. The request is built and
     * dispatched under sendLock, and the returned message is prepared and appended on the UI
     * thread, then stored as the last message.
     */
    fun sendMessage(isEphemeral: Boolean, type: Int, text: String? = null, textClean: String? = null,
                    attachmentPath: String? = null, contactId: String? = null, thumbnailPath: String? = null,
                    audioDuration: Int? = null, contactUser: User? = null, width: Int? = null, height: Int? = null,
                    isBatch: Boolean = false) {
        var messageText: String? = text
        if (!isConversationInvalid() && (!TextUtils.isEmpty(text) || !TextUtils.isEmpty(attachmentPath)
                        || !TextUtils.isEmpty(contactId))) {
            var mentionIds: List<String> = view.mentionedUserIds
            val mentionedUsers = ArrayList<User>()
            if (!mentionIds.isEmpty() && members != null) {
                if (conversation?.type == 1) {
                    for (mentionId in mentionIds) {
                        val groupMembers = members
                        if (groupMembers != null) {
                            for (member in groupMembers) {
                                if (mentionId == member.get_id()) {
                                    mentionedUsers.add(member)
                                }
                            }
                        }
                    }
                }
            }
            // Mentions that don't match the members are dropped and the clean text is sent instead
            if (!mentionIds.isEmpty() && mentionedUsers.size != mentionIds.size) {
                mentionIds = ArrayList()
                messageText = textClean
            }
            // A text message in a type 0 conversation switches the typing state off once typing
            // was sent.
            if (conversation?.type == 0 && type == 0 && typingSent) {
                setTyping(false)
            }
            var videoDuration: Int? = null
            // Video length is read from the file before the lock, so the request carries it in
            // seconds.
            if (type == 3) {
                videoDuration = getVideoDuration(attachmentPath)
            }
            synchronized(sendLock) {
                val request = MessageRequest(isEphemeral, type, messageText, textClean, attachmentPath, contactId,
                        thumbnailPath, audioDuration, null, null, contactUser, currentUserId,
                        mentionUserIds = mentionIds, mentionUsers = mentionedUsers, width = width, height = height,
                        videoDuration = videoDuration)
                // Marks the upload service as busy before the repository call.
                ChatUploadService.isUploading = true
                conversationRepository.sendMessage(appContext, conversationId ?: "", request, object : Callbacks.ResultCallback<Message> {
                    override fun onResult(result: Message?) {
                        // The message shows as sending, then sent or failed (tap to resend or delete).
                        if (result != null) activity.runOnUiThread { view.onMessageAppended(prepareMessage(result)) }
                        if (result != null && conversation != null) {
                            updateLastMessage(result)
                        }
                    }

                    override fun onError2(message: String?) {
                    }
                })
            }
        } else if (isConversationInvalid()) {
            activity.runOnUiThread { view.showRemovedFromConversation() }
        }
    }

    /**
     * Stops the recorder, gives up audio focus and resets the recording UI. When send is true, the
     * clip length is capped at 60 seconds and the clip is sent 400 ms later from a Timer thread.
     * For example, 1,800 ms gives 1 second and is sent, while 900 ms truncates to 0 and shows the
     * hint instead, rate-limited by canClick.
     */
    fun stopRecording(cancelTimer: Boolean, send: Boolean = true) {
        if (cancelTimer) {
            countdownTimer.cancel()
        }
        view.startRecordingUI()
        if (audioRecorder != null) {
            audioFocus.abandonFocus()
            val path = audioRecorder?.stopAndGetPath()
            if (send) {
                var duration = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - recordStartTime)
                if (duration > 60) {
                    duration = 60L
                }
                if (duration > 0L) {
                    Timer().schedule(object : TimerTask() {
                        override fun run() {
                            sendMessage(false, 1, attachmentPath = path, audioDuration = duration.toInt())
                        }
                    }, 400L)
                } else if (canClick()) {
                    view.showAudioTooltip()
                }
            }
            loadingMedia = false
        }
    }

    /**
     * Typing text while a voice clip records stops the recording and sends the clip.
     */
    override fun afterTextChanged(editable: Editable?) {
        hasText = editable.toString().isNotEmpty()
        if (hasText) {
            if (audioRecorder?.state == AudioRecorder.RecordingState.RECORDING) {
                stopRecording(true)
            }
        }
    }

    fun onError(resId: Int) {
        view.showErrorToast(resId)
    }

    /**
     * Removing a mention frees that user id, so onQueryReceived offers the user again.
     */
    override fun onMentionDeleted(mention: Mentionable, text: String, start: Int, end: Int) {
        if (mention is UserMention) {
            val personMentionsId = richEditor.personMentionsId as MutableCollection<String>
            personMentionsId.remove(mention.userId)
        }
    }

    /**
     * With network, the message is shown as sending again (status -1) and the upload service
     * retries it by id.
     */
    override fun onRetryClick(message: Message?) {
        if (isNetworkAvailable(appContext) && message != null) {
            message.deliveryStatus = -1
            view.onMessageAppended(message)
            startUploadService("com.ixmevo.eyesup.retry_post_message", message.get_id() ?: "")
        }
    }

    /**
     * Only option 0 with a server id acts, asking to confirm a local delete.
     */
    fun handleMessageSwipe(message: Message?, option: Int) {
        if (message != null && !TextUtils.isEmpty(message.get_id()) && option == 0) {
            view.confirmDeleteMessage(message, false)
        }
    }

    /**
     * Appended pages are shown as they are; a first page (page 0) also turns loading more off.
     */
    override fun onItemsAdded(list: List<Message>?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            view.onLoadComplete()
            view.onMessagesLoaded(prepareMessages(list?.toMutableList()), false)
            if (page == 0) {
                view.setLoadingMoreEnabled(false)
            }
        }
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        hasText = sequence.toString().isNotEmpty()
    }

    /**
     * Scrolling up hides the typing indicator, and a move of more than 20 pixels hides the
     * new-message indicator.
     */
    override fun onScrolledUp(dy: Int) {
        updateScrolledAway(true)
        if (typingStatus != null) {
            view.hideTypingIndicator()
        }
        if (dy < -20) {
            showNewMessageIndicator = false
        }
    }

    override fun onMentionPartiallyDeleted(mention: Mentionable, text: String, start: Int, end: Int) {
    }

    override fun onAttachmentClick(message: Message?) {
        view.openMessageDetails(message)
    }

    /**
     * Ignores messages with no server id. Option 0 forwards; option 1 confirms deletion of the
     * user's own message and offers a report for anyone else's.
     */
    fun handleMessageSelect(message: Message?, option: Int) {
        if (message != null && !TextUtils.isEmpty(message.get_id())) {
            when (option) {
                0 -> view.forwardMessage(message)
                1 -> {
                    if (currentUserId == message.sender?.get_id()) {
                        view.confirmDeleteMessage(message, false)
                    } else {
                        view.showReportDialog(message)
                    }
                }
            }
        }
    }

    /**
     * A page of 20 or more messages, the size loadMessages and onPullLoad ask for, turns loading
     * more on. Later pages are appended. The first page replaces the list and stores its last
     * message as the conversation's last message.
     */
    override fun onItemsReplaced(list: List<Message>?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            view.onLoadComplete()
            if (list != null && !list.isEmpty() && list.size >= 20) {
                view.setLoadingMoreEnabled(true)
            } else {
                view.setLoadingMoreEnabled(false)
            }
            if (page > 0) {
                view.onMessagesLoaded(prepareMessages(list), true)
            } else {
                view.showMessages(prepareMessages(list), true)
                if (!list!!.isEmpty()) {
                    updateLastMessage(list.last())
                }
            }
            // After a jump to a message, scrolls there once and then forgets the position.
            if (scrollToIndex > 0) {
                view.scrollToPosition(scrollToIndex)
                scrollToIndex = 0
            }
        }
    }

    /**
     * Scrolling down shows the typing indicator again when someone is typing, and a move of more
     * than 20 pixels hides the new-message indicator.
     */
    override fun onScrolledDown(dy: Int) {
        val typing = typingStatus
        if (typing != null) {
            view.showTypingIndicator(typing)
        }
        if (dy > 20) {
            showNewMessageIndicator = false
        }
    }

    /**
     * Option 0 forwards. Option 1 downloads the attachment of a message without a post, asking for
     * storage permission 301 first when needed. For a message with a post it confirms deletion of
     * the user's own message. Option 2 confirms deletion of the user's own message. Every other
     * path that is not returned early ends in the report dialog.
     */
    fun handleMessageMenu(message: Message?, option: Int) {
        if (message != null && !TextUtils.isEmpty(message.get_id())) {
            when (option) {
                0 -> {
                    view.forwardMessage(message)
                    return
                }
                1 -> {
                    if (message.post == null) {
                        if (AppUtils.hasStoragePermissions(activity)) {
                            downloadAttachment(message)
                            return
                        }
                        pendingDownload = message
                        AppUtils.requestStoragePermissions(activity, 301)
                        return
                    }
                    if (currentUserId == message.sender?.get_id()) {
                        view.confirmDeleteMessage(message, false)
                        return
                    }
                }
                2 -> {
                    if (currentUserId == message.sender?.get_id()) {
                        view.confirmDeleteMessage(message, false)
                        return
                    }
                }
                else -> return
            }
            view.showReportDialog(message)
        }
    }

    /**
     * Options are string resource ids: cancel confirms cancelling the upload, delete confirms a
     * remote delete, and retry with network marks the message as sending and retries it through
     * the upload service.
     */
    fun handleMessageCommand(message: Message?, option: Int) {
        if (message != null) {
            if (option != R.string.cancel) {
                if (option != R.string.delete) {
                    if (option == R.string.retry && isNetworkAvailable(appContext)) {
                        message.deliveryStatus = -1
                        view.onMessageAppended(message)
                        startUploadService("com.ixmevo.eyesup.retry_post_message", message.get_id() ?: "")
                    }
                } else {
                    view.confirmDeleteMessage(message, true)
                }
            } else {
                view.confirmCancelMessage(message, true)
            }
        }
    }

    /**
     * Fetches the newest 20 messages, or more when jumping to an older one: with scrollToIndex 37
     * on page 0 the limit becomes 42. Results come back to this presenter's list callbacks. One
     * second later the header is redrawn unless something else has done it.
     */
    fun loadMessages(markRead: Boolean) {
        var limit = 20
        // When jumping to a specific message, load enough messages to reach it
        if (scrollToIndex > limit && page == 0) {
            limit = scrollToIndex + 5
        }
        val id = conversationId
        if (id != null) {
            if (markRead) {
                ApiManager.readConversation(id, null)
            }
            conversationRepository.fetchMessages(id, 0, limit, this, contact?.get_id())
            fetchDebouncer.schedule(Void::class.java, Runnable {
                if (!headerUpdated) {
                    refreshHeader()
                }
            }, 1000L, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Sends the typing state for this conversation over the socket. Turning it off clears every
     * callback and message on the handler, which ends startTypingRefresh's loop and any queued
     * stop.
     */
    fun setTyping(typing: Boolean) {
        SocketManager.sendTyping(conversationId ?: "", typing)
        typingSent = typing
        if (!typing) {
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Option 4 records video, 0 takes a photo, 1 opens the gallery and 2 loads the inline media
     * panel; other values do nothing.
     */
    fun onMediaOptionSelected(option: Int) {
        when (option) {
            4 -> recordVideo()
            0 -> takePhoto()
            1 -> openGallery()
            2 -> loadGalleryMedia()
        }
    }

    fun updateScrolledAway(scrolledAway: Boolean) {
        if (this.scrolledAway != scrolledAway) {
            this.scrolledAway = scrolledAway
        }
    }

    /**
     * Every message is reported as handled, and only what == pageSize has an effect.
     */
    override fun handleMessage(message: android.os.Message?): Boolean {
        if (message?.what == pageSize) {
            setTyping(false)
        }
        return true
    }

    /**
     * Option 0 opens the gallery with 411, whose results are sent as ephemeral; option 1 opens the
     * camera with 412 for an ephemeral photo. Each asks for its permission first when needed.
     */
    fun handleAttachmentSource(option: Int) {
        when (option) {
            0 -> {
                if (AppUtils.hasStoragePermissions(activity)) {
                    view.openGallery(411, ChatUploadService.pendingItemCount)
                } else {
                    storageRequestCode = 411
                    pendingDownload = null
                    AppUtils.requestStoragePermissions(activity, 301)
                }
            }
            1 -> {
                if (AppUtils.hasCameraPermission(activity)) {
                    openCamera(412)
                } else {
                    AppUtils.requestCameraPermission(activity, 304)
                }
            }
        }
    }

    /**
     * Stores the file path captureImage returns for handleCapturedMedia; no camera opens during a
     * VoIP call.
     */
    fun openCamera(requestCode: Int) {
        if (!VoipService.CallStateHolder.isCallOngoing()) {
            pendingFilePath = AppUtils.captureImage(activity, null, requestCode)
        } else {
            view.showErrorToast(R.string.callOngoingError)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAllServersDownEvent(event: SyncEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            view.onServersDisconnected()
        }
    }

    /**
     * Within the one-second click window, only a repeat press of the same view is dropped; a
     * different view still goes through. Each click first resets the media icons, then runs the
     * action for the view id.
     */
    override fun onClick(clicked: View?) {
        if (!canClick()) {
            if (clicked != null && lastClickedId == clicked.id) {
                return
            }
        }
        view.updateMediaIcons(false, clicked?.id ?: 0)
        when (clicked?.id) {
            R.id.toolbarLeftButton -> view.onBackPressed()
            R.id.sendButton -> view.sendTextMessage()
            R.id.showMoreButton -> view.showTabLayout()
            R.id.hideMoreButton -> view.hideTabAndGallery()
            R.id.contactAvatar -> view.openContactProfile()
            R.id.chatCameraBtn -> {
                loadingMedia = false
                mediaDebouncer.schedule(Void::class.java, Runnable { view.showMediaPanel(0) }, 800L, TimeUnit.MILLISECONDS)
            }
            R.id.chatVideoBtn -> {
                loadingMedia = false
                view.hideKeyboard2()
                mediaDebouncer.schedule(Void::class.java, Runnable { view.showMediaPanel(4) }, 800L, TimeUnit.MILLISECONDS)
            }
            R.id.galleryAlbumBtn -> {
                loadingMedia = false
                onMediaOptionSelected(1)
            }
            R.id.chatAlbumBtn -> {
                // At most 10 items may wait in the upload service before the album panel opens.
                if (ChatUploadService.pendingItemCount < 10) {
                    messageEditText.clearFocus()
                    loadingMedia = false
                    view.showMediaPanel(2)
                    view.updateMediaIcons(true, R.id.chatAlbumBtn)
                } else {
                    view.showErrorToast(R.string.chat_media_max_warning)
                }
            }
            R.id.audioBtn -> startAudioInput()
            R.id.toolbarMoreBtn -> view.openGroupChatSettings(conversationId, members?.size ?: 0)
            R.id.titleText -> {
                val current = conversation
                if (current != null) {
                    // The member count comes from the fetched member list when it has entries, and
                    // from the conversation's own members otherwise.
                    val memberCount = if ((members?.size ?: 0) > 0) members?.size ?: 0 else current.members?.size ?: 0
                    if (current.type != 1) {
                        view.openChatSettings(conversationId)
                    } else {
                        view.openGroupChatSettings(conversationId, memberCount)
                    }
                }
            }
            R.id.selectorImage -> {
                // The picked item comes from the view's tag, and it is sent only while isGroupChat
                // is true.
                val media = clicked!!.tag as Media
                if (isGroupChat) {
                    sendMedia(false, media.path, media.width, media.height)
                }
            }
            R.id.toolbarVideoBtn -> onVideoCallClicked()
            R.id.toolbarVoiceBtn -> onVoiceCallClicked()
            // The first press starts the cooldown. Following a user asks to confirm unfollowing;
            // otherwise unfollow() toggles the state and so follows the user.
            R.id.toolbarFollowBtn -> {
                if (!followInProgress) {
                    followInProgress = true
                    followCooldownTimer.start()
                    val user = contact
                    if (user != null) {
                        if (user.isFollowing) {
                            view.confirmUnfollow(user.firstName)
                        } else {
                            unfollow()
                        }
                    }
                } else {
                    view.showErrorToast(R.string.follow_error)
                }
            }
            R.id.newMessageTextView -> {
                view.setNewMessageVisible(false)
                view.scrollToTop(true)
            }
        }
        if (clicked != null) {
            lastClickedId = clicked.id
        }
    }

    /**
     * For this conversation, a failed compression marks the message 3 and a cancelled one 4;
     * progress redraws it unchanged, and any other status is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompressionEvent(event: CompressionEvent) {
        val message = event.message
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && message?.conversationId == conversationId
                && message != null) {
            when (event.status) {
                CompressionEvent.Status.PROGRESS -> {
                }
                CompressionEvent.Status.FAIL -> message.deliveryStatus = 3
                CompressionEvent.Status.CANCEL -> message.deliveryStatus = 4
                else -> return
            }
            view.onMessageReady(message)
        }
    }

    /**
     * Only type 2 conversations show the removal notice when deactivated.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationDeactivatedEvent(event: ConversationDeactivatedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && event.conversation != null
                && conversationId == event.conversation) {
            if (conversation?.type == 2) {
                view.showRemovedFromConversation()
            }
        }
    }

    /**
     * Stores the deleted conversation, so the validity check sees its new state before the notice
     * is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationDeletedEvent(event: ConversationDeletedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && event.conversation != null
                && conversationId == event.conversation?.get_id()) {
            conversation = event.conversation
            showInvalidConversationIfNeeded()
        }
    }

    /**
     * Stores the new conversation, then shows the removal notice when the user is no longer valid
     * in it, or redraws the header otherwise.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationUpdatedEvent(event: ConversationUpdatedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && event.conversation != null
                && conversationId == event.conversation?.get_id()) {
            conversation = event.conversation
            if (isConversationInvalid()) {
                showInvalidConversationIfNeeded()
            } else {
                refreshHeader()
            }
        }
    }

    /**
     * When the text field gains focus, the keyboard is hidden through the focused window's token
     * and the tab and gallery panels close.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
            view.hideTabAndGallery()
        }
    }

    /**
     * Applies updates for the current contact only; in a type 0 conversation an unavailable
     * contact also shows the removal notice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFriendUpdateEvent(event: FriendUpdateEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (event.user.get_id() == contact?.get_id()) {
                contact = event.user
                syncContactStatus()
                if (conversation?.type == 0 && !event.user.isAvailable) {
                    view.showRemovedFromConversation()
                }
            }
        }
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
    }

    /**
     * Almost every long press is consumed. Offline, only the message text and root container
     * react. Failed messages (status 2) open retry options. Call messages open delete options only
     * for the sender, and return false for others. Sent or received contact cards and audio fall
     * through to the forward options, while images get image options, delete options at status 3
     * or cancel options at -1.
     */
    override fun onLongClick(v: View): Boolean {
        if (!isNetworkAvailable(appContext) && v.id != R.id.msgContentText && v.id != R.id.messageRootContainer) {
            return true
        }
        if (!canClick()) {
            return true
        }
        val message: Message
        when (v.id) {
            R.id.callContainer -> {
                val callMessage = v.tag as Message
                if (currentUserId != callMessage.sender?.get_id()) {
                    return false
                }
                view.showMessageDeleteOptions(callMessage)
                return true
            }
            R.id.contactCard -> {
                message = v.getTag(R.id.msgContentImage) as Message
                if (message.deliveryStatus == 2) {
                    onMessageClick(message)
                    return true
                }
                if (!message.isMessageSentOrReceive) {
                    return true
                }
            }
            R.id.linkPreviewParent, R.id.messageRootContainer, R.id.msgContentText -> {
                val tag = v.tag
                if (tag != null && tag is Message) {
                    if (tag.deliveryStatus == 2) {
                        onMessageClick(tag)
                        return true
                    }
                    if (tag.isMessageSentOrReceive) {
                        view.showCopyOptions(tag, currentUserId == tag.sender?.get_id())
                        return true
                    }
                }
                return true
            }
            R.id.msgContentAudio -> {
                message = v.getTag(R.id.msgContentAudio) as Message
                if (message.deliveryStatus == 2) {
                    onMessageClick(message)
                    return true
                }
                if (!message.isMessageSentOrReceive) {
                    return true
                }
            }
            R.id.msgContentImage2 -> {
                val imageMessage = v.getTag(R.id.msgContentImage) as Message
                if (imageMessage.deliveryStatus == 2) {
                    onMessageClick(imageMessage)
                    return true
                }
                if (imageMessage.isMessageSentOrReceive) {
                    view.showImageOptions(imageMessage, currentUserId == imageMessage.sender?.get_id())
                    return true
                }
                if (imageMessage.deliveryStatus == 3) {
                    view.showDeleteOptions(imageMessage)
                    return true
                }
                if (imageMessage.deliveryStatus == -1) {
                    view.showCancelOptions(imageMessage)
                }
                return true
            }
            else -> return true
        }
        view.showForwardOptions(message, currentUserId == message.sender?.get_id())
        return true
    }

    /**
     * Redraws the whole list so the date labels are computed again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessagNotifyDateEvent(event: MessageNotifyDateEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            view.refreshAdapter()
        }
    }

    /**
     * For this conversation, the user's own messages (other than call or admin ones) take their
     * local creation time. Others show the new-message indicator when the list is scrolled away,
     * and type 5 notices about members added or leaving reload the member list of a type 1
     * conversation. Messages deleted locally are prepared but not shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageAddedEvent(event: MessageAddedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && event.message.conversationId == conversationId) {
            val isOwnMessage = event.message.sender?.get_id() == currentUser?.get_id()
            if (isOwnMessage && !event.message.isMesssageFromCallOrAdmin) {
                if (event.message.localCreatedAt.isNotEmpty()) {
                    event.message.createdAt = event.message.localCreatedAt
                }
            } else {
                showIndicatorIfScrolled()
                val text = event.message.text ?: ""
                if (event.message.type == 5) {
                    // Membership notices mean the group member list has to be refreshed
                    if ((text.contains("added", true) || text.contains("left this conversation", true))
                            && !TextUtils.isEmpty(conversationId)) {
                        if (conversation?.type == 1) {
                            view.onLoadingMembers()
                            conversationRepository.getConversationUsers(conversationId ?: "", membersListener)
                        }
                    }
                }
            }
            if (!deletedLocalIds.contains(event.message.localId)) {
                view.onMessageReceived(prepareMessage(event.message))
            } else {
                prepareMessage(event.message)
            }
        }
    }

    /**
     * Takes the local creation time, drops the message from the cancelled list, records its local
     * id so later copies stay hidden, and redraws it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageDeletedEvent(event: MessageDeletedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && event.message.conversationId == conversationId) {
            if (event.message.localCreatedAt.isNotEmpty()) {
                event.message.createdAt = event.message.localCreatedAt
            }
            cancelledMessages.size
            cancelledMessages = cancelledMessages.filter { it.localId != event.message.localId }.toMutableList()
            deletedLocalIds.add(event.message.localId!!)
            view.onMessageAppended(prepareMessage(event.message))
        }
    }

    /**
     * Typing events are ignored for type 1 conversations, for other conversations and for the
     * current user; a false state clears the indicator.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageTypingEvent(event: MessageTypingEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (conversation?.type != 1 && event.typing.conversationId == conversationId) {
                if (currentUserId != event.typing.user?.get_id()) {
                    if (event.typing.isTyping == true) {
                        typingStatus = event.typing
                        view.showTypingIndicator(event.typing)
                    } else {
                        typingStatus = null
                        view.hideTypingIndicator()
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageUpdatedEvent(event: MessageUpdatedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && event.message.conversationId == conversationId) {
            val isOwnMessage = event.message.sender?.get_id() == currentUser?.get_id()
            if (isOwnMessage && event.message.localCreatedAt.isNotEmpty()) {
                event.message.createdAt = event.message.localCreatedAt
            }
            view.onMessageAppended(prepareMessage(event.message))
        }
    }

    /**
     * Reloads every stored message, sorts it by createdAt and appends it to the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageUpdatedEvent(event: MessageUpdatedFronLocal) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val results = DatabaseStore.getItems(Message::class.java) as List<Message>
            val sortedResults = results.toMutableList().sortedWith(compareBy<Message> { it.createdAt })
            view.onLoadComplete()
            view.onMessagesLoaded(prepareMessages(sortedResults), false)
        }
    }

    /**
     * Priority 1 makes this subscriber run before lower-priority ones. Cancelling delivery stops
     * the follow notification for this conversation while the screen is STARTED.
     */
    @Subscribe(priority = 1)
    fun onNotifEvent(event: NotifFollowEvent) {
        if (event.payload?.conversation?.get_id() == conversation?.get_id()
                && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            EventBus.getDefault().cancelEventDelivery(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPhoneClickEvent(event: MessageEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            view.showPhoneOptions(event.message)
        }
    }

    /**
     * After a socket reconnect, it cancels and resends every pending API message that has a
     * callback, and resends each stored screenshot report. It then marks a resync and looks the
     * conversation up again, so setConversation reloads the history.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRejoinConversation(event: RejoinConversationEvent) {
        if (ApiManager.pendingMessages.size > 0) {
            try {
                for (pending in ApiManager.pendingMessages) {
                    pending.call?.cancel()
                    if (pending.callback != null) {
                        ApiManager.sendMessage(appContext, pending.conversationId, pending.message, pending.callback!!)
                    }
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
        val screenshots = (ListStore.getList(EyesUpApplication.appContext, Screenshot::class.java, "screenshots")
                as List<Screenshot>).toMutableList()
        if (!screenshots.isEmpty()) {
            for (screenshot in screenshots) {
                conversationRepository.takeScreenShot(screenshot.conversationId, object : Callbacks.CompletionCallback {
                    override fun onComplete() {
                    }

                    override fun onError(message: String?) {
                    }
                }, screenshot.localId)
            }
        }
        resyncPending = true
        switchConversation()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        view.onConnected()
    }

    /**
     * The disconnect banner appears only when the event is not enabled, but typing and presence
     * are always cleared.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        if (!event.isEnabled) {
            view.onDisconnected()
        }
        typingStatus = null
        view.updateToolbarButtons()
        view.hideTypingIndicator()
        view.hidePresenceImage()
    }

    /**
     * The first edit of a non-empty text in a non-group chat starts the five-second typing loop.
     * Every edit moves the stop task three seconds ahead, and the input bar switches between the
     * send UI and the more UI by emptiness.
     */
    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        if (!typingSent) {
            if (conversation?.type != 1 && sequence.toString().isNotEmpty()) {
                startTypingRefresh()
            }
        }
        handlerDebounce.removeCallbacks(typingStopTask)
        handlerDebounce.postDelayed(typingStopTask, 3000L)
        if (sequence.toString().isEmpty()) {
            view.hideMoreUI()
        } else {
            view.showSendUI()
        }
    }

    /**
     * Press on the audio button starts recording after checking permission and calls; release or
     * cancel stops and sends. All touches are consumed. The canClick check on press also updates
     * the click window.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (v != null && v.id == R.id.audioBtn) {
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!canClick() && !hasText) {
                        return true
                    }
                    if (AppUtils.hasAudioStoragePermissions(activity)) {
                        if (isOnCall()) {
                            view.showErrorToast(R.string.callOngoingError_mic)
                        } else {
                            view.hideKeyboard2()
                            startRecording()
                        }
                    } else {
                        view.hideKeyboard2()
                        AppUtils.requestAudioStoragePermissions(activity, 306)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (audioRecorder != null) {
                        stopRecording(true)
                    }
                }
            }
        }
        return true
    }

    /**
     * Wires the text field to this presenter, clears any leftover text, resets to the first page
     * and subscribes to the upload stream. firstLoad is set again, so setConversation may retry
     * once with an empty id.
     */
    fun setupViewsIfNeeded() {
        view.setupClickListeners()
        toggleTabLayout(false)
        if (!TextUtils.isEmpty(messageEditText.text)) {
            messageEditText.setText("")
        }
        messageEditText.addTextChangedListener(this)
        messageEditText.onFocusChangeListener = this
        page = 0
        uploadSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(messageObserver)
        firstLoad = true
    }

    /**
     * Finds the conversation by the first value present: the pending message id, then the
     * conversation id, then the participant, for whom a conversation is created (type 0 when
     * isGroupChat, else 2) at most once every two seconds. With none of them, loading stops and a
     * failure toast shows.
     */
    fun switchConversation() {
        if (!TextUtils.isEmpty(pendingConversationId)) {
            conversationRepository.getMessage(pendingConversationId ?: "", conversationListener)
        } else if (!TextUtils.isEmpty(conversationId)) {
            conversationRepository.getConversation(conversationId!!, initialConversationListener)
        } else if (!TextUtils.isEmpty(participantId)) {
            val conversationType = if (isGroupChat) 0 else 2
            val participants = listOf(participantId!!)
            val conversationRequest = ConversationRequest(conversationType, participants)
            if (SystemClock.elapsedRealtime() - lastFetchTime > 2_000) {
                conversationRepository.createConversation(activity, conversationRequest, createConversationListener)
                lastFetchTime = SystemClock.elapsedRealtime()
            }
        } else {
            view.finishLoading()
            view.onLoadComplete()
            view.showErrorToast(R.string.get_conversation_failed)
        }
    }

    /**
     * Fetches the newest 60 messages for a resync. Buffered messages are placed in front, the last
     * merged message becomes the conversation's last message, 60 or more turn loading more on, and
     * duplicates by id are removed before the list is replaced. Errors and appended results only
     * clear the buffer and the loading flag.
     */
    fun loadConversationHistory() {
        resyncPending = false
        historyLoading = true
        if (conversationId != null) {
            conversationRepository.fetchMessages(conversationId ?: "", 0, pageSizeDefault, object : Callbacks.ListChangeListener<Message> {
                override fun onError2(message: String?) {
                    bufferedMessages.clear()
                    historyLoading = false
                }

                override fun onItemsAdded(list: List<Message>?) {
                    bufferedMessages.clear()
                    historyLoading = false
                }

                override fun onItemsReplaced(list: List<Message>?) {
                    if (list != null) {
                        val merged = ArrayList<Message>()
                        if (!list.isEmpty()) {
                            merged.addAll(list)
                        }
                        if (bufferedMessages.size > 0) {
                            merged.addAll(0, bufferedMessages)
                        }
                        if (!list.isEmpty()) {
                            updateLastMessage(merged.last())
                        }
                        if (merged.size >= pageSizeDefault) {
                            view.setLoadingMoreEnabled(true)
                        }
                        if (!merged.isEmpty()) {
                            view.resetMessages(prepareMessages(merged.distinctBy { it.get_id() }), true)
                        }
                        bufferedMessages.clear()
                        historyLoading = false
                    }
                }
            }, contact?.get_id())
        }
    }

    /**
     * Reaching the bottom counts as back at the newest messages and hides the new-message
     * indicator.
     */
    override fun onReachBottom() {
        updateScrolledAway(false)
        showNewMessageIndicator = false
    }

    /**
     * Toggles following on the contact right away and updates the button before the server
     * answers; followListener then applies the server's result. The contact counts as a friend
     * only when now following and already a follower, so following someone who follows back sets
     * isFriend to true.
     */
    fun unfollow() {
        val targetUser = contact
        if (targetUser != null) {
            view.disableFollowButton()
            targetUser.isFollowing = !targetUser.isFollowing
            targetUser.isFriend = targetUser.isFollowing && (targetUser.isFollower ?: false)
            if (targetUser.isFollowing) {
                view.showToolbarFollowing()
            } else {
                view.showToolbarFollowButton()
            }
            ApiManager.updateFollow(targetUser, targetUser.isFollowing, followListener)
        }
    }

    /**
     * First name of the other participant, from the intent that opened the chat. The removal
     * dialog names the contact by it.
     */
    var conversationFirstName: String? = null

    /**
     * Number of messages the list holds, set by ChatActivity after every change to the list.
     */
    var playbackSeconds: Int = 0

    fun getMessagesSize(): Int {
        return playbackSeconds
    }

    /**
     * Text for the removal dialog, naming the contact by first name, else by the conversation
     * name. Null when neither is known, so the dialog keeps its own text.
     */
    fun getMessages(): String? {
        // The first name wins over the conversation name; an empty first name falls back to it.
        val name = if (!conversationFirstName.isNullOrEmpty()) conversationFirstName else conversationName
        return if (name.isNullOrEmpty()) null else appContext.getString(R.string.removed_from_convo_named, name)
    }

    /**
     * Tells the server a screenshot of this conversation was taken. A failed report is stored
     * under "screenshots", which onRejoinConversation sends again. Skipped without a conversation.
     */
    fun onScreenshotTaken() {
        val id = conversationId
        if (!id.isNullOrEmpty()) {
            // The local id is made before the request, so a failed report is stored under the same
            // id it was sent with.
            val localId = java.util.UUID.randomUUID().toString()
            conversationRepository.takeScreenShot(id, object : Callbacks.CompletionCallback {
                override fun onComplete() {
                }

                override fun onError(message: String?) {
                    val screenshots = (ListStore.getList(EyesUpApplication.appContext, Screenshot::class.java, "screenshots")
                            as List<Screenshot>).toMutableList()
                    screenshots.add(Screenshot(id, localId))
                    ListStore.saveListReporting(EyesUpApplication.appContext, Screenshot::class.java, screenshots, "screenshots")
                }
            }, localId)
        }
    }

    /**
     * Reloads the conversation history when a resync is pending and no history request is
     * running.
     */
    fun refreshIfPending() {
        if (resyncPending && !historyLoading) {
            loadConversationHistory()
        }
    }

    // Members MessageSaveCallback uses: the queue of post message ids, how many are sent at once,
    // the pending count, the upload service and the view.
    val pendingIds: LinkedList<String>
        get() = pendingQueue

    val postLimit: Int = 1

    /**
     * Reads and writes pendingMediaCount, the count handleActivityResult increases for each
     * gallery batch.
     */
    var pendingRequests: Int
        get() = pendingMediaCount
        set(value) {
            pendingMediaCount = value
        }

    /**
     * Lets other classes start the upload service with this conversation's context.
     */
    fun dispatchUploadAction(action: String, messageId: String) {
        startUploadService(action, messageId)
    }

    fun getView(): ChatView {
        return view
    }
}
