// Stand-in for PhotoView's PhotoViewAttacher (not served): reports taps on the image view (no zoom).
package uk.co.senab.photoview;

import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher {
    public interface OnViewTapListener { void onViewTap(View view, float x, float y); }
    private final ImageView imageView;
    private OnViewTapListener tapListener;
    private float lastX, lastY;
    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        if (imageView == null) return;
        imageView.setOnTouchListener((v, e) -> { lastX = e.getX(); lastY = e.getY(); return false; });
        // Taps arrive through the view's click listener here, where PhotoView uses its own gesture
        // detector.
        imageView.setOnClickListener(v -> { if (tapListener != null) tapListener.onViewTap(v, lastX, lastY); });
    }
    public void setOnViewTapListener(OnViewTapListener listener) { tapListener = listener; }
}
