package com.ixmevo.eyesup.utils.compress;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;

import media.format.TranscodeEngine;
import media.strategy.MediaFormatStrategy;

/**
 * Blocking video compression for VideoCompress's task: re-encodes a file as AVC that fits in
 * maxWidth x maxHeight (either way round) at the given bitrate, copying the audio, through
 * media.format.TranscodeEngine. One conversion at a time; cancel() interrupts it.
 */
public class VideoTranscoder {
    private static volatile VideoTranscoder instance;
    /** The file the last successful conversion wrote. */
    public static File outputFile;
    private volatile Thread worker;

    public interface ProgressListener {
        /** percent runs from 0 to 100. */
        void onProgress(float percent);
    }

    private VideoTranscoder() {
    }

    public static VideoTranscoder getInstance() {
        if (instance == null) {
            synchronized (VideoTranscoder.class) {
                if (instance == null) {
                    instance = new VideoTranscoder();
                }
            }
        }
        return instance;
    }

    /**
     * Writes VIDEO_<time>.mp4 into destDir; true when it was written, with outputFile set to it.
     */
    public synchronized boolean convertVideo(String sourcePath, File destDir, final int maxWidth, final int maxHeight, final int bitrate, final ProgressListener listener) {
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File output = new File(destDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        worker = Thread.currentThread();
        FileInputStream input = null;
        try {
            input = new FileInputStream(sourcePath);
            TranscodeEngine engine = new TranscodeEngine(null);
            if (listener != null) {
                engine.setProgressListener(new TranscodeEngine.ProgressListener() {
                    @Override
                    public void onProgress(double progress) {
                        listener.onProgress((float) (progress * 100));
                    }
                });
            }
            engine.setDataSource(input.getFD());
            engine.transcodeTo(output.getPath(), fitting(maxWidth, maxHeight, bitrate));
            outputFile = output;
            return true;
        } catch (Exception e) {
            output.delete();
            return false;
        } finally {
            worker = null;
            // Clears an interrupt from cancel() that came after the work ended.
            Thread.interrupted();
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void cancel() {
        Thread running = worker;
        if (running != null) {
            running.interrupt();
        }
    }

    private static MediaFormatStrategy fitting(final int maxWidth, final int maxHeight, final int bitrate) {
        return new MediaFormatStrategy() {
            @Override
            public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
                int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                // The box is taken the same way round as the coded frame.
                int boxLong = Math.max(maxWidth, maxHeight);
                int boxShort = Math.min(maxWidth, maxHeight);
                int frameLong = Math.max(width, height);
                int frameShort = Math.min(width, height);
                double scale = Math.min(1.0, Math.min((double) boxLong / frameLong, (double) boxShort / frameShort));
                int outWidth = ((int) (width * scale)) & ~1;
                int outHeight = ((int) (height * scale)) & ~1;
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", outWidth, outHeight);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                return format;
            }

            @Override
            public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
                return null;
            }
        };
    }
}
