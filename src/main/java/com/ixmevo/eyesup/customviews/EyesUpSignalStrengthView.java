/*
 * Draws five rounded bars of rising height as a signal meter driven by a latency value. setLatency
 * caps the value and asks for a redraw. onDraw maps the latency to a color and to a count of lit
 * bars between 1 and 5, paints that many bars in the latency color, and paints the rest in the
 * empty color. Bar sizes come from the view size minus padding and are recomputed in both
 * onMeasure and onSizeChanged.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ixmevo.eyesup.R;

public final class EyesUpSignalStrengthView extends View {
    public static final Companion Companion = new Companion();

    /**
     * Starts at 1, so before any setLatency call all five bars are drawn in the excellent color.
     */
    private int latency = 1;

    /**
     * All four colors and barSpacing stay 0 in edit mode, because initPaints skips loading them
     * there.
     */
    private int emptyColor;
    private int excellentColor;
    private int goodColor;
    private int badColor;
    private Paint progressPaint;
    private Paint defaultPaint;
    private int barSpacing;
    /**
     * Width and height of one bar step, set during measure and size change; both are 0 until the
     * first layout pass.
     */
    private int barWidth;
    private int barHeight;

    /**
     * One rectangle is reused for every bar in each draw.
     */
    private final RectF barBounds = new RectF();
    /**
     * Corner radius in pixels, applied to both corners of each bar.
     */
    private float cornerRadius = 50.0F;

    public EyesUpSignalStrengthView(Context context) {
        super(context);
        initPaints();
    }

    public EyesUpSignalStrengthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public EyesUpSignalStrengthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Colors and spacing are set up only outside edit mode. Paints are always created.
     */
    private final void initPaints() {
        if (!this.isInEditMode()) {
            Resources res = this.getResources();
            emptyColor = ContextCompat.getColor(this.getContext(), R.color.signal_empty);
            excellentColor = ContextCompat.getColor(this.getContext(), R.color.signal_excellent);
            goodColor = ContextCompat.getColor(this.getContext(), R.color.signal_good);
            badColor = ContextCompat.getColor(this.getContext(), R.color.signal_bad);
            barSpacing = res.getDimensionPixelOffset(R.dimen.signal_bar_spacing);
        }
        this.progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        // These colors are only a starting value; onDraw sets both paints again before every draw.
        progressPaint.setColor(emptyColor);
        this.defaultPaint = new Paint();
        defaultPaint.setAntiAlias(true);
        defaultPaint.setColor(emptyColor);
    }

    /**
     * Latency up to 200 maps to excellent, 201 to 300 to good, and 301 to 500 to bad. For example,
     * 250 gives good and 450 gives bad. setLatency caps input at 500, so a value set through it
     * always lands in one of these three ranges.
     */
    private final int getLatencyColor() {
        return latency <= 200 ? excellentColor : (201 <= latency && 300 >= latency ? goodColor : (301 <= latency && 500 >= latency ? badColor : emptyColor));
    }

    /**
     * Up to 100 lights 5 bars, 101 to 200 lights 4, 201 to 300 lights 3, and 301 to 400 lights 2;
     * anything higher lights 1. For example, 150 gives 4 and 450 gives 1.
     */
    private final int getStrengthByLatency() {
        return latency <= 100 ? 5 : (101 <= latency && 200 >= latency ? 4 : (201 <= latency && 300 >= latency ? 3 : (301 <= latency && 400 >= latency ? 2 : 1)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bars are measured down from the top padding.
        int diff = this.getPaddingTop();
        this.defaultPaint.setColor(emptyColor);
        this.progressPaint.setColor(this.getLatencyColor());
        // All bars share one bottom line, five bar-heights below the top padding.
        float latencyHeight = (float) (barHeight * 5);
        // Bars start half of the start padding in from the left edge.
        int startOffset = this.getPaddingStart() / 2;

        for (int i = 1; i <= 5; ++i) {
            int strength = this.getStrengthByLatency();
            if (strength <= 0) {
                strength = 1;
            }

            // Bar i starts at barWidth * (i - 1), so bar 1 starts at the offset. With
            // barWidth 10, spacing 4 and offset 0, bar 1 spans 0–10 and bar 2 spans 14–24.
            barBounds.left = (float) (barWidth * (i - 1) + startOffset) + (i - 1.0F) * barSpacing;
            barBounds.right = barBounds.left + (float) barWidth;
            barBounds.bottom = (float) diff + latencyHeight;
            // Each bar is taller than the previous one; the last one reaches the top
            switch (i) {
                case 1:
                    // With barHeight 20 and top padding 0, every bottom is at 100. Tops come out
                    // at 63 for bar 1, 44 for bar 2, 24 for bar 3, 10 for bar 4 and 0 for bar 5.
                    barBounds.top = (float) (diff + barHeight * (5 - i)) - (float) barHeight * 0.85F;
                    break;
                case 2:
                case 3:
                default:
                    barBounds.top = (float) (diff + barHeight * (5 - i)) - (float) barHeight * 0.8F;
                    break;
                case 4:
                    barBounds.top = (float) (diff + barHeight * (5 - i)) - (float) barHeight * 0.5F;
                    break;
                case 5:
                    barBounds.top = (float) (diff + barHeight * (5 - i));
            }

            // A bar is lit when the strength reaches its index, so strength 3 lights bars 1 to 3
            // and leaves 4 and 5 in the empty color.
            if (strength >= 1 * i) {
                canvas.drawRoundRect(barBounds, cornerRadius, cornerRadius, progressPaint);
            } else {
                canvas.drawRoundRect(barBounds, cornerRadius, cornerRadius, defaultPaint);
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Removes twice each horizontal padding and ten spacings from the width, then splits the
        // rest into five. For example, width 200, no padding and spacing 4 give (200 - 40) / 5 =
        // 32.
        barWidth = (this.getMeasuredWidth() - 2 * this.getPaddingStart() - 2 * this.getPaddingEnd() - barSpacing * 10) / 5;
        // Splits the height between the vertical paddings into five steps; for example, height 100
        // with no padding gives 20.
        barHeight = (this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom()) / 5;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Repeats the onMeasure formula with the new size so bar sizes follow any later resize.
        barWidth = (w - 2 * this.getPaddingStart() - 2 * this.getPaddingEnd() - barSpacing * 10) / 5;
        barHeight = (h - this.getPaddingTop() - this.getPaddingBottom()) / 5;
    }

    public final void setLatency(int latency) {
        // Values above 500 are stored as 500; lower values, including negatives, are stored
        // unchanged. invalidate schedules onDraw to run with the new value.
        this.latency = latency > 500 ? 500 : latency;
        this.invalidate();
    }

    /**
     * Empty holder with a private constructor; the static Companion field is its only instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
