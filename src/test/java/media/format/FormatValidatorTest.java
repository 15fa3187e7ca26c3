/*
 * Checks that FormatValidator accepts Baseline AVC video and AAC audio and throws
 * MediaFormatException for High profile video and Opus audio.
 */
package media.format;

import static org.junit.Assert.fail;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatValidatorTest {
    /**
     * Builds just enough codec-specific data to carry a profile: profile_idc sits at index 5 of
     * csd-0, where 66 is Baseline and 100 is High in H.264.
     */
    private static MediaFormat avc(int profileIdc) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 640, 360);
        // 4-byte start code, SPS NAL header (type 7), profile_idc, constraint flags, level_idc.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67, (byte) profileIdc, 0, 30}));
        return format;
    }

    @Test
    public void onlyBaselineAvcAndAacPass() {
        // These calls must not throw, so reaching the try blocks is itself the check.
        FormatValidator.validateVideoFormat(avc(66));
        FormatValidator.validateAudioFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2));
        try {
            FormatValidator.validateVideoFormat(avc(100));
            fail("high profile passed");
        } catch (MediaFormatException expected) {
        }
        try {
            FormatValidator.validateAudioFormat(MediaFormat.createAudioFormat("audio/opus", 48000, 2));
            fail("opus passed");
        } catch (MediaFormatException expected) {
        }
    }
}
