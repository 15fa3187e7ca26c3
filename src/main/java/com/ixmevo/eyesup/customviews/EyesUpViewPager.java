/*
 * View pager that ignores touch input while it has no children and sits on the first page. Any
 * exception thrown by the standard touch handling is swallowed and the event is reported as
 * handled.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public final class EyesUpViewPager extends ViewPager {
	public EyesUpViewPager(Context context) {
		super(context);
	}

	public EyesUpViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			// With no child pages there is nothing to swipe, so the event passes through to other
			// views.
			if (this.getCurrentItem() == 0 && this.getChildCount() == 0) {
				return false;
			}

			return super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			// Returning true claims the gesture, so the exception is not thrown into the touch
			// dispatch.
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			// Same empty-pager check as onInterceptTouchEvent, so neither path starts a drag with
			// no pages.
			if (this.getCurrentItem() == 0 && this.getChildCount() == 0) {
				return false;
			}

			return super.onTouchEvent(ev);
		} catch (Exception e) {
			// Reports the event as consumed after an exception from the standard handling.
			return true;
		}
	}
}
