package media.avc;

import java.nio.ByteBuffer;

/**
 * Reads fields from an SPS payload as AvcSpsParser.parse returns it.
 */
public class AvcProfileReader {
    private AvcProfileReader() {
    }

    /**
     * profile_idc is the first byte of the SPS: 66 baseline, 77 main, 100 high.
     */
    public static byte readProfileIdc(ByteBuffer sps) {
        return sps.get(0);
    }
}
