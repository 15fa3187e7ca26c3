package com.ixmevo.eyesup.customviews

import android.view.View

class ImageTagClickListener(private val postLayoutView: PostLayoutView) : View.OnClickListener{

    /**
     * Hands the image at the tagged position to the handler for replacement; negative positions
     * mean no image and are skipped.
     */
    override fun onClick(view: View?) {

        if (!postLayoutView.isClickAllowed()) {
            return
        }
        
        // The tag holds the image position; views without a tag are ignored
        view?.tag?.let {
            val position = it as Int
            if (position > -1) {
                val imagePath = postLayoutView.imagePagerAdapter?.getImage(position)
                postLayoutView.interactionHandler?.onImageReplaced(imagePath, position)
            }
        }
    }
}
