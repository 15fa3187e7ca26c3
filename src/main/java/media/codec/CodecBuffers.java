/*
 * Gives index-based access to a MediaCodec's input and output buffers on any API level. Below API
 * 21 the constructor caches the codec's buffer arrays and lookups index into them. From API 21
 * both arrays stay null and each lookup asks the codec directly.
 */
package media.codec;

import android.media.MediaCodec;
import android.os.Build;

import java.nio.ByteBuffer;

public class CodecBuffers {
    final MediaCodec codec;
    final ByteBuffer[] inputBuffers;
    final ByteBuffer[] outputBuffers;

    public CodecBuffers(MediaCodec codec) {
        this.codec = codec;
        // Buffer arrays are only needed before API 21
        if (Build.VERSION.SDK_INT < 21) {
            this.inputBuffers = codec.getInputBuffers();
            this.outputBuffers = codec.getOutputBuffers();
            return;
        }
        this.outputBuffers = null;
        this.inputBuffers = null;
    }

    public ByteBuffer getInputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            return this.codec.getInputBuffer(index);
        }
        // Only reached below API 21; an index outside the cached array throws
        // ArrayIndexOutOfBoundsException.
        return this.inputBuffers[index];
    }

    public ByteBuffer getOutputBuffer(int index) {
        if (Build.VERSION.SDK_INT >= 21) {
            return this.codec.getOutputBuffer(index);
        }
        return this.outputBuffers[index];
    }
}
