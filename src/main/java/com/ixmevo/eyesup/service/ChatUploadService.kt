/*
 * Sends chat messages handed to it by start intents, running as a started Android Service that
 * nothing binds to. onStartCommand stores each intent's extras in an UploadState keyed by message
 * id, loads the stored Message and routes it by action and type. Type 3 messages not at status 0
 * or 1 get a fresh thumbnail on a background thread and are either queued on the VideoCompressor,
 * whose completion event returns through EventBus into resendMessage, or resent straight away.
 * Other messages run in a MessageUploadTask, which may first fetch a link preview with a 20-second
 * timeout and one retry, then compresses type 2 images and calls MessageRepository. Batch progress
 * lives in the companion counters pendingItemCount and messageCounter, which postProgressEvent and
 * finishUpload advance and reset, and status changes are pushed through messagePublisher.
 */
package com.ixmevo.eyesup.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.text.TextUtils

import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.utils.format.isMobileUploadAllowed
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent as DeleteConversationEvent
import com.ixmevo.eyesup.bus.FinishedUploadQueueEvent as UploadProgressEvent
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.CompressQue
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.events.CompressMsgVideoCompleteEvent
import com.ixmevo.eyesup.models.events.CompressMsgVideoFailEvent
import com.ixmevo.eyesup.models.events.CompressionEvent
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent
import com.ixmevo.eyesup.models.events.LocalMessagesUpdatedEvent
import com.ixmevo.eyesup.models.events.MessageNotifyDateEvent
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.repository.MessageRepository
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.screens.activities.ChatActivity
import com.ixmevo.eyesup.utils.FileCacheUtils
import com.ixmevo.eyesup.utils.VideoCompressor
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.ProgressRequestBody
import com.ixmevo.eyesup.utils.format.AppUtilsKt
import com.ixmevo.eyesup.utils.format.extractFirstLink
import com.ixmevo.eyesup.utils.format.resizeImageUrl

import com.leocardz.link.preview.library.LinkPreviewCallback
import com.leocardz.link.preview.library.SourceContent
import com.leocardz.link.preview.library.TextCrawler

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Not bindable, since onBind returns null; work is driven by onStartCommand and by the EventBus
 * subscriptions registered in onCreate and removed in onDestroy.
 */
class ChatUploadService : Service() {

    /**
     * Cleared when a MessageUploadTask finishes or is cancelled.
     */
    private var currentTask: MessageUploadTask? = null

    private val prefix: String = ">>>HD"

    /**
     * The progress listener writes the latest media type and an uploading status here; each call
     * overwrites the previous values.
     */
    private val statusBundle: Bundle = Bundle()

    private var isPending = false

    /**
     * Assigned by initProgressCallback at the start of every onStartCommand. resendMessage reads
     * it too, so a start command must have run before a compression-complete event arrives,
     * otherwise the lateinit access throws.
     */
    private lateinit var callbackProgress: ProgressRequestBody.ProgressListener

    private val compositeDisposable by lazy { io.reactivex.disposables.CompositeDisposable() }

    /**
     * Resolved on first use; the null-safe calls below skip compressor work whenever getInstance
     * yields null.
     */
    private val mediaCodecCompressor by lazy { VideoCompressor.getInstance() }

    /**
     * One TextCrawler per message localId, kept so the preview callback can retry with the same
     * crawler; removed after success or after the final failure.
     */
    private val compressors = HashMap<String, TextCrawler>()

    /**
     * Created on the thread that constructs the service, which is the main thread for a Service,
     * so the timeout runnables run there.
     */
    private val handler = Handler()

    /**
     * Preview timeout runnable per localId, kept so onPos can cancel it and the retry can post the
     * same runnable again.
     */
    private val timeoutRunnables = HashMap<String, Runnable>()


    /**
     * Per-message data copied from the start intent: the failure notification's text and target,
     * the one-shot preview retry flag, and queuedItems, the batch size that finishUpload compares
     * messageCounter against.
     */
    inner class UploadState(
        var isFriend: Boolean,
        var failedTitle: String,
        var failedMessage: String,
        var participantId: String,
        var messageId: String?,
        var conversationId: String?,
        var profilePhoto: String?,
        var conversationType: Int?,
        var isRetryable: Boolean,
        var queuedItems: Int,
        var conversationName: String?
    )

    /**
     * Performs one send. doInBackground either starts a link preview, whose callback or timeout
     * later calls dispatchAction, or calls dispatchAction directly. The task is also the
     * ResultCallback passed to MessageRepository for sends and deletes, so the outcome reaches
     * onResult.
     */
    @SuppressLint("StaticFieldLeak")
    inner class MessageUploadTask(
        private val context: Context,
        private val message: Message,
        private val conversationId: String,
        private val action: String,
        private val callbackProgress: ProgressRequestBody.ProgressListener
    ) : AsyncTask<List<String>, Void, ArrayList<String>>(), ResultCallback<Message> {

        // Receives the link preview result for the message text
        private val uploadCallback = object : LinkPreviewCallback {
            override fun onPre() {

            }

            // Runs on the first preview result and again after the single retry. On success the
            // preview fields are saved; after a second failure the retry state is cleared. In both
            // cases the message is then dispatched, unless mobile uploads are not allowed
            // (isMobileUploadAllowed), which stores it with status 2.
            override fun onPos(content: SourceContent?, isNull: Boolean) {
                // The timeout is cancelled first so it cannot also call dispatchAction for the
                // same message.
                handler.removeCallbacks(timeoutRunnables[message.localId])
                // Null when no start intent registered this localId; in that case a failed preview
                // is not retried.
                val uploadState = uploadStates[message.localId]
                if (content != null && content.isSuccess) {
                    compressors.remove(message.localId)
                    timeoutRunnables.remove(message.localId)
                    message.richLinkTitle = content.title
                    // Only the first image is kept, or an empty string when there is none.
                    message.richLinkImageUrl = if (content.images.isNotEmpty()) content.images[0] else ""
                    message.richLinkFinalUrl = content.finalUrl
                    message.richLinkDescription = content.description
                    // Set back to true so a later send of the same message can retry its preview
                    // once more.
                    uploadState?.isRetryable = true
                    ModelCache.saveMessage(message)
                } else {
                    // First failure: the flag is cleared before the retry, so a second failure
                    // falls through to the final-failure path below instead of retrying again.
                    if (uploadState != null && uploadState.isRetryable) {
                        val link = message.text?.extractFirstLink()
                        if (link != null && link.isNotEmpty()) {
                            val linkCrawler = compressors[message.localId]
                            uploadState.isRetryable = false
                            try {
                                linkCrawler?.makePreview(this, link, 1)
                                // The same timeout runnable is posted again, giving the retry its
                                // own 20000 ms.
                                handler.postDelayed(timeoutRunnables[message.localId], 20000)
                                // Returns so that sending waits for the retried callback or the
                                // timeout.
                                return
                            } catch (exception: Exception) {
                                return
                            }
                        }
                        return
                    }
                    uploadState?.isRetryable = true
                    compressors.remove(message.localId)
                    timeoutRunnables.remove(message.localId)
                    if (!isMobileUploadAllowed(this@ChatUploadService)) {
                        message.deliveryStatus = 2
                        ModelCache.saveMessage(message)
                        messagePublisher.onNext(message)
                        // Only types 1 to 4 were counted into pendingItemCount in onStartCommand,
                        // so only those advance the batch here.
                        if (pendingItemCount > 0
                            && (message.type == 1 || message.type == 2 || message.type == 3 || message.type == 4)
                        ) {
                            postProgressEvent(2, uploadState, message.conversationId, "Fail 1")
                        }
                        return
                    }
                }
                // Reached after a successful preview, and after the final failure when mobile
                // upload is allowed.
                dispatchAction(message)
            }
        }

        // The method runs on an AsyncTask thread but posts its timeout to the service handler, and
        // the crawler reports through uploadCallback. A message that already has a preview image,
        // or has no link, goes straight to dispatchAction.
        @SafeVarargs
        override fun doInBackground(vararg params: List<String>?): ArrayList<String>? {
            if (message.richLinkImageUrl.isNullOrEmpty()) {
                val link = message.text?.extractFirstLink()
                if (link?.isNotEmpty() == true) {
                    val crawler = TextCrawler()
                    // Stored so the retry in onPos reuses this crawler.
                    compressors[message.localId!!] = crawler
                    if (action == RESEND_ACTION) {
                        // A resend is shown with status -1 at once, before the preview completes.
                        message.deliveryStatus = -1
                        messagePublisher.onNext(message)
                    }
                    try {
                        // After 20000 ms without a result, the crawl is cancelled and the message
                        // is sent without a preview; onPos removes this runnable when a result
                        // arrives in time.
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                crawler.cancel()
                                dispatchAction(message)
                            }
                        }.also { timeoutRunnables[message.localId!!] = it }, 20000)
                        crawler.makePreview(uploadCallback, link, 1)
                    } catch (ignored: Exception) {
                    }
                    // Returns early because sending continues from the preview callback or from
                    // the timeout.
                    return null
                }
            }
            dispatchAction(message)

            return null
        }

        // POST and RESEND both send, and DELETE deletes by get_id. Any other action does nothing,
        // including the empty string that onStartCommand passes when the intent had no action.
        private fun dispatchAction(message: Message) {
            when (action) {
                POST_ACTION, RESEND_ACTION -> compressAttachment(message)
                DELETE_ACTION -> removeMessage(message.get_id())
            }
        }

        // Nothing happens when the message has no id.
        private fun removeMessage(id: String?) {
            id?.let { messageId ->
                MessageRepository.deleteMessage(messageId, this)
            }
        }

        // Type 2 attachments go through compressImage with 720f, unless the path already lies in
        // the compress cache folder, so a resend does not compress the same file twice.
        private fun compressAttachment(message: Message) {
            if (message.type == 2) {
                message.attachmentUrl =
                    if (message.attachmentUrl?.contains(FileCacheUtils.INSTANCE.getCacheFolderPath(context, "compress")) == true) {
                        message.attachmentUrl
                    } else {
                        MediaUtils.compressImage(context, message.attachmentUrl, 720f)
                    }
            }
            sendMessage(message)
        }

        private fun sendMessage(message: Message) {
            // The task passes itself as the callback, so the result arrives in onResult.
            MessageRepository.sendMessage(context, conversationId, message, this)
        }

        // Runs as soon as doInBackground returns, which is often before the preview or the send
        // has finished, since both complete through callbacks.
        override fun onPostExecute(result: ArrayList<String>?) {
            super.onPostExecute(result)
            currentTask = null
        }

        override fun onResult(response: Message?) {
            val uploadState = uploadStates[response?.localId]
            if (response != null) {
                // Every non-null response is published with progress 86, whatever its delivery
                // status.
                response.progress = 86
                messagePublisher.onNext(response)
            }
            // Status 2 raises the notification built from the stored failedTitle and
            // failedMessage. When no UploadState exists for the response's localId, isFriend
            // defaults to false.
            if (response != null && response.deliveryStatus == 2) {
                showNewMessageNotification(
                    conversationId,
                    uploadState?.messageId,
                    uploadState?.isFriend ?: false,
                    uploadState?.participantId,
                    uploadState?.conversationName
                )
            }

            // Any status from 0 to 4 counts as the end of this item's send.
            if (response?.deliveryStatus == 0
                || response?.deliveryStatus == 1
                || response?.deliveryStatus == 3
                || response?.deliveryStatus == 4
                || response?.deliveryStatus == 2
            ) {
                // Decided from the task's own message rather than the response, matching the types
                // counted in onStartCommand.
                isPending =
                    message.type == 3
                            || message.type == 1
                            || message.type == 2
                            || message.type == 4

                // The response status is passed on, so status 2 does not take finishUpload's
                // early-return path when the batch size is reached.
                if (pendingItemCount > 0 && isPending) {
                    postProgressEvent(
                        response.deliveryStatus,
                        uploadState,
                        message.conversationId,
                        "Success 1"
                    )
                }
            }
        }

        override fun onError2(error: String?) {
        }

        // Also cancels whatever MessageRepository has pending.
        override fun onCancelled() {
            super.onCancelled()
            MessageRepository.cancelPending()
            currentTask = null
        }
    }

    /**
     * Used for deletes issued straight from onStartCommand, where the result is not needed.
     */
    class NoOpMessageCallback : ResultCallback<Message> {
        override fun onError2(error: String?) {
        }

        override fun onResult(response: Message?) {
        }
    }

    /**
     * Process-wide state that outlives any single service instance, so the counters carry across
     * destroy and re-create.
     */
    companion object {
        /**
         * Emits each message change made by this service; as a PublishSubject it gives subscribers
         * only the items emitted after they subscribe.
         */
        val messagePublisher: io.reactivex.subjects.PublishSubject<Message> = io.reactivex.subjects.PublishSubject.create()
        private const val POST_ACTION = "com.ixmevo.eyesup.post_message"
        private const val RESEND_ACTION = "com.ixmevo.eyesup.retry_post_message"
        private const val DELETE_ACTION = "com.ixmevo.eyesup.delete_message"
        private const val CANCEL_ACTION = "com.ixmevo.eyesup.cancel_sending_message"
        /**
         * Conversation deletions wait here until the batch ends; finishUpload deletes them from
         * ModelCache and announces them once pendingItemCount reaches 0.
         */
        var deletedConversations: MutableList<Conversation> = ArrayList()
            private set
        var isUploading = false
        /**
         * Items finished in the current batch, compared with UploadState.queuedItems and reset to
         * 0 when either limit is reached.
         */
        var messageCounter: Int = 0
            private set
        /**
         * Type 1 to 4 messages started but not yet finished; onStartCommand increments it and
         * finishUpload decrements it.
         */
        var pendingItemCount: Int = 0
        /**
         * True only while the most recent start command was a resend.
         */
        var isRetrying: Boolean = false
            private set
    }

    /**
     * Keyed by each start intent's EXTRA_MESSAGE_ID. A later intent for the same id replaces the
     * entry, and no code in this class removes entries.
     */
    private val uploadStates = HashMap<String, UploadState>()

    /**
     * The attachment must be non-null because of the !!, and a missing localId becomes an empty
     * string.
     */
    private fun enqueueCompression(message: Message) {
        mediaCodecCompressor?.enqueue(
            applicationContext,
            CompressQue(message.attachmentUrl!!, message.localId ?: "", false, message, null)
        )
    }

    /**
     * Stops both the compression and the network send for the id, then counts the item as finished
     * with status 0.
     */
    private fun cancelUpload(messageId: String, conversationId: String) {
        mediaCodecCompressor?.cancelById(messageId)
        MessageRepository.cancelSending(messageId)
        if (pendingItemCount > 0) {
            postProgressEvent(
                0,
                uploadStates[messageId], conversationId,
                "Cancel 1"
            )
        }
    }

    /**
     * Builds a notification that opens ChatActivity for the conversation. Its title and text come
     * from the UploadState stored under messageId, so they are null when none exists. The large
     * icon is loaded through Glide, and the notification is posted from the load callback.
     */
    private fun showNewMessageNotification(
        conversationId: String,
        messageId: String?,
        isFriend: Boolean,
        userId: String?,
        conversationName: String?
    ) {
        // Both preferences default to true when unset.
        val pushEnabled = PreferenceStore.getBoolean(this, "notification_push", true)
        val sound = PreferenceStore.getBoolean(this, "notification_sound", true)
        //if notification are enabled
        if (!pushEnabled)
            return

        val intent = Intent(this, ChatActivity::class.java)
        val channelId = getString(R.string.chat)
        val channelName = getString(R.string.chat)
        val uploadState = uploadStates[messageId]

        intent.putExtra("EXTRA_CONVERSATION_ID", conversationId)
        intent.putExtra("friend_status", isFriend)
        intent.putExtra("user_id", userId)
        intent.putExtra("EXTRA_CONVERSATION_NAME", conversationName)
        // The current time truncated to Int gives each PendingIntent its own request code, so an
        // earlier one is not reused with stale extras.
        val requestID = System.currentTimeMillis().toInt()
        // Tag uniqueId plus id 102 means a newer notification for the same conversation replaces
        // the older one.
        val uniqueId = conversationId + "2"
        val contentIntent = PendingIntent.getActivity(this, requestID, intent, 0)
        val icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_notif)

        val mBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setLargeIcon(icon)
            .setContentTitle(uploadState?.failedTitle as CharSequence?)
            .setContentText(uploadState?.failedMessage as CharSequence?)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .setOnlyAlertOnce(true)


        // From Android 8 the sound is set on the channel, so the sound preference applies only
        // below Android 8; creating a channel that already exists does not change its sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            notificationChannel.setSound(
                AppUtilsKt.getResourceUri(R.raw.notification, packageName),
                attributes
            )
            this.notificationManager.createNotificationChannel(notificationChannel)
        } else {
            if (sound) {
                mBuilder.setSound(AppUtilsKt.getResourceUri(R.raw.notification, this.packageName))
            } else {
                mBuilder.setSound(null as Uri?)
            }
        }

        // With a profile photo, the URL is resized to the standard avatar size and written back
        // into the UploadState before loading.
        if (uploadState?.profilePhoto != null) {
            val width = this.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
            val height = width
            uploadState.profilePhoto =
                uploadState.profilePhoto?.resizeImageUrl(width)
            com.bumptech.glide.Glide.with(this)
                .asBitmap()
                .load(uploadState.profilePhoto)
                .into(
                    object : com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?
                        ) {
                            try {
                                mBuilder.setLargeIcon(resource)
                                // Posted only while the app is not in the foreground. The failure
                                // callback applies the same check and keeps the launcher icon set
                                // earlier.
                                if (!EyesUpApplication.inForeground) {
                                    this@ChatUploadService.notificationManager
                                        .notify(
                                            uniqueId,
                                            102,
                                            mBuilder.build()
                                        )
                                }
                            } catch (ignored: OutOfMemoryError) {
                            }
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            if (!EyesUpApplication.inForeground) {
                                this@ChatUploadService.notificationManager
                                    .notify(
                                        uniqueId,
                                        102,
                                        mBuilder.build()
                                    )
                            }
                        }
                    }
                )
        } else {
            // Without a photo, conversation type 1 uses the group avatar and every other type the
            // launcher icon; this branch posts without checking the foreground state.
            var notificationIcon = R.mipmap.ic_launcher_notif
            if (uploadState?.conversationType == 1) {
                notificationIcon = R.drawable.group_avatar
            }
            com.bumptech.glide.Glide.with(this)
                .asBitmap()
                .load(notificationIcon)
                .into(
                    object : com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?
                        ) {
                            try {
                                mBuilder.setLargeIcon(resource)
                                this@ChatUploadService.notificationManager
                                    .notify(uniqueId, 102, mBuilder.build())
                            } catch (ignored: OutOfMemoryError) {
                            }
                        }
                    }
                )
        }

    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Registration is needed for the @Subscribe methods below to receive events.
        org.greenrobot.eventbus.EventBus.getDefault().register(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
        compositeDisposable.dispose()
        // Passing true also sets the killed-services preference whenever messages were still
        // uploading.
        resumeKilledUploads(true)
    }

    /**
     * Replaced on every start command. Only onProgress has a body, and it writes into
     * statusBundle.
     */
    private fun initProgressCallback() {
        callbackProgress = object : ProgressRequestBody.ProgressListener {

            override fun onError() {
            }

            override fun onProgress(
                progress: Int,
                currentSize: Int,
                totalSize: Int,
                uploadType: Int
            ) {
                statusBundle.putInt("mediaType", uploadType)
                statusBundle.putString("upload_status", "uploading")

            }

            override fun onFinished() {

            }

        }
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart the service with a null
     * intent after killing it. Exceptions are logged to Crashlytics instead of propagating.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // At the start of a new batch, the compressor's conversation id list is cleared.
            if (pendingItemCount == 0) {
                VideoCompressor.getInstance()?.getConversationIds()?.clear()
            }

            initProgressCallback()

            val isFriend = intent?.extras?.getBoolean("EXTRA_IS_FRIEND") ?: false
            val title = intent?.extras?.getString("EXTRA_FAILED_POSTING_TITLE") ?: ""
            val message = intent?.extras?.getString("EXTRA_FAILED_POSTING_MESSAGE") ?: ""
            val participantId = intent?.extras?.getString("EXTRA_PARTICIPANT_ID") ?: ""
            val messageId = intent?.extras?.getString("EXTRA_MESSAGE_ID")
            val conversationId = intent?.extras?.getString("EXTRA_CONVERSATION_ID")
            val profilePhotoPath = intent?.extras?.getString("EXTRA_PROFILE_PHOTO")
            // Bundle.getInt returns 0 for a missing key, so this is null only when the intent or
            // its extras are null.
            val conversationType = intent?.extras?.getInt("EXTRA_CONVERSATION_TYPE")
            val queuedItems = intent?.extras?.getInt("EXTRA_QUED_ITEMS") ?: 0
            val converstionName = intent?.extras?.getString("EXTRA_CONVERSATION_NAME")

            val uploadState = UploadState(
                isFriend,
                title,
                message,
                participantId,
                messageId,
                conversationId,
                profilePhotoPath,
                conversationType,
                true,
                queuedItems,
                converstionName
            )

            // A missing EXTRA_MESSAGE_ID makes the !! throw here; the catch below logs it and the
            // command ends.
            uploadStates[uploadState.messageId!!] = uploadState

            val action = intent?.action
            when (action) {
                CANCEL_ACTION -> {
                    cancelUpload(
                        uploadState.messageId!!,
                        uploadState.conversationId ?: ""
                    )
                    // Cancel returns before the counting below, so it never adds to
                    // pendingItemCount.
                    isRetrying = false
                    return Service.START_NOT_STICKY
                }
                RESEND_ACTION -> {
                    isRetrying = true
                }
                else -> isRetrying = false
            }

            if (uploadState.messageId == null || uploadState.conversationId == null)
                return Service.START_NOT_STICKY

            val mess =
                MessageRepository.getMessage(uploadState.messageId!!)

            // Only types 1 to 4 join the counted batch, and each one must later reach finishUpload
            // exactly once through postProgressEvent.
            if (mess?.type == 3
                || mess?.type == 1
                || mess?.type == 2
                || mess?.type == 4
            ) {
                pendingItemCount += 1
            }
            // Video messages not at status 0 or 1 need thumbnail work before sending.
            if (mess?.type == 3
                && mess.deliveryStatus != 0 && mess.deliveryStatus != 1
            ) {
                val attachmentUrl = mess.attachmentUrl
                if (!TextUtils.isEmpty(attachmentUrl)) {
                    val compressionTask: (org.jetbrains.anko.AnkoAsyncContext<ChatUploadService>) -> Unit
                    // When the attachment is also the thumbnail, a real thumbnail is made from the
                    // video, its dimensions are stored, and the message is queued for compression;
                    // completion then arrives as CompressMsgVideoCompleteEvent.
                    if (mess.attachmentUrl == mess.thumbnailUrl) {
                        compressionTask = { receiver: org.jetbrains.anko.AnkoAsyncContext<ChatUploadService> ->
                            val media = MediaUtils.createVideoMedia(this@ChatUploadService, attachmentUrl, 1)
                            if (media != null) {
                                val dimensions = MediaUtils.getImageDimensions(media.path)
                                val thumbnailPath =
                                    MediaUtils.compressImage(this@ChatUploadService, media.path, 720f)
                                // File work runs on the background thread, while the model update
                                // and publishing move to the main thread.
                                receiver.uiThread { it: ChatUploadService ->
                                    mess.thumbnailUrl = thumbnailPath
                                    mess.width = dimensions["image_width"] as Int?
                                    mess.height = dimensions["image_height"] as Int?
                                    mess.deliveryStatus = -1
                                    ModelCache.saveMessage(mess)
                                    messagePublisher.onNext(mess)
                                    enqueueCompression(mess)
                                }
                            } else {
                                // When no media can be created from the video, the message is
                                // stored with status 3 and both failure events are posted.
                                mess.deliveryStatus = 3
                                ModelCache.saveMessage(mess)
                                org.greenrobot.eventbus.EventBus.getDefault()
                                    .post(CompressionEvent(mess, CompressionEvent.Status.FAIL))
                                org.greenrobot.eventbus.EventBus.getDefault().post(CompressMsgVideoFailEvent(mess))
                            }
                        }
                    } else {
                        // A status 2 video whose attachment is not yet in the compress cache skips
                        // thumbnail work and is queued for compression right away.
                        if (attachmentUrl != null
                            && !attachmentUrl.contains(FileCacheUtils.INSTANCE.getCacheFolderPath(this, "compress"))
                            && mess.deliveryStatus == 2
                        ) {
                            mess.deliveryStatus = -1
                            messagePublisher.onNext(mess)
                            ModelCache.saveMessage(mess)
                            enqueueCompression(mess)
                            return Service.START_NOT_STICKY
                        }
                        // Otherwise the old thumbnail file is deleted and a new one made, after
                        // which the message is resent without compressing.
                        mess.thumbnailUrl?.let { FileCacheUtils.INSTANCE.deleteFile(it) }
                        compressionTask = { receiver: org.jetbrains.anko.AnkoAsyncContext<ChatUploadService> ->
                            val media = MediaUtils.createVideoMedia(this@ChatUploadService, attachmentUrl, 1)
                            if (media != null) {
                                val dimensions = MediaUtils.getImageDimensions(media.path)
                                val thumbnailPath =
                                    MediaUtils.compressImage(this@ChatUploadService, media.path, 720f)
                                receiver.uiThread { it: ChatUploadService ->
                                    mess.thumbnailUrl = thumbnailPath
                                    mess.width = dimensions["image_width"] as Int?
                                    mess.height = dimensions["image_height"] as Int?
                                    mess.deliveryStatus = -1
                                    messagePublisher.onNext(mess)
                                    ModelCache.saveMessage(mess)
                                    resendMessage(mess)
                                }
                            } else {
                                mess.deliveryStatus = 3
                                ModelCache.saveMessage(mess)
                                org.greenrobot.eventbus.EventBus.getDefault()
                                    .post(CompressionEvent(mess, CompressionEvent.Status.FAIL))
                                org.greenrobot.eventbus.EventBus.getDefault().post(CompressMsgVideoFailEvent(mess))
                            }
                        }
                    }
                    // Runs the chosen task on a background thread with no exception handler.
                    this.doAsync(null, compressionTask)
                }
            } else {
                if (mess != null) {
                    val uploadTask = MessageUploadTask(
                        this,
                        mess,
                        uploadState.conversationId ?: "",
                        intent?.action ?: "",
                        callbackProgress
                    )
                    // Messages with a link, and every message below Android 6, use execute, which
                    // runs tasks one at a time. On Android 6 and later, link-free messages run in
                    // parallel on the thread pool.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        uploadTask.execute(emptyList())
                    } else {
                        val link = mess.text?.extractFirstLink()
                        if (link.isNullOrEmpty()) {
                            uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                            return Service.START_NOT_STICKY
                        }
                        uploadTask.execute(emptyList())
                    }
                } else if (intent?.action == RESEND_ACTION) {

                    // When the first lookup found nothing, a resend looks the id up as a localId;
                    // a message already at status 0 or 1 is republished with createdAt set back to
                    // localCreatedAt.
                    val message = MessageRepository.getMessage(localId = uploadState.messageId)
                    if (message?.deliveryStatus == 1
                        || message?.deliveryStatus == 0
                    ) {
                        message.createdAt = message.localCreatedAt
                        messagePublisher.onNext(message)
                    }

                } else if (intent?.action == DELETE_ACTION) {
                    // Deletes by the intent's id; the result is ignored.
                    MessageRepository.deleteMessage(
                        uploadState.messageId!!, NoOpMessageCallback()
                    )
                }
            }
        } catch (exception: Exception) {
            com.crashlytics.android.Crashlytics.logException(exception)
        }

        return Service.START_NOT_STICKY
    }

    /**
     * Counts one finished item and posts the batch event. finishUpload is evaluated before
     * messageCounter is read. Example: with queuedItems 3 and the counter going from 2 to 3,
     * finishUpload resets the counter to 0 and returns true, so the event carries true and 0. The
     * conversation id from the UploadState wins over the argument.
     */
    fun postProgressEvent(
        deliveryStatus: Int,
        uploadState: UploadState?,
        conversationId: String?,
        call: String
    ) {
        messageCounter++
        val eventConversationId = uploadState?.conversationId ?: conversationId
        org.greenrobot.eventbus.EventBus.getDefault().post(
            UploadProgressEvent(
                finishUpload(deliveryStatus, uploadState),
                messageCounter,
                eventConversationId ?: ""
            )
        )
    }

    /**
     * Returns true when the batch ends, in one of two ways: the counter reaches queuedItems with a
     * status other than 2, or pendingItemCount reaches 0. With status 2 the counter is still
     * reset, and the call falls through to the shared decrement.
     */
    fun finishUpload(deliveryStatus: Int, uploadState: UploadState?): Boolean {
        if (uploadState != null) {
            if (messageCounter == uploadState.queuedItems) {
                messageCounter = 0
                if (deliveryStatus != 2) {
                    // This early return skips the deferred deletions and leaves isUploading as it
                    // is.
                    pendingItemCount--
                    return true
                }

            }
        }
        // Either path decrements exactly once per call.
        pendingItemCount--
        if (pendingItemCount == 0) {
            messageCounter = 0
            isUploading = false
            // Deferred deletions run only here, and each conversation must have a non-null id.
            for (deletedConversation in deletedConversations) {
                ModelCache.deleteConversation(deletedConversation.get_id()!!)
                org.greenrobot.eventbus.EventBus.getDefault().post(ConversationDeletedEvent(deletedConversation))
            }
            deletedConversations.clear()
            return true
        }
        return false
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Passes false, so the killed-services preference is left untouched; only onDestroy sets
        // it.
        resumeKilledUploads(false)
        super.onTaskRemoved(rootIntent)
    }

    private fun resumeKilledUploads(changedIntelligently: Boolean) {
        mediaCodecCompressor?.cancelNonPost()
        val uploadingMessages = MessageRepository.getUploadingMessages()
        // Every message fetched just above is marked failed before any notifications are
        // requested.
        MessageRepository.markUploadsFailed(uploadingMessages)
        if (uploadingMessages.isNotEmpty()) {
            if (changedIntelligently) {
                PreferenceStore.putBoolean(
                    this,
                    "key_messages_android_killed_services",
                    true
                )
            }
            // processed.add returns false for a conversationId already seen, so only the first
            // message of each conversation triggers a notification.
            val processed = HashSet<String?>()
            val filtered = uploadingMessages.filter { processed.add(it.conversationId) }
            filtered.forEach {
                // Title and text come from uploadStates under the message's get_id, with isFriend
                // set to true and no user id or conversation name.
                showNewMessageNotification(it.conversationId ?: "", it.get_id(), true, null, null)
                // Runs inside the loop, but only the first pass changes anything, resetting both
                // counters.
                if (pendingItemCount > 0) {
                    messageCounter = 0
                    pendingItemCount = 0
                }
            }
        }
    }


    /**
     * Passes each video message's localCreatedAt to the compressor, keyed by its localId or an
     * empty string.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onLocalMessagesUpdatedEvent(event: LocalMessagesUpdatedEvent) {
        val videoMessages =
            event.messages.filter { it.type == 3 }
        videoMessages.forEach { message ->
            mediaCodecCompressor?.updateDates(message.localId ?: "", message.localCreatedAt)
        }
    }

    /**
     * Runs on a background thread; resendMessage moves its lookups to the main thread itself.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onCompressionCompleteEvent(event: CompressMsgVideoCompleteEvent) {
        resendMessage(event.message)
    }

    /**
     * A failed compression counts as a finished item with status 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCompressionFailEvent(event: CompressMsgVideoFailEvent) {
        if (pendingItemCount > 0) {
            postProgressEvent(
                0,
                uploadStates[event.message?.localId],
                event.message?.conversationId, "Cancel 3"
            )
        }
    }

    /**
     * Cancels the conversation's queued compressions and removes its stored messages.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onConversationDeletedEvent(event: DeleteConversationEvent) {
        val conversation = event.conversation?.get_id()
        if (conversation != null) {
            mediaCodecCompressor?.cancelConversation(conversation)
            MessageRepository.deleteConversationMessages(conversation)
        }
    }

    /**
     * Looks up the stored copy by get_id, then by localId, on the main thread. A stored copy
     * marked deleted is removed locally and counted as finished; otherwise the message is sent
     * again through a MessageUploadTask with RESEND_ACTION.
     */
    private fun resendMessage(message: Message?) {
        if (message != null) {
            val resendTask: (org.jetbrains.anko.AnkoAsyncContext<ChatUploadService>) -> Unit = { receiver ->
                val uploadState = uploadStates[message.localId]
                receiver.uiThread(uiTask@{ it: ChatUploadService ->
                    var storedMessage = MessageRepository.getMessage(message.get_id() ?: "")
                    if (storedMessage == null) {
                        storedMessage = MessageRepository.getMessage(localId = message.localId)
                    }
                    if (storedMessage != null && storedMessage.isDeleted && message.localId != null) {
                        MessageRepository.deleteLocalMessage(message.localId!!)
                        org.greenrobot.eventbus.EventBus.getDefault().post(MessageNotifyDateEvent())
                        if (pendingItemCount > 0) {
                            postProgressEvent(
                                0,
                                uploadStates[message.localId!!],
                                message.conversationId,
                                "Success 2"
                            )
                        }
                    } else {
                        val uploadTask: MessageUploadTask
                        if (uploadState != null) {
                            uploadTask = MessageUploadTask(
                                this,
                                message,
                                uploadState.conversationId ?: "",
                                RESEND_ACTION,
                                callbackProgress
                            )
                        } else {
                            // Without an UploadState, the resend goes ahead only when nothing is
                            // stored for the message and it has a localId.
                            if (storedMessage != null || message.localId == null) {
                                return@uiTask
                            }
                            uploadTask = MessageUploadTask(
                                this,
                                message,
                                message.conversationId ?: "",
                                RESEND_ACTION,
                                callbackProgress
                            )
                        }
                        // execute runs resend tasks one after another rather than in parallel.
                        uploadTask.execute(emptyList())
                    }
                })
            }
            this.doAsync(null, resendTask)
        }
    }
}
