/*
 * Runs transcode jobs on one background worker and reports their outcome to a listener on the
 * caller's looper. getInstance lazily creates one shared instance with double-checked locking.
 * transcode submits a Callable that builds a TranscodeEngine, relays its progress through a
 * Handler, and transcodes the input descriptor to the output path. It then posts onCompleted,
 * onError or onCanceled and rethrows any exception, so the returned Future carries the failure.
 */
package media.transcode;

import android.os.Handler;
import android.os.Looper;

import media.format.TranscodeEngine;
import media.strategy.MediaFormatStrategy;

import java.io.FileDescriptor;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class MediaTranscoder {
    /**
     * Volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MediaTranscoder instance;
    /**
     * With zero core threads, a maximum of one and an unbounded queue, jobs run one at a time in
     * submission order on a single thread that exits after 60 idle seconds.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "MediaTranscoder-Worker");
        }
    });

    public interface TranscodeListener {
        void onCanceled();

        void onCompleted();

        void onError(Exception exception);

        void onProgress(double progress);

        void onStarted();
    }

    private MediaTranscoder() {
    }

    public static MediaTranscoder getInstance() {
        if (instance == null) {
            synchronized (MediaTranscoder.class) {
                if (instance == null) {
                    instance = new MediaTranscoder();
                }
            }
        }
        return instance;
    }

    public Future<Void> transcode(FileDescriptor inFileDescriptor, String outPath, MediaFormatStrategy formatStrategy, TranscodeListener listener) {
        // Threads without a looper get null here, so their callbacks go to the main thread
        // instead.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        // Callbacks are delivered on the calling thread's looper
        final Handler handler = new Handler(looper);
        final String outputPath = outPath;
        final MediaFormatStrategy mediaFormatStrategy = formatStrategy;
        final FileDescriptor fileDescriptor = inFileDescriptor;
        final TranscodeListener transcodeListener = listener;
        // Filled only after submit returns, so the result callback can check whether the job was
        // cancelled.
        final AtomicReference<Future<Void>> futureReference = new AtomicReference();
        Future<Void> createFuture = this.executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                Exception exception;
                try {
                    // The engine also receives the listener itself, apart from the progress relay
                    // set below.
                    TranscodeEngine engine = new TranscodeEngine(transcodeListener);
                    engine.setProgressListener(new TranscodeEngine.ProgressListener() {
                        @Override
                        public void onProgress(final double progress) {
                            // Progress is posted rather than called directly, so the listener
                            // never runs on the worker thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    transcodeListener.onProgress(progress);
                                }
                            });
                        }
                    });
                    engine.setDataSource(fileDescriptor);
                    engine.transcodeTo(outputPath, mediaFormatStrategy);
                    exception = null;
                } catch (Exception e) {
                    exception = e;
                }
                final Exception caughtException = exception;
                // The outcome is posted even on failure, so the listener hears exactly one of
                // completed, error or canceled from this job.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (caughtException == null) {
                            transcodeListener.onCompleted();
                            return;
                        }
                        Future<Void> future = (Future) futureReference.get();
                        // An exception counts as cancellation only if the Future reports
                        // cancelled; if futureReference is still empty when this runs, it is
                        // reported through onError.
                        if (future == null || !future.isCancelled()) {
                            transcodeListener.onError(caughtException);
                        } else {
                            transcodeListener.onCanceled();
                        }
                    }
                });
                if (exception == null) {
                    return null;
                }
                // Rethrowing makes Future.get throw an ExecutionException wrapping this exception,
                // unless the Future was cancelled.
                throw exception;
            }
        });
        // Set after submit so the posted callback can find the Future; the slot may still be empty
        // if the job finishes very quickly.
        futureReference.set(createFuture);
        return createFuture;
    }
}
