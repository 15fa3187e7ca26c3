package media.avc;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Finds the sequence parameter set of an AVC track in its codec-specific data ("csd-0").
 */
public class AvcSpsParser {
    private static final int NAL_TYPE_SPS = 7;

    private AvcSpsParser() {
    }

    /**
     * Returns the SPS payload that follows the NAL header byte, so index 0 is profile_idc. The
     * start code (00 00 01 or 00 00 00 01) in front of the NAL unit is skipped.
     */
    public static ByteBuffer parse(MediaFormat format) {
        ByteBuffer csd = format.getByteBuffer("csd-0");
        if (csd == null) {
            throw new IllegalStateException("AVC format has no csd-0");
        }
        ByteBuffer buffer = csd.duplicate();
        buffer.rewind();
        int zeros = 0;
        while (buffer.hasRemaining()) {
            byte b = buffer.get();
            if (b == 0) {
                zeros++;
            } else if (b == 1 && zeros >= 2) {
                break;
            } else {
                throw new IllegalStateException("AVC csd-0 does not start with a start code");
            }
        }
        if (!buffer.hasRemaining() || (buffer.get() & 0x1f) != NAL_TYPE_SPS) {
            throw new IllegalStateException("AVC csd-0 holds no SPS NAL unit");
        }
        return buffer.slice();
    }
}
