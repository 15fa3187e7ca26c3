package com.ixmevo.eyesup.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's MediaMetadataRetriever: a file opened by path, Uri or descriptor is read as a phone reads it. An MP4
 * (a camera video) gives its video width, height and rotation (the track header) and its duration
 * (the movie header), a recording without a picture its duration; a picture gives its size.
 * Robolectric's shadow then answers from what was read; a video's frames (thumbnails) are a plain
 * picture of its size.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowDeviceMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    private static final java.util.Map<DataSource, int[]> videoSizes = new java.util.HashMap<>();
    private DataSource current;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        current = DataSource.toDataSource(path);
        read(current, new File(path));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        DataSource source = DataSource.toDataSource(context, uri);
        current = source;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            read(source, new File(uri.getPath()));
        } else if ("content".equals(uri.getScheme())) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                describe(source, in.readAllBytes());
            } catch (Exception e) {
                // not readable: no metadata, as for any unknown source
            }
        }
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected void setDataSource(java.io.FileDescriptor fd, long offset, long length) {
        current = DataSource.toDataSource(fd, offset, length);
        try { // the descriptor stays open: it is the caller's
            java.nio.channels.FileChannel file = new java.io.FileInputStream(fd).getChannel();
            java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate((int) Math.min(file.size() - offset, length));
            file.read(bytes, offset);
            describe(current, bytes.array());
        } catch (Exception e) {
            // not readable: no metadata
        }
        super.setDataSource(fd, offset, length);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        Bitmap frame = super.getFrameAtTime();
        return frame != null ? frame : frame(0, 0);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        Bitmap frame = super.getFrameAtTime(timeUs, option);
        return frame != null ? frame : frame(0, 0);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = super.getFrameAtTime(timeUs, option, params);
        return frame != null ? frame : frame(0, 0);
    }

    @Implementation
    @Override
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        Bitmap frame = super.getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
        return frame != null ? frame : frame(dstWidth, dstHeight);
    }

    @Implementation(minSdk = 30)
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight, MediaMetadataRetriever.BitmapParams params) {
        return getScaledFrameAtTime(timeUs, option, dstWidth, dstHeight);
    }

    /** A frame of the current video (of its size, or scaled within WIDTH x HEIGHT); null for what is no video. */
    private Bitmap frame(int width, int height) {
        int[] size = current == null ? null : videoSizes.get(current);
        if (size == null) return null;
        float scale = width > 0 && height > 0 ? Math.min((float) width / size[0], (float) height / size[1]) : 1f;
        Bitmap frame = Bitmap.createBitmap(Math.max(1, Math.round(size[0] * scale)), Math.max(1, Math.round(size[1] * scale)), Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xFF607D8B);
        return frame;
    }

    private static void read(DataSource source, File file) {
        try {
            if (file.isFile()) describe(source, Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            // not readable: no metadata
        }
    }

    static void describe(DataSource source, byte[] b) {
        int width = 0, height = 0, rotation = 0;
        long duration = 0;
        for (int i = 4; i + 100 < b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                duration = mvhd(b, i);
            } else if (b[i] == 't' && b[i + 1] == 'k' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                int matrix = i + (b[i + 4] == 1 ? 56 : 44);
                int w = (int) (u32(b, matrix + 36) >> 16), h = (int) (u32(b, matrix + 40) >> 16);
                if (w > 0 && h > 0 && width == 0) { // the first track with a picture is the video
                    width = w;
                    height = h;
                    rotation = ((int) Math.round(Math.toDegrees(Math.atan2((int) u32(b, matrix + 4), (int) u32(b, matrix)))) + 360) % 360;
                }
            }
        }
        boolean video = width > 0;
        if (!video && duration > 0) { // a recording without a picture (a voice note)
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
            return;
        }
        if (!video) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(b, 0, b.length, bounds);
            width = Math.max(0, bounds.outWidth);
            height = Math.max(0, bounds.outHeight);
            if (width == 0) return;
        }
        if (video) videoSizes.put(source, new int[] {width, height});
        if (video) addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        if (video) addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
    }

    /** The length in ms that the MP4 movie header (mvhd) at i holds, 0 without a time scale. */
    static long mvhd(byte[] b, int i) {
        int at = i + (b[i + 4] == 1 ? 24 : 16);
        long scale = u32(b, at), length = b[i + 4] == 1 ? (u32(b, at + 4) << 32 | u32(b, at + 8)) : u32(b, at + 4);
        return scale > 0 ? length * 1000 / scale : 0;
    }

    private static long u32(byte[] b, int at) {
        return (b[at] & 0xffL) << 24 | (b[at + 1] & 0xffL) << 16 | (b[at + 2] & 0xffL) << 8 | (b[at + 3] & 0xffL);
    }
}
