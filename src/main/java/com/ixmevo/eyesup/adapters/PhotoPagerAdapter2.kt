/*
 * Pages through a list of Photo items, one inflated view per page, loading each photoUrl with
 * Glide and the optional requestOptions. The page view itself is the key object returned by
 * instantiateItem, so isViewFromObject compares by identity and destroyItem removes that same
 * view. setPhotos swaps the list and notifies the pager.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.data.Photo
import com.bumptech.glide.request.RequestOptions
import com.ixmevo.eyesup.utils.format.loadResizedWithCallbacks

class PhotoPagerAdapter2(
    private val context: Context,
    imageList: List<Photo>,
    glideRequestManager: RequestManager,
    private val requestOptions: RequestOptions?
) : PagerAdapter() {

    private var photos: List<Photo>
    /**
     * Although declared nullable, this is only ever assigned from the non-null constructor
     * argument, which instantiateItem relies on with !!.
     */
    private var glideManager: RequestManager? = glideRequestManager

    init {
        this.photos = imageList
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val view =
            LayoutInflater
                .from(context)
                .inflate(R.layout.item_contact_image, collection, false) as ViewGroup
        val mImageView = view.findViewById<ImageView>(R.id.profileImageList)
        mImageView.loadResizedWithCallbacks(
            glideManager!!,
            photos[position].photoUrl,
            requestOptions = requestOptions
        )
        // The PagerAdapter contract requires instantiateItem to add the page to the container
        // itself. Inflation used attachToRoot false for this reason.
        collection.addView(view)
        return view
    }

    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)
    }

    fun setPhotos(imageList: List<Photo>) {
        photos = imageList
        notifyDataSetChanged()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Reference equality works because instantiateItem returns the inflated view as the key.
        return view === `object`
    }

    override fun getCount(): Int {
        return photos.size
    }

    fun getPhotos(): List<Photo> {
        return photos
    }
}
