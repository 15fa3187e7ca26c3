// Stand-in for PageIndicatorView (com.rd, not served): draws `count` dots, the selected one filled.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicatorView extends View {
    private int count, selection;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public PageIndicatorView(Context context) { super(context); }
    /**
     * This stub reads none of its own XML attributes and draws fixed 6 dp grey dots, unlike
     * PageIndicatorView, which takes its count, radius and colours from attributes.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) { super(context, attrs); }
    public int getCount() { return count; }
    public void setCount(int count) { this.count = Math.max(0, count); if (selection >= this.count) selection = Math.max(0, this.count - 1); requestLayout(); invalidate(); }
    public int getSelection() { return selection; }
    public void setSelection(int position) { selection = Math.max(0, Math.min(position, Math.max(0, count - 1))); invalidate(); }
    private int dot() { return (int) (6 * getResources().getDisplayMetrics().density); }
    @Override protected void onMeasure(int w, int h) { setMeasuredDimension(resolveSize(count * dot() * 2, w), resolveSize(dot() * 2, h)); }
    @Override protected void onDraw(Canvas canvas) {
        int d = dot();
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? 0xFF333333 : 0x66333333);
            canvas.drawCircle(d + i * d * 2, d, d / 2f, paint);
        }
    }
}
