/*
 * Image view that measures itself square, using its measured width as its height, and whose
 * performClick always reports the click as handled.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PreviewImageView extends AppCompatImageView {
    public PreviewImageView(Context context) {
        super(context);
    }

    public PreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    // Keeps the view square, using the measured width as height
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // If measuring throws, the exception is swallowed and whatever size was set before it
            // stays in place.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = this.getMeasuredWidth();
            this.setMeasuredDimension(width, width);
        } catch (Exception e) {
        }

    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Returns true no matter what the base implementation reported.
        return true;
    }
}
