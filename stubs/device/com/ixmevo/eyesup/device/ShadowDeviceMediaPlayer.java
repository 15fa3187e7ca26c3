package com.ixmevo.eyesup.device;

import static com.ixmevo.eyesup.device.ShadowDeviceMediaMetadataRetriever.mvhd;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone's MediaPlayer: a Uri (a server's file, a file on the phone, a content Uri) is read as a phone
 * reads it, and an MP4 plays for the length its movie header holds. Robolectric's shadow then plays it on
 * the clock (Robolectric's own shadow refuses a source nobody described).
 */
@Implements(MediaPlayer.class)
public class ShadowDeviceMediaPlayer extends ShadowMediaPlayer {
    @Implementation(minSdk = 26)
    @Override
    protected void setDataSource(Context context, Uri uri, java.util.Map<String, String> headers, java.util.List<java.net.HttpCookie> cookies)
            throws IOException {
        DataSource source = DataSource.toDataSource(context, uri);
        if (getMediaInfo(source) == null) {
            try (InputStream in = uri.getScheme() == null || "file".equals(uri.getScheme()) ? new java.io.FileInputStream(uri.getPath())
                    : "content".equals(uri.getScheme()) ? context.getContentResolver().openInputStream(uri) : new java.net.URL(uri.toString()).openStream()) {
                addMediaInfo(source, new MediaInfo((int) duration(in.readAllBytes()), 0));
            } // not readable: the IOException a phone's player throws
        }
        super.setDataSource(context, uri, headers, cookies);
    }

    /** The length in ms of an MP4's movie header (mvhd), 0 when there is none. */
    private static long duration(byte[] b) {
        for (int i = 4; i + 32 < b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') return mvhd(b, i);
        }
        return 0;
    }
}
