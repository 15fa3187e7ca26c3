package com.ixmevo.eyesup.device;

import android.media.MediaRecorder;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The phone's MediaRecorder (the microphone): what is recorded between start and stop is written to the
 * output file when it stops, as an MP4 whose movie header holds the recorded time and whose media data
 * is silence (Robolectric's own shadow writes nothing).
 */
@Implements(MediaRecorder.class)
public class ShadowDeviceMediaRecorder extends ShadowMediaRecorder {
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long ms = System.currentTimeMillis() - startedAt;
        try (OutputStream out = getOutputPath() != null ? new FileOutputStream(getOutputPath())
                : new FileOutputStream(getOutputFileDescriptor())) {
            out.write(mp4(ms));
        } catch (IOException e) {
            throw new IllegalStateException("the recording could not be written", e);
        }
    }

    private static byte[] mp4(long ms) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        box(file, "ftyp", ByteBuffer.allocate(16).put("M4A ".getBytes()).putInt(0).put("isom".getBytes()).put("M4A ".getBytes()).array());
        ByteBuffer mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) ms);
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        box(moov, "mvhd", mvhd.array());
        box(file, "moov", moov.toByteArray());
        box(file, "mdat", new byte[(int) Math.max(200, ms * 2)]); // about 16 kbit/s of silence
        return file.toByteArray();
    }

    private static void box(ByteArrayOutputStream to, String type, byte[] body) {
        to.write(ByteBuffer.allocate(8).putInt(8 + body.length).put(type.getBytes()).array(), 0, 8);
        to.write(body, 0, body.length);
    }
}
