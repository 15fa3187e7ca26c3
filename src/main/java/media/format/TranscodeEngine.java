/*
 * Transcodes one source into an MP4 on the calling thread. transcodeTo takes the first video and
 * the first audio track and asks the strategy for their output formats. Each track is wrapped in a
 * Track that either copies samples or runs a decoder into an encoder, and all tracks share one
 * QueuedMuxer. The loop feeds one extractor sample to the track that owns it, then drains every
 * track until nothing moves, reports progress from the slowest track, and sleeps when a pass did
 * nothing. setDataSource must be called before transcodeTo.
 */
package media.format;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.view.Surface;

import media.codec.CodecBuffers;
import media.strategy.MediaFormatStrategy;
import media.transcode.MediaTranscoder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Transcodes one file on the calling thread: MediaExtractor reads the source, each track is
 * re-encoded with MediaCodec (or copied when the strategy returns null for it) and MediaMuxer
 * writes an MP4. Video is decoded straight into the encoder's input surface. Interrupting the
 * thread stops the work with an InterruptedException.
 */
public class TranscodeEngine {
    /**
     * Pause taken only when a whole loop pass fed and drained nothing, so the loop does not spin
     * while codecs work in the background.
     */
    private static final long POLL_SLEEP_MS = 10;
    /**
     * Smallest rise in progress that triggers a new report; 0.005 allows about 200 reports plus
     * the final 1.0.
     */
    private static final double PROGRESS_STEP = 0.005;

    /**
     * Called on the transcoding thread with values from 0 to 1, and only when the chosen tracks
     * declare a duration.
     */
    public interface ProgressListener {
        void onProgress(double progress);
    }

    /** The listener of the transcode this engine runs; the outcome is reported by the caller. */
    private final MediaTranscoder.TranscodeListener transcodeListener;
    /**
     * May stay null; progress is then neither computed nor reported.
     */
    private ProgressListener progressListener;
    /**
     * Read by both the extractor and the metadata retriever; transcodeTo throws
     * IllegalStateException while it is null.
     */
    private FileDescriptor inputFileDescriptor;

    public TranscodeEngine(MediaTranscoder.TranscodeListener transcodeListener) {
        this.transcodeListener = transcodeListener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setDataSource(FileDescriptor fileDescriptor) {
        this.inputFileDescriptor = fileDescriptor;
    }

    /**
     * Blocks until every track is done. It throws MediaFormatException when the strategy passes
     * both tracks through, or when the file has neither a video nor an audio track, since both
     * outputs are then null. The finally block releases tracks, extractor and muxer on every exit
     * path, including interruption.
     */
    public void transcodeTo(String outputPath, MediaFormatStrategy formatStrategy) throws IOException, InterruptedException {
        if (inputFileDescriptor == null) {
            throw new IllegalStateException("Data source is not set.");
        }
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        List<Track> tracks = new ArrayList<>();
        boolean muxerStarted = false;
        try {
            extractor.setDataSource(inputFileDescriptor);
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(inputFileDescriptor);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (rotation != null) {
                    // The orientation hint must be set before the muxer starts; QueuedMuxer starts
                    // it only later, once every track's format is known. A rotation string that
                    // does not parse throws NumberFormatException, which the catch below ignores.
                    muxer.setOrientationHint(Integer.parseInt(rotation));
                }
            } catch (RuntimeException ignored) {
                // No rotation known: the output keeps the coded orientation.
            } finally {
                retriever.release();
            }

            // Longest declared duration among the chosen tracks; it stays 0 when none declares
            // one, and progress is then skipped.
            long durationUs = 0;
            MediaFormat videoInput = null;
            MediaFormat audioInput = null;
            int videoIndex = -1;
            int audioIndex = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                // Only the first track of each kind is taken; later video or audio tracks hit the
                // continue below, so their durations are ignored too.
                if (videoIndex < 0 && mime.startsWith("video/")) {
                    videoIndex = i;
                    videoInput = format;
                } else if (audioIndex < 0 && mime.startsWith("audio/")) {
                    audioIndex = i;
                    audioInput = format;
                } else {
                    continue;
                }
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                }
            }
            MediaFormat videoOutput = videoInput == null ? null : formatStrategy.createVideoOutputFormat(videoInput);
            MediaFormat audioOutput = audioInput == null ? null : formatStrategy.createAudioOutputFormat(audioInput);
            // A track is copied when its output format is null, so both null would mean copying
            // the whole file.
            if (videoOutput == null && audioOutput == null) {
                throw new MediaFormatException("MediaFormatStrategy returned pass-through for both video and audio. No transcoding is necessary.");
            }

            QueuedMuxer queuedMuxer = new QueuedMuxer(muxer);
            if (videoInput != null) {
                // Selecting the track makes the extractor return its samples; unselected tracks
                // never reach the loop below.
                extractor.selectTrack(videoIndex);
                // A CopyTrack registers its format with the muxer in its constructor; codec tracks
                // register only when their encoder reports its output format.
                tracks.add(videoOutput == null
                        ? new CopyTrack(videoIndex, videoInput, queuedMuxer)
                        : new VideoTrack(videoIndex, videoInput, videoOutput, queuedMuxer));
            }
            if (audioInput != null) {
                extractor.selectTrack(audioIndex);
                tracks.add(audioOutput == null
                        ? new CopyTrack(audioIndex, audioInput, queuedMuxer)
                        : new AudioTrack(audioIndex, audioInput, audioOutput, queuedMuxer));
            }
            // Called after all tracks exist, because expected stays 0 until then and no early
            // addFormat can start the muxer. Example: encoded video plus copied audio, where the
            // audio format arrives first, 1 < 2, so the muxer waits for the video encoder's
            // format.
            queuedMuxer.expectTracks(tracks.size());

            // Starting at -1 means the first computed value, even 0, differs by at least the step
            // and is reported.
            double lastProgress = -1;
            boolean inputEnded = false;
            while (!allDone(tracks)) {
                // Thread.interrupted clears the flag as it reads it; the finally block still
                // releases everything.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }
                boolean busy = false;
                if (!inputEnded) {
                    int trackIndex = extractor.getSampleTrackIndex();
                    // A negative index means the extractor has no samples left, so each track is
                    // told once and the flag stops further reads.
                    if (trackIndex < 0) {
                        inputEnded = true;
                        for (Track track : tracks) {
                            track.endOfInput();
                        }
                        busy = true;
                    } else {
                        Track owner = findTrack(tracks, trackIndex);
                        if (owner == null) {
                            extractor.advance();
                            busy = true;
                        } else if (owner.feed(extractor)) {
                            extractor.advance();
                            busy = true;
                        }
                    }
                }
                for (Track track : tracks) {
                    // Each track is drained until it reports nothing moved; a CopyTrack always
                    // returns false at once.
                    while (track.drain()) {
                        busy = true;
                    }
                }
                if (durationUs > 0 && progressListener != null) {
                    // Progress follows the slowest track, and a done track counts as the full
                    // duration. Example: duration 10,000,000 µs, video written up to 4,000,000 µs,
                    // audio done gives 0.4.
                    long writtenUs = Long.MAX_VALUE;
                    for (Track track : tracks) {
                        writtenUs = Math.min(writtenUs, track.isDone() ? durationUs : track.writtenUs);
                    }
                    double progress = Math.min(1.0, (double) writtenUs / durationUs);
                    // Example: after reporting 0.400, a value of 0.403 is held back and 0.406 is
                    // reported; reaching 1.0 is always reported once, however small the step.
                    if (progress - lastProgress >= PROGRESS_STEP || (progress >= 1.0 && lastProgress < 1.0)) {
                        lastProgress = progress;
                        progressListener.onProgress(progress);
                    }
                }
                if (!busy) {
                    Thread.sleep(POLL_SLEEP_MS);
                }
            }
            // The muxer may never have started if a track never reported a format; MediaMuxer.stop
            // throws on a muxer that was never started.
            muxerStarted = queuedMuxer.started;
            if (muxerStarted) {
                muxer.stop();
            }
        } finally {
            // tracks holds only fully built tracks; a track constructor that fails releases its
            // own codecs before rethrowing.
            for (Track track : tracks) {
                track.release();
            }
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                    // release after a failed start throws on some versions.
                }
            }
        }
    }

    private static boolean allDone(List<Track> tracks) {
        for (Track track : tracks) {
            if (!track.isDone()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear search over at most two tracks; null means the sample belongs to no track in use.
     */
    private static Track findTrack(List<Track> tracks, int trackIndex) {
        for (Track track : tracks) {
            if (track.trackIndex == trackIndex) {
                return track;
            }
        }
        return null;
    }

    /**
     * Holds samples back until every track's output format is known, then adds the tracks and
     * starts the muxer.
     */
    private static class QueuedMuxer {
        /**
         * Owned by transcodeTo, which stops and releases it; this class only adds tracks, starts
         * the muxer and writes.
         */
        private final MediaMuxer muxer;
        /**
         * Formats in the order addFormat received them; a format's position is the slot returned
         * to its track.
         */
        private final List<MediaFormat> formats = new ArrayList<>();
        /**
         * Maps each slot to the muxer's track index, which stays -1 until the muxer starts.
         */
        private final List<Integer> slots = new ArrayList<>();
        /**
         * Each entry is slot, heap copy of the data and a BufferInfo with offset 0, kept in write
         * order.
         */
        private final List<Object[]> pending = new ArrayList<>();
        /**
         * Stays 0 until expectTracks, which keeps startIfReady from starting with only some
         * formats known.
         */
        private int expected;
        /**
         * Read by transcodeTo to decide whether the muxer must be stopped.
         */
        boolean started;

        QueuedMuxer(MediaMuxer muxer) {
            this.muxer = muxer;
        }

        void expectTracks(int count) {
            expected = count;
            startIfReady();
        }

        /** Returns the slot the track writes with. */
        int addFormat(MediaFormat format) {
            formats.add(format);
            slots.add(-1);
            startIfReady();
            return formats.size() - 1;
        }

        private void startIfReady() {
            if (started || expected == 0 || formats.size() < expected) {
                return;
            }
            for (int i = 0; i < formats.size(); i++) {
                // Muxer tracks are added in the order formats arrived, not in the source's track
                // order.
                slots.set(i, muxer.addTrack(formats.get(i)));
            }
            muxer.start();
            started = true;
            // Held samples are written in the order they were queued, across all tracks.
            for (Object[] sample : pending) {
                MediaCodec.BufferInfo info = (MediaCodec.BufferInfo) sample[2];
                muxer.writeSampleData(slots.get((Integer) sample[0]), (ByteBuffer) sample[1], info);
            }
            pending.clear();
        }

        /**
         * Once started, samples go straight through. Before that, only the valid region offset to
         * offset+size is copied, because the caller's buffer is reused after this returns; this
         * moves the caller buffer's position and limit.
         */
        void write(int slot, ByteBuffer data, MediaCodec.BufferInfo info) {
            if (started) {
                muxer.writeSampleData(slots.get(slot), data, info);
                return;
            }
            ByteBuffer copy = ByteBuffer.allocate(info.size).order(data.order());
            data.limit(info.offset + info.size);
            data.position(info.offset);
            copy.put(data);
            copy.flip();
            MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
            pending.add(new Object[]{slot, copy, copyInfo});
        }
    }

    private abstract static class Track {
        /**
         * The extractor's track index, matched against getSampleTrackIndex.
         */
        final int trackIndex;
        final QueuedMuxer muxer;
        /**
         * Presentation time of the last sample written to the muxer, used only for progress.
         */
        long writtenUs;
        boolean done;

        Track(int trackIndex, QueuedMuxer muxer) {
            this.trackIndex = trackIndex;
            this.muxer = muxer;
        }

        /** Takes the extractor's current sample; false when there is no room for it yet. */
        abstract boolean feed(MediaExtractor extractor);

        /**
         * Called once, when the extractor has no samples left.
         */
        abstract void endOfInput();

        /** One step of moving output along; false when nothing moved. */
        abstract boolean drain();

        boolean isDone() {
            return done;
        }

        /**
         * Nothing to free by default; codec tracks override this.
         */
        void release() {
        }
    }

    /** Copies the encoded samples of a track into the output as they are. */
    private static class CopyTrack extends Track {
        private final int slot;
        /**
         * Reused for every sample; sized from the track's maximum input size, or 1 MiB when the
         * format does not declare one.
         */
        private final ByteBuffer buffer;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        CopyTrack(int trackIndex, MediaFormat format, QueuedMuxer muxer) {
            super(trackIndex, muxer);
            int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1024 * 1024;
            buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
            slot = muxer.addFormat(format);
        }

        @Override
        boolean feed(MediaExtractor extractor) {
            // Resets position and limit so the sample is read from offset 0 with the full
            // capacity.
            buffer.clear();
            int size = extractor.readSampleData(buffer, 0);
            boolean sync = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
            // The extractor's sync flag becomes the key-frame flag, so the muxer marks sync
            // samples.
            info.set(0, size, extractor.getSampleTime(), sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            if (size > 0) {
                muxer.write(slot, buffer, info);
                writtenUs = info.presentationTimeUs;
            }
            // Copying never waits for a buffer, so the extractor always advances past the sample.
            return true;
        }

        @Override
        void endOfInput() {
            // Done at once, since nothing is held back in a copy track.
            done = true;
        }

        @Override
        boolean drain() {
            return false;
        }
    }

    /** A decoder feeding an encoder, whose output goes to the muxer. */
    private abstract static class CodecTrack extends Track {
        MediaCodec decoder;
        MediaCodec encoder;
        CodecBuffers decoderBuffers;
        CodecBuffers encoderBuffers;
        final MediaCodec.BufferInfo decoderInfo = new MediaCodec.BufferInfo();
        final MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
        /**
         * True once the end-of-stream buffer has been queued into the decoder.
         */
        boolean decoderInputEnded;
        /**
         * Set by endOfInput; drainEndOfInput turns it into an end-of-stream buffer.
         */
        boolean pendingEndOfInput;
        /**
         * Stays -1 until the encoder reports its output format; output buffers only come after
         * that report.
         */
        int slot = -1;

        CodecTrack(int trackIndex, QueuedMuxer muxer) {
            super(trackIndex, muxer);
        }

        @Override
        boolean feed(MediaExtractor extractor) {
            // A timeout of 0 never blocks; false makes the loop retry the same sample later.
            int index = decoder.dequeueInputBuffer(0);
            if (index < 0) {
                return false;
            }
            ByteBuffer input = decoderBuffers.getInputBuffer(index);
            input.clear();
            int size = extractor.readSampleData(input, 0);
            boolean sync = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
            // A negative size, meaning no sample, becomes an empty buffer instead of an invalid
            // length.
            decoder.queueInputBuffer(index, 0, Math.max(size, 0), extractor.getSampleTime(), sync ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            return true;
        }

        @Override
        void endOfInput() {
            // The end of stream cannot be queued here because no input buffer may be free; drain
            // retries it.
            pendingEndOfInput = true;
        }

        /** Queues the end of stream into the decoder once it has an input buffer free. */
        boolean drainEndOfInput() {
            // Runs at most once per track.
            if (!pendingEndOfInput || decoderInputEnded) {
                return false;
            }
            int index = decoder.dequeueInputBuffer(0);
            if (index < 0) {
                return false;
            }
            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            decoderInputEnded = true;
            return true;
        }

        abstract void validate(MediaFormat outputFormat);

        /**
         * Handles one encoder output event per call and returns true when something was handled.
         */
        boolean drainEncoder() {
            if (done) {
                return false;
            }
            int index = encoder.dequeueOutputBuffer(encoderInfo, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = encoder.getOutputFormat();
                // The format is checked before it reaches the muxer, so a rejected format never
                // becomes a muxer track.
                validate(format);
                slot = muxer.addFormat(format);
                return true;
            }
            if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Output buffer arrays must be fetched again after this event before indexes are
                // used.
                encoderBuffers = new CodecBuffers(encoder);
                return true;
            }
            if (index < 0) {
                return false;
            }
            if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                done = true;
                // Size 0 keeps the end-of-stream buffer out of the muxer while it is still
                // released below.
                encoderInfo.size = 0;
            }
            // Codec config data already went to the muxer inside the output format.
            if ((encoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && encoderInfo.size > 0) {
                muxer.write(slot, encoderBuffers.getOutputBuffer(index), encoderInfo);
                writtenUs = encoderInfo.presentationTimeUs;
            }
            // Every dequeued buffer goes back to the encoder, whether or not it was written.
            encoder.releaseOutputBuffer(index, false);
            return true;
        }

        @Override
        void release() {
            if (decoder != null) {
                try {
                    // stop may throw on a codec that failed or never started; release runs anyway,
                    // and nulling makes a second call do nothing.
                    decoder.stop();
                } catch (RuntimeException ignored) {
                }
                decoder.release();
                decoder = null;
            }
            if (encoder != null) {
                try {
                    encoder.stop();
                } catch (RuntimeException ignored) {
                }
                encoder.release();
                encoder = null;
            }
        }
    }

    /** Decodes into the encoder's input surface, so frames never pass through this code. */
    private static class VideoTrack extends CodecTrack {
        /**
         * Created by the encoder and rendered into by the decoder; released after both codecs.
         */
        private Surface inputSurface;

        VideoTrack(int trackIndex, MediaFormat inputFormat, MediaFormat outputFormat, QueuedMuxer muxer) throws IOException {
            super(trackIndex, muxer);
            try {
                encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
                encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // The input surface must be created between configure and start, and before the
                // decoder, whose configure needs it.
                inputSurface = encoder.createInputSurface();
                encoder.start();
                encoderBuffers = new CodecBuffers(encoder);
                decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
                decoder.configure(inputFormat, inputSurface, null, 0);
                decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                decoder.start();
                decoderBuffers = new CodecBuffers(decoder);
            } catch (IOException | RuntimeException e) {
                // The track is not in transcodeTo's list yet, so it frees what it created itself
                // before rethrowing.
                release();
                throw e;
            }
        }

        @Override
        void validate(MediaFormat outputFormat) {
            FormatValidator.validateVideoFormat(outputFormat);
        }

        /**
         * Drains the encoder first, then queues a pending end of stream, then handles one decoder
         * output buffer.
         */
        @Override
        boolean drain() {
            boolean moved = drainEncoder();
            if (drainEndOfInput()) {
                moved = true;
            }
            int index = decoder.dequeueOutputBuffer(decoderInfo, 0);
            if (index >= 0) {
                boolean end = (decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Rendering passes the frame with its timestamp to the encoder's surface.
                decoder.releaseOutputBuffer(index, decoderInfo.size > 0);
                if (end) {
                    // The decoder's end of stream becomes the encoder's surface end of stream; the
                    // encoder then emits its own end-of-stream buffer, which sets done.
                    encoder.signalEndOfInputStream();
                }
                moved = true;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                moved = true;
            }
            return moved;
        }

        @Override
        void release() {
            super.release();
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        }
    }

    /** Decodes to PCM, remixes the channels when the counts differ, and encodes again. */
    private static class AudioTrack extends CodecTrack {
        /**
         * Channel count the encoder expects.
         */
        private final int outputChannels;
        /**
         * Taken from the input and used to turn consumed frames into time; the constructor rejects
         * a different output rate.
         */
        private final int sampleRate;
        /**
         * Channel count of the decoded PCM, needed to turn consumed samples into frames.
         */
        private int inputChannels;
        private ShortBufferMixer mixer;
        /**
         * Index of a decoder output buffer whose samples are only partly handed to the encoder; -1
         * when none is held.
         */
        private int pendingIndex = -1;
        private ShortBuffer pendingSamples;
        /**
         * Timestamp for the next chunk of the held buffer, moved forward by the frames already
         * taken.
         */
        private long pendingTimeUs;
        /**
         * Once the encoder got its end of stream, no more decoder output is read.
         */
        private boolean encoderInputEnded;

        AudioTrack(int trackIndex, MediaFormat inputFormat, MediaFormat outputFormat, QueuedMuxer muxer) throws IOException {
            super(trackIndex, muxer);
            outputChannels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // Only equal rates are accepted; an output format without a rate passes.
            if (outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) && outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) != sampleRate) {
                throw new MediaFormatException("Audio sample rate conversion is not supported");
            }
            // Checked before any codec exists, so an unsupported channel count throws with nothing
            // to release.
            setChannels(inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            try {
                encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
                encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
                encoderBuffers = new CodecBuffers(encoder);
                decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
                decoder.configure(inputFormat, null, null, 0);
                decoder.start();
                decoderBuffers = new CodecBuffers(decoder);
            } catch (IOException | RuntimeException e) {
                release();
                throw e;
            }
        }

        /**
         * Only same-count, stereo-to-mono and mono-to-stereo are supported; any other pair throws.
         * Called again when the decoder reports its output format, whose count may differ from the
         * container's.
         */
        private void setChannels(int channels) {
            if (channels == outputChannels) {
                mixer = ShortBufferMixer.PASS_THROUGH;
            } else if (channels == 2 && outputChannels == 1) {
                mixer = ShortBufferMixer.MIX_SAMPLES;
            } else if (channels == 1 && outputChannels == 2) {
                mixer = ShortBufferMixer.MONO_TO_STEREO;
            } else {
                throw new MediaFormatException("Audio channel count " + channels + " to " + outputChannels + " is not supported");
            }
            inputChannels = channels;
        }

        @Override
        void validate(MediaFormat outputFormat) {
            FormatValidator.validateAudioFormat(outputFormat);
        }

        @Override
        boolean drain() {
            boolean moved = drainEncoder();
            if (drainEndOfInput()) {
                moved = true;
            }
            // After the encoder's end of stream, further decoder output is not read.
            if (encoderInputEnded) {
                return moved;
            }
            if (pendingIndex < 0) {
                int index = decoder.dequeueOutputBuffer(decoderInfo, 0);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The mixer is switched before any buffer in the new format is read.
                    setChannels(decoder.getOutputFormat().getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    return true;
                }
                if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    decoderBuffers = new CodecBuffers(decoder);
                    return true;
                }
                if (index < 0) {
                    return moved;
                }
                pendingIndex = index;
                ByteBuffer pcm = decoderBuffers.getOutputBuffer(index);
                // The valid region is viewed as 16-bit samples in native order; positions are then
                // counted in shorts, not bytes.
                pcm.limit(decoderInfo.offset + decoderInfo.size);
                pcm.position(decoderInfo.offset);
                pendingSamples = pcm.slice().order(ByteOrder.nativeOrder()).asShortBuffer();
                pendingTimeUs = decoderInfo.presentationTimeUs;
                moved = true;
            }
            // Without a free encoder buffer, the held buffer stays pending for the next call.
            int encoderIndex = encoder.dequeueInputBuffer(0);
            if (encoderIndex < 0) {
                return moved;
            }
            // decoderInfo still holds the held buffer's flags, because the decoder is not dequeued
            // while a buffer is held.
            boolean end = (decoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            ByteBuffer input = encoderBuffers.getInputBuffer(encoderIndex);
            input.clear();
            ShortBuffer out = input.order(ByteOrder.nativeOrder()).asShortBuffer();
            int before = pendingSamples.position();
            int limit = pendingSamples.limit();
            if (mixer == ShortBufferMixer.PASS_THROUGH && pendingSamples.remaining() > out.remaining()) {
                // PASS_THROUGH overflows when the input holds more than the output has room for.
                pendingSamples.limit(before + out.remaining());
            }
            mixer.mix(pendingSamples, out);
            // The limit is restored so that samples that did not fit stay pending for the next
            // encoder buffer.
            pendingSamples.limit(limit);
            // Example: stereo input with 4096 shorts consumed gives 2048 frames; at 44100 Hz the
            // timestamp below moves by 2048 × 1000000 / 44100 = 46439 µs.
            int framesTaken = (pendingSamples.position() - before) / inputChannels;
            boolean finished = !pendingSamples.hasRemaining();
            // out counts shorts, so the byte length is twice its position. The end-of-stream flag
            // goes only with the last chunk of the final decoder buffer, which may be an empty
            // buffer of 0 bytes.
            encoder.queueInputBuffer(encoderIndex, 0, out.position() * 2, pendingTimeUs,
                    finished && end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            pendingTimeUs += framesTaken * 1000000L / sampleRate;
            if (finished) {
                // The decoder buffer is returned only after all of its samples reached the
                // encoder.
                decoder.releaseOutputBuffer(pendingIndex, false);
                pendingIndex = -1;
                pendingSamples = null;
                encoderInputEnded = end;
            }
            return true;
        }
    }
}
