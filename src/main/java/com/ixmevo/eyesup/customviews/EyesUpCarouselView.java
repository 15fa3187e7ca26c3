/*
 * Hosts a view pager, inflated from a layout, with a row of page indicator images under it.
 * setupPager installs the adapter and builds one indicator per page with the first one selected.
 * It then registers a PageIndicatorListener that moves the selection as pages change, removing the
 * previously registered one first so repeated setups don't pile up listeners. Child views are
 * looked up through an id-keyed cache, and any exception during setup is reported to Crashlytics
 * rather than thrown.
 */
package com.ixmevo.eyesup.customviews;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

import java.util.HashMap;

public final class EyesUpCarouselView extends RelativeLayout {

	private ViewPager.OnPageChangeListener pageListener;
	/**
	 * Lazily created map from view id to the view found for it; it is filled on demand by
	 * findCachedView.
	 */
	private HashMap viewCache;

	private void inflateLayout(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.carousel_view, this);
	}

	public EyesUpCarouselView(Context context) {
		super(context);
		this.inflateLayout(context);
	}

	public EyesUpCarouselView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.inflateLayout(context);
	}

	public EyesUpCarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.inflateLayout(context);
	}

	public EyesUpCarouselView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.inflateLayout(context);
	}

	/**
	 * Returns the cached view for an id, otherwise looks it up and stores it. A lookup that finds
	 * nothing stores null, so the next call for that id searches again.
	 */
	public View findCachedView(int id) {
		if (this.viewCache == null) {
			this.viewCache = new HashMap();
		}

		View view = (View) this.viewCache.get(id);
		if (view == null) {
			view = this.findViewById(id);
			this.viewCache.put(id, view);
		}

		return view;
	}

	/**
	 * Must be called before getCurrentItem or setCurrentItem are useful, since it attaches the
	 * adapter the pager pages through.
	 */
	public final void setupPager(PagerAdapter pagerAdapter, int margin) {
		try {
			EyesUpViewPager pager = (EyesUpViewPager) this.findCachedView(R.id.viewPagerCarousel);
			// Keeps up to two pages on each side of the current page alive off screen.
			pager.setOffscreenPageLimit(2);
			pager = (EyesUpViewPager) this.findCachedView(R.id.viewPagerCarousel);
			pager.setAdapter(pagerAdapter);
			// The listener from an earlier setup still holds that setup's indicators, so it is
			// detached before new indicators are built.
			ViewPager.OnPageChangeListener previousListener = this.pageListener;
			if (previousListener != null) {
				((EyesUpViewPager) this.findCachedView(R.id.viewPagerCarousel)).removeOnPageChangeListener(previousListener);
			}
			// On API 23 and above the indicator row gets the same offset setMargin applies, with
			// margin plus 20 as the second value; for example, margin 40 gives 60.
			if (Build.VERSION.SDK_INT >= 23) {
				LinearLayout selector = (LinearLayout) this.findCachedView(R.id.pagerSelector);
				if (selector != null) {
					ViewUtilsKt.setMargins2(selector, 5, margin + 20, 5, 5);
				}
			}
			// Old indicators are cleared on every setup, even when the new adapter has one page or
			// none and no new indicators are added.
			LinearLayout selector = (LinearLayout) this.findCachedView(R.id.pagerSelector);
			if (selector != null) {
				selector.removeAllViews();
			}
			// No indicators for a single page
			if (pagerAdapter.getCount() <= 1) {
				return;
			}
			// Slots start empty; PageIndicatorListener skips any slot that is still null.
			ImageView[] indicators = new ImageView[pagerAdapter.getCount()];
			for (int i = 0; i < indicators.length; i++) {
				indicators[i] = null;
			}
			int count = pagerAdapter.getCount();
			for (int i = 0; i < count; i++) {
				ImageView indicator = new ImageView(this.getContext());
				// -1 is MATCH_PARENT in both directions, and weight 1 gives each indicator an
				// equal share of the row's width.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
				params.weight = 1.0F;
				// Each indicator gets a 5dp margin on both sides, taken from a dimension resource.
				params.setMarginStart(this.getContext().getResources().getDimensionPixelSize(R.dimen.dp_5));
				params.setMarginEnd(this.getContext().getResources().getDimensionPixelSize(R.dimen.dp_5));
				indicator.setImageResource(R.drawable.selector_pager_indicator);
				indicator.setLayoutParams(params);
				// The first indicator starts selected to match the pager's initial page 0.
				if (i == 0) {
					indicator.setSelected(true);
				}
				indicators[i] = indicator;
				((LinearLayout) this.findCachedView(R.id.pagerSelector)).addView(indicator);
			}
			// Kept in a field so the next setupPager call can detach it.
			this.pageListener = new PageIndicatorListener(indicators);
			((EyesUpViewPager) this.findCachedView(R.id.viewPagerCarousel)).addOnPageChangeListener(this.pageListener);
		} catch (Exception e) {
			// A failure partway through leaves whatever was already built; the error is only
			// logged.
			Crashlytics.logException(e);
		}

	}


	/**
	 * Reads the page index straight from the pager; the adapter set in setupPager defines the
	 * valid range.
	 */
	public final int getCurrentItem() {
		EyesUpViewPager pager = (EyesUpViewPager) this.findCachedView(R.id.viewPagerCarousel);
		return pager.getCurrentItem();
	}

	/**
	 * Moves to the page with a smooth scroll animation.
	 */
	public final void setCurrentItem(int page) {
		((EyesUpViewPager) this.findCachedView(R.id.viewPagerCarousel)).setCurrentItem(page, true);
	}

	/**
	 * Applies the indicator-row offset on any API level, with the same values setupPager uses on
	 * API 23 and above.
	 */
	public final void setMargin(int margin) {
		LinearLayout selector = (LinearLayout) this.findCachedView(R.id.pagerSelector);
		if (selector != null) {
			ViewUtilsKt.setMargins2(selector, 5, margin + 20, 5, 5);
		}

	}
}
