package com.ixmevo.eyesup.customviews

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.utils.format.hide
import com.rd.PageIndicatorView

/**
 * Click listener for a media item of a [PostLayoutView]; the clicked view's tag holds the item's index.
 */
internal class MediaTagClickListener(private val postLayoutView: PostLayoutView) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Clicks are ignored while the view disallows them, before the tag is even read.
        if (!postLayoutView.isClickAllowed()) return

        // A null view or null tag ends the click; the tag must be an Int, and only non-negative
        // values are treated as item indices.
        val tag = (v?.tag ?: return) as Int
        if (tag > -1) {
            // Remove clicked image from ViewPager adapter
            postLayoutView.imagePagerAdapter?.removeImage(tag)
            postLayoutView.interactionHandler?.onCountChanged(tag)

            // Update page indicator count
            postLayoutView.findViewById<PageIndicatorView>(R.id.pageIndicatorView).count = postLayoutView.imagePagerAdapter?.count ?: 0

            // If no images remain, hide media preview
            if (postLayoutView.imagePagerAdapter?.imageCount == 0) {
                postLayoutView.interactionHandler?.onMediaHidden()
                postLayoutView.findViewById<RelativeLayout>(R.id.mediaPreviewContainer).hide()
                postLayoutView.findViewById<ImageView>(R.id.playImage).hide()
                // Clearing the video URL leaves no media in the post data once the last image is
                // gone.
                postLayoutView.postData?.videoUrl = ""
            }

            // Caption state is recomputed after every removal, since the post may now have no
            // content.
            postLayoutView.interactionHandler?.onCaptionStateChanged(postLayoutView.hasContent())
        }
    }
}
