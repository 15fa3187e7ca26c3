/*
 * Records microphone audio to an AAC .m4a file through one MediaRecorder, moving it through the
 * RecordingState cycle RELEASED, INITIALIZED, PREPARED, RECORDING and back to RELEASED.
 * startThread ends any earlier session, then configures and starts the recorder on a new thread.
 * stopAndGetPath waits for that thread, stops the recorder and returns the file path only when a
 * usable file was written. Each step checks the state first, so a step called out of order does
 * nothing, and exceptions are printed rather than thrown. release frees the recorder and comes
 * last.
 */
package com.ixmevo.eyesup.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.text.TextUtils;

import java.io.File;

public final class AudioRecorder {

    public static final Companion Companion = new Companion();
    /**
     * The one MediaRecorder is reused across sessions, because reset() in stopRecording returns it
     * to idle so configure can set it up again.
     */
    private volatile MediaRecorder recorder;
    /**
     * Each configure call replaces this with the path of a new file.
     */
    private volatile String outputPath;
    private long recordStartTime;
    private Thread recordingThread;
    private final Context context;
    /**
     * The starting state, which here means the recorder is idle and ready for configure rather
     * than freed.
     */
    private RecordingState state = RecordingState.RELEASED;
    private static final String TAG = "AudioRecorder";

    public AudioRecorder(Context context) {
        this.context = context;
        this.recorder = new MediaRecorder();
    }

    /**
     * These static wrappers let the anonymous thread in startThread reach the private lifecycle
     * methods.
     */
    public static final void stopInBackground(AudioRecorder audioRecorder) {
        audioRecorder.stopRecording();
    }

    public static final void configureInBackground(AudioRecorder audioRecorder) {
        audioRecorder.configure();
    }

    public static final void startInBackground(AudioRecorder audioRecorder) {
        audioRecorder.startRecording();
    }

    private final void configure() {
        try {

        // Only an idle recorder is set up, so a second configure during a session keeps the
        // current file and settings.
        if (this.state == RecordingState.RELEASED) {
            this.outputPath = FileCacheUtils
                    .INSTANCE
                    .createMediaFile(this.context, ".m4a", "recordings", true).getPath();

                this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                this.recorder.setOutputFile(this.outputPath);
                // Caps each recording at 60000 ms, which is one minute.
                this.recorder.setMaxDuration(60000);
                this.state = RecordingState.INITIALIZED;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private final void startRecording() {
        try{

            // If prepare() throws, the state stays INITIALIZED and the start block below is
            // skipped.
            if (this.state == RecordingState.INITIALIZED) {
                this.recorder.prepare();
                this.state = RecordingState.PREPARED;
            }

            if (this.state == RecordingState.PREPARED) {
                this.recorder.start();
                this.state = RecordingState.RECORDING;
                // Taken after start(), so the one-second check in stopRecording measures from when
                // recording began.
                this.recordStartTime = System.currentTimeMillis();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private final void stopRecording() {
        try {
            long recordDuration = System.currentTimeMillis() - this.recordStartTime;
            // Recordings shorter than a second are only reset, not stopped
            if (this.state == RecordingState.RECORDING && recordDuration > 1000) {
                this.recorder.stop();
            }
            // reset() runs in every state, so a recorder that was never started, or that only made
            // a short clip, still returns to idle.
            this.recorder.reset();
            this.state = RecordingState.RELEASED;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public final AudioRecorder.RecordingState getState() {
        return this.state;
    }

    public final void startThread() {
        this.recordingThread = (Thread)(new Thread() {
            @Override
            public void run() {
                AudioRecorder.stopInBackground(AudioRecorder.this);
                AudioRecorder.configureInBackground(AudioRecorder.this);
                AudioRecorder.startInBackground(AudioRecorder.this);
            }

        });
        Thread thread = this.recordingThread;
        thread.start();
    }

    public final String stopAndGetPath() {
         String result = null;
        try {
            // The start thread is waited for, so it cannot configure and start the recorder after
            // the stop below.
            if (this.recordingThread != null) this.recordingThread.join();
            // A second call finds RELEASED and returns null.
            if (this.state != AudioRecorder.RecordingState.RELEASED) {
                if (this.recordingThread != null) {
                    Thread thread = this.recordingThread;
                    this.recordingThread = (Thread) null;
                    thread.interrupt();
                }

                this.stopRecording();
                if (!TextUtils.isEmpty((CharSequence) outputPath)) {
                    String path = outputPath;
                    File file = new File(path);
                    if (file.exists()) {
                        // If stopRecording threw before resetting, the state is unchanged and the
                        // file is deleted, as is a file of 100 bytes or less.
                        if (this.state == AudioRecorder.RecordingState.RELEASED && file.length() > 100) {
                             result = outputPath;
                        } else {
                            file.delete();
                        }
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The null check makes a second call do nothing.
     */
    public final void release() {
        if (this.recorder != null) {
            MediaRecorder current = this.recorder;
            current.release();
            this.recorder = (MediaRecorder) null;
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static enum RecordingState {
        INITIALIZED,
        PREPARED,
        RECORDING,
        RELEASED;

        private RecordingState() {
        }

    }

}
