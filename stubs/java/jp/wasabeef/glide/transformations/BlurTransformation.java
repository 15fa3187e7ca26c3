// Stand-in for glide-transformations' BlurTransformation (not served): downsamples by `sampling`
// and applies a box blur of `radius` to the bitmap, as a Glide BitmapTransformation.
package jp.wasabeef.glide.transformations;

import android.graphics.Bitmap;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {
    private final int radius, sampling;
    public BlurTransformation(int radius, int sampling) { this.radius = Math.max(1, radius); this.sampling = Math.max(1, sampling); }

    /**
     * This is an approximate box average over a sparse grid, stepping by r/4, rather than the
     * library's blur; the BitmapPool, outWidth and outHeight are never used.
     */
    @Override protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int w = Math.max(1, toTransform.getWidth() / sampling), h = Math.max(1, toTransform.getHeight() / sampling);
        Bitmap small = Bitmap.createScaledBitmap(toTransform, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] px = new int[w * h], out = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        int r = Math.min(radius, Math.max(w, h));
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            long a = 0, rr = 0, g = 0, b = 0; int n = 0;
            for (int dy = -r; dy <= r; dy += Math.max(1, r / 4)) for (int dx = -r; dx <= r; dx += Math.max(1, r / 4)) {
                int xx = Math.min(w - 1, Math.max(0, x + dx)), yy = Math.min(h - 1, Math.max(0, y + dy));
                int c = px[yy * w + xx];
                a += c >>> 24; rr += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
            }
            out[y * w + x] = (int) ((a / n) << 24 | (rr / n) << 16 | (g / n) << 8 | (b / n));
        }
        small.setPixels(out, 0, w, 0, 0, w, h);
        return small;
    }

    @Override public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(("jp.wasabeef.glide.transformations.BlurTransformation" + radius + sampling).getBytes(Charset.forName("UTF-8")));
    }
    @Override public boolean equals(Object o) { return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius && ((BlurTransformation) o).sampling == sampling; }
    @Override public int hashCode() { return "BlurTransformation".hashCode() + radius * 1000 + sampling * 10; }
}
