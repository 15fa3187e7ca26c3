package media.strategy;

import android.media.MediaFormat;

/**
 * Chooses the encoder formats for a transcode. A null result means the track is copied as it is.
 */
public interface MediaFormatStrategy {
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
