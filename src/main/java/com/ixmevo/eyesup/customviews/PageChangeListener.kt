/*
 * Keeps the page indicator of a PostLayoutView on the pager's selected page. When post data is
 * bound, it also reports the post id and the new page to onViewPagerPageChangeListener. The scroll
 * callbacks do nothing.
 */
package com.ixmevo.eyesup.customviews

import android.support.v4.view.ViewPager

import com.ixmevo.eyesup.R
import com.rd.PageIndicatorView

class PageChangeListener(private val postLayoutView: PostLayoutView) : ViewPager.OnPageChangeListener {

    override fun onPageSelected(position: Int) {
        val pageIndicatorView = postLayoutView.findViewById<PageIndicatorView>(R.id.pageIndicatorView)
        pageIndicatorView.setSelection(position)
        postLayoutView.postData?.let {
            postLayoutView.onViewPagerPageChangeListener?.onPageChanged(it.get_id(), position)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }
}
