// Stand-in for WebRTC (org.webrtc, not served): media is a no-op; signalling callbacks still fire.
package org.webrtc;
import android.content.Context; import android.util.AttributeSet; import android.view.SurfaceView;
/** A plain SurfaceView that accepts frames and draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean mirror; private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private RendererCommon.RendererEvents events; private boolean firstFrame = true;
    public SurfaceViewRenderer(Context context) { super(context); }
    public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }
    public void init(EglBase.Context shared, RendererCommon.RendererEvents events) { this.events = events; firstFrame = true; }
    public void release() { events = null; }
    public void setMirror(boolean mirror) { this.mirror = mirror; }
    public boolean getMirror() { return mirror; }
    public void setScalingType(RendererCommon.ScalingType type) { scalingType = type; requestLayout(); }
    public void setEnableHardwareScaler(boolean enabled) {}
    public void setZOrderMediaOverlay(boolean isMediaOverlay) { super.setZOrderMediaOverlay(isMediaOverlay); }
    public void clearImage() {}
    /**
     * Only the first frame after init is reported, and onFrameResolutionChanged is never called,
     * unlike WebRTC's renderer, which reports each new frame size.
     */
    @Override public void onFrame(VideoFrame frame) {
        if (events != null && firstFrame) { firstFrame = false; events.onFirstFrameRendered(); }
    }
}
