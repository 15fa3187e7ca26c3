/*
 * Linear layout manager with the same fixed-speed smooth scrolling as the grid variant. It also
 * tolerates index errors during layout, and it turns off predictive item animations. Unlike the
 * grid variant, smoothScrollToPosition here does not catch exceptions, so a failure while starting
 * the scroll reaches the caller.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public final class EyesUpLinearLayoutManager extends LinearLayoutManager {

	/**
	 * Milliseconds per inch of scrolling, scaled by density in calculateSpeedPerPixel.
	 */
	private final float scrollSpeed;

	public EyesUpLinearLayoutManager(Context context) {
		super(context);
		this.scrollSpeed = 35.0F;
	}

	public EyesUpLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
		this.scrollSpeed = 35.0F;
	}

	public EyesUpLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.scrollSpeed = 35.0F;
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
		LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
			@Override
			protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
				// Time per pixel is 35 / densityDpi; at 160 dpi that is about 0.22 ms, so 500
				// pixels take about 109 ms.
				return scrollSpeed / (float) displayMetrics.densityDpi;
			}
		};
		linearSmoothScroller.setTargetPosition(position);
		// The scroller finds the target view and slows down as it comes near.
		this.startSmoothScroll(linearSmoothScroller);
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		// Only IndexOutOfBoundsException is absorbed here; any other exception from the layout
		// still reaches the caller.
		try {
			super.onLayoutChildren(recycler, state);
		} catch (IndexOutOfBoundsException e) {
			// Layout with stale adapter positions is skipped
		}

	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		// Predictive animations are off, so item changes animate without a pre-layout pass.
		return false;
	}
}
