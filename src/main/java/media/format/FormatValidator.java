/*
 * Rejects media formats the transcoder cannot handle by throwing MediaFormatException. Video must
 * be AVC whose SPS reports profile_idc 66, the H.264 baseline profile. Audio must be AAC.
 */
package media.format;

import android.media.MediaFormat;

import media.avc.AvcProfileReader;
import media.avc.AvcSpsParser;

class FormatValidator {
    public static void validateVideoFormat(MediaFormat format) {
        String mime = format.getString("mime");
        if ("video/avc".equals(mime)) {
            // The profile is read from the SPS that the parser extracts from the format.
            byte profileIdc = AvcProfileReader.readProfileIdc(AvcSpsParser.parse(format));
            if (profileIdc != (byte) 66) {
                throw new MediaFormatException("Non-baseline AVC video profile is not supported by Android OS, actual profile_idc: " + profileIdc);
            }
            return;
        }
        // Any other video mime, including a missing one that prints as null, ends here.
        throw new MediaFormatException("Video codecs other than AVC is not supported, actual mime type: " + mime);
    }

    public static void validateAudioFormat(MediaFormat format) {
        String mime = format.getString("mime");
        if (!"audio/mp4a-latm".equals(mime)) {
            throw new MediaFormatException("Audio codecs other than AAC is not supported, actual mime type: " + mime);
        }
    }
}
