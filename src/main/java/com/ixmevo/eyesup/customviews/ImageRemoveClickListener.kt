/*
 * Removes the image at the position stored in the clicked view's tag from the post's image pager
 * adapter. After removal it steps the pager back if the last page went, and copies the adapter's
 * remaining images into the post data. It then resets the page indicator count and notifies the
 * interaction handler. When no images remain, it hides the media preview and play button and
 * clears the video url.
 */
package com.ixmevo.eyesup.customviews

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.utils.format.hide
import com.rd.PageIndicatorView

class ImageRemoveClickListener(private val postLayoutView: PostLayoutView) : View.OnClickListener{

    override fun onClick(view: View?) {
        if (!postLayoutView.isClickAllowed()) {
            return
        }

        // The tag holds the image position; views without a tag are ignored
        view?.tag?.let {
            val position = it as Int
            if (position > -1) {
                postLayoutView.imagePagerAdapter?.removeImage(position)

                // Removing the last page leaves position equal to the new count. For example,
                // removing index 2 of 3 leaves imageCount 2, so the selection moves to index 1.
                // Removing index 0 of 1 is excluded by position > 0.
                if (postLayoutView.imagePagerAdapter != null && position == postLayoutView.imagePagerAdapter!!.imageCount && position > 0) {
                    postLayoutView.findViewById<PageIndicatorView>(R.id.pageIndicatorView).setSelection(position - 1)
                    postLayoutView.findViewById<EyesUpViewPager>(R.id.pager).currentItem = position - 1
                }
                if (postLayoutView.postData != null)
                    postLayoutView.postData?.setUnmanagedImageUrls(postLayoutView.imagePagerAdapter?.images
                            ?: java.util.ArrayList())
                // The indicator uses the adapter's count, which may differ from imageCount, and
                // falls back to 0 without an adapter.
                postLayoutView.findViewById<PageIndicatorView>(R.id.pageIndicatorView).count = if (postLayoutView.imagePagerAdapter != null) postLayoutView.imagePagerAdapter!!.count else 0
                postLayoutView.interactionHandler?.onCountChanged(position)

                if (postLayoutView.imagePagerAdapter != null && postLayoutView.imagePagerAdapter!!.imageCount == 0) {
                    postLayoutView.interactionHandler?.onMediaHidden()
                    postLayoutView.findViewById<RelativeLayout>(R.id.mediaPreviewContainer)
                            .hide()
                    postLayoutView.findViewById<ImageView>(R.id.playImage)
                            .hide()
                    postLayoutView.postData?.setVideoUrl("")
                }

                postLayoutView.interactionHandler?.onCaptionStateChanged(postLayoutView.hasContent())
            }
        }
    }
}
