/*
 * Turns a chat's messages into RecyclerView rows and plays their voice clips. Messages enter
 * through replaceMessages, addMessage, insertMessage and updateMessage, and are kept twice: in a
 * SortedList ordered newest first by createdAt, whose callbacks send the notify calls, and in the
 * plain messages list. getItemViewType returns a layout resource as the view type,
 * onCreateViewHolder maps it back to a holder class, and onBindViewHolder runs the shared date,
 * avatar and delivery-status binding before the per-type binding. Audio uses one MediaPlayer at a
 * time, prepared off the main thread behind a request counter, with a Handler updating the shown
 * time each second.
 */
package com.ixmevo.eyesup.adapters

import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.SystemClock
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import android.support.v7.util.SortedList
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.customviews.social.EyesUpSocialTextView
import com.ixmevo.eyesup.customviews.social.LinkSpan
import com.ixmevo.eyesup.repository.UserFacade as UserManager
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.presenters.ChatPresenter
import com.ixmevo.eyesup.screens.activities.ChatActivity
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.AudioFocusHelper as AudioFocus
import com.ixmevo.eyesup.utils.ViewUtils.Companion as AvatarHelper
import com.ixmevo.eyesup.utils.DateUtil as DateUtils
import com.ixmevo.eyesup.utils.FileCacheUtils
import com.ixmevo.eyesup.utils.StringHelper as SearchHighlighter
import com.ixmevo.eyesup.utils.format.fadeIn as animateAppear
import com.ixmevo.eyesup.utils.format.disableTemporarily as disableClickFor
import com.ixmevo.eyesup.utils.format.extractUrl
import com.ixmevo.eyesup.utils.format.NumberUtils
import com.ixmevo.eyesup.utils.format.TimeFormatKt.toLocalDateTimeText as formatDate
import com.ixmevo.eyesup.utils.format.TimeFormatKt.formatMinuteSecond as formatDuration
import com.ixmevo.eyesup.utils.format.TimeFormatKt.formatTimer as formatVideoDuration
import com.ixmevo.eyesup.utils.format.openForwardFromActivity
import com.ixmevo.eyesup.utils.format.hide as gone
import com.ixmevo.eyesup.utils.format.makeInvisible as invisible
import com.ixmevo.eyesup.utils.format.setInvisibleIf as invisibleIf
import com.ixmevo.eyesup.utils.format.loadResource
import com.ixmevo.eyesup.utils.format.loadWithProgress as loadUrl
import com.ixmevo.eyesup.utils.format.openWebPage
import com.ixmevo.eyesup.utils.format.openContactProfile
import com.ixmevo.eyesup.utils.format.appendImageSize as resizeUrl
import com.ixmevo.eyesup.utils.format.setMargins2 as setMargins
import com.ixmevo.eyesup.utils.format.setVisibleIf as showIf
import com.ixmevo.eyesup.utils.format.show as visible
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * The click listeners are built once in init and shared by every row; the forward, retry, link and
 * long-click listeners first ask isClickAllowed from ClickDebounceAdapter, so taps it rejects are
 * dropped. The adapter is also the Handler.Callback of its own handler, which delivers the
 * once-a-second playback ticks to handleMessage.
 */
class ChatMessagesAdapter(context: ChatActivity, presenter: ChatPresenter, private val searchQuery: String?, private val glideRequestManager: RequestManager) : ClickDebounceAdapter<RecyclerView.ViewHolder>(), Handler.Callback {

    @ColorInt
    private var textColor = -1

    /**
     * Text color of the failure lines in bindDeliveryStatus; it holds -1 only until init reads the
     * color resource.
     */
    @ColorInt
    private var errorColor = -1

    private val postFormat: String
    private val currentUserId: String
    private val inflater: LayoutInflater
    private val justNowText: String
    private val youText: String
    private val postText: String
    private val nowDate: Date
    /**
     * Width caps for image rows as shares of the screen width: 75, 60 and 50 percent. On a
     * 1080-pixel-wide screen they are 810, 648 and 540 pixels, and bindMediaMessage picks one by
     * orientation and sender.
     */
    private val maxWidthLarge: Int
    private val maxWidthMedium: Int
    private val maxWidthSmall: Int
    private var avatarSizeBig: Int
    private var avatarSizeMessage: Int
    private val paddingZero: Int
    private val paddingDp1: Int
    private val paddingDp2: Int
    private val paddingDp5: Int
    /**
     * Edge of the square used for shared-post previews in bindPostMessage.
     */
    private val maxMediaWidth: Int
    private val paddingDp20: Int
    private val paddingDp51: Int
    private val paddingDp13: Int
    private val chatTextPadding: Int
    private val paddingDp250: Int

    private val forwardClickListener: View.OnClickListener
    private val retryClickListener: View.OnClickListener
    private val imageClickListener: View.OnClickListener
    private val linkClickListener: View.OnClickListener
    private val longClickListener: View.OnLongClickListener
    /**
     * Sorted newest first. Its callback turns every insert, change, move and removal into the
     * matching notify call, so code that changes this list needs no extra notify.
     */
    private val messageList: SortedList<Message>
    private val handler: Handler
    internal val activity: ChatActivity
    /**
     * Read by bindCallMessage for the contact name, the conversation name and the current user's
     * first name.
     */
    private val presenterRef: ChatPresenter
    /**
     * The presenter, reached for taps on unsent messages and for retries; it is nullable, so every
     * call goes through a safe call.
     */
    private var actionListener: Listener? = null
    /** The chat screen, which MessageClickListener asks to show errors and resend messages. */
    internal val listener: ChatActivity? get() = activity

    /**
     * Id of the message whose clip is playing or was last started; rows with this id show the
     * running time. handleMessage sets it to null when a clip reaches its stored length.
     */
    private var playingMessageId: String? = ""

    /**
     * Id of the tapped message whose bottom date line is shown; an empty string means no
     * selection.
     */
    private var selectedMessageId = ""

    /**
     * Set by setChatType. The value 1 turns on sender names and switches the top-margin rule in
     * bindBaseMessage; -1 until set.
     */
    private var chatType = -1
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Row that shows the playing clip. bindAudioMessage points it at a recycled holder again when
     * that holder is rebound for the playing id.
     */
    private var playingHolder: AudioMessageViewHolder? = null
    /**
     * Row that shows the spinner while a clip prepares; updateAudioIcon clears it when the spinner
     * is hidden.
     */
    private var loadingHolder: AudioMessageViewHolder? = null
    /**
     * Row whose bottom date line is shown, so that a new selection or clearFocus can hide the old
     * one.
     */
    private var selectedHolder: BaseMessageViewHolder? = null
    /**
     * Set when another user's message arrives; the next bind of position 0 fades its avatar in and
     * clears the flag.
     */
    private var animateNextAvatar: Boolean = false
    private var audioLineWidth = -1f
    private var isFirstBind = true

    /**
     * Parallel to messageList: new messages go to index 0, and removeMessage removes by the
     * SortedList index, so it relies on both lists holding the same order.
     */
    internal var messages: MutableList<Message> = ArrayList()
    /**
     * True while every sent or received message that getDeepest has seen came from the current
     * user. getDeepest clears it at the first message from someone else; setAllSentByMe can set it
     * back.
     */
    private var allSentByMe = true
    /**
     * Own messages in status 0 or 1 that still show their status icon. addMessage hides those
     * icons when another user's message arrives, then empties the list.
     */
    private var pendingMessages: MutableList<Message> = ArrayList()

    /**
     * Created on first use. requestFocus is called when playback starts or resumes, and
     * abandonFocus when it pauses or the player is released.
     */
    private val audioFocus: AudioFocus by lazy {
        AudioFocus(context, 1, 2)
    }
    /**
     * True after the user pauses a clip, so onActivityPaused leaves it alone; stopPlayback and a
     * user resume clear it.
     */
    private var pausedByUser: Boolean = false
    /**
     * Seconds shown for the playing clip. Each handler tick adds one, a start and stopPlayback
     * reset it to 0, and resumePlayback takes one off.
     */
    private var playbackSeconds: Int = 0
    /**
     * Counter raised by each startPlayback and by release. A prepare that finishes while the
     * counter holds a newer value is released without starting.
     */
    private var playbackRequest: Int = 0

    init {
        this.activity = context
        this.inflater = LayoutInflater.from(context)
        // When a click is not allowed, the lambda returns true, so the long press counts as
        // handled and no click follows it.
        longClickListener = View.OnLongClickListener { view ->
            if (this@ChatMessagesAdapter.isClickAllowed()) {
                presenter.onLongClick(view)
            } else
                true
        }
        this.actionListener = presenter
        this.presenterRef = presenter
        this.postFormat = context.getString(R.string.names_post)
        this.handler = Handler(this)
        this.currentUserId = UserManager.getCurrentUser()?._id ?: ""
        this.justNowText = context.getString(R.string.just_now)
        this.nowDate = Calendar.getInstance().time
        this.textColor = ContextCompat.getColor(context, R.color.gray_dark)
        this.errorColor = ContextCompat.getColor(context, R.color.chat_leave)
        this.youText = context.getString(R.string.you)
        this.postText = context.getString(R.string.post_)
        // Reads the display size from the activity's window; the three width caps below are
        // derived from widthPixels.
        val metrics = DisplayMetrics()
        val windowManager = context
                .windowManager
        windowManager.defaultDisplay.getMetrics(metrics)
        maxWidthLarge = (metrics.widthPixels * 0.75).toInt()
        maxWidthMedium = (metrics.widthPixels * 0.6).toInt()
        maxWidthSmall = (metrics.widthPixels * 0.5).toInt()
        avatarSizeBig = context.resources.getDimensionPixelSize(R.dimen.avatar_size_big)
        avatarSizeMessage = context.resources.getDimensionPixelSize(R.dimen.avatar_size_message)
        audioLineWidth = context.resources.getDimension(R.dimen.audio_line_width)
        paddingZero = context.resources.getDimension(R.dimen.dp_0).toInt()
        paddingDp1 = context.resources.getDimension(R.dimen.dp_1).toInt()
        paddingDp2 = context.resources.getDimension(R.dimen.dp_2).toInt()
        paddingDp5 = context.resources.getDimension(R.dimen.dp_5).toInt()
        paddingDp20 = context.resources.getDimension(R.dimen.dp_20).toInt()
        paddingDp51 = context.resources.getDimension(R.dimen.dp_51).toInt()
        paddingDp13 = context.resources
                .getDimensionPixelSize(R.dimen.dp_13)
        chatTextPadding = context.resources
                .getDimensionPixelSize(R.dimen.chat_text_padding)
        paddingDp250 = context.resources
                .getDimensionPixelSize(R.dimen.dp_250)
        maxMediaWidth = context.resources
                .getDimensionPixelSize(R.dimen.max_msg_media_width)
        // Forwarding needs a message that is already sent or received and a network connection;
        // otherwise an error toast is shown.
        forwardClickListener = View.OnClickListener { v ->
            if (!isClickAllowed()) {
                return@OnClickListener
            }
            val message = v.tag as Message
            if (message.isMessageSentOrReceive && NetworkUtils.hasNetworkConnection(activity)) {
                openForwardFromActivity(activity, message.id, message.conversationId)
            } else {
                activity.showErrorToast(R.string.error_forward_message)
            }
        }
        retryClickListener = View.OnClickListener { v ->
            if (!isClickAllowed()) {
                return@OnClickListener
            }
            // Blocks the tapped view for 2000 ms, so one tap cannot resend a message or open a
            // profile twice.
            v.disableClickFor(2000L)
            val user: User?
            if (v.id == R.id.messageRetry) {
                val message = v.getTag(R.id.messageRetry) as Message
                if (!message.isMessageSentOrReceive) {
                    actionListener?.onRetryClick(message)
                    return@OnClickListener
                } else {
                    user = message.contact
                }
            } else {

                if (v.getTag(R.id.msgContentImage) !is Message) {
                    user = v.getTag(R.id.msgContentImage) as User
                } else {
                    val message = v.getTag(R.id.msgContentImage) as Message
                    if (!message.isMessageSentOrReceive) {
                        actionListener?.onMessageClick(message)
                        return@OnClickListener
                    } else {
                        user = message.contact
                    }
                }
            }
            openUserProfile(user)
        }
        // Each tap creates a new MessageClickListener around this adapter and passes the view to
        // it.
        imageClickListener = View.OnClickListener { v ->
            MessageClickListener(this).onClick(v)
        }
        // Opens the rich link's final URL, with its title, when the preview box is tapped. Other
        // views and tags that are not a Message are ignored.
        linkClickListener = View.OnClickListener { v ->
            if (!isClickAllowed()) {
                return@OnClickListener
            }
            if (v.id == R.id.linkPreviewParent) {
                val tag = v.tag
                if (tag is Message) {
                    val url = tag
                            .richLinkFinalUrl
                    val title = tag
                            .richLinkTitle
                    openWebPage(activity, url!!, title)
                }
            }
        }

        messageList = SortedList(Message::class.java, object : SortedList.Callback<Message>() {
            override fun onInserted(position: Int, count: Int) {
                notifyItemRangeInserted(position, count)
            }

            // Orders by createdAt in milliseconds, later first: a message from 10:05 sorts before
            // one from 10:00, so position 0 is the newest. Equal times compare as 0.
            override fun compare(oldItem: Message, newItem: Message): Int {
                val item1Date = DateUtils.toMillis(oldItem.createdAt)
                val item2Date = DateUtils.toMillis(newItem.createdAt)
                when {
                    item1Date < item2Date -> return 1
                    item1Date == item2Date -> return 0
                    else -> return -1
                }
            }

            override fun onChanged(position: Int, count: Int) {
                notifyItemRangeChanged(position, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(position, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                notifyItemMoved(fromPosition, toPosition)
            }

            // A server id and a local id on either side count as the same message, so a local copy
            // and its server copy can be matched. The row is redrawn only when the update time,
            // delivery status, deletion flag or thumbnail differs.
            override fun areContentsTheSame(item1: Message, item2: Message): Boolean {
                return (item1._id == item2._id || item1.localId == item2._id
                        || item1._id == item2.localId
                        || item1.localId == item2.localId)
                        && item1.updatedAt == item2.updatedAt
                        && item1.deliveryStatus == item2.deliveryStatus
                        && item1.isDeleted == item2.isDeleted
                        && item1.thumbnailUrl == item2.thumbnailUrl
            }

            // Identity is Message.equals, which containsMessage and indexOfMessage use as well.
            override fun areItemsTheSame(item1: Message, item2: Message): Boolean {
                return item1 == item2
            }
        })
    }

    private fun onImageClick(v: View) {
        if (!isClickAllowed()) {
            return
        }
        val message = v.getTag(R.id.msgContentImage) as? Message ?: return
        if (!message.isMessageSentOrReceive) {
            actionListener?.onMessageClick(message)
        }
    }

    /**
     * Scales the height to keep the aspect ratio: a 1200x800 image at width 810 gives 800*810/1200
     * = 540. Integer math truncates, and bindMediaMessage calls this only when the stored width is
     * above 0.
     */
    private fun calculateImageHeight(imageW: Int, imageH: Int, newWidth: Int): Int {
        return imageH * newWidth / imageW
    }

    private fun openUserProfile(user: User?) {
        openContactProfile(activity, user?._id)
    }

    /**
     * Without a network connection it frees any player and shows an error instead of starting.
     */
    private fun playAudio(messageId: String, path: String?, holder: AudioMessageViewHolder?) {
        if (!NetworkUtils.hasNetworkConnection(activity)) {
            releasePlayer()
            activity.showErrorToast(R.string.play_audio_error)
        } else {
            startPlayback(messageId, path, holder)
        }
    }

    /**
     * Returns a copy of the list. While allSentByMe holds, it walks the sent or received messages
     * in list order and sets showStatusIcon on each one from the current user. At the first one
     * from another sender it clears allSentByMe, which affects later calls, and returns. The flags
     * are set on the Message objects of the input list itself.
     */
    private fun getDeepest(list: List<Message>): List<Message> {
        val copy = list.toMutableList()
        if (allSentByMe) {
            var megPos = 0
            val sent = list.filter {
                it.isMessageSentOrReceive
            }
            for (message in sent) {
                if (message.sender?._id == currentUserId) {
                    message.showStatusIcon = true
                    copy[list.indexOfFirst { it === message }] = message
                    megPos++
                } else {
                    allSentByMe = false
                    return copy
                }
            }
        }
        return copy
    }

    /**
     * Swaps the play icon for the spinner while loading, and back again. loadingHolder tracks the
     * row that shows the spinner, so a later tap can reset it.
     */
    private fun updateAudioIcon(holder: AudioMessageViewHolder?, playing: Boolean) {
        if (holder == null) {
            return
        }
        holder.getAudioLoadingView().showIf(playing)
        holder.audioIconView.showIf(!playing)
        loadingHolder = if (!playing) null else holder
    }

    /**
     * MediaPlayer.prepare blocks, so it runs in doAsync. The result is applied on the UI thread
     * only if no newer startPlayback and no release happened in the meantime; the request number
     * taken here is the check.
     */
    private fun startPlayback(messageId: String, path: String?, holder: AudioMessageViewHolder?) {
        updateAudioIcon(holder, true)
        val request = ++playbackRequest
        doAsync {
            var player: MediaPlayer? = null
            try {
                player = MediaPlayer()
                player?.setAudioStreamType(3)
                player?.setDataSource(activity, Uri.parse(path))
                player?.setOnBufferingUpdateListener { _, _ -> }
                player?.setOnCompletionListener {
                    // On completion the handler gets one more tick, then the row shows the full
                    // stored length and the player is freed.
                    handler.sendEmptyMessage(AUDIO_PROGRESS_TOKEN)
                    resetAudioDuration(playingHolder)
                    releasePlayer()
                }
                player?.setOnErrorListener { _, _, _ ->
                    releasePlayer()
                    activity.showErrorToast(R.string.play_audio_error)
                    false
                }
                // An IOException from setDataSource or prepare leaves player null, and the UI
                // thread then treats it as a failed start.
                player?.prepare()
            } catch (e: IOException) {
                player?.release()
                player = null
                e.printStackTrace()
            }
            val prepared = player

            uiThread {
                // A newer startPlayback or release raised the counter, so this prepared player is
                // released without starting.
                if (request != playbackRequest) {
                    prepared?.release()
                    return@uiThread
                }
                updateAudioIcon(holder, false)
                if (prepared != null) {
                    mediaPlayer = prepared
                    prepared.start()
                    // Resets the second count, drops any tick from an earlier clip and schedules
                    // the first tick one second out.
                    playbackSeconds = 0
                    handler.removeMessages(AUDIO_PROGRESS_TOKEN)
                    handler.sendEmptyMessageDelayed(AUDIO_PROGRESS_TOKEN, 1000L)
                    playingMessageId = messageId
                    playingHolder = holder
                    updateAudioIconFor(playingHolder, true)
                    audioFocus.requestFocus()
                } else {
                    // On a failed start the row that was playing before goes back to the play icon
                    // and is forgotten; the spinner on the tapped row was hidden above.
                    updateAudioIconFor(playingHolder, false)
                    playingHolder = null
                }
            }
        }
    }

    /**
     * Shows the play icon and the clip's full length, capped at 60 s: a 75-second clip passes
     * 60000 ms to formatDuration.
     */
    private fun resetAudioDuration(holder: AudioMessageViewHolder?) {
        if (holder != null) {
            val message = holder.audioContainer.getTag(R.id.msgContentAudio) as Message
            val seconds = if (message.audioDurationMessage <= 60) message.audioDurationMessage else 60
            val duration = TimeUnit.SECONDS.toMillis(seconds.toLong())
            holder.audioIconView.setImageResource(R.drawable.play_audio)
            holder.audioDurationView.text = formatDuration(duration)
        }
    }

    /**
     * Like resetAudioDuration, but also picks the pause or play icon. A clip with 0 stored seconds
     * shows the running playbackSeconds instead of its length.
     */
    private fun updateAudioIconFor(holder: AudioMessageViewHolder?, playing: Boolean) {
        if (holder != null) {
            val message = holder.audioContainer.getTag(R.id.msgContentAudio) as Message
            val seconds = when {
                message.audioDurationMessage == 0 -> playbackSeconds
                message.audioDurationMessage <= 60 -> message.audioDurationMessage
                else -> 60
            }
            holder.audioIconView.setImageResource(if (playing) R.drawable.pause_audio else R.drawable.play_audio)
            val duration = TimeUnit.SECONDS.toMillis(seconds.toLong())
            holder.audioDurationView.text = formatDuration(duration)
        }
    }

    /**
     * Binds what all non-admin rows share: the date header, sender name, avatar, delivery status,
     * forward button and margins. Because messageList is sorted newest first, position +1 is the
     * next older message and position -1 the next newer one. A message with a null sender gets
     * none of this.
     */
    private fun bindBaseMessage(holder: BaseMessageViewHolder, messagePos: Int) {
        val message = messageList[messagePos]
        val sender = message.sender
        if (sender != null) {
            val ownerName = sender.fullName
            // now starts as the message's nowTime, or the clock when that is 0, and is replaced by
            // createdAt when that is set; it is the time compared with the neighbours.
            var now = if (message.nowTime > 0L) message.nowTime else System.currentTimeMillis()

            val text: String? = if (!TextUtils.isEmpty(message
                            .createdAtFormattedToDate)) message.createdAtFormattedToDate else formatDate(message.createdAt)

            if (!TextUtils.isEmpty(message.createdAt)) {
                now = DateUtils.toMillis(message.createdAt)
            }

            // newDate and isFromToday are computed once and stored on the Message, so later binds
            // reuse them even after the day has changed.
            if (message.newDate == null) {
                message.newDate = Date(now)
                message.isFromToday = DateUtils.isSameDay(message.newDate, Calendar.getInstance().time)
            }
            holder.dateView?.text = text
            holder.dateBottomView?.text = text
            val newDate = message.newDate
            val fromToday = message.isFromToday
            val showTime: Boolean
            val showName: Boolean
            // The date header shows when this message starts a new block against the older
            // neighbour: for today's messages, a gap of one hour or more (for example 09:10 after
            // 08:05); for older messages, a change of day.
            if (messagePos < itemCount - 1) {
                val entry = messageList[messagePos + 1]
                // An older neighbour without createdAtLong falls back to now, which gives a zero
                // gap on the same day.
                val toReachTimeStamp: Long = if (entry.createdAtLong > 0L) entry.createdAtLong else now
                val sameDay = DateUtils.isSameDay(newDate, Date(toReachTimeStamp))
                val diff = Math.abs(now - toReachTimeStamp)
                val diffHours = TimeUnit.MILLISECONDS.toHours(diff)
                val senderSame = message.sender?._id == entry.sender?._id

                if (fromToday) {
                    if (diffHours >= 1L) {
                        holder.dateView?.visible()
                        showTime = true
                    } else {
                        holder.dateView?.gone()
                        showTime = false
                    }
                } else if (!sameDay) {
                    holder.dateView?.visible()
                    showTime = true
                } else {
                    holder.dateView?.gone()
                    showTime = false
                }

                // Works out to this: the name is hidden only when the older message has the same
                // sender, no time is shown, and that older message is not an admin row of type 5,
                // 9 or 10. In every other case it is shown.
                showName = if (senderSame && (!showTime || !senderSame)) {
                    if (senderSame) entry.type == 5 || entry.type == 10 || entry.type == 9 else false
                } else {
                    true
                }

            } else {
                // The oldest loaded message always shows its date header and the name.
                holder.dateView?.visible()
                showTime = false
                showName = true
            }

            val showAvatar: Boolean

            // The avatar is compared with the newer neighbour. It is hidden when that message has
            // the same sender, is not an admin row, falls on the same day, and either this message
            // is not from today or the two are less than an hour apart. Position 0, the newest,
            // always shows its avatar.
            if (messagePos != 0) {
                val prevPosEntry = messageList[messagePos - 1]
                showAvatar = if (message.sender?._id == prevPosEntry.sender?._id) {
                    if (prevPosEntry.type != 5 && prevPosEntry.type != 10 && prevPosEntry.type != 9) {
                        val msgTime: Long = prevPosEntry.createdAtLong
                        val sameDay = DateUtils.isSameDay(newDate, prevPosEntry.newDate)
                        val diffHours = TimeUnit.MILLISECONDS.toHours(Math.abs(now - msgTime))
                        !(sameDay && (!fromToday || !sameDay || diffHours < 1L))
                    } else {
                        true
                    }
                } else {
                    true
                }
            } else {
                showAvatar = true
            }
            // A shown avatar is tagged with the sender User, which retryClickListener opens as a
            // profile. Unavailable accounts get a fixed drawable instead of their photo.
            val mAvatar = holder.avatarView
            if (mAvatar != null) {
                if (!showAvatar) {
                    mAvatar.invisible()
                } else {
                    mAvatar.setOnClickListener(retryClickListener)
                    mAvatar.setTag(R.id.msgContentImage, sender)
                    if (sender.isAvailable) {
                        AvatarHelper.loadAvatar(glideRequestManager, mAvatar, ownerName, sender.profilePhotoUrl,
                                avatarSizeMessage, avatarSizeMessage)
                    } else {
                        mAvatar.loadResource(glideRequestManager, R.drawable.deactivated_account_small)
                    }
                    // The fade runs only for the newest row, right after another user's message
                    // arrived, and the flag is spent on first use.
                    if (messagePos == 0 && animateNextAvatar) {
                        animateNextAvatar = false
                        mAvatar.animateAppear()
                    } else {
                        mAvatar.visible()
                    }
                }
            }
            val senderNameView = holder.senderNameView
            if (senderNameView != null) {
                // Names appear only when chatType is 1. The name's second margin argument is
                // paddingZero when the time is shown and paddingDp20 when it is not.
                if (chatType == 1 && showName) {
                    senderNameView.text = sender.firstName ?: ""
                    senderNameView.visible()
                    if (showTime) {
                        senderNameView.setMargins(paddingDp51, paddingZero, paddingZero, paddingDp5)
                    } else {
                        senderNameView.setMargins(paddingDp51, paddingDp20, paddingZero, paddingDp5)
                    }
                } else {
                    senderNameView.gone()
                }
            }
            holder.dateBottomView?.gone()

            // Deleted messages, and layouts without the status text or icon, skip the retry wiring
            // and the delivery status.
            if (!message.isDeleted && holder.retryTextView != null && holder.statusIconView != null) {
                holder.retryIconView?.setTag(R.id.messageRetry, message)
                holder.retryIconView?.setOnClickListener(retryClickListener)
                bindDeliveryStatus(holder, message)
            }
            val forwardView = holder.forwardView
            if (forwardView != null) {
                // Forwarding is offered for messages of any type other than 0 (text) that are sent
                // or received and not deleted.
                if (message.type != 0 && message.isMessageSentOrReceive && !message.isDeleted) {
                    forwardView.tag = message
                    forwardView.setOnClickListener(forwardClickListener)
                    forwardView.visible()
                } else {
                    forwardView.gone()
                }
            }

            // When chatType is 1, the larger paddingDp20 top margin is used if the date header is
            // gone, this message is the current user's and the older one is not. For other chat
            // types it is used if the date header is gone and the older message has a different
            // sender. All other rows, including the oldest, get paddingDp1.
            val lp = holder.messageContainer?.layoutParams

            if (lp != null) {
                val mlp = lp as ViewGroup.MarginLayoutParams
                if (messagePos + 1 < itemCount) {
                    val cond1: Boolean
                    val cond2: Boolean
                    val next = messageList[messagePos + 1]
                    if (chatType == 1) {
                        cond1 = currentUserId == message.sender?._id
                        cond2 = currentUserId != next.senderId
                    } else {
                        cond2 = message.sender?._id != next.senderId
                        cond1 = true
                    }
                    val isGone: Boolean = holder.dateView?.visibility == View.GONE
                    mlp.topMargin = if (isGone && cond1 && cond2) paddingDp20 else paddingDp1
                } else {
                    mlp.topMargin = paddingDp1
                }
                mlp.bottomMargin = paddingDp2
            }
            // If the clip being played has been deleted, playback stops when its row rebinds.
            if (message.type == 1 && message.isDeleted && message.id == playingMessageId) {
                stopPlayback()
            }
        }
    }

    /**
     * Maps deliveryStatus to the status text, icon, retry button and content look. Text messages
     * (type 0) switch backgrounds; other types change alpha, 0.35 for failed images and videos and
     * 0.75 for other failed types. The sending, sent and received states restore the normal
     * background or an alpha of 1, so a reused failed row does not stay faded.
     */
    private fun bindDeliveryStatus(holder: BaseMessageViewHolder, message: Message) {
        val statusTextView = holder.retryTextView
        val statusIconView = holder.statusIconView
        if (statusTextView != null && statusIconView != null) {
            when (message.deliveryStatus) {
                // failed
                2 -> {
                    statusTextView.setText(R.string.send_failed)
                    statusTextView.setTextColor(errorColor)
                    holder.retryIconView?.visible()
                    statusTextView.visible()
                    statusIconView.visible()
                    statusIconView.setImageResource(R.drawable.failed)
                    if (message.type == 0) {
                        holder.contentContainer?.background = ContextCompat.getDrawable(activity, R.drawable.shape_message_unsent)
                    } else if (message.type == 2 || message.type == 3) {
                        holder.contentContainer?.alpha = 0.35f
                    } else {
                        holder.contentContainer?.alpha = 0.75f
                    }
                }
                // video compressing failed
                3 -> {
                    statusTextView.setText(R.string.compress_video_error_msg2)
                    statusTextView.setTextColor(errorColor)
                    holder.retryIconView?.gone()
                    statusTextView.visible()
                    statusIconView.visible()
                    statusIconView.setImageResource(R.drawable.failed)
                    holder.contentContainer?.alpha = 0.35f
                }
                // video compressing cancelled
                4 -> {
                    statusTextView.setText(R.string.compress_video_cancelled_msg)
                    statusTextView.setTextColor(errorColor)
                    holder.retryIconView?.visible()
                    statusTextView.visible()
                    statusTextView.visible()
                    statusIconView.visible()
                    statusIconView.setImageResource(R.drawable.failed)
                    holder.contentContainer?.alpha = 0.35f
                }
                // sending
                -1 -> {
                    statusTextView.gone()
                    holder.retryIconView?.gone()
                    statusIconView.visible()
                    statusIconView.setImageResource(R.drawable.sending)

                    if (message.type == 0) {
                        holder.contentContainer?.background = ContextCompat.getDrawable(activity, R.drawable.shape_message_send)
                    } else {
                        holder.contentContainer?.alpha = 1f
                    }
                }
                // sent
                0 -> {
                    statusTextView.gone()
                    // The sent icon stays visible only on messages flagged with showStatusIcon;
                    // the others have it made invisible.
                    statusIconView.invisibleIf(!message.showStatusIcon)
                    statusIconView.setImageResource(R.drawable.sent)
                    holder.retryIconView?.gone()

                    if (message.type == 0) {
                        holder.contentContainer?.background = ContextCompat.getDrawable(activity, R.drawable.shape_message_send)
                    } else {
                        holder.contentContainer?.alpha = 1f
                    }
                }
                else -> {
                    statusTextView.gone()
                    statusIconView.invisibleIf(!message.showStatusIcon)
                    statusIconView.setImageResource(R.drawable.received)
                    holder.retryIconView?.gone()

                    if (message.type == 0) {
                        holder.contentContainer?.background = ContextCompat.getDrawable(activity, R.drawable.shape_message_send)
                    } else {
                        holder.contentContainer?.alpha = 1f
                    }
                }
            }
        }
    }

    /**
     * Builds the admin line from the sender and member names, using youText when either one is the
     * current user. For type 10 the other party's name follows the text: the member's if the
     * current user sent it, otherwise the sender's. The date header follows the same rules as
     * bindBaseMessage, but with the cached newDate of both messages.
     */
    private fun bindAdminMessage(holder: AdminMessageViewHolder, messagePos: Int) {
        val message = messageList[messagePos]
        val name = if (currentUserId == message.sender?._id) youText else message.sender?.firstName
                ?: ""
        val text: String
        if (message.type != 10) {
            var memberName = ""
            if (!TextUtils.isEmpty(message.member?.firstName)) {
                memberName = if (currentUserId == message.member?._id) youText.toLowerCase() else message.member?.firstName
                        ?: ""
            }
            // Empty names leave spaces at the ends, which the trim below removes.
            text = "$name ${message.text} $memberName"
        } else {
            val otherName = if (currentUserId == message.sender?._id) message.member?.firstName else message.sender?.firstName
            text = message.text + " $otherName"
        }
        holder.adminTextView.text = text.trim()
        // timeStamp is nowTime unless createdAt is set; it is used only for the one-hour gap
        // check.
        var timeStamp: Long = message.nowTime
        if (!TextUtils.isEmpty(message.createdAt)) {
            timeStamp = message.createdAtLong
        }
        val msgTime = if (!TextUtils.isEmpty(message.createdAtFormattedToDate)) message.createdAtFormattedToDate else formatDate(message.createdAt)
        holder.dateView?.text = msgTime
        holder.dateBottomView?.text = msgTime
        val newDate = message.newDate
        val fromToday = message.isFromToday
        if (messagePos < itemCount - 1) {
            val entry = messageList[messagePos + 1]
            val sameDay = DateUtils.isSameDay(newDate, entry.newDate)
            val diffHours = TimeUnit.MILLISECONDS.toHours(Math.abs(timeStamp - entry.createdAtLong))
            if (fromToday) {
                if (diffHours >= 1L) {
                    holder.dateView?.visible()
                } else {
                    holder.dateView?.gone()
                }
            } else if (!sameDay) {
                holder.dateView?.visible()
            } else {
                holder.dateView?.gone()
            }
        } else {
            holder.dateView?.visible()
        }
        val topPadding: Int
        val bottomPadding: Int
        // Both branches pass paddingZero as the first argument to setMargins. The second argument
        // grows from chatTextPadding to paddingDp20 when the date header shows.
        if (holder.dateView?.visibility == View.GONE) {
            topPadding = paddingZero
            bottomPadding = chatTextPadding
        } else {
            topPadding = paddingZero
            bottomPadding = paddingDp20
        }
        holder.itemView.setMargins(topPadding, bottomPadding, paddingZero, paddingDp2)
    }

    /**
     * The container carries the Message under the msgContentAudio key, which the holder's click
     * handler, handleMessage and the duration helpers read back. A row for the playing clip
     * becomes playingHolder and shows the pause icon while the player plays, with the counted
     * seconds, or with the stored length before the first tick.
     */
    private fun bindAudioMessage(holder: AudioMessageViewHolder, messagePos: Int) {
        val message = messageList[messagePos]
        holder.audioContainer.setTag(R.id.msgContentAudio, message)
        holder.audioContainer.setOnLongClickListener(longClickListener)
        if (message.id == playingMessageId) {
            playingHolder = holder
            holder.audioIconView.setImageResource(if (mediaPlayer != null && mediaPlayer!!.isPlaying)
                R.drawable.pause_audio
            else
                R.drawable.play_audio)
            val duration = if (playbackSeconds > 0) TimeUnit.SECONDS.toMillis(playbackSeconds.toLong()) else TimeUnit.SECONDS.toMillis(message.audioDurationMessage.toLong())
            holder.audioDurationView.text = formatDuration(duration)
        } else {
            resetAudioDuration(holder)
        }
    }

    /**
     * Builds the call line from message.text, with the other party's name shortened. If msg ends
     * up empty, the text already in the view is kept.
     */
    private fun bindCallMessage(holder: CallMessageViewHolder, messagePos: Int) {
        val message = messageList[messagePos]
        var msg = ""
        val isSentByMe = currentUserId == message.sender!!._id
        val clearName = presenterRef.contact?.firstName ?: presenterRef.conversationName ?: ""
        var name = presenterRef.contact?.firstName ?: presenterRef.conversationName ?: ""
        // Names over 7 characters are cut to 6 plus an ellipsis, so ABCDEFGHI becomes ABCDEF...
        if (name.length > 7) {
            name = name.substring(0, 6) + "..."
        }
        // missed call
        if (message.type == 8) {
            holder.callImageView.setImageResource(R.drawable.profile_audio_miss_selector)
            // For a missed call the text is framed by the short name and the lower-case youText,
            // in an order that depends on who placed the call. For an own call with no name,
            // nothing is set.
            if (isSentByMe) {
                if (!TextUtils.isEmpty(name)) {
                    msg = name + ' ' + message.text + " " + youText.toLowerCase() + "."
                }
            } else {
                msg = youText + ' ' + message.text + ' ' + name
            }
        } else {
            holder.callImageView.setImageResource(R.drawable.profile_audio_selector)
            if ((presenterRef.currentUser?.firstName?.length ?: 0) > 7) {
                presenterRef.currentUser?.firstName?.substring(0, 6) + "..."
            }
            // When the text lacks the full other name, the current user's first name is swapped
            // for the short name. Failing that, a text that starts with Call with is taken apart
            // word by word.
            if (message.text == null || message.text?.contains(clearName, false) != true) {
                val currentName = presenterRef.currentUser?.firstName ?: ""
                if (message.text != null && message.text?.contains(currentName, false) == true) {
                    msg = message.text?.replace(currentName, name) ?: ""
                } else if (message.text?.startsWith("Call with", false) == true) {
                    // Split on space
                    val strArr: List<String>? = message.text?.let { Regex(" ").split(it, 0) }
                    val startReason = StringBuffer()
                    val endReason = StringBuffer()
                    if (strArr != null) {
                        for (i in 2 until strArr.size) {
                            if (strArr[i] != "ended" && startReason.length < 7) {
                                startReason.append(strArr[i])
                                startReason.append(" ")
                            }
                            if (strArr[i] == "ended") {
                                endReason.deleteCharAt(endReason.length - 1)
                                startReason.deleteCharAt(startReason.length - 1)
                                break
                            }
                            endReason.append(strArr[i])
                            endReason.append(" ")
                        }
                        var sName = startReason.toString()
                        if (sName.length > 7) {
                            sName = sName.substring(0, 6) + "..."
                        }
                        msg = message.text?.replace(endReason.toString(), sName) ?: ""
                    }
                }
            } else {
                msg = message.text?.replace(clearName, name) ?: ""
            }
        }
        if (!TextUtils.isEmpty(msg))
            holder.callTextView.text = msg
        // The bottom date line shows only for the selected call row.
        if (selectedMessageId == message.id) {
            holder.dateBottomView?.visible()
        } else {
            holder.dateBottomView?.gone()
        }
        holder.callContainer.tag = message
        holder.callContainer.setOnLongClickListener(null)
        if (!message.isDeleted) {
            val deliveryStatus = message.deliveryStatus
            // Only status 2 fades the box to 0.75. Deleted calls keep whatever alpha the view
            // already had.
            if (deliveryStatus != -1 && deliveryStatus == 2) {
                holder.callContainer.alpha = 0.75f
            } else {
                holder.callContainer.alpha = 1f
            }
        }
    }

    /**
     * Contact card: an avatar without the circle, names, a verified mark and counts. The card
     * holds the Message under the msgContentImage key, so retryClickListener can open the
     * contact's profile or pass an unsent message to the presenter. The details are hidden for
     * unavailable accounts.
     */
    private fun bindContactMessage(holder: ContactMessageViewHolder, messagePos: Int) {
        val message = messageList[messagePos]
        val contact = message.contact
        if (contact != null) {
            holder.avatarView2.disableCircle = true
            AvatarHelper.bindUser(glideRequestManager, contact, holder.nameView, holder.avatarView2,
                    avatarSizeBig, avatarSizeBig, true, null, holder.verifiedView, true)
            holder.usernameView.text = contact.displayUserName
            holder.followersView.text = contact.subscribersCount?.let { NumberUtils.formatCount(it) }
            holder.friendsView.text = contact.friendsCount?.let { NumberUtils.formatCount(it) }
            holder.cardLayout.setTag(R.id.msgContentImage, message)
            holder.cardLayout.setOnClickListener(retryClickListener)
            holder.cardLayout.setOnLongClickListener(longClickListener)
            if (contact.isAvailable) {
                holder.detailsLayout.visible()
            } else {
                holder.detailsLayout.gone()
            }
        }
    }

    /**
     * Type 6 posts go to bindPostMessage. Images and videos size the view from the stored width
     * and height, load the thumbnail or the attachment, and set the video overlay. The single view
     * in hiddenView is hidden at the end; branches that return early, or find that view missing,
     * skip that step.
     */
    private fun bindMediaMessage(holder: MediaMessageViewHolder, messagePos: Int) {
        val message = messageList[messagePos]
        // post
        if (message.type == 6) {
            holder.durationView?.gone()
            bindPostMessage(holder, messagePos)
        } else {
            holder.postTitleView?.gone()

            var imageUrl = if (!TextUtils.isEmpty(message.thumbnailUrl)) message.thumbnailUrl else message.attachmentUrl

            val hiddenView: View
            if (!TextUtils.isEmpty(imageUrl)) {
                // Landscape images get 75 percent of the screen width if the current user sent
                // them and 60 percent otherwise; portrait and square images get 50. An own
                // 1200x800 image on a 1080-pixel screen becomes 810x540, and resizeUrl asks for
                // that size.
                if ((message.width ?: 0) > 0) {
                    val targetWidth = if ((message.width ?: 0) > (message.height ?: 0)) {
                        if (message.sender?._id == currentUserId) maxWidthLarge else maxWidthMedium
                    } else {
                        maxWidthSmall
                    }
                    val maxHeight = calculateImageHeight(message.width ?: 0, message.height ?: 0, targetWidth)
                    holder.imageView?.layoutParams?.width = targetWidth
                    holder.imageView?.layoutParams?.height = maxHeight
                    imageUrl = imageUrl!!.resizeUrl(targetWidth, maxHeight)
                }
                val imageView = holder.imageView
                if (imageView != null) {
                    val requestOptions = RequestOptions().dontAnimate()
                    // A video (type 3) whose thumbnail is null or equal to the attachment gets
                    // plain white loaded, not its file.
                    if ((message.thumbnailUrl == message.attachmentUrl || message.thumbnailUrl == null) && message.type == 3) {
                        glideRequestManager.load(R.color.white).apply(requestOptions).into(imageView)
                    } else if (message.sender?._id == currentUserId) {
                        try {
                            // For own messages, the URL is stored on the view under a key made
                            // from localCreatedAt while the status is neither 0 nor 1. When a
                            // later bind brings a different URL, the stored one is loaded as the
                            // thumbnail, so the image stays visible while the new URL loads.
                            // Exceptions here are swallowed.
                            val tagKey = DateUtils.toTagKey(message.localCreatedAt)
                            val previousUrl = imageView.getTag(tagKey)?.toString()
                            if (message.deliveryStatus != 0 && message.deliveryStatus != 1) {
                                imageView.setTag(tagKey, imageUrl)
                            } else {
                                imageView.setTag(tagKey, null)
                            }
                            val request = if (previousUrl != null && previousUrl != imageUrl) {
                                glideRequestManager.load(imageUrl).thumbnail(glideRequestManager.load(previousUrl).apply(requestOptions))
                            } else {
                                glideRequestManager.load(imageUrl)
                            }
                            request.apply(requestOptions).into(imageView)
                        } catch (e: Exception) {
                        }
                    } else {
                        imageView.loadUrl(glideRequestManager, imageUrl, requestOptions)
                    }
                }
                holder.imageView?.setTag(R.id.msgContentImage, message)
                holder.imageView?.setOnLongClickListener(longClickListener)
                holder.outerContainer?.setOnLongClickListener(longClickListener)
                holder.imageView?.setOnClickListener(imageClickListener)
                // video
                if (message.type != 3) {
                    // Non-video images hide the progress bar and the play icon, and finally the
                    // duration label.
                    holder.progressBar?.gone()
                    holder.playIconView?.gone()
                    hiddenView = holder.durationView ?: return
                } else {
                    holder.durationView?.gone()
                    // The duration label is shown only when the video length is above 0.
                    val videoDuration = message.videoDuration
                    if (videoDuration != null && videoDuration > 0) {
                        val durationText = formatVideoDuration(TimeUnit.SECONDS.toMillis(videoDuration.toLong()))
                        holder.durationView?.text = durationText
                        holder.durationView?.visible()
                    }
                    val deliveryStatus = message.deliveryStatus
                    // Video states: 4 hides the play icon and the bar. -1 (sending) shows 85 while
                    // the file is in the compress cache folder, the real progress when it is 1 to
                    // 99, and otherwise hides the bar. 0 and 1 show the play icon. 2 shows the
                    // play icon at progress 0, otherwise the bar at 85. Any other status leaves
                    // the views as they were.
                    if (deliveryStatus != 4) {
                        when (deliveryStatus) {
                            -1 -> {
                                holder.playIconView?.gone()
                                val attachmentUrl = message.attachmentUrl
                                if (attachmentUrl?.contains(FileCacheUtils.INSTANCE.getCacheFolderPath(activity, "compress"), false) == true) {
                                    holder.progressBar?.progress = 85
                                    holder.progressBar?.visible()
                                    return
                                }
                                val progress = message.progress
                                if (1 > progress || 99 < progress) {
                                    hiddenView = holder.progressBar ?: return
                                } else {
                                    holder.progressBar?.progress = message.progress
                                    holder.progressBar?.visible()
                                    return
                                }
                            }
                            0, 1 -> {
                                holder.playIconView?.visible()
                                hiddenView = holder.progressBar ?: return
                            }
                            2 -> {
                                if (message.progress == 0) {
                                    holder.progressBar?.gone()
                                    holder.playIconView?.visible()
                                    return
                                }
                                holder.playIconView?.gone()
                                holder.progressBar?.progress = 85
                                holder.progressBar?.visible()
                                return
                            }
                            else -> return
                        }
                    } else {
                        holder.playIconView?.gone()
                        hiddenView = holder.progressBar ?: return
                    }
                }
            } else {
                // With no thumbnail or attachment URL, the image view itself is hidden.
                hiddenView = holder.imageView ?: return
            }
            hiddenView.gone()
        }
    }

    /**
     * Sets the text with bold search matches or social spans, then adds a LinkSpan over the first
     * URL found in the text. Without a rich preview the text wraps its content; with a title or an
     * image, the preview box is filled and wired to linkClickListener. Deleted messages skip all
     * of this and only get the selection line and the tags.
     */
    private fun bindLinkMessage(holder: LinkMessageViewHolder, messagePos: Int) {
        val message = messageList[messagePos]
        var spanTag = ""
        if (!message.isDeleted) {
            holder.previewParent?.gone()
            holder.textView.mentionedUsers = ArrayList(message
                    .unmanagedMentionedUsers)
            var url: String? = null
            if (!TextUtils.isEmpty(searchQuery)
                    && (message.textClean ?: "").contains(searchQuery ?: "", true)) {
                // spanTag becomes searched unless the query equals the extracted URL, ignoring
                // case.
                if (!searchQuery.equals(message.text?.extractUrl(), true)) {
                    spanTag = "searched"
                }
                holder.textView.setSpannedText(SearchHighlighter.boldText(message.text ?: "", searchQuery ?: ""), true)
            } else {
                holder.textView.setSocialText(SpannableStringBuilder(message.text), true, true)
            }
            val sentByMe = currentUserId == message.sender?._id
            // With no preview image and no final URL, the message is plain text, and the link is
            // spanned only if URLUtil accepts it as valid.
            if (message.richLinkImageUrl.isNullOrEmpty() && message.richLinkFinalUrl.isNullOrEmpty()) {
                holder.previewParent?.gone()
                holder.textView.layoutParams?.width = ViewGroup.LayoutParams.WRAP_CONTENT
                holder.textView.setPadding(chatTextPadding, 0, chatTextPadding, 0)
                if (!sentByMe) {
                    holder.contentContainer?.backgroundResource = R.drawable.shape_message_receive
                }
                url = message.text?.extractUrl()
                if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url)) {
                    // The span is placed where the URL first occurs in fullSpan. A URL not found
                    // there gets no span, and errors from setSpan are printed.
                    val start = holder.textView.fullSpan.indexOf(url ?: "")
                    if (start > -1) {
                        try {
                            val span = LinkSpan(activity, url ?: "", url ?: "", null, spanTag, true)
                            (holder.textView.fullSpan as Spannable).setSpan(span, start, (url?.length ?: 0) + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            } else {
                if (!sentByMe) {
                    holder.contentContainer?.backgroundResource = R.drawable.shape_message_receive_link
                }
                // A final URL with neither a title nor an image keeps the normal padding and no
                // preview box.
                if (TextUtils.isEmpty(message.richLinkTitle) && TextUtils.isEmpty(message.richLinkImageUrl)) {
                    holder.textView.setPadding(chatTextPadding, 0, chatTextPadding, 0)
                    holder.previewParent?.gone()
                } else {
                    holder.textView.setPadding(paddingDp13, 0, paddingDp13, 0)
                    holder.previewTitleView?.text = message.richLinkTitle
                    holder.previewUrlView?.text = message.richLinkFinalUrl
                    if (!TextUtils.isEmpty(message.richLinkDescription)) {
                        holder.previewDescView?.text = message.richLinkDescription
                        holder.previewDescView?.visible()
                    } else {
                        holder.previewDescView?.gone()
                    }
                    if (!TextUtils.isEmpty(message.richLinkImageUrl)) {
                        holder.imageView?.loadUrl(glideRequestManager, message.richLinkImageUrl)
                        holder.imageView?.visible()
                    } else {
                        holder.imageView?.gone()
                    }
                    holder.previewParent?.visible()
                    holder.previewParent?.tag = message
                    holder.previewParent?.setOnClickListener(linkClickListener)
                    holder.previewParent?.setOnLongClickListener(longClickListener)
                }
                // Here the span covers the URL but carries the preview title; errors are
                // swallowed.
                url = message.text?.extractUrl()
                val start = holder.textView.fullSpan.indexOf(url ?: "")
                if (start > -1) {
                    try {
                        val span = LinkSpan(activity, url ?: "", message.richLinkTitle ?: "", null, spanTag, true)
                        (holder.textView.fullSpan as Spannable).setSpan(span, start, (url?.length ?: 0) + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } catch (e: Exception) {
                    }
                }
            }
            // The final text is fullSpan with the query's matches in bold; a null query is passed
            // as an empty string.
            holder.textView.text = SearchHighlighter.boldMatches(holder.textView.fullSpan, searchQuery ?: "")
            holder.textView.setOnLongClickListener(longClickListener)
            holder.outerContainer?.setOnLongClickListener(longClickListener)
        }
        if (message.id == selectedMessageId) {
            holder.dateBottomView?.visible()
        } else {
            holder.dateBottomView?.gone()
        }
        holder.forwardView?.gone()
        holder.contentContainer?.tag = message
        holder.textView.tag = message
        holder.itemView.tag = message
    }

    /**
     * When textClean contains the query, ignoring case, the text gets the query in bold; otherwise
     * it gets social spans plus the chatMessage highlighting. The three tags give the holder's
     * click handler the Message.
     */
    private fun bindTextMessage(holder: TextMessageViewHolder, messagePos: Int) {
        val message = messageList[messagePos]
        if (!message.isDeleted) {
            holder.textView
                    .mentionedUsers = ArrayList(message
                            .unmanagedMentionedUsers)
            if (!TextUtils.isEmpty(searchQuery)
                    && (message.textClean ?: "").contains(searchQuery ?: "", true)) {
                holder.textView.setSpannedText(SearchHighlighter.boldText(message.text ?: "", searchQuery ?: ""), true)
                holder.textView.text = SearchHighlighter.boldMatches(holder.textView.fullSpan, searchQuery ?: "")
            } else {
                holder.textView.setSocialText(SpannableStringBuilder(message.text), true, true)
                holder.textView.setHighlightedText(holder.textView.fullSpan, "chatMessage")
            }
            holder.textView.setOnLongClickListener(longClickListener)
            holder.outerContainer?.setOnLongClickListener(longClickListener)
            if (message.id == selectedMessageId) holder.dateBottomView?.visible() else holder.dateBottomView?.gone()
        } else if (message.id == selectedMessageId) {
            holder.dateBottomView?.visible()
        } else {
            holder.dateBottomView?.gone()
        }
        holder.contentContainer?.tag = message
        holder.textView.tag = message
        holder.itemView.tag = message
    }

    /**
     * The title uses postFormat with the owner's first name, or the plain post text when there is
     * no post. For an available post whose shared post has an id, the shared post's media is
     * shown. The first image wins over the video thumbnail, which also shows the play icon; either
     * is loaded as a square of maxMediaWidth.
     */
    private fun bindPostMessage(holder: MediaMessageViewHolder, messagePos: Int) {
        val message = messageList[messagePos]
        var post = message.post
        if (post != null) {
            val owner = post.owner
            val available = post.isAvailable(currentUserId)
            holder.postTitleView?.visible()
            holder.postTitleView?.text = String.format(postFormat, owner?.firstName)
            if (available) {
                if (post.sharedPost != null) {
                    val sharedPost = post.sharedPost!!
                    if (!TextUtils.isEmpty(sharedPost.id)) {
                        post = post.sharedPost
                    }
                }
                holder.imageView?.setTag(R.id.msgContentImage, message)
                val imageUrls = post!!.imageUrls
                val videoThumbnailUrl = post.videoThumbnailUrl
                holder.imageView?.setOnClickListener(imageClickListener)
                holder.imageView?.setOnLongClickListener(longClickListener)
                var imageUrl = ""
                if (imageUrls.isNotEmpty()) {
                    imageUrl = imageUrls[0] ?: ""
                    holder.playIconView?.gone()
                } else if (!TextUtils.isEmpty(videoThumbnailUrl)) {
                    imageUrl = videoThumbnailUrl ?: ""
                    holder.playIconView?.visible()
                }
                holder.imageView?.layoutParams?.width = maxMediaWidth
                holder.imageView?.layoutParams?.height = maxMediaWidth
                val resizedUrl = imageUrl.resizeUrl(maxMediaWidth, maxMediaWidth)
                holder.imageView?.loadUrl(glideRequestManager, resizedUrl)
            }
        } else {
            holder.postTitleView?.visible()
            holder.postTitleView?.text = postText
        }
    }

    /**
     * Frees the player and gives up audio focus, and does nothing when there is no player. Unlike
     * stopPlayback, it leaves the ticks and the playing row alone.
     */
    fun releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
            audioFocus.abandonFocus()
        }
    }

    /**
     * Pauses only a player that is playing, and also stops the ticks and gives up focus;
     * exceptions from the player are printed.
     */
    private fun pausePlayback() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer?.isPlaying == true) {
                    mediaPlayer?.pause()
                    playingHolder?.audioIconView?.setImageResource(R.drawable.play_audio)
                    handler.removeMessages(AUDIO_PROGRESS_TOKEN)
                    audioFocus.abandonFocus()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

    }

    private fun resumePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer!!.start()
            // Lowered by one because the tick sent next raises it again at once, so the shown
            // second stays the same on resume.
            playbackSeconds--
            playingHolder?.audioIconView?.setImageResource(R.drawable.pause_audio)
            handler.sendEmptyMessage(AUDIO_PROGRESS_TOKEN)
            audioFocus.requestFocus()
        }
    }

    /**
     * Linear scan by equals, so each call costs O(n); returns -1 when the message is absent.
     */
    private fun indexOfMessage(message: Message): Int {
        val size = messageList.size()
        for (i in 0 until size) {
            if (message == messageList[i]) {
                return i
            }
        }
        return -1
    }

    /**
     * Own messages get showStatusIcon. For another user's message, messages is walked from index
     * 0: each leading message with the icon has it cleared and its row updated, and the walk stops
     * at the first message without it. The incoming message is returned unchanged.
     */
    private fun updateSenderStatus(message: Message): Message {
        if (message.sender?._id != currentUserId) {
            var index = 0
            for (item in messages) {
                if (item.showStatusIcon) {
                    item.showStatusIcon = false
                    val position = indexOfMessage(item)
                    if (position > -1) {
                        messageList.updateItemAt(position, item)
                        messages[index] = item
                    }
                    index++
                    continue
                }
                return message
            }
            return message
        }
        message.showStatusIcon = true
        return message
    }

    override fun getItemCount(): Int {
        return messageList.size()
    }

    /**
     * Returns a layout id as the view type. Deleted messages are checked first, then admin types
     * 5, 9 and 10, then type and sender. Text with a rich-link image or final URL uses the link
     * layouts; unknown types fall back to the text layouts. Contact messages without a contact,
     * and posts not available to the current user, use the unavailable layouts.
     */
    override fun getItemViewType(position: Int): Int {
        val message = messageList[position]
        var resource = R.layout.item_msg_receive_text
        val sentByMe = currentUserId == message.sender?._id
        when {
            message.isDeleted -> resource = if (sentByMe) R.layout.item_msg_send_deleted else R.layout.item_msg_receive_deleted

            message.type == 5 -> resource = R.layout.item_msg_admin

            message.type == 10 -> resource = R.layout.item_msg_admin

            message.type == 9 -> resource = R.layout.item_msg_admin

            // contact
            message.type == 4 -> {
                if (message.contact != null) {
                    resource = if (sentByMe) R.layout.item_msg_send_contact else R.layout.item_msg_receive_contact
                } else {
                    resource = if (sentByMe) R.layout.item_msg_send_unavalailable else R.layout.item_msg_receive_unavailable
                }
            }

            // audio
            message.type == 1 ->
                resource = if (sentByMe) R.layout.item_msg_send_audio else R.layout.item_msg_receive_audio
            // video or image
            message.type == 3 ||
                    message.type == 2 -> resource = if (sentByMe) R.layout.item_msg_send_image else R.layout.item_msg_receive_image

            // calls
            message.type == 7 || message.type == 8 -> resource = if (sentByMe) R.layout.item_msg_send_call else R.layout.item_msg_receive_call

            // post
            message.type == 6 -> {
                val post = message.post
                resource = if (post != null && post.isAvailable(currentUserId)) if (sentByMe) R.layout.item_msg_send_image else R.layout.item_msg_receive_image else if (sentByMe) R.layout.item_msg_send_unavalailable else R.layout.item_msg_receive_unavailable
            }

            // text
            message.type == 0 -> {

                if (message.richLinkImageUrl.isNullOrEmpty()) {
                    if (message.richLinkFinalUrl.isNullOrEmpty()) {
                        if (sentByMe) resource = R.layout.item_msg_send_text
                    } else {
                        resource = if (sentByMe) R.layout.item_msg_send_link else R.layout.item_msg_receive_link
                    }
                } else {
                    resource = if (sentByMe) R.layout.item_msg_send_link else R.layout.item_msg_receive_link
                }
            }
            else -> if (sentByMe) resource = R.layout.item_msg_send_text
        }
        return resource
    }

    /**
     * Maps the layout id back to a holder class; the image layouts and both unavailable layouts
     * use MediaMessageViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, resource: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(resource, parent, false)
        return when (resource) {
            R.layout.item_msg_receive_text, R.layout.item_msg_send_text -> TextMessageViewHolder(view)
            R.layout.item_msg_receive_link, R.layout.item_msg_send_link -> LinkMessageViewHolder(view)
            R.layout.item_msg_receive_audio, R.layout.item_msg_send_audio -> AudioMessageViewHolder(view)
            R.layout.item_msg_receive_contact, R.layout.item_msg_send_contact -> ContactMessageViewHolder(view)
            R.layout.item_msg_receive_image, R.layout.item_msg_send_image, R.layout.item_msg_receive_unavailable, R.layout.item_msg_send_unavalailable -> MediaMessageViewHolder(view)
            R.layout.item_msg_receive_call, R.layout.item_msg_send_call -> CallMessageViewHolder(view)
            R.layout.item_msg_admin -> AdminMessageViewHolder(view)
            else -> TextMessageViewHolder(view)
        }
    }

    /**
     * Admin rows skip bindBaseMessage. LinkMessageViewHolder extends TextMessageViewHolder, so its
     * case must stay above the text case, or link rows would bind as plain text.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is AdminMessageViewHolder) {
            bindAdminMessage(holder, position)
        } else {
            bindBaseMessage(holder as BaseMessageViewHolder, position)
            when (holder) {
                is ContactMessageViewHolder -> bindContactMessage(holder, position)
                is AudioMessageViewHolder -> bindAudioMessage(holder, position)
                is LinkMessageViewHolder -> bindLinkMessage(holder, position)
                is TextMessageViewHolder -> bindTextMessage(holder, position)
                is CallMessageViewHolder -> bindCallMessage(holder, position)
                else -> bindMediaMessage(holder as MediaMessageViewHolder, position)
            }
        }
    }

    /**
     * Adds a message to both lists, ignoring one already present by equals. Another user's message
     * first clears status icons through updateSenderStatus and pendingMessages, and sets up the
     * avatar fade. Exceptions are logged to Crashlytics.
     */
    fun addMessage(message: Message) {
        try {
            if (containsMessage(message)) return
            val updatedMessage = updateSenderStatus(message)
            if (message.sender?._id != currentUserId) {
                for (sent in pendingMessages) {
                    if (sent.deliveryStatus != 1 && sent.deliveryStatus != 0) {
                        continue
                    }
                    sent.showStatusIcon = false
                    notifyItemChanged(indexOfMessage(sent))
                }
                pendingMessages.clear()
            }
            messages.add(0, updatedMessage)
            messageList.add(updatedMessage)
            if (message.sender?._id != currentUserId) {
                animateNextAvatar = true
                // Rebinds the row just older than the new message, so its avatar and name rules
                // are applied again.
                val insertedPosition = indexOfMessage(message) + 1
                if (insertedPosition >= 0) {
                    notifyItemChanged(insertedPosition)
                }
            } else if (!NetworkUtils.hasNetworkConnection(activity)) {
                notifyItemInserted(messageList.size() - 1)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Adds the given messages to both lists without clearing them, after getDeepest marks status
     * icons, then redraws all rows.
     */
    fun replaceMessages(messages: List<Message>) {
        val r = getDeepest(messages)
        messageList.addAll(r)
        this.messages.addAll(r)
        notifyDataSetChanged()
    }


    /**
     * Stable id from the hash of localId. With no localId, or for a position out of range, the
     * current clock time is returned.
     */
    override fun getItemId(position: Int): Long {
        val itemCount = messageList.size()
        return if (itemCount > 0 && position > -1 && position < itemCount) {
            messageList[position].localId?.hashCode()?.toLong() ?: System.currentTimeMillis()
        } else System.currentTimeMillis()

    }

    /**
     * Removes the same index from both lists, so both must hold the same order.
     */
    fun removeMessage(message: Message) {
        val index = indexOfMessage(message)
        if (index > -1) {
            messageList.removeItemAt(index)
            messages.removeAt(index)
        }
    }


    fun setAllSentByMe(allSentByMe: Boolean) {
        this.allSentByMe = allSentByMe
    }

    /**
     * Cancels Glide loads into the image and avatar views, so a reused row does not receive an
     * image meant for its old message.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        try {
            if (holder is MediaMessageViewHolder) {
                val imageView = holder.imageView
                if (imageView != null) {
                    Glide.with(activity).clear(imageView)
                }
            } else if (holder is LinkMessageViewHolder) {
                val imageView = holder.imageView
                if (imageView != null) {
                    Glide.with(activity).clear(imageView)
                }
            } else if (holder is ContactMessageViewHolder) {
                Glide.with(activity).clear(holder.avatarView2)
            }
            if (holder is BaseMessageViewHolder) {
                val avatarView = holder.avatarView
                if (avatarView != null) {
                    Glide.with(activity).clear(avatarView)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Matches by equals through indexOfMessage.
     */
    fun containsMessage(message: Message): Boolean {
        return indexOfMessage(message) >= 0
    }

    /**
     * Adds a message while the conversation is still loading: no sender-status or avatar handling,
     * and a message already in the list is ignored.
     */
    fun insertMessage(message: Message) {
        if (containsMessage(message)) return
        messages.add(0, message)
        messageList.add(message)
    }

    /** Rebinds the row at position after its message changed in place. */
    fun refreshItem(position: Int) {
        notifyItemChanged(position)
    }

    /** Drops the tapped-message selection and hides its date line. */
    fun clearFocus() {
        selectedMessageId = ""
        selectedHolder?.dateBottomView?.gone()
        selectedHolder = null
    }

    /** Empties the list before another set of messages is shown. */
    fun clearMessages() {
        messageList.clear()
        messages.clear()
        notifyDataSetChanged()
    }

    /** Empties the list and forgets the pending messages and the selection. */
    fun clearAll() {
        clearFocus()
        pendingMessages.clear()
        clearMessages()
    }

    /** Frees the audio player and its focus, and resets the playing row. */
    fun release() {
        // A player still preparing is released when it is ready instead of starting.
        playbackRequest++
        releasePlayer()
        stopPlayback()
    }

    /**
     * Replaces the stored message if found, otherwise adds it unless it is deleted. Deleting the
     * selected message ends the selection. Own messages in status 0 or 1 below the top keep their
     * status icon only if the newest message is also the current user's, and then join
     * pendingMessages; at the top they always join.
     */
    fun updateMessage(message: Message) {
        val index = indexOfMessage(message)
        if (index > -1) {
            if (message.isDeleted && (message._id == selectedMessageId || message.localId == selectedMessageId)) {
                selectedMessageId = ""
            }
            // updateItemAt uses compare again, so the SortedList callback reports a change, or a
            // move if createdAt changed the order.
            messageList.updateItemAt(index, message)
            if (message.sender?._id == currentUserId) {
                // The flag is set on the object just stored in messageList, so it counts at the
                // row's next bind.
                message.showStatusIcon = true
                if (index >= 1) {
                    if (message.deliveryStatus == 1 || message.deliveryStatus == 0) {
                        // Only the newest own message keeps its status icon
                        if (messageList[0]?.sender?._id != currentUserId) {
                            message.showStatusIcon = false
                        } else {
                            pendingMessages.add(message)
                        }
                    }
                } else if (index == 0 && (message.deliveryStatus == 1 || message.deliveryStatus == 0)) {
                    pendingMessages.add(message)
                }
            }
            // messages is matched by equals and updated on its own.
            val i = messages.indexOf(message)
            if (i >= 0) {
                messages[i] = message
            }
        } else if (!message.isDeleted) {
            addMessage(message)
        }
    }

    fun getMessages(): List<Message> {
        return messages
    }

    /**
     * Drops sending (-1) and failed (2) messages and rebuilds the sorted list; the SortedList
     * callbacks notify the removals and insertions.
     */
    fun removeFailedMessages() {
        messages = messages.filterTo(ArrayList()) { it.deliveryStatus != -1 && it.deliveryStatus != 2 }.toMutableList()
        messageList.clear()
        messageList.addAll(messages)
    }

    fun setChatType(chatType: Int) {
        this.chatType = chatType
    }

    /**
     * Messages still sending are counted; only status 2 is left out.
     */
    fun countNonFailed(): Int {
        return messages.count {
            it.deliveryStatus != 2
        }
    }

    /**
     * One tick per second while a clip plays: raises playbackSeconds and shows it. Reaching the
     * stored length restores the full duration and forgets the row without another tick. If the
     * playing row now shows another message, the tick only reschedules while the player plays.
     * Returns false when there is no playing row.
     */
    override fun handleMessage(msg: android.os.Message): Boolean {
        if (playingHolder != null) {
            val message = playingHolder!!.audioContainer.getTag(R.id.msgContentAudio) as Message
            playbackSeconds++
            if (playingMessageId == message.id) {
                val duration = TimeUnit.SECONDS.toMillis(playbackSeconds.toLong())
                playingHolder!!.audioDurationView.text = formatDuration(duration)
                if (playbackSeconds < message.audioDurationMessage) {
                    handler.sendEmptyMessageDelayed(AUDIO_PROGRESS_TOKEN, 1000L)
                } else {
                    resetAudioDuration(playingHolder)
                    playingMessageId = null
                    playingHolder = null
                }
                return true
            }
            if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                handler.sendEmptyMessageDelayed(AUDIO_PROGRESS_TOKEN, 1000L)
            }
            return true
        }
        return false
    }

    /**
     * Cancels the ticks, stops and frees the player, and shows the stored length on the playing
     * row. playingHolder and playingMessageId stay set.
     */
    fun stopPlayback() {
        handler.removeMessages(AUDIO_PROGRESS_TOKEN)
        try {
            if (mediaPlayer != null) {
                mediaPlayer?.stop()
                mediaPlayer?.release()
                mediaPlayer = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mediaPlayer?.release()
            mediaPlayer = null
        }
        pausedByUser = false
        playbackSeconds = 0
        resetAudioDuration(playingHolder)
    }


    /**
     * Pauses playback when the activity pauses, unless the user already paused it.
     */
    fun onActivityPaused() {
        if (!pausedByUser) {
            pausePlayback()
        }
    }

    /**
     * Exposes the sorted list itself; changes made to it through this reference also fire the
     * adapter's notify calls.
     */
    fun getMessageList(): SortedList<Message> {
        return messageList
    }


    /** What the chat screen's presenter does when a message is tapped, retried or its attachment opened. */
    interface Listener {

        fun onMessageClick(message: Message?)

        fun onRetryClick(message: Message?)

        fun onAttachmentClick(message: Message?)
    }

    /**
     * Views that message layouts share. Each one is nullable because a layout may lack the id, and
     * findViewById then returns null, so the bind code checks each one before use.
     */
    open inner class BaseMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val contentContainer: ViewGroup?
        val outerContainer: ViewGroup?
        val messageContainer: ViewGroup?
        val dateBottomView: TextView?
        val senderNameView: TextView?
        val forwardView: ImageView?
        val avatarView: AvatarView?
        val dateView: TextView?
        val retryTextView: TextView?
        val retryIconView: ImageView?
        val statusIconView: ImageView?

        init {
            avatarView = itemView.findViewById(R.id.msgOwnerImage)
            dateView = itemView.findViewById(R.id.msgDatetime)
            dateBottomView = itemView.findViewById(R.id.msgDateTimeBottom)
            senderNameView = itemView.findViewById(R.id.senderName)
            retryTextView = itemView.findViewById(R.id.msgRetry)
            retryIconView = itemView.findViewById(R.id.messageRetry)
            statusIconView = itemView.findViewById(R.id.msgSendStatus)
            forwardView = itemView.findViewById(R.id.messageForward)
            outerContainer = itemView.findViewById(R.id.messageRootContainer)
            contentContainer = itemView.findViewById(R.id.msgContentContainer)
            messageContainer = itemView.findViewById(R.id.messageContainer)
        }
    }

    inner class AdminMessageViewHolder(itemView: View) : BaseMessageViewHolder(itemView) {
        val adminTextView: TextView

        init {
            adminTextView = itemView.findViewById(R.id.msgAdminText)
        }
    }

    /**
     * Handles taps on its own row. A failed clip goes to the presenter; the playing clip toggles
     * between pause and resume; any other clip with a stored length above 0 starts after the
     * previous clip is stopped, unless a VoIP call is active.
     */
    inner class AudioMessageViewHolder(itemView: View) : BaseMessageViewHolder(itemView), View.OnClickListener {
        val audioContainer: RelativeLayout
        val audioDurationView: TextView
        val audioIconView: ImageView
        private val audioLineView: View
        private val audioLoadingView: ProgressBar

        init {
            audioContainer = itemView.findViewById(R.id.msgContentAudio)
            audioDurationView = itemView.findViewById(R.id.audioDuration)
            audioIconView = itemView.findViewById(R.id.audioIcon)
            audioLineView = itemView.findViewById(R.id.audioLine)
            audioLoadingView = itemView.findViewById(R.id.audioLoadingIcon)
            audioContainer.setOnClickListener(this)
        }

        fun getAudioLoadingView(): ProgressBar {
            return audioLoadingView
        }

        override fun onClick(v: View) {
            if (!isClickAllowed()) {
                return
            }
            val message = v.getTag(R.id.msgContentAudio) as Message
            if (message.deliveryStatus == 2) {
                actionListener?.onMessageClick(message)
            } else if (message.id == playingMessageId && mediaPlayer != null) {
                try {
                    if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
                        pausedByUser = true
                        pausePlayback()
                    } else {
                        resumePlayback()
                        pausedByUser = false
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (message.audioDurationMessage > 0) {
                // Hides a spinner left on another row before starting, and shows an info toast
                // instead while a call is active.
                if (!VoipService.CallStateHolder.isCallActive()) {
                    updateAudioIcon(loadingHolder, false)
                    stopPlayback()
                    playAudio(message._id ?: "", message.attachmentUrl, this)
                } else {
                    activity.showInfoToast(R.string.play_audio_in_call)
                }
            }
        }
    }

    /**
     * Tapping the call icon starts a voice call only when more than 3000 ms have passed since
     * VoipService recorded the last call end. Tapping the box toggles the bottom date line for a
     * sent or received call, or hands an unsent one to the presenter.
     */
    inner class CallMessageViewHolder(itemView: View) : BaseMessageViewHolder(itemView), View.OnClickListener {

        val callTextView: TextView
        val callContainer: ViewGroup
        val callImageView: ImageView

        init {
            callTextView = itemView.findViewById(R.id.msgContent)
            callContainer = itemView.findViewById(R.id.callContainer)
            callImageView = itemView.findViewById(R.id.msgContentImage)

            callContainer.setOnClickListener(this)
            callImageView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (!isClickAllowed()) {
                return
            }
            val id = v?.id
            when (id) {
                R.id.msgContentImage -> if (SystemClock.elapsedRealtime() - VoipService.callEndTime > 3000) {
                    activity.presenter.onVoiceCallClicked()
                }
                R.id.callContainer -> {
                    val msg = v?.tag as Message
                    if (msg.isMessageSentOrReceive) {
                        Message().id = selectedMessageId
                        if (msg._id == selectedMessageId) {
                            selectedMessageId = ""
                            dateBottomView?.gone()
                            selectedHolder = null
                        } else {
                            selectedMessageId = msg.id ?: ""
                            dateBottomView?.visible()
                            selectedHolder?.dateBottomView?.gone()
                            selectedHolder = this
                        }
                    } else {
                        actionListener?.onMessageClick(msg)
                    }
                }
            }
        }
    }

    /**
     * Also used for post rows and the unavailable layouts, where some of these views may be
     * absent.
     */
    inner class MediaMessageViewHolder(itemView: View) : BaseMessageViewHolder(itemView) {
        val imageView: ImageView?
        val playIconView: ImageView?
        val durationView: TextView?
        val progressBar: ProgressBar?
        val postTitleView: TextView?

        init {
            imageView = itemView.findViewById(R.id.msgContentImage2)
            playIconView = itemView.findViewById(R.id.msgContentImagePlay)
            durationView = itemView.findViewById(R.id.msgDurationText)
            progressBar = itemView.findViewById(R.id.msgContentDeterminateBar)
            postTitleView = itemView.findViewById(R.id.msgPostTitle)
        }
    }

    /**
     * Adds the rich-link preview views to the text row; bindLinkMessage fills them.
     */
    inner class LinkMessageViewHolder(itemView: View) : TextMessageViewHolder(itemView) {
        val imageView: ImageView?
        val previewTitleView: TextView?
        val previewDescView: TextView?
        val previewUrlView: TextView?
        val previewParent: LinearLayout?

        init {
            imageView = itemView.findViewById(R.id.linkPreviewImage)
            previewTitleView = itemView.findViewById(R.id.linkPreviewText)
            previewDescView = itemView.findViewById(R.id.linkPreviewDescText)
            previewUrlView = itemView.findViewById(R.id.linkPreviewUrlText)
            previewParent = itemView.findViewById(R.id.linkPreviewParent)
        }
    }

    /**
     * The text and the content box share one click handler: a 100 ms pressed flash, then a sent or
     * received message toggles its bottom date line, with selectedHolder keeping at most one line
     * shown. An unsent message opens its details, and taps on deleted messages do nothing.
     */
    open inner class TextMessageViewHolder(itemView: View) : BaseMessageViewHolder(itemView), View.OnClickListener {
        val textView: EyesUpSocialTextView

        init {
            textView = itemView.findViewById(R.id.msgContentText)
            textView.setOnClickListener(this)
            contentContainer?.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            if (!isClickAllowed()) {
                return
            }
            contentContainer?.isPressed = true
            Handler().postDelayed({
                contentContainer?.isPressed = false
            }, 100L)
            // bindTextMessage and bindLinkMessage store the Message in both clickable views' tags.
            val message = v?.tag as Message
            if (message.isMessageSentOrReceive) {
                if (message.isDeleted) {
                    return
                }
                Message().id = selectedMessageId
                if (message._id == selectedMessageId) {
                    selectedMessageId = ""
                    dateBottomView?.gone()
                    selectedHolder = null
                } else {
                    selectedMessageId = message.id ?: ""
                    dateBottomView?.visible()
                    selectedHolder?.dateBottomView?.gone()
                    selectedHolder = this
                }
            } else {
                activity.openMessageDetails(message)
            }
        }
    }

    /**
     * Contact card views; bindContactMessage fills them and wires the card to retryClickListener.
     */
    inner class ContactMessageViewHolder(itemView: View) : BaseMessageViewHolder(itemView) {
        val avatarView2: AvatarView
        val nameView: TextView
        val usernameView: TextView
        val verifiedView: ImageView
        val followersView: TextView
        val friendsView: TextView
        val detailsLayout: LinearLayout
        val cardLayout: RelativeLayout

        init {
            avatarView2 = itemView.findViewById(R.id.contactCardImg)
            nameView = itemView.findViewById(R.id.contactCardName)
            verifiedView = itemView.findViewById(R.id.contactCardVerified)
            cardLayout = itemView.findViewById(R.id.contactCard)
            usernameView = itemView.findViewById(R.id.contactCardUsername)
            followersView = itemView.findViewById(R.id.followersCount)
            friendsView = itemView.findViewById(R.id.friendsCount)
            detailsLayout = itemView.findViewById(R.id.contactCardDetails)
            avatarView2.setDisableCircularTransformation(false)
        }
    }

    companion object {
        /**
         * what value of the playback-tick messages; it is used to post them and to remove pending
         * ones.
         */
        private const val AUDIO_PROGRESS_TOKEN = 5896
    }
}
