/*
 * Keeps a fixed set of indicator images in step with a pager's selected page. On each page change
 * it selects the image at that position and deselects every other image; scroll progress and
 * scroll state changes are ignored.
 */
package com.ixmevo.eyesup.customviews;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

public final class PageIndicatorListener implements ViewPager.OnPageChangeListener {
    /**
     * The array is used as passed in, so entries that setupPager fills later are seen here.
     */
    final ImageView[] indicators;

    PageIndicatorListener(ImageView[] imgs) {
        this.indicators = imgs;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
        int index = 0;
        for (int length = this.indicators.length; index < length; index++) {
            ImageView indicator = this.indicators[index];
            if (indicator != null) {
                // Exactly one non-null indicator ends up selected; with four indicators and
                // position 2, only the third one is. A position outside the array leaves all of
                // them deselected.
                indicator.setSelected(index == position);
            }
        }
    }
}
