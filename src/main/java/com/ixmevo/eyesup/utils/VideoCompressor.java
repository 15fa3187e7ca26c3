/*
 * Runs a single shared queue that compresses video files for chat messages and posts, one file at
 * a time. Callers add work with enqueue, and the item at the head of the queue is the one being
 * compressed. On API 23 and above, processQueueHead hands the file to MediaTranscoder with this
 * object as its listener; on older versions, or as a retry, it uses the VideoCompress task
 * instead. Each outcome is reported through queueSubject for posts or through EventBus events and
 * the message model for chat. Each outcome also ends in removeHeadAndContinue, which drops the
 * head and, after a 500 ms timer, starts the next item on a background thread.
 */
package com.ixmevo.eyesup.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.models.CompressQue;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.models.events.CompressMsgVideoCompleteEvent;
import com.ixmevo.eyesup.models.events.CompressMsgVideoFailEvent;
import com.ixmevo.eyesup.models.events.CompressionEvent;
import com.ixmevo.eyesup.models.events.CompressionPostEvent;
import com.ixmevo.eyesup.models.repository.request.PostRequest;
import com.ixmevo.eyesup.service.ChatUploadService;
import com.ixmevo.eyesup.utils.compress.VideoCompress;
import com.ixmevo.eyesup.utils.compress.VideoCompress.CompressListener;
import com.ixmevo.eyesup.utils.compress.VideoCompress.CompressTask;

import io.reactivex.subjects.BehaviorSubject;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import media.files.FileCopier;
import media.transcode.MediaTranscoder;
import media.transcode.format.VideoFormatStrategies;

import org.greenrobot.eventbus.EventBus;
import org.jetbrains.anko.AnkoAsyncContext;
import org.jetbrains.anko.AsyncKt;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

public final class VideoCompressor implements MediaTranscoder.TranscodeListener {
    /**
     * Holds the static accessors. The instance and the visibility flags live in static fields, so
     * every caller sees the same state.
     */
    public static final Companion Companion = new Companion();
    @SuppressLint({"StaticFieldLeak"})
    private static VideoCompressor instance;
    /**
     * When false, chat progress, cancel and failure events are not posted; the completion event is
     * posted either way.
     */
    private static boolean chatVisible;
    /**
     * When false, post progress events are not posted.
     */
    private static boolean postVisible;
    private final String tag = VideoCompressor.class.getName();
    /**
     * Static, so all code shares one queue. The first element is always the item being compressed,
     * so removing it is what moves the queue forward.
     */
    private static LinkedList<CompressQue> queue = new LinkedList<>();
    /**
     * Set to the head's id when the head is a post, and to an empty string for chat items.
     */
    private static String currentId = "";
    /**
     * Retry ladder flags. After a failure, the item is first queued again, then run through the
     * legacy compressor, and only then reported as failed. Every final outcome sets both flags
     * back to true.
     */
    private boolean firstAttempt;
    private boolean secondAttempt;
    private Context context;
    private CompressQue currentItem;
    /**
     * Receives post items when they finish, when they fail, or when they are already in the
     * compress cache. Subscribers tell these cases apart by the post request's video path.
     */
    private BehaviorSubject<CompressQue> queueSubject;
    /**
     * Conversations cancelled through cancelConversation. enqueue discards later items for these
     * conversations, and ids are never removed from the list.
     */
    private List<String> conversationIds;
    /**
     * Last scaled percent reported by the legacy compressor. compressVideo resets it to 0 for each
     * run.
     */
    private int progress;
    /**
     * Last scaled percent reported by MediaTranscoder. processQueueHead resets it to 0 for each
     * item.
     */
    private int lastPercent;
    /**
     * Handle to the running MediaTranscoder job. The cancel paths use it to stop that job.
     */
    private Future<Void> compressFuture;
    private CompressTask compressTask;
    private BehaviorSubject<String> failureSubject;
    /**
     * Picked per item in processQueueHead: largeBitrate for posts, smallBitrate for chat.
     */
    private int bitrate;
    private final int smallBitrate;
    private final int largeBitrate;
    /**
     * Destination of the current compression, a new name in the compress cache folder built in
     * processQueueHead.
     */
    private String outputPath;
    /**
     * Kept open while MediaTranscoder reads the source file. removeHeadAndContinue closes it
     * before moving to the next item.
     */
    private ParcelFileDescriptor videoPfd;

    public VideoCompressor() {
        BehaviorSubject<CompressQue> subject = BehaviorSubject.create();
        this.queueSubject = subject;
        BehaviorSubject<String> failures = BehaviorSubject.create();
        this.failureSubject = failures;
        outputPath = "";

        this.firstAttempt = true;
        this.secondAttempt = true;

        // Bits per second: 1,600,000 for chat videos and 2,000,000 for post videos.
        this.smallBitrate = 1600 * 1000;
        this.largeBitrate = 2000 * 1000;

        conversationIds = new ArrayList<>();

    }

    /**
     * The shared instance for Kotlin callers, which cannot reach the Companion field's methods.
     */
    public static VideoCompressor getInstance() {
        return Companion.obtain();
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Creates the compressor on the first call and returns that same object on every call
         * after.
         */
        public final VideoCompressor obtain() {
            if (instance == null) {
                instance = new VideoCompressor();
            }
            return instance;
        }

        public static void setChatVisible(boolean visible) {
            chatVisible = visible;
        }

        public final void setPostVisible(boolean visible) {
            postVisible = visible;
        }

        public final boolean isChatVisible() {
            return chatVisible;
        }

        public final boolean isPostVisible() {
            return postVisible;
        }
    }

    @Override
    public void onCanceled() {
        firstAttempt = true;
        secondAttempt = true;

        // Posts report cancellation on failureSubject. Chat messages still get outputPath as their
        // attachment URL, even though that file may not have been written.
        if (currentItem.isPost()) {
            failureSubject.onNext("POST COMPRESSION CANCELLED");
        } else {
            Message message = currentItem.getMessage();
            if (message != null) {
                message.setAttachmentUrl(outputPath);
            }

            if (chatVisible) {
                EventBus.getDefault().post(new CompressionEvent(currentItem.getMessage(), CompressionEvent.Status.CANCEL));
            }
        }


        removeHeadAndContinue();
    }

    @Override
    public void onStarted() {
        // Stops the transcoder job. The item then goes through the same retry ladder as onError,
        // driven by the two attempt flags.
        if (compressFuture != null) compressFuture.cancel(true);

        String filePath = currentItem.getFilePath();

        if (new File(filePath).exists()) {

            // first retry re-queues the item, second retry falls back to the legacy compressor
            if (firstAttempt) {
                // Adds the head to the queue again: right behind the head for a post, or at the
                // tail for chat. Removing the head afterwards makes that copy the next item for a
                // post.
                enqueue(this.context, currentItem);

                firstAttempt = false;

                removeHeadAndContinue();


            } else if (secondAttempt) {

                Context ctx = this.context;
                String path = currentItem.getFilePath();

                // Runs the legacy compressor on the same head. The head stays in the queue until
                // the legacy listener finishes or fails.
                compressVideo(ctx, path, currentItem);
                secondAttempt = false;
            } else {

                firstAttempt = true;
                secondAttempt = true;

                if (currentItem.isPost()) {
                    queueSubject.onNext(currentItem);
                } else {

                    if (chatVisible) {
                        Message message = currentItem.getMessage();
                        if (message != null) {
                            // Marks the message with delivery status 3 and saves it, so the
                            // failure outlasts this queue.
                            message.setDeliveryStatus(3);
                        }
                        ModelCache.INSTANCE.saveMessage(message);

                        EventBus.getDefault().post(new CompressionEvent(message, CompressionEvent.Status.FAIL));

                        EventBus.getDefault().post(new CompressMsgVideoFailEvent(currentItem.getMessage()));

                    }
                }

                // Waits two seconds before dropping the head and moving on.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        VideoCompressor.this.removeHeadAndContinue();
                    }
                }, 2000L);
            }


        } else {

            // The source file is missing, so no retry is tried; after two seconds the head is
            // dropped without any failure being reported.
            Timer timer = new Timer();
            TimerTask safeProcessTask = new TimerTask() {
                @Override
                public void run() {
                    VideoCompressor.this.removeHeadAndContinue();
                }
            };
            timer.schedule(safeProcessTask, 2000L);
        }


    }

    @Override
    public void onError(Exception e) {

        // The retry ladder for a transcoder error. A missing source file skips it, and the head is
        // simply dropped below.
        String filePath = currentItem.getFilePath();

        if (new File(filePath).exists()) {

            // first retry re-queues the item, second retry falls back to the legacy compressor
            if (firstAttempt) {
                // The queue keeps the head while the copy is added; removeHeadAndContinue below
                // then drops the head and schedules the copy.
                enqueue(this.context, this.currentItem);

                firstAttempt = false;

            } else if (secondAttempt) {

                Context ctx = this.context;
                String path = this.currentItem.getFilePath();

                compressVideo(ctx, path, this.currentItem);
                secondAttempt = false;

                // Returns early so the head stays in place while the legacy compressor works on
                // it.
                return;

            } else {

                firstAttempt = true;
                secondAttempt = true;

                if (currentItem.isPost()) {
                    queueSubject.onNext(currentItem);
                } else if (chatVisible) {
                    Message message = currentItem.getMessage();
                    if (message != null) {
                        message.setDeliveryStatus(3);
                    }
                    ModelCache.INSTANCE.saveMessage(message);

                    EventBus.getDefault().post(new CompressionEvent(message, CompressionEvent.Status.FAIL));

                    EventBus.getDefault().post(new CompressMsgVideoFailEvent(currentItem.getMessage()));

                }
            }

        }
        // Reached on the first retry, on final failure, and when the source file is missing.
        removeHeadAndContinue();
    }

    @Override
    public void onProgress(double progress) {

        // Compression is shown as the first 85% of the whole upload. For example, progress 0.47
        // gives pg 39.95 and progCeil 40; 40 is a multiple of 5, so an event is posted. Values
        // that do not rise above the last percent are ignored.
        double pg = progress * 100 * 0.85;
        int progCeil = (int) Math.ceil(pg);
        if (pg < 100 && pg > lastPercent) {

            lastPercent = progCeil;

            if (currentItem.isPost()) {
                // Scales back to a 0–100 compression percent for posts: 40 / 0.85 is about 47.06,
                // which truncates to 47.
                int postPerc = (int) (progCeil / 0.85);
                if (postVisible && lastPercent % 5 == 0) {
                    EventBus.getDefault().post(new CompressionPostEvent(postPerc, CompressionPostEvent.Status.PROGRESS));

                }
            } else {
                Message message = currentItem.getMessage();
                if (message != null) {
                    message.setProgress(progCeil);
                }

                if (chatVisible && lastPercent % 5 == 0) {
                    EventBus.getDefault().post(new CompressionEvent(currentItem.getMessage(), CompressionEvent.Status.PROGRESS));
                }

            }
        }
    }

    @Override
    public void onCompleted() {

        // Deletes the source from the videos cache folder only after the output is done.
        FileCacheUtils cacheFileManager = FileCacheUtils.INSTANCE;
        Context context = this.context;
        String sourcePath = currentItem.getFilePath();
        cacheFileManager.deleteFileInFolder(context, sourcePath, "videos");


        firstAttempt = true;
        secondAttempt = true;

        // Posts get outputPath as their video and go to queueSubject. Chat messages get it as
        // their attachment and a completion event.
        if (currentItem.isPost()) {
            PostRequest postRequest = currentItem.getPostRequest();
            if (postRequest != null) {
                postRequest.setVideo(outputPath);
            }
            queueSubject.onNext(currentItem);

        } else {
            Message message = currentItem.getMessage();
            if (message != null) {
                message.setAttachmentUrl(outputPath);
            }
            EventBus.getDefault().post(new CompressMsgVideoCompleteEvent(currentItem.getMessage()));
        }

        this.removeHeadAndContinue();

    }

    /**
     * For a queued item that is not the head, removes the first item with a matching id and lowers
     * the pending upload count by one. If no item matches, nothing changes.
     */
    public final void cancelById(String id) {
        if (!queue.isEmpty()) {
            if (!id.equals(currentItem.getId())) {

                Iterator<CompressQue> queueItem = queue.iterator();
                while (queueItem.hasNext()) {
                    CompressQue item = queueItem.next();

                    if (id.equals(item.getId())) {
                        ChatUploadService.Companion.setPendingItemCount(ChatUploadService.Companion.getPendingItemCount() - 1);
                        queueItem.remove();
                        return;
                    }
                }

            } else {
                // For the head, onCanceled is called here only when the legacy task is running. A
                // MediaTranscoder job is only cancelled through its future.
                if (compressFuture != null) compressFuture.cancel(true);
                CompressTask ctask = this.compressTask;
                AsyncTask.Status status = ctask != null ? ctask.getStatus() : null;
                if (status == AsyncTask.Status.RUNNING) {
                    CompressTask runningTask = this.compressTask;
                    if (runningTask != null) {
                        // Calls both the task's own cancel and AsyncTask.cancel(true).
                        runningTask.cancel();
                    }

                    CompressTask cancelledTask = this.compressTask;
                    if (cancelledTask != null) {
                        cancelledTask.cancel(true);
                    }

                    this.onCanceled();
                }
            }
        }

    }

    public final void cancelConversation(String conversationId) {
        // The id is recorded first, so later enqueue calls for this conversation are discarded
        // even when the queue is empty now.
        conversationIds.add(conversationId);

        if (!queue.isEmpty()) {
            firstAttempt = true;
            secondAttempt = true;

            Message headMessage = currentItem.getMessage();
            // Stops the head's compression only when the head is a chat item in this conversation.
            // Post items are never affected.
            if (!currentItem.isPost() && conversationId.equals(headMessage != null ? headMessage.getConversationId() : null)) {

                if (compressFuture != null) compressFuture.cancel(true);
                CompressTask ctask = this.compressTask;
                if ((ctask != null ? ctask.getStatus() : null) == AsyncTask.Status.RUNNING) {
                    CompressTask runningTask = this.compressTask;
                    if (runningTask != null) {
                        runningTask.cancel(true);
                    }
                }
                ChatUploadService.Companion.setPendingItemCount(ChatUploadService.Companion.getPendingItemCount() - 1);
            }

            Message.Companion companion = Message.Companion;
            Iterator<CompressQue> queueItem = queue.iterator();
            // Removes every chat item of the conversation, the head included, and lowers the
            // pending count once for each one.
            while (queueItem.hasNext()) {
                CompressQue item = queueItem.next();
                if (!item.isPost()) {
                    Message message = item.getMessage();
                    if (conversationId.equals(message != null ? message.getConversationId() : null)) {
                        ChatUploadService.Companion.setPendingItemCount(ChatUploadService.Companion.getPendingItemCount() - 1);
                        queueItem.remove();
                    }
                }
            }

            // Clamps the shared pending count so the decrements above never leave it negative.
            if (ChatUploadService.Companion.getPendingItemCount() < 0) {
                ChatUploadService.Companion.setPendingItemCount(0);
            }
        }

    }

    /**
     * Removes every chat item without changing the pending upload count. A chat head whose
     * transcode is still running is left for its cancel callback to remove.
     */
    public final void cancelNonPost() {

        if (!queue.isEmpty()) {
            firstAttempt = true;
            secondAttempt = true;
            boolean awaitCancel = false;
            boolean legacyRunning = false;
            if (!currentItem.isPost()) {
                // A transcoder future that is not done will later deliver a cancel callback. That
                // callback removes the head, so the head is kept here in that case.
                awaitCancel = compressFuture != null && !compressFuture.isDone();
                if (compressFuture != null) compressFuture.cancel(true);
                if (compressTask != null) {
                    legacyRunning = compressTask.getStatus() == AsyncTask.Status.RUNNING;
                    compressTask.cancel(true);
                }
            }

            Iterator<CompressQue> queueItem = queue.iterator();
            while (queueItem.hasNext()) {
                CompressQue item = queueItem.next();
                // Post items always stay. The head stays only while its cancelled transcode is
                // expected to remove it.
                if (!item.isPost() && !(awaitCancel && item == currentItem)) {
                    queueItem.remove();
                }
            }

            // The legacy listener's onCancel only releases its retriever, so the queue is
            // restarted here when a running legacy head was removed and items remain.
            if (legacyRunning && !awaitCancel && !queue.isEmpty()) {
                scheduleNext();
            }

        }

    }

    /**
     * Stops the head's work when it is a post, then removes every post item, the head included.
     * Chat items stay and the pending count is not touched.
     */
    public final void cancelPost() {

        if (!queue.isEmpty()) {
            firstAttempt = true;
            secondAttempt = true;
            if (currentItem.isPost()) {
                if (compressFuture != null) compressFuture.cancel(true);
                if (compressTask != null) {
                    compressTask.cancel(true);
                }
            }

            Iterator<CompressQue> queueItem = queue.iterator();
            while (queueItem.hasNext()) {
                CompressQue item = queueItem.next();
                if (item.isPost()) {
                    queueItem.remove();
                }
            }

        }

    }

    /**
     * Runs processQueueHead 500 ms later on an Anko background thread, so compression never runs
     * on the caller's thread.
     */
    private final void scheduleNext() {

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AsyncKt.<TimerTask>doAsync(this, null, new Function1<AnkoAsyncContext<TimerTask>, Unit>() {
                    @Override
                    public Unit invoke(AnkoAsyncContext<TimerTask> receiver) {
                        processQueueHead();
                        return Unit.INSTANCE;
                    }
                });
            }
        }, 500L);
    }

    /**
     * Requires a non-empty queue, because getFirst throws on an empty one. Callers schedule this
     * only after checking the size.
     */
    private final void processQueueHead() {
        this.lastPercent = 0;
        this.currentItem = queue.getFirst();

        currentId = currentItem.isPost() ? currentItem.getId() : "";

        // Passed to VideoFormatStrategies.create together with the bitrate: 0 for posts, 1 for
        // chat.
        int userMode;
        if (currentItem.isPost()) {
            this.bitrate = this.largeBitrate;
            userMode = 0;
        } else {
            userMode = 1;
            this.bitrate = this.smallBitrate;
        }

        String filePath = this.currentItem.getFilePath();
        FileCacheUtils cacheFileManager = FileCacheUtils.INSTANCE;

        // files already inside the compress cache need no further compression
        if (filePath.contains(cacheFileManager.getCacheFolderPath(this.context, "compress"))) {
            // A post that needs no compression also completes queueSubject, so its subscribers get
            // no further items.
            if (currentItem.isPost()) {
                queueSubject.onNext(currentItem);
                queueSubject.onComplete();

            } else {
                Message message = currentItem.getMessage();
                if (message != null) {
                    message.setAttachmentUrl(filePath);
                }

                if (chatVisible) {
                    Message progressMessage = currentItem.getMessage();
                    if (progressMessage != null) {
                        // Jumps chat progress straight to 85, the share that compression takes in
                        // the upload progress.
                        progressMessage.setProgress(85);
                    }
                    EventBus.getDefault().post(new CompressionEvent(currentItem.getMessage(), CompressionEvent.Status.PROGRESS));
                }

                EventBus.getDefault().post(new CompressMsgVideoCompleteEvent(currentItem.getMessage()));
            }

            this.removeHeadAndContinue();

        } else {

            try {
                StringBuilder builder = new StringBuilder();

                // Appends ".mp4" after a name that generateFileName was already given ".mp4" for.
                this.outputPath = builder.append(cacheFileManager.getCacheFolderPath(this.context, "compress")).append(File.separator).append(FileCacheUtils.INSTANCE.generateFileName(".mp4")).append(".mp4").toString();
                File videoFile = new File(filePath);

                ParcelFileDescriptor pfd = this.context.getContentResolver().openFileDescriptor(Uri.fromFile(videoFile), "r");
                this.videoPfd = pfd;

                FileDescriptor videoFileDescriptor = pfd.getFileDescriptor();
                // On API 22 and below, the descriptor is closed and the legacy path-based
                // compressor is used instead of MediaTranscoder.
                if (Build.VERSION.SDK_INT <= 22) {
                    closeVideoPfd();

                    Context ctx = this.context;
                    String path = this.currentItem.getFilePath();

                    compressVideo(ctx, path, this.currentItem);

                } else {

                    // Returns at once. Results come back through the TranscodeListener callbacks
                    // above, which all lead to removeHeadAndContinue.
                    this.compressFuture = MediaTranscoder.getInstance().transcode(videoFileDescriptor, this.outputPath, VideoFormatStrategies.create(this.bitrate, userMode), this);

                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A source the resolver cannot open goes straight to failure, with no retry.
                onCompressionFailed(this.currentItem, "");
            }

        }
    }

    /**
     * Legacy path. It reads the first frame to find the video's orientation, then starts a
     * VideoCompress task into the compress folder. Any exception before the task starts, such as
     * an unreadable source or a missing frame, ends in onCompressionFailed.
     */
    private final void compressVideo(final Context context, final String path, final CompressQue que) {

        FileCacheUtils cacheFileManager = FileCacheUtils.INSTANCE;
        String cachePath = cacheFileManager.getCacheFolderPath(context, "compress");


        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            final boolean[] success = {true};

            this.progress = 0;
            retriever.setDataSource(path);
            Bitmap bmp = retriever.getFrameAtTime();

            int ph, pw;
            CompressQue current = this.currentItem;

            // Target size before orientation: 720 by 1280 for posts, 360 by 640 for chat.
            if (current.isPost()) {
                ph = 1280;
                pw = 720;
            } else {
                ph = 640;
                pw = 360;
            }

            int sourceWidth, sourceHeight;

            // Portrait keeps the width as the short side. Landscape swaps the two, so a 1920 by
            // 1080 post frame gives 1280 by 720. A square frame uses the short side for both.
            if (bmp.getWidth() < bmp.getHeight()) {
                sourceWidth = pw;
                sourceHeight = ph;
            } else {
                if (bmp.getHeight() < bmp.getWidth()) {
                    sourceWidth = ph;
                    sourceHeight = pw;
                } else {
                    sourceHeight = pw;
                    sourceWidth = pw;
                }
            }

            final String[] filePath = {""};
            // Clears the reference when the previous task was cancelled, before it is replaced
            // below.
            if (this.compressTask != null) {
                CompressTask task = this.compressTask;

                if (task.isCancelled()) {
                    this.compressTask = null;
                }
            }

            this.compressTask = VideoCompress.compressVideo(path, cachePath, sourceWidth, sourceHeight, this.bitrate, new CompressListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(String path) {

                    try {
                        filePath[0] = path;
                        File file = new File(filePath[0]);
                        // Size in kilobytes, so an output under 1024 bytes counts as 0 and is
                        // treated as a failure below.
                        long fileSize = file.length() / 1024;

                        // Reopening the output checks that it is a readable media file; any
                        // exception goes to onCompressionFailed.
                        retriever.setDataSource(filePath[0]);

                        File parentFile = new File(VideoCompressor.this.outputPath);
                        if (!parentFile.exists()) {
                            parentFile.createNewFile();
                        }

                        try {
                            FileCopier.copy(file, parentFile);
                        } catch (Exception copyError) {
                            success[0] = false;
                        }

                        String newFilePath = parentFile.getAbsolutePath();

                        // On success, the temporary output is deleted from the compress folder and
                        // the copy at outputPath is reported.
                        if (fileSize > 0L && success[0]) {
                            FileCacheUtils.INSTANCE.deleteFileInFolder(context, filePath[0], "compress");
                            onCompressionFinished(que, newFilePath);

                        } else {
                            onCompressionFailed(que, "");
                        }
                    } catch (Exception e) {
                        onCompressionFailed(que, "");
                    } finally {
                        try { retriever.release(); } catch (IOException ioe) { ioe.printStackTrace(); } // API 29+ declares IOException
                    }
                }

                @Override
                public void onFailure() {
                    try { retriever.release(); } catch (IOException ioe) { ioe.printStackTrace(); } // API 29+ declares IOException
                }

                @Override
                public void onCancel() {
                    try { retriever.release(); } catch (IOException ioe) { ioe.printStackTrace(); } // API 29+ declares IOException
                }

                @Override
                public void onProgress(double percent) {

                    // The percent here is already on a 0–100 scale, so it is only multiplied by
                    // 0.85: 58.8 gives 49.98, which rounds up to 50.
                    double progress = percent * 0.85;
                    int perc = (int) Math.ceil(progress);

                    if (progress < 100 && progress > VideoCompressor.this.progress) {

                        VideoCompressor.this.progress = perc;

                        if (que.isPost()) {

                            int progPercent = (int) (perc / 0.85);

                            if (Companion.isPostVisible() && (VideoCompressor.this.progress % 5 == 0)) {
                                EventBus.getDefault().post(new CompressionPostEvent(progPercent, CompressionPostEvent.Status.PROGRESS));

                            }
                        } else {

                            Message message = que.getMessage();
                            if (message != null) {
                                message.setProgress(perc);
                            }

                            if (Companion.isChatVisible() && (VideoCompressor.this.progress % 5 == 0)) {
                                EventBus.getDefault().post(new CompressionEvent(que.getMessage(), CompressionEvent.Status.PROGRESS));
                            }
                        }
                    }

                }
            });

        } catch (Exception e) {
            // URI errors fail quietly, anything else is logged
            if (!(e instanceof URISyntaxException)) {
                e.printStackTrace();
            }
            try { retriever.release(); } catch (IOException ioe) { ioe.printStackTrace(); } // API 29+ declares IOException
            // Fails without retry; the attempt flags are set back only if the source file still
            // exists.
            onCompressionFailed(que, "");
        }

    }

    /**
     * Mirrors onCompleted for the legacy path. Chat messages get localFilePath, while posts get
     * outputPath; both point to the same copied file.
     */
    private final void onCompressionFinished(CompressQue que, String localFilePath) {
        FileCacheUtils cacheFileManager = FileCacheUtils.INSTANCE;
        Context context = this.context;
        String sourcePath = que.getFilePath();
        cacheFileManager.deleteFileInFolder(context, sourcePath, "videos");

        this.firstAttempt = true;
        this.secondAttempt = true;

        if (que.isPost()) {
            PostRequest postRequest = que.getPostRequest();
            if (postRequest != null) {
                postRequest.setVideo(outputPath);
            }
            this.queueSubject.onNext(que);

        } else {
            Message message = que.getMessage();
            if (message != null) {
                message.setAttachmentUrl(localFilePath);
            }
            EventBus.getDefault().post(new CompressMsgVideoCompleteEvent(que.getMessage()));
        }

        this.removeHeadAndContinue();

    }

    /**
     * Posts get queueSubject.onNext as on success, but without a video path set. If the source
     * file is gone, nothing is reported and the attempt flags are left as they are.
     */
    private final void onCompressionFailed(CompressQue que, String localFilePath) {
        CompressTask task = this.compressTask;
        if (task != null) {
            task.cancel(true);
        }

        if ((new File(que.getFilePath())).exists()) {
            this.firstAttempt = true;
            this.secondAttempt = true;

            if (que.isPost()) {
                this.queueSubject.onNext(que);

            } else {
                if (chatVisible) {
                    Message message = que.getMessage();
                    if (message != null) {
                        message.setDeliveryStatus(3);
                    }
                    ModelCache.INSTANCE.saveMessage(message);

                    EventBus.getDefault().post(new CompressionEvent(message, CompressionEvent.Status.FAIL));

                    EventBus.getDefault().post(new CompressMsgVideoFailEvent(que.getMessage()));

                }
            }

        }

        this.removeHeadAndContinue();

    }

    /**
     * Synchronized with enqueue, so removing the head and the size check there cannot interleave.
     * It is a no-op on an empty queue and schedules the next item only when one remains.
     */
    private final synchronized void removeHeadAndContinue() {
        closeVideoPfd();
        if (!queue.isEmpty()) {
            queue.removeFirst();
        }

        if (!queue.isEmpty()) {
            scheduleNext();
        }

    }

    /**
     * Sets the field to null after closing, so a repeated call does nothing.
     */
    private void closeVideoPfd() {
        if (videoPfd != null) {
            try {
                videoPfd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            videoPfd = null;
        }
    }

    public final List<String> getConversationIds() {
        return conversationIds;
    }

    /**
     * Sets both the local and server creation dates on every queued item whose message has the
     * given local id. Items without a message are skipped.
     */
    public final void updateDates(String localId, String newDate) {
        int i = 0;
        Iterator<CompressQue> items = queue.iterator();

        while (items.hasNext()) {
            int index = i++;
            CompressQue item = items.next();

            Message message = item.getMessage();
            if (localId.equals(message != null ? message.getLocalId() : null)) {
                Message localMessage = item.getMessage();
                if (localMessage != null) {
                    localMessage.setLocalCreatedAt(newDate);
                }
                Message createdMessage = item.getMessage();
                if (createdMessage != null) {
                    createdMessage.setCreatedAt(newDate);
                }

                // Puts the same object back, since the message was changed in place.
                queue.set(index, item);
            }
        }
    }

    /**
     * Stores the context for later file and resolver access, so the most recent caller's context
     * is used for all items.
     */
    public final synchronized void enqueue(Context context, final CompressQue item) {
        this.context = context;

        Message message = item.getMessage();

        // posts jump right behind the item currently being processed
        if (!queue.isEmpty() && item.isPost() && !this.conversationIds.contains(message != null ? message.getConversationId() : null)) {

            // A post added to a non-empty queue goes to index 1, right behind the item in
            // progress, ahead of waiting chat items.
            queue.add(1, item);
        } else if (!this.conversationIds.contains(message != null ? message.getConversationId() : null)) {
            VideoCompressor.queue.add(item);
        }

        // An item for a cancelled conversation is dropped. It lowers the pending count and deletes
        // the cached message when it has a non-empty id.
        if (this.conversationIds.contains(message != null ? message.getConversationId() : null)) {
            ChatUploadService.Companion.setPendingItemCount(ChatUploadService.Companion.getPendingItemCount() - 1);
            String messageId = message != null ? message.get_id() : null;

            String id;
            if (messageId != null) {
                id = messageId;
            } else {

                id = "";
            }

            if (id.length() > 0) {

                ModelCache.INSTANCE.deleteMessage(id);
            }
        }

        if (ChatUploadService.Companion.getPendingItemCount() < 0) {
            ChatUploadService.Companion.setPendingItemCount(0);
        }

        // Starts processing only when this item is the only one queued; otherwise
        // removeHeadAndContinue reaches it later.
        if (VideoCompressor.queue.size() == 1) {

            this.scheduleNext();
        }

    }

    /**
     * Empties the shared queue and points the callbacks at the given item without starting any
     * compression.
     */
    public final void setCurrent(final CompressQue item) {
        queue.clear();
        this.currentItem = item;
    }

    /**
     * Replaces the subject, so later results go only to the new subscribers.
     */
    public final void setQueueSubject(BehaviorSubject<CompressQue> subject) {
        this.queueSubject = subject;
    }

    public final void setFailureSubject(BehaviorSubject<String> subject) {
        this.failureSubject = subject;
    }
}
