/*
 * App bar behavior that cuts off a fling-driven nested scroll as soon as the app bar reaches full
 * expansion or full collapse. After the standard handling, both the pre-scroll and scroll
 * callbacks pass the vertical delta to one shared check that stops the target's non-touch scroll
 * at either edge.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {

	public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	// Stops a non-touch nested scroll once the app bar is fully expanded or collapsed
	private final void stopFlingAtEdge(int velocityY, AppBarLayout appBarLayout, View target, int type) {
		// Type 1 is ViewCompat.TYPE_NON_TOUCH, the scroll that follows a fling; touch scrolls are
		// left alone.
		if (type == 1) {
			// An offset of 0 means the bar is fully expanded, and minus the total scroll range
			// means fully collapsed. For example, with range 300 and offset -300, a positive delta
			// stops the scroll.
			int expectedDirection = getTopAndBottomOffset();
			if ((velocityY < 0 && expectedDirection == 0) || (velocityY > 0 && expectedDirection == -appBarLayout.getTotalScrollRange())) {
				ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
			}
		}

	}

	@Override
	public void onNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
		super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
		// Passes the unconsumed vertical delta, the part of the scroll that is left over once the
		// bar has moved.
		stopFlingAtEdge(dyUnconsumed, child, target, type);
	}

	@Override
	public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
		super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
		// Uses the full requested delta, since nothing has been consumed yet at the pre-scroll
		// stage.
		stopFlingAtEdge(dy, child, target, type);
	}
}
