/*
 * Supplies ViewPager pages that each show one image URL from `images` in a zoomable PhotoView,
 * loaded through Glide with a progress bar. instantiateItem inflates the page, wires the tap
 * listener, starts the load and adds the page to the pager; destroyItem cancels the load and
 * removes the page. setImages only swaps the list, and getItemPosition's answer makes a later
 * notifyDataSetChanged rebuild every page.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.bumptech.glide.RequestManager
import com.bumptech.glide.Glide
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.utils.Dismissible
import com.ixmevo.eyesup.utils.Refreshable
import com.ixmevo.eyesup.utils.format.loadWithProgress
import uk.co.senab.photoview.PhotoView
import uk.co.senab.photoview.PhotoViewAttacher

class PhotoPagerAdapter(private val context: Context,
                        private var images: ArrayList<String>,
                        private val glideRequestManager: RequestManager,
                        private val onViewTapListener: PhotoViewAttacher.OnViewTapListener,
                        private val refreshable: Refreshable?,
                        private val dismissible: Dismissible?) : PagerAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getItemPosition(`object`: Any): Int {
        return -2 // POSITION_NONE, so pages are recreated when the data set changes
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any = createItemView(collection, position)

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        try {
            val layout = `object` as? RelativeLayout
            layout?.also {
                val photoView = it.findViewById<PhotoView>(R.id.photoView)
                // Cancels the page's pending Glide request and releases its image before the view
                // is detached, so a page scrolled away stops loading and holding its bitmap.
                Glide.with(context).clear(photoView)
                container.removeView(it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setImages(images: ArrayList<String>) {
        this.images = images
    }

    /**
     * A page is keyed by its own root view, the value createItemView returns, so an identity
     * comparison decides the match.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object` as RelativeLayout

    override fun getCount() = images.size

    fun createItemView(container: ViewGroup, position: Int): View {
        // attachToRoot is false because the view is added to the container explicitly below, after
        // its image load has been started.
        val itemView = inflater.inflate(R.layout.item_photoview, container, false)
        val photoView: PhotoView? = itemView?.findViewById(R.id.photoView)
        val progressBar: ProgressBar? = itemView?.findViewById(R.id.progressBar)

        val attacher = PhotoViewAttacher(photoView)

        attacher.setOnViewTapListener(onViewTapListener)

        val imageUrl = images[position]

        photoView?.also {
            it.loadWithProgress(glideRequestManager, imageUrl, null, progressBar, refreshable, dismissible)
        }

        // PagerAdapter expects instantiateItem to add the page itself; the same view is then
        // returned as the page's key.
        container.addView(itemView)

        return itemView
    }
}
