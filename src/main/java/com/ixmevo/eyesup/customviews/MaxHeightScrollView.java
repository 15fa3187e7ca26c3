/*
 * Scroll view whose height is capped by a maximum that is read from layout attributes. Each
 * measure pass replaces the parent's height constraint with an at-most limit of that maximum.
 */
package com.ixmevo.eyesup.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.ixmevo.eyesup.R;

public class MaxHeightScrollView extends ScrollView {
    /**
     * Stays 0 unless readAttributes runs; that needs an attribute set and a constructor outside
     * edit mode.
     */
    private int maxHeight;

    /**
     * Fallback in pixels, used when the attribute set lacks the max-height value.
     */
    private final int defaultMaxHeight = 200;

    public MaxHeightScrollView(final Context context) {
        super(context);
    }

    public MaxHeightScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    public MaxHeightScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MaxHeightScrollView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    private void readAttributes(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            // Index 0 is the first attribute in the MaxHeightScrollView styleable. The fallback is
            // returned as-is in pixels, so a missing attribute gives 200.
            maxHeight = array.getDimensionPixelSize(0, defaultMaxHeight);
            // Recycling frees the typed array; it must not be read after this call.
            array.recycle();
        }
    }

    // Caps the measured height at maxHeight
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is discarded. For example, a parent offering exactly 150 with a
        // maxHeight of 200 still lets the view measure up to 200.
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }
}
