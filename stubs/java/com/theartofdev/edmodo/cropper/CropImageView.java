// Stand-in for Android-Image-Cropper's CropImageView (com.theartofdev.edmodo.cropper, not served): a view that shows an
// image (from a Bitmap, or decoded from a Uri off the main thread, EXIF orientation applied), rotates and flips it,
// and lays a crop window over it that a finger moves (drag inside) or resizes (drag a corner), optionally held to an
// aspect ratio. Auto-zoom shows the window's neighbourhood when the window is small. Rects are in pixels of the image
// as shown (after rotation and flips). getCroppedImage cuts that rect out; saveCroppedImageAsync writes it as JPEG
// (PNG for a .png path) to a file: or content: Uri on a worker thread and reports to the listener on the main thread.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CropImageView extends View {
    public interface OnSetCropOverlayMovedListener { void onCropOverlayMoved(Rect rect); }

    public interface OnCropImageCompleteListener { void onCropImageComplete(CropImageView view, CropResult result); }

    /** The outcome of saveCroppedImageAsync: the Uri written, or the error. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;
        /**
         * Carries only the saved Uri and the error; the library's CropResult also reports the
         * cropped bitmap, the original image, crop points, crop rect, rotation and sample size.
         */
        CropResult(Uri uri, Exception error) { this.uri = uri; this.error = error; }
        public Uri getUri() { return uri; }
        public Exception getError() { return error; }
        public boolean isSuccessful() { return error == null; }
    }

    private static final String TAG = "CropImageView";
    private static final int MAX_DECODE_SIZE = 2048;
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CropImageView");
        t.setDaemon(true);
        return t;
    });

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix drawMatrix = new Matrix();

    private Bitmap original;
    private Bitmap shown;
    private int rotation;
    private boolean flipH, flipV;
    private final RectF crop = new RectF();
    private final RectF visible = new RectF();
    private int aspectX = 1, aspectY = 1;
    private boolean fixAspect;
    private boolean autoZoom = true;
    private OnSetCropOverlayMovedListener movedListener;
    private OnCropImageCompleteListener completeListener;

    private static final int NONE = 0, MOVE = 1, LEFT_TOP = 2, RIGHT_TOP = 3, LEFT_BOTTOM = 4, RIGHT_BOTTOM = 5;
    private int dragMode = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) { this(context, null); }

    /**
     * The attribute set goes only to View; this stub reads none of the cropper's own XML
     * attributes, which the library's CropImageView uses for its aspect ratio, guidelines and
     * other options.
     */
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x99000000);
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * d);
        guidePaint.setColor(0x88FFFFFF);
        guidePaint.setStrokeWidth(d);
    }

    // ---- image ----

    public void setImageBitmap(Bitmap bitmap) {
        original = bitmap;
        rotation = 0;
        flipH = flipV = false;
        rebuild(true);
    }

    /** Decodes the image behind the Uri on a worker thread (at most 2048 px a side), then shows it. */
    public void setImageUriAsync(final Uri uri) {
        final Context context = getContext().getApplicationContext();
        WORKER.execute(() -> {
            try {
                final Bitmap bitmap = decode(context, uri);
                main.post(() -> setImageBitmap(bitmap));
            } catch (Exception e) {
                // A load that fails is only logged here; the library hands the error to its
                // set-image-Uri-complete listener, which this stub does not have.
                Log.w(TAG, "cannot load " + uri, e);
            }
        });
    }

    public int getRotatedDegrees() { return rotation; }

    /**
     * Any change of angle puts the window back over the whole image here; the library turns the
     * existing window with the image instead.
     */
    public void setRotatedDegrees(int degrees) {
        int normalized = ((degrees % 360) + 360) % 360;
        if (normalized == rotation) return;
        rotation = normalized;
        rebuild(true);
    }

    public void flipImageHorizontally() {
        flipH = !flipH;
        rebuild(false);
        if (shown != null) crop.set(shown.getWidth() - crop.right, crop.top, shown.getWidth() - crop.left, crop.bottom);
        changed();
    }

    public void flipImageVertically() {
        flipV = !flipV;
        rebuild(false);
        if (shown != null) crop.set(crop.left, shown.getHeight() - crop.bottom, crop.right, shown.getHeight() - crop.top);
        changed();
    }

    // ---- crop window ----

    /** Holds the window to x:y (and turns the fixed ratio on). */
    public void setAspectRatio(int x, int y) {
        // A zero or negative side is ignored silently here, while the library throws
        // IllegalArgumentException for it.
        if (x <= 0 || y <= 0) return;
        aspectX = x;
        aspectY = y;
        fixAspect = true;
        applyAspect();
        changed();
    }

    public void clearAspectRatio() {
        aspectX = aspectY = 1;
        fixAspect = false;
        invalidate();
    }

    public boolean isFixAspectRatio() { return fixAspect; }

    public void setFixedAspectRatio(boolean fixed) {
        fixAspect = fixed;
        if (fixed) applyAspect();
        changed();
    }

    /**
     * The rect is in pixels of the image as shown here, after rotation, flips and any
     * downsampling; the library gives it relative to the source bitmap.
     */
    public Rect getCropRect() {
        if (shown == null) return null;
        Rect r = new Rect();
        crop.round(r);
        return r;
    }

    public void setCropRect(Rect rect) {
        if (rect == null || shown == null) return;
        crop.set(rect);
        if (!crop.intersect(0, 0, shown.getWidth(), shown.getHeight())) crop.set(0, 0, shown.getWidth(), shown.getHeight());
        if (fixAspect) applyAspect();
        changed();
    }

    public void setAutoZoomEnabled(boolean enabled) {
        autoZoom = enabled;
        updateZoom();
        invalidate();
    }

    public void setOnSetCropOverlayMovedListener(OnSetCropOverlayMovedListener listener) { movedListener = listener; }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) { completeListener = listener; }

    // ---- cropping ----

    /** The crop window's part of the image as shown, or null with no image. */
    public Bitmap getCroppedImage() {
        Rect r = getCropRect();
        if (r == null || r.width() <= 0 || r.height() <= 0) return null;
        return Bitmap.createBitmap(shown, r.left, r.top, r.width(), r.height());
    }

    public void saveCroppedImageAsync(final Uri uri) {
        final Bitmap cropped = getCroppedImage();
        final Context context = getContext().getApplicationContext();
        WORKER.execute(() -> {
            Exception error = null;
            try {
                if (cropped == null) throw new IllegalStateException("no image to crop");
                String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
                // The format is picked from the path's extension here; the library's one-argument
                // call always writes JPEG at quality 90.
                Bitmap.CompressFormat format = path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                try (OutputStream out = "file".equals(uri.getScheme()) ? new FileOutputStream(new File(uri.getPath()))
                        : context.getContentResolver().openOutputStream(uri)) {
                    if (out == null || !cropped.compress(format, 90, out)) throw new IOException("cannot write " + uri);
                }
            } catch (Exception e) {
                error = e;
                Log.w(TAG, "crop save failed", e);
            }
            final CropResult result = new CropResult(error == null ? uri : null, error);
            main.post(() -> { if (completeListener != null) completeListener.onCropImageComplete(this, result); });
        });
    }

    // ---- internals ----

    private static Bitmap decode(Context context, Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(context, uri)) { BitmapFactory.decodeStream(in, null, bounds); }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) options.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream in = open(context, uri)) { bitmap = BitmapFactory.decodeStream(in, null, options); }
        if (bitmap == null) throw new IOException("not an image: " + uri);
        int degrees = 0;
        try (InputStream in = open(context, uri)) {
            int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = o == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : o == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : o == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Exception ignored) {
            // no EXIF: shown as stored
        }
        if (degrees == 0) return bitmap;
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = "file".equals(uri.getScheme()) || uri.getScheme() == null
                ? new FileInputStream(new File(uri.getPath())) : context.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uri);
        return in;
    }

    /** Applies rotation and flips to the original; resetCrop puts the window back over the whole image. */
    private void rebuild(boolean resetCrop) {
        if (original == null) {
            shown = null;
        } else if (rotation == 0 && !flipH && !flipV) {
            shown = original;
        } else {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            m.postScale(flipH ? -1 : 1, flipV ? -1 : 1);
            shown = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), m, true);
        }
        if (resetCrop && shown != null) {
            crop.set(0, 0, shown.getWidth(), shown.getHeight());
            if (fixAspect) applyAspect();
            changed();
        } else {
            updateZoom();
            invalidate();
        }
    }

    /** Shrinks the window about its centre to the ratio, keeping it inside the image. */
    private void applyAspect() {
        if (shown == null || !fixAspect) return;
        float ratio = aspectX / (float) aspectY;
        float w = crop.width(), h = crop.height();
        if (w <= 0 || h <= 0) { w = shown.getWidth(); h = shown.getHeight(); crop.set(0, 0, w, h); }
        if (w / h > ratio) w = h * ratio; else h = w / ratio;
        float cx = crop.centerX(), cy = crop.centerY();
        crop.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
        crop.offset(Math.max(0, -crop.left) - Math.max(0, crop.right - shown.getWidth()),
                Math.max(0, -crop.top) - Math.max(0, crop.bottom - shown.getHeight()));
    }

    private void changed() {
        updateZoom();
        invalidate();
        if (movedListener != null && shown != null) movedListener.onCropOverlayMoved(getCropRect());
    }

    /** With auto-zoom, a window under half the image in both sides is shown with a margin of half its size. */
    private void updateZoom() {
        if (shown == null) return;
        float iw = shown.getWidth(), ih = shown.getHeight();
        visible.set(0, 0, iw, ih);
        if (autoZoom && crop.width() < iw / 2 && crop.height() < ih / 2) {
            float mw = crop.width() / 2, mh = crop.height() / 2;
            visible.set(Math.max(0, crop.left - mw), Math.max(0, crop.top - mh),
                    Math.min(iw, crop.right + mw), Math.min(ih, crop.bottom + mh));
        }
    }

    private float scale() {
        if (visible.width() <= 0 || visible.height() <= 0 || getWidth() == 0 || getHeight() == 0) return 1;
        return Math.min(getWidth() / visible.width(), getHeight() / visible.height());
    }

    private float offsetX() { return (getWidth() - visible.width() * scale()) / 2 - visible.left * scale(); }

    private float offsetY() { return (getHeight() - visible.height() * scale()) / 2 - visible.top * scale(); }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shown == null) return;
        float s = scale(), dx = offsetX(), dy = offsetY();
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        drawMatrix.setScale(s, s);
        drawMatrix.postTranslate(dx, dy);
        canvas.drawBitmap(shown, drawMatrix, bitmapPaint);
        float l = dx + crop.left * s, t = dy + crop.top * s, r = dx + crop.right * s, b = dy + crop.bottom * s;
        canvas.drawRect(0, 0, getWidth(), t, dimPaint);
        canvas.drawRect(0, b, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, t, l, b, dimPaint);
        canvas.drawRect(r, t, getWidth(), b, dimPaint);
        // The thirds guidelines are always drawn here; by default the library shows them only
        // while the window is touched.
        for (int i = 1; i < 3; i++) {
            float x = l + (r - l) * i / 3, y = t + (b - t) * i / 3;
            canvas.drawLine(x, t, x, b, guidePaint);
            canvas.drawLine(l, y, r, y, guidePaint);
        }
        canvas.drawRect(l, t, r, b, borderPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shown == null || !isEnabled()) return false;
        float s = scale();
        float x = (event.getX() - offsetX()) / s, y = (event.getY() - offsetY()) / s;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float slop = 24 * getResources().getDisplayMetrics().density / s;
                boolean nearL = Math.abs(x - crop.left) < slop, nearR = Math.abs(x - crop.right) < slop;
                boolean nearT = Math.abs(y - crop.top) < slop, nearB = Math.abs(y - crop.bottom) < slop;
                // Only the four corners and the inside are caught here; the library also lets a
                // finger drag a single edge.
                dragMode = nearL && nearT ? LEFT_TOP : nearR && nearT ? RIGHT_TOP : nearL && nearB ? LEFT_BOTTOM
                        : nearR && nearB ? RIGHT_BOTTOM : crop.contains(x, y) ? MOVE : NONE;
                lastX = x;
                lastY = y;
                return dragMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == NONE) return false;
                if (dragMode == MOVE) moveBy(x - lastX, y - lastY); else resizeTo(x, y);
                lastX = x;
                lastY = y;
                invalidate();
                if (movedListener != null) movedListener.onCropOverlayMoved(getCropRect());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragMode == NONE) return false;
                dragMode = NONE;
                changed();
                return true;
            default:
                return dragMode != NONE;
        }
    }

    private void moveBy(float ddx, float ddy) {
        ddx = Math.max(-crop.left, Math.min(ddx, shown.getWidth() - crop.right));
        ddy = Math.max(-crop.top, Math.min(ddy, shown.getHeight() - crop.bottom));
        crop.offset(ddx, ddy);
    }

    /** Moves the dragged corner to (x, y) inside the image, the opposite corner fixed, keeping the ratio if held. */
    private void resizeTo(float x, float y) {
        float min = Math.max(8, 32 * getResources().getDisplayMetrics().density / scale());
        boolean left = dragMode == LEFT_TOP || dragMode == LEFT_BOTTOM, top = dragMode == LEFT_TOP || dragMode == RIGHT_TOP;
        float ax = left ? crop.right : crop.left, ay = top ? crop.bottom : crop.top;
        float maxW = left ? ax : shown.getWidth() - ax, maxH = top ? ay : shown.getHeight() - ay;
        float w = Math.max(min, Math.min(Math.abs(x - ax), maxW));
        float h = Math.max(min, Math.min(Math.abs(y - ay), maxH));
        if (fixAspect) {
            float ratio = aspectX / (float) aspectY;
            if (w / h > ratio) w = h * ratio; else h = w / ratio;
            if (w > maxW) { w = maxW; h = w / ratio; }
            if (h > maxH) { h = maxH; w = h * ratio; }
        }
        w = Math.min(w, maxW);
        h = Math.min(h, maxH);
        crop.set(left ? ax - w : ax, top ? ay - h : ay, left ? ax : ax + w, top ? ay : ay + h);
    }
}
