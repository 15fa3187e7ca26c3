/*
 * Runs post uploads and video compression in a started background service, driven by intent
 * actions that queue a stored post by id, retry saved requests, compress a video, check status or
 * cancel everything. Posts become PostRequests that run one at a time in an UploadTask, which
 * hands each to ServerRepository.createPostWithMedia and reacts to its completion callbacks.
 * onComplete calls processNextRequest, so the queue drains as a chain, and requests in retryQueue
 * always run before posts in pendingPosts. Every status message goes through one shared
 * resultBundle to the static ResultReceiver, or to a notification when the app is in the
 * background. Failed requests are saved as encrypted JSON under a preference key and reloaded at
 * the next onStartCommand.
 */
package com.ixmevo.eyesup.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ResultReceiver
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.events.PauseEvent
import com.ixmevo.eyesup.events.StopEvent
import com.ixmevo.eyesup.call.signaling.NullableFlag
import com.ixmevo.eyesup.models.CompressQue
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.events.AccountEvent
import com.ixmevo.eyesup.models.repository.request.PostRequest
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.repository.PostRepository
import com.ixmevo.eyesup.utils.FileCacheUtils
import com.ixmevo.eyesup.utils.VideoCompressor
import com.ixmevo.eyesup.utils.ProgressRequestBody
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Every path through onStartCommand returns START_NOT_STICKY, and onBind returns null, so the
 * service only runs while commands keep arriving or work is in flight.
 */
class UploadService : Service() {
    /**
     * Number of posts added through the post action and not yet completed. onStartCommand
     * increments it, onComplete decrements it, and cancel or logout reset it to 0. It is reported
     * to the receiver as "que_file".
     */
    private var currentCount = 0
    /**
     * Last percentage passed to the progress listener. A repeated value is not resent.
     */
    private var lastProgress = 0
    private var uploadTask: UploadTask? = null
    /**
     * True while a compressor job is outstanding. cancelCompression only cancels the compressor
     * when this is set.
     */
    private var compressionActive = false
    /**
     * Set by a NullableFlag event and cleared by a PauseEvent or after one retry. While set, a
     * failed upload is retried once and a failed compression is re-enqueued after a delay.
     */
    private var callActive = false
    /**
     * Tracks whether notification tag "upload_channel" with id 3004 is posted, so showNotification
     * can reuse its builder for progress updates.
     */
    private var notificationShown = false
    private var stopOnFinish = true
    private lateinit var progressListener: ProgressRequestBody.ProgressListener
    private val postMapper = PostRepository()
    /**
     * Posts from the post action waiting to become requests. They are consumed only once
     * retryQueue is empty.
     */
    private val pendingPosts = LinkedList<Post>()
    /**
     * A single bundle that is changed and resent for every receiver message. Keys pile up across
     * messages until onStartCommand replaces the bundle, so a message can carry keys set by
     * earlier ones.
     */
    private var resultBundle = Bundle()
    /**
     * Declared nullable, so calls use ?. where skipping is acceptable and !! where the compressor
     * must exist.
     */
    private val mediaCodecCompressor by lazy<VideoCompressor?> { VideoCompressor.getInstance() }
    private var notificationBuilder = NotificationCompat.Builder(this, "upload_channel")

    /**
     * Fills the bundle for a request that is about to start and sends code 1. Video takes
     * precedence over images: a request with a video and 3 images reports totalFiles 1 and
     * mediaType 1. If the request has neither, only percentage and que_file are written, and
     * upload_status keeps whatever value it had before.
     */
    private fun prepareNotificationBundle(request: PostRequest) {
        if (request.video != null && !TextUtils.isEmpty(request.video)) {
            resultBundle.putInt("totalFiles", 1)
            resultBundle.putInt("mediaType", 1)
            resultBundle.putString("upload_status", "uploading")
        } else if (request.images != null && request.images!!.size > 0) {
            resultBundle.putInt("totalFiles", request.images!!.size)
            resultBundle.putInt("mediaType", 0)
            resultBundle.putString("upload_status", "uploading")
        }
        resultBundle.putInt("percentage", 0)
        resultBundle.putInt("que_file", currentCount)
        resultReceiver?.send(1, resultBundle)
    }

    /**
     * Inner class, so it reads and writes the service's counters, bundle and task reference
     * directly. The list passed to execute is always empty, and the result is always null.
     */
    @SuppressLint("StaticFieldLeak")
    inner class UploadTask(private val context: Context, private val request: PostRequest, callbackProgress: ProgressRequestBody.ProgressListener) : AsyncTask<List<String>, Any?, ArrayList<String>?>(), Callbacks.CompletionCallback {
        private var mediaType = 0
        private val progressListener: ProgressRequestBody.ProgressListener = callbackProgress
        /**
         * Holds the request last sent, so a failure during a call can resend the same request.
         */
        private var lastRequest: PostRequest = PostRequest()
        protected override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Checks the network first. If there is no connection, onError is posted to the main
         * looper because it touches notifications and the shared bundle. Every path returns null;
         * the real outcome arrives through onComplete or onError.
         */
        override fun doInBackground(vararg lists: List<String>): ArrayList<String>? {
            if (!NetworkUtils.hasNetworkConnection(context)) {
                Handler(Looper.getMainLooper()).post { onError(context?.getString(R.string.unable_to_resolve_host)) }
                return null
            }
            // mediaType is 1 when a non-empty video path exists, otherwise 0.
            mediaType = if (request.video != null && !TextUtils.isEmpty(request.video)) 1 else 0
            val postImages = ArrayList<String>()
            when (mediaType) {
                1 -> if (!TextUtils.isEmpty(request.video)) {
                    uploadRequest(request)
                } else {
                    return null
                }
                0 -> {
                    // A request with no video must carry a non-null image list, or the !! throws
                    // here.
                    for (i in request.images!!) {
                        postImages.add(i)
                    }
                    // The request's image list is replaced with a fresh ArrayList copy before it
                    // is sent.
                    request.images = postImages
                    uploadRequest(request)
                }
            }
            if (isCancelled) {
                Log.d(TAG, "isCancelled doInBackground currentCount: " + currentCount)
            }
            return null
        }

        /**
         * Runs after cancel(true). It leaves foreground, asks ServerRepository to drop the
         * in-flight request, and clears uploadTask so the next onStartCommand can start
         * processNextRequest.
         */
        override fun onCancelled() {
            super.onCancelled()
            Log.d(TAG, "AsyncTask onCancelled")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (foregroundStarted) {
                    stopForeground(true)
                }
            }
            ServerRepository.cancelRequest()
            uploadTask = null
        }

        /**
         * Clears the task reference once the background part ends, so the uploadTask == null
         * checks in onStartCommand see the service as idle.
         */
        override fun onPostExecute(postImages: ArrayList<String>?) {
            super.onPostExecute(postImages)
            uploadTask = null
        }

        fun uploadRequest(request: PostRequest) {
            lastRequest = request
            ServerRepository.createPostWithMedia(context, request, this, progressListener)
        }

        /**
         * On success, the cached source files are deleted and the counter is lowered by one
         * without going below zero. Code 2 "done" is sent only when the counter reaches 0. For
         * example, with currentCount at 2, the first completion leaves 1 and sends nothing, and
         * the second leaves 0 and sends done. The method then chains into the next queued request.
         */
        override fun onComplete() {
            Log.d(TAG, "RepositoryCallbacks onSuccess: " + currentCount)
            showNotification("Posting", "Upload Successful", null)
            FileCacheUtils.INSTANCE.deleteFilesForSources(context, request.images, request.video, request.videoThumbnail)
            if (currentCount > 0) {
                currentCount--
            }
            if (currentCount < 1) {
                resultBundle.putString("upload_status", "done")
                resultReceiver?.send(2, resultBundle)
                // isPublic must be non-null here because of the !!. Only public posts fire
                // StopEvent.
                if (request.isPublic!!) {
                    EventBus.getDefault().post(StopEvent())
                }
                uploadInProgress = false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (foregroundStarted) {
                    stopForeground(true)
                }
            }
            processNextRequest()
        }

        /**
         * The outcome depends on the error text. An error containing "Canceled", the no_file
         * string or the socket_closed string is reported as done and successful. Otherwise, if a
         * call was active, the flag is cleared first and the last request is resent once, so a
         * second failure falls through. Otherwise, unless the user logged out, the request is
         * appended to retryQueue, code 6 is sent, and the whole queue is saved. processNextRequest
         * is not called here, so the queue waits for a retry action or a later command.
         */
        override fun onError(error: String?) {
            if (error != null) {
                Log.d(TAG, "RepositoryCallbacks onError : " + error)
            }
            if (error != null) {
                error.contains(context?.getString(R.string.unable_to_resolve_host)!!)
            }
            // getString here resolves to the service, because this is an inner class.
            if (error != null && (error.contains("Canceled", true) || error.contains(getString(R.string.no_file), true) || error.contains(getString(R.string.socket_closed), true))) {
                showNotification("Posting", "Upload Successful", null)
                resultBundle.putString("upload_status", "done")
                resultReceiver?.send(2, resultBundle)
                uploadInProgress = false
            } else if (callActive) {
                callActive = false
                uploadRequest(lastRequest)
            } else if (!loggedOut) {
                showNotification("Posting", "Upload Failed", null)
                // Save the post request in a queue
                retryQueue.add(request)
                resultBundle.putInt("que_file", currentCount)
                resultBundle.putString("upload_status", "uploading")
                resultReceiver?.send(6, resultBundle)
                if (!retryQueue.isEmpty()) {
                    // The whole retryQueue is written as JSON each time, so the saved copy matches
                    // memory and survives the service being destroyed.
                    val queue = Gson().toJson(retryQueue)
                    PreferenceStore.putEncryptedString(EyesUpApplication.appContext, "key_unsent_post_request", queue)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (foregroundStarted) {
                    stopForeground(true)
                }
            }
        }
    }

    /**
     * Wires two BehaviorSubjects into the compressor before enqueueing: one receives finished jobs
     * as CompressQue, the other receives failure strings. The receiver then gets code 7 with the
     * compressed path when the result is usable, code 8 when there is no output or the duration is
     * out of range, and code 9 on failure or cancellation.
     */
    @SuppressLint("CheckResult")
    private fun startCompression(videoPath: String) {
        try {
            compressionActive = true
            val compressEvents: BehaviorSubject<CompressQue> = BehaviorSubject.create()
            val runnable = BehaviorSubject.create<String>()
            mediaCodecCompressor?.setQueueSubject(compressEvents)
            mediaCodecCompressor?.setFailureSubject(runnable)
            compressEvents.subscribe(object : Consumer<CompressQue> {
                @Throws(Exception::class)
                override fun accept(compressQue: CompressQue) {
                    compressionActive = false
                    // A null or empty output path means compression produced no file.
                    if (compressQue.postRequest?.video == null || compressQue.postRequest?.video!!.isEmpty()) {
                        // Retry the compression once the ongoing call has ended
                        if (VoipService.callState == "com.ixmevo.eyesup.call.ongoing" && callActive) {
                            // After 4000 ms the current compressor post is cancelled and the same
                            // source path is enqueued again. callActive is cleared so the next
                            // empty result is not retried.
                            val t = Timer()
                            t.schedule(object : TimerTask() {
                                override fun run() {
                                    mediaCodecCompressor!!.cancelPost()
                                    compressionActive = true
                                    mediaCodecCompressor!!.enqueue(baseContext, CompressQue(videoPath, "POST UPLOAD", true, null, PostRequest()))
                                    callActive = false
                                }
                            }, 4000L)
                            return
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (foregroundStarted) {
                                stopForeground(true)
                            }
                        }
                        stopOnFinish = true
                        resultReceiver?.send(8, resultBundle)
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (foregroundStarted) {
                                stopForeground(true)
                            }
                        }
                        val duration = getVideoDurationSeconds(compressQue.postRequest?.video)
                        // A null duration counts as 0. getVideoDurationSeconds also returns 0 for
                        // a missing file, so that case passes the range check.
                        val l = if (duration == null) 0 else duration
                        // Only durations from 0 to 300 seconds are accepted. For example, 301 s
                        // sends code 8, and 120 s stores key_compressed_video_path and sends code
                        // 7.
                        if (l > 300 || l < 0) {
                            stopOnFinish = true
                            resultReceiver?.send(8, resultBundle)
                        } else {
                            resultBundle.putString("key_compressed_video_path", if (compressQue.postRequest?.video == null) null else compressQue.postRequest?.video)
                            resultReceiver?.send(7, resultBundle)
                        }
                    }
                }
            })
            // Failure handling: with no active call, or when the operation string is "POST
            // COMPRESSION CANCELLED", the failure is final and code 9 is sent. During a call, the
            // same source is instead re-enqueued after 4000 ms.
            runnable.subscribe(object : Consumer<String> {
                @Throws(Exception::class)
                override fun accept(operation: String) {
                    if (!callActive || operation == "POST COMPRESSION CANCELLED") {
                        compressionActive = false
                        resultReceiver?.send(9, resultBundle)
                        uploadInProgress = false
                        showNotification("Video Compression", "Compression Failed", null)
                        return
                    }
                    val t = Timer()
                    t.schedule(object : TimerTask() {
                        override fun run() {
                            mediaCodecCompressor!!.cancelPost()
                            mediaCodecCompressor!!.enqueue(baseContext, CompressQue(videoPath, "POST UPLOAD", true, null, PostRequest()))
                            callActive = false
                        }
                    }, 4000L)
                }
            })
            // Subscribers are attached before this enqueue, so no result can arrive before they
            // exist.
            mediaCodecCompressor!!.enqueue(this, CompressQue(videoPath, "POST UPLOAD", true, null, PostRequest()))
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            compressionActive = false
            uploadInProgress = false
            resultReceiver?.send(9, resultBundle)
        }
    }

    @Throws(IOException::class)
    private fun getVideoDurationSeconds(file: String?): Int? {
        val f = File(file)
        var timeInSecs = 0
        if (f.exists()) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(EyesUpApplication.appContext, Uri.fromFile(f))
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                timeInSecs = TimeUnit.MILLISECONDS.toSeconds(duration.toLong()).toInt()
            } finally {
                retriever.release()
            }

        }
        return timeInSecs
    }

    /**
     * The steps run in a fixed order: reset loggedOut, go foreground on O and above, reset the
     * bundle, register for events, reload saved requests, build the progress listener, take the
     * receiver, then dispatch on the action. The post and retry actions show "Upload in progress";
     * every other action, including a null one, shows "Compression in progress".
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = if (intent != null) intent.action else null
        var mVideo: String? = null
        var postId: String? = null
        var post: Post?
        var queue: String?
        loggedOut = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationMessage = if (action == "com.ixmevo.eyesup.post" || action == "com.ixmevo.eyesup.retry") "Upload in progress" else "Compression in progress"
            startForegroundNotification(notificationMessage)
        }
        // A new bundle per command, so keys from the previous command's messages are not resent.
        resultBundle = Bundle()
        // Guarded because every command passes through here, while registration should happen once
        // per instance.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The saved queue replaces the in-memory retryQueue, and the preference is then blanked so
        // the same requests are not loaded twice.
        queue = PreferenceStore.getDecryptedString(this, "key_unsent_post_request", "")
        if (!TextUtils.isEmpty(queue)) {
            retryQueue.clear()
            // A TypeToken keeps the generic element type, so Gson builds PostRequest objects
            // rather than maps.
            val postRequestType = object : TypeToken<LinkedList<PostRequest>>() {}.getType()
            val postRequests: LinkedList<PostRequest> = Gson().fromJson<LinkedList<PostRequest>>(queue, postRequestType)
            retryQueue.addAll(postRequests)
            PreferenceStore.putEncryptedString(this, "key_unsent_post_request", "")
        }
        // Rebuilt on each command, and every UploadTask created afterwards reports through it. In
        // the foreground, progress goes to the receiver as code 1. In the background, it becomes a
        // notification scaled by how far through the files the upload is: 50 percent on file 2 of
        // 4 shows 50 × 0.5 = 25.
        progressListener = object : ProgressRequestBody.ProgressListener {
            override fun onProgress(progressPercent: Int, currentFile: Int, totalFiles: Int, mediaType: Int) {
                if (progressPercent != lastProgress) {
                    lastProgress = progressPercent
                    if (EyesUpApplication.instance?.foreground!!) {
                        resultBundle.putInt("totalFiles", totalFiles)
                        resultBundle.putInt("currentFile", currentFile)
                        resultBundle.putInt("percentage", progressPercent)
                        resultBundle.putInt("que_file", currentCount)
                        resultBundle.putInt("mediaType", mediaType)
                        resultBundle.putString("upload_status", "uploading")
                        resultReceiver?.send(1, resultBundle)
                    } else {
                        showNotification("Posting", "Uploading " + currentFile + " / " + totalFiles, (progressPercent * (currentFile.toFloat() / totalFiles)).toInt())
                    }
                } else if (EyesUpApplication.instance?.foreground!! && notificationShown) {
                    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                            .cancel("upload_channel", 3004)
                    notificationShown = false
                }
            }

            override fun onFinished() {}
            override fun onError() {}
        }
        // The receiver is stored statically, so each command replaces the previous caller's
        // receiver. Code 0 with an empty bundle is sent first.
        resultReceiver = if (intent != null) intent.getParcelableExtra("receiver") else null
        resultReceiver?.send(0, Bundle.EMPTY)
        val bundle = if (intent == null) null else intent.extras
        if (bundle != null) {
            postId = bundle.getString("EXTRA_POST_ID")
        }
        if (action != null) {
            when (action) {
                "com.ixmevo.eyesup.cancel_compress_video" -> {
                    uploadInProgress = false
                    cancelCompression()
                    showNotification("Posting", "Upload Cancelled", null)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (foregroundStarted) {
                            stopForeground(true)
                        }
                    }
                    return START_NOT_STICKY
                }
                "com.ixmevo.eyesup.upload" -> {
                    Log.d(TAG, "Consts.ACTION_CANCELED: " + action)
                    uploadInProgress = false
                    loggedOut = true
                    currentCount = 0
                    resultBundle.putString("upload_status", "done")
                    showNotification("Posting", "Upload Cancelled", null)
                    resultReceiver?.send(2, resultBundle)
                    val iterator1 = pendingPosts.iterator()
                    while (iterator1.hasNext()) {
                        val pendingPost = iterator1.next()
                        FileCacheUtils.INSTANCE.deleteFilesForSources(this, pendingPost.imageUrls, pendingPost.videoUrl, pendingPost.videoThumbnailUrl)
                        iterator1.remove()
                    }
                    val iterator2 = retryQueue.iterator()
                    while (iterator2.hasNext()) {
                        val postRequest = iterator2.next()
                        FileCacheUtils.INSTANCE.deleteFilesForSources(this, postRequest.images, postRequest.video, postRequest.videoThumbnail)
                        iterator2.remove()
                    }
                    if (uploadTask != null) {
                        cancelTask()
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            if (foregroundStarted) {
                                stopForeground(true)
                            }
                        }
                        ServerRepository.cancelRequest()
                    }
                    PreferenceStore.putEncryptedString(this, "key_unsent_post_request", "")
                    retryQueue.clear()
                    return START_NOT_STICKY
                }
                "com.ixmevo.eyesup.check_status" -> {
                    if (retryQueue.isEmpty() && pendingPosts.isEmpty() && currentCount < 1 && uploadTask == null) {
                        uploadInProgress = false
                        resultBundle.putString("upload_status", "done")
                        resultReceiver?.send(2, resultBundle)
                        showNotification("Posting", "Upload Successful", null)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (foregroundStarted) {
                            stopForeground(true)
                        }
                    }
                    return START_NOT_STICKY
                }
                "com.ixmevo.eyesup.compress_video" -> {
                    uploadInProgress = true
                    val extras = intent?.extras
                    if (extras != null) mVideo = extras.getString("EXTRA_POST_VIDEO_PATH")
                    if (mVideo != null) {
                        startCompression(mVideo)
                    }
                    return START_NOT_STICKY
                }
                "com.ixmevo.eyesup.retry" -> {
                    uploadInProgress = true
                    resultBundle.putInt("que_file", currentCount)
                    resultReceiver?.send(5, resultBundle)
                    processNextRequest()
                    return START_NOT_STICKY
                }
                else -> {
                }
            }
        }
        // Every path below needs a post id. Without one, the command leaves foreground and ends.
        if (TextUtils.isEmpty(postId)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (foregroundStarted) {
                    stopForeground(true)
                }
            }
            return START_NOT_STICKY
        }
        // postId is non-empty at this point, so the "" fallback is never the value looked up.
        post = postMapper.getPost(if (postId == null) "" else postId)
        // Only the post action queues the post. Other unmatched actions that carry a post id fall
        // through without adding it.
        if ("com.ixmevo.eyesup.post" == action) {
            if (post != null) {
                pendingPosts.add(post)
                currentCount++
            }
        }
        // A count of exactly 1 means this is the first queued post, so a fresh "uploading" state
        // is sent with code 1. mVideo is only set in the compress branch, which returns, so the
        // video test depends on post.videoUrl.
        if (currentCount == 1) {
            uploadInProgress = true
            val isVideo: Boolean = !TextUtils.isEmpty(if (post == null) mVideo else post.videoUrl)
            if (isVideo) {
                resultBundle.putInt("totalFiles", 1)
                resultBundle.putInt("percentage", 0)
                resultBundle.putInt("mediaType", 1)
                resultBundle.putInt("que_file", currentCount)
            } else if (post != null) {
                resultBundle.putInt("totalFiles", post.imageUrls.size)
                resultBundle.putInt("mediaType", 0)
                resultBundle.putInt("que_file", currentCount)
                resultBundle.putInt("percentage", 0)
            }
            resultBundle.putString("upload_status", "uploading")
            resultReceiver?.send(1, resultBundle)
        } else {
            // With more than one post counted and saved failures waiting, the new post moves to
            // the front of retryQueue and runs before them. For example, with retryQueue [A], a
            // new post P gives [P, A]. Code 3 reports the count.
            if (!retryQueue.isEmpty() && post != null) {
                retryQueue.add(0, postMapper.buildPostRequest(post))
                pendingPosts.remove(post)
            }
            resultBundle.putInt("que_file", currentCount)
            resultReceiver?.send(3, resultBundle)
        }
        // A request starts only when no task exists, which keeps uploads one at a time; later ones
        // start from onComplete.
        if (uploadTask == null) {
            processNextRequest()
        }
        // If nothing could be started, the foreground notification is removed.
        if (uploadTask == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foregroundStarted) {
            stopForeground(true)
        }
        return START_NOT_STICKY
    }

    /**
     * Creates the channel "UPLOAD_SERVICE", which is used only for the foreground notification and
     * is separate from "upload_channel", used by showNotification.
     */
    private fun createUploadChannel(): String {
        val CHANNEL = "UPLOAD_SERVICE"
        val notificationChannel = NotificationChannel(CHANNEL, "POSTING", NotificationManager.IMPORTANCE_HIGH)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.importance = NotificationManager.IMPORTANCE_NONE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(notificationChannel)
        return CHANNEL
    }

    /**
     * Sets foregroundStarted, which every stopForeground call checks. Id 3500 keeps this
     * notification apart from the progress notification with id 3004.
     */
    private fun startForegroundNotification(message: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var channel = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = createUploadChannel()
        }
        foregroundStarted = true
        val builder = NotificationCompat.Builder(this, channel)
        val notificationLargeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_notif)
        val notification = builder.setContentTitle(message as CharSequence)
                .setOngoing(true)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(notificationLargeIcon)
                .setPriority(-2)
                .setCategory("service")
                .build()
        startForeground(3500, notification)
    }

    /**
     * cancel(true) leads to onCancelled, which cancels the server request and clears uploadTask.
     * This method resets the counter and sends code 2 "done" right away.
     */
    private fun cancelTask() {
        Log.d(TAG, "UploadService onCancelTask: cancelTask")
        showNotification("Posting", "Upload Cancelled", null)
        uploadTask?.cancel(true)
        currentCount = 0
        uploadInProgress = false
        resultBundle.putInt("que_file", currentCount)
        resultBundle.putString("upload_status", "done")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (foregroundStarted) {
                stopForeground(true)
            }
        }
        resultReceiver?.send(2, resultBundle)
    }

    private fun cancelCompression() {
        if (compressionActive) {
            mediaCodecCompressor?.cancelPost()
        }
    }

    /**
     * Takes from retryQueue first. Only when it is empty does it turn the oldest pending post into
     * a request through postMapper. If both are empty, nothing starts and uploadTask is left as it
     * was. On M and above, tasks run on the thread pool executor; below that, plain execute is
     * used.
     */
    fun processNextRequest() {
        if (!retryQueue.isEmpty()) {
            Log.d(TAG, "!queRetry.isEmpty()")
            val list = ArrayList<String>()
            val p = retryQueue.poll()
            prepareNotificationBundle(p)
            uploadTask = UploadTask(this, p, progressListener)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                uploadTask?.execute(list)
            } else {
                uploadTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list)
            }
        } else {
            if (pendingPosts.iterator().hasNext()) {
                val request = postMapper.buildPostRequest(pendingPosts.poll())
                prepareNotificationBundle(request)
                val list = ArrayList<String>()
                uploadTask = UploadTask(this, request, progressListener)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    uploadTask?.execute(list)
                } else {
                    uploadTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list)
                }
            }
        }
    }

    /**
     * While the app is in the foreground, no notification is shown and any existing one is
     * removed. A new builder is made when nothing is showing or for a final message (null
     * progress). Progress updates reuse the builder, and setOnlyAlertOnce keeps them silent. A
     * null progress removes the bar, makes the notification dismissible, and cancels the old
     * notification before posting, so the final one appears fresh.
     */
    fun showNotification(title: String, text: String, progress: Int?) {
        if (EyesUpApplication.instance?.foreground!!) {
            if (notificationShown) {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel("upload_channel", 3004)
                notificationShown = false
            }
            return
        }
        if (!notificationShown || null == progress) {
            notificationBuilder = NotificationCompat.Builder(this, "upload_channel")
            val largeIcon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher_notif)
            notificationBuilder.setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.notification_icon)
            notificationBuilder.setOnlyAlertOnce(true)
            notificationBuilder.setDefaults(0)
            // 1 is high priority, so the notification can surface on versions that predate
            // channels.
            notificationBuilder.setPriority(1)
        }
        notificationBuilder.setContentTitle(title as CharSequence).setContentText(text as CharSequence)
        if (null != progress) {
            val progressMax = 100
            notificationBuilder.setProgress(progressMax, progress, false)
            notificationBuilder.setOngoing(true)
        } else {
            notificationBuilder.setProgress(0, 0, false)
            notificationBuilder.setOngoing(false)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!notificationShown || null == progress) {
                // On O and above, the low-importance "upload_channel" channel is created whenever
                // the builder is rebuilt, and the builder is bound to it.
                val mChannel = NotificationChannel("upload_channel", "Upload", NotificationManager.IMPORTANCE_LOW)
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(mChannel)
                notificationBuilder.setChannelId("upload_channel")
                mChannel.setSound(null, null)
            }
        }
        if (null == progress) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel("upload_channel", 3004)
        }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify("upload_channel", 3004, notificationBuilder.build())
        notificationShown = true
    }

    /**
     * Returns null, so the service cannot be bound and is driven only by start intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * A PauseEvent clears the call flag, which cancels any pending once-per-call retry decision,
     * and drops foreground.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun discardPost(event: PauseEvent) {
        callActive = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (foregroundStarted) {
                stopForeground(true)
            }
        }
    }

    /**
     * On logout, performs the same cleanup as the cancel action, then also cancels compression,
     * removes the progress notification and stops the service. Any exception is logged to
     * Crashlytics instead of escaping the EventBus callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountEvent(event: AccountEvent) {
        try {
            when (event.type) {
                AccountEvent.Type.LOGOUT -> {
                    uploadInProgress = false
                    loggedOut = true
                    currentCount = 0
                    val iterator1 = pendingPosts.iterator()
                    while (iterator1.hasNext()) {
                        val post = iterator1.next()
                        FileCacheUtils.INSTANCE.deleteFilesForSources(this, post.imageUrls, post.videoUrl, post.videoThumbnailUrl)
                        iterator1.remove()
                    }
                    val iterator2 = retryQueue.iterator()
                    while (iterator2.hasNext()) {
                        val postRequest = iterator2.next()
                        FileCacheUtils.INSTANCE.deleteFilesForSources(this, postRequest.images, postRequest.video, postRequest.videoThumbnail)
                        iterator2.remove()
                    }
                    if (uploadTask != null) {
                        cancelTask()
                    } else {
                        ServerRepository.cancelRequest()
                    }
                    PreferenceStore.putEncryptedString(this, "key_unsent_post_request", "")
                    retryQueue.clear()
                    mediaCodecCompressor?.cancelPost()
                    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel("upload_channel", 3004)
                    stopSelf()
                }
            }
        } catch (ex: Exception) {
            Crashlytics.logException(ex)
        }
    }

    /**
     * A NullableFlag event marks a call as active, enabling the upload and compression retries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowCallStatusEvent(event: NullableFlag) {
        callActive = true
    }

    /**
     * Unregisters from EventBus, then saves any unsent requests so the next onStartCommand reloads
     * them.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        uploadInProgress = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (foregroundStarted) {
                stopForeground(true)
            }
        }
        if (!retryQueue.isEmpty()) {
            val queue = Gson().toJson(retryQueue)
            PreferenceStore.putEncryptedString(this, "key_unsent_post_request", queue)
        }
    }

    /**
     * When the app's task is removed, compression is cancelled, the progress notification is
     * cleared and the service stops. onDestroy then saves retryQueue.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        mediaCodecCompressor?.cancelPost()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel("upload_channel", 3004)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (foregroundStarted) {
                stopForeground(true)
            }
        }
        super.onTaskRemoved(rootIntent)
        Log.d("MediaCodecCompressor", "check if Task Removed For Chat")
        stopSelf()
    }

    /**
     * Static state shared by every instance and visible to other classes. It outlives a single
     * service instance within the same process.
     */
    companion object {
        private val TAG: String? = UploadService::class.java.simpleName
        val retryQueue = LinkedList<PostRequest>()
        /**
         * Set to true when an upload, retry or compression starts, and to false on completion,
         * final failure, cancellation or destroy.
         */
        var uploadInProgress = false
        var resultReceiver: ResultReceiver? = null
        /**
         * Set by the cancel action and by logout, and reset at every onStartCommand. While true,
         * onError does not queue failed requests.
         */
        var loggedOut = false
        var foregroundStarted = false
    }
}
