/*
 * Strategies that read 16-bit samples from firstBuffer and write results into secondBuffer,
 * advancing the positions of both buffers. MIX_SAMPLES folds pairs of samples into one,
 * MONO_TO_STEREO duplicates each sample, and PASS_THROUGH copies everything unchanged.
 */
package media.format;

import java.nio.ShortBuffer;

public interface ShortBufferMixer {
    public static final ShortBufferMixer MIX_SAMPLES = new ShortBufferMixer() {
        @Override
        public void mix(ShortBuffer firstBuffer, ShortBuffer secondBuffer) {
            // Each output sample is mixed from a pair of input samples
            int size = Math.min(firstBuffer.remaining() / 2, secondBuffer.remaining());
            // One iteration consumes two samples and writes one; for example, 10 samples left in
            // firstBuffer and room for 8 give 5 iterations.
            for (int i = 0; i < size; i++) {
                // Shifting by 32768 maps a sample to 0..65535; for example, -16384 and 0 become
                // 16384 and 32768, take the first branch, and give 16384*32768/32768 = 16384,
                // which is written as -16384.
                int first = firstBuffer.get() + 32768;
                int second = firstBuffer.get() + 32768;
                if (first < 32768 || second < 32768) {
                    first = (first * second) / 32768;
                } else {
                    first = ((first + second) * 2) - ((first * second) / 32768) - 65535;
                }
                // 65536 minus the offset would cast to -32768, so it is capped at the top value
                // and written as 32767.
                if (first == 65536) {
                    first = 65535;
                }
                secondBuffer.put((short) (first - 32768));
            }
        }
    };
    public static final ShortBufferMixer MONO_TO_STEREO = new ShortBufferMixer() {
        @Override
        public void mix(ShortBuffer firstBuffer, ShortBuffer secondBuffer) {
            // Each input sample needs two output slots; for example, 5 input samples and room for
            // 8 copy 4 samples and leave one unread.
            int size = Math.min(firstBuffer.remaining(), secondBuffer.remaining() / 2);
            for (int i = 0; i < size; i++) {
                short sample = firstBuffer.get();
                secondBuffer.put(sample);
                secondBuffer.put(sample);
            }
        }
    };
    public static final ShortBufferMixer PASS_THROUGH = new ShortBufferMixer() {
        @Override
        public void mix(ShortBuffer firstBuffer, ShortBuffer secondBuffer) {
            // ShortBuffer.put copies all remaining samples and throws BufferOverflowException when
            // secondBuffer has too little room.
            secondBuffer.put(firstBuffer);
        }
    };

    void mix(ShortBuffer firstBuffer, ShortBuffer secondBuffer);
}
