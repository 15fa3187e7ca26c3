/*
 * Grid layout manager whose programmatic smooth scrolls use a fixed, density-scaled speed instead
 * of the default scroller timing. Any failure while starting such a scroll is swallowed, and
 * predictive item animations are turned off.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public final class EyesUpGridLayoutManager extends GridLayoutManager {

	/**
	 * Milliseconds needed to scroll one inch; divided by screen density to get a per-pixel time.
	 */
	private final float scrollSpeed;

	public EyesUpGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
		this.scrollSpeed = 35.0F;
	}

	public EyesUpGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.scrollSpeed = 35.0F;
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		try {
			LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
				@Override
				protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
					// Time per pixel is 35 / densityDpi; at 420 dpi that is about 0.083 ms, so
					// 1000 pixels take about 83 ms.
					return scrollSpeed / (float) displayMetrics.densityDpi;
				}
			};
			linearSmoothScroller.setTargetPosition(position);
			this.startSmoothScroll(linearSmoothScroller);
		} catch (Exception e) {
		}

	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		// Returning false means the RecyclerView runs no predictive animation pass for this
		// layout.
		return false;
	}
}
