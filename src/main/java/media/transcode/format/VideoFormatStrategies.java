package media.transcode.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import media.strategy.MediaFormatStrategy;

/**
 * Strategies that re-encode video as baseline AVC and copy the audio track as it is.
 */
public class VideoFormatStrategies {
    /** Posts: the long side at most 1280 (720p). */
    public static final int MODE_POST = 0;
    /** Chat: the long side at most 640 (360p). */
    public static final int MODE_CHAT = 1;

    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 3;

    private VideoFormatStrategies() {
    }

    public static MediaFormatStrategy create(final int bitrate, final int userMode) {
        final int longSide = userMode == MODE_POST ? 1280 : 640;
        return new MediaFormatStrategy() {
            @Override
            public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
                int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
                int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
                int longer = Math.max(width, height);
                if (longer > longSide) {
                    // Scaled to fit, keeping the aspect ratio.
                    width = width * longSide / longer;
                    height = height * longSide / longer;
                }
                // AVC encoders want even sizes.
                width &= ~1;
                height &= ~1;
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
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
