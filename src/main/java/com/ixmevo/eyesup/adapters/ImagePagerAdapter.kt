/*
 * Shows a list of image paths or URLs as ViewPager pages, with an optional trailing "add photo"
 * page, delete and crop buttons, and per-image background compression with progress bars. The
 * constructor and setImages build compressionProgress and progressBars so that each entry lines up
 * with the same index in images, and every later method relies on that alignment. startCompression
 * starts a CompressTask for each image still at 0 progress. Each task gets progress through
 * PathEvent on the EventBus, swaps the compressed path into images and posts StartEvent once every
 * entry reaches 100. setImages or the constructor must run before startCompression, because
 * startCompression indexes both lists up to images.size.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.media.ExifInterface
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.events.PathEvent
import com.ixmevo.eyesup.events.PauseEvent
import com.ixmevo.eyesup.events.StartEvent
import com.ixmevo.eyesup.models.PostImages
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.loadBlurred
import com.ixmevo.eyesup.utils.format.loadWithProgress
import com.ixmevo.eyesup.utils.format.resizeImageUrl
import com.ixmevo.eyesup.utils.format.show

import java.io.FileNotFoundException
import java.util.UUID

import jp.wasabeef.glide.transformations.BlurTransformation
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.windowManager

/**
 * The images argument is stored directly, so replaceImage, removeImage and CompressTask change the
 * same list object the caller passed in.
 */
class ImagePagerAdapter(private val context:Context,
                        images: ArrayList<String>,
                        private var maxCount: Int,
                        private val addPhotoClickListener: View.OnClickListener?,
                        private val deleteClickListener: View.OnClickListener?,
                        private val cropClickListener: View.OnClickListener?,
                        private var addPhotoEnabled: Boolean,
                        private var cropEnabled: Boolean,
                        private val glideRequestManager: RequestManager,
                        var postId: String? = "") : PagerAdapter() {

    var images: ArrayList<String> = images
        private set

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    var touchListener :View.OnTouchListener? = null
    var compressionPaused: Boolean = false
    var exifRotationEnabled: Boolean = false
    /**
     * Only true makes remote URLs load unchanged; false or null sends them through resizeImageUrl.
     */
    var compressed: Boolean? = false

    /**
     * Goes into each image page's PostImages tag, with null turned into "".
     */
    private var postKey: String? = ""
    /**
     * Used only for pages with no postId, where the image loads blurred over imageViewBlur.
     */
    private val blurRequestOptions = RequestOptions.bitmapTransform(BlurTransformation(25, 10))
    private val requestOptions = RequestOptions().dontAnimate()
    /**
     * Progress per image from 0 to 100, where 0 means not started and 100 means done.
     */
    private val compressionProgress = ArrayList<Int>()
    /**
     * Starts as placeholder bars; createPageView swaps in the bar inflated for a page, so
     * CompressTask updates the one on screen.
     */
    private val progressBars = ArrayList<ProgressBar>()
    /**
     * Screen width minus margin and offset; for example 1080 - 32 - 16 = 1032 px, passed to
     * resizeImageUrl for remote images.
     */
    private val imageWidth: Int
    /**
     * Random per adapter; PathEvents are handled only when their label equals it, so compression
     * events meant for other adapters are ignored.
     */
    var adapterId = ""
        private set

    // originals of the images that were replaced by their compressed files
    private val compressedPaths = ArrayList<String>()

    init {
        val metrics = DisplayMetrics()
        adapterId = UUID.randomUUID().toString()
        context.windowManager.defaultDisplay.getMetrics(metrics)
        imageWidth = metrics.widthPixels - context.resources
                .getDimensionPixelSize(R.dimen.global_margin_horizontal) - context.resources
                .getDimensionPixelSize(R.dimen.global_image_offset)
        // One progress entry at 0 and one placeholder bar for each image, keeping both lists the
        // same length as images.
        for(image in images){
            compressionProgress.add(0)
            progressBars.add(ProgressBar(context))
        }
    }

    // pages are always rebuilt on notifyDataSetChanged
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    val imageCount: Int
        get() = images.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        return createPageView(container, position)
    }

    fun getImage(i: Int): String {
        return images[i]
    }

    fun getImageList(): ArrayList<String> {
        return images
    }

    /**
     * Clears Glide on both image views before removing the page, so pending loads do not land in a
     * detached view; any object that is not a RelativeLayout is left alone.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        try {
            if (`object` is RelativeLayout) {
                val imageView = `object`.findViewById<ImageView>(R.id.imageView)
                val imageViewBlur = `object`.findViewById<ImageView>(R.id.imageViewBlur)
                Glide.with(context).clear(imageView)
                Glide.with(context).clear(imageViewBlur)
                container.removeView(`object`)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Rebuilds both progress lists for the new images; a path already recorded in compressedPaths
     * starts at 100, so startCompression skips it.
     */
    fun setImages(images: ArrayList<String>, addPhotoEnabled: Boolean, cropEnabled: Boolean, maxCount:Int) {
        compressionProgress.clear()
        progressBars.clear()
        this.images = images
        this.addPhotoEnabled = addPhotoEnabled
        this.cropEnabled = cropEnabled
        this.maxCount = maxCount
        for(image in images){
            compressionProgress.add(if (compressedPaths.contains(image)) 100 else 0)
            progressBars.add(ProgressBar(context))
        }
        notifyDataSetChanged()
    }

    /**
     * Leaves the progress lists untouched; position must be below images.size or the list throws.
     */
    fun replaceImage(path: String, position: Int) {
        images[position] = path
        notifyDataSetChanged()
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Casts without a check, so the page root inflated from item_pager_image has to be a
        // RelativeLayout.
        return view === `object` as RelativeLayout
    }

    /**
     * Turns the EXIF orientation tag into degrees; normal, undefined and mirrored orientations all
     * give 0.
     */
    fun getExifRotation(imagePath: String) : Float {
        var rotationAngle = 0f
        try {
            val exif = ExifInterface(imagePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotationAngle = 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> rotationAngle = 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> rotationAngle = 270f
            }
        } catch (e: FileNotFoundException) {
            // a missing file keeps the default rotation
        }

        return rotationAngle
    }

    // one extra page for adding a photo while the limit is not reached
    override fun getCount(): Int {
        // For example, with 3 images and maxCount 5 there are 4 pages; with 5 images there are 5
        // pages and no add page.
        return if (addPhotoEnabled && images.size < maxCount)  images.size + 1 else images.size
    }

    fun createPageView(container: ViewGroup, position: Int): View {
        val view = inflater.inflate(R.layout.item_pager_image, container, false)
        val imageView = view?.findViewById(R.id.imageView) as ImageView?
        val imageViewBlur = view?.findViewById(R.id.imageViewBlur) as ImageView?
        val cropView = view?.findViewById(R.id.cropView) as ImageView?
        val deleteView = view?.findViewById(R.id.deleteView) as ImageView?
        val addPhotoContainer = view?.findViewById(R.id.addPhotoContainer) as LinearLayout?

        if (images.size == 1 && maxCount == 1 && images[0] == "loading_videos"){
            imageView?.let {
                glideRequestManager.load(ColorDrawable(ContextCompat.getColor(context, R.color.black))).apply(RequestOptions.centerCropTransform()).into(it)
                deleteView?.hide()
                cropView?.hide()
            }
        }else{
            // Only the extra page added by getCount has position equal to images.size.
            if(position == images.size) {
                deleteView?.hide()
                cropView?.hide()
                addPhotoContainer?.show()
            }else{
                addPhotoContainer?.hide()
                if (images[position].startsWith("https") || images[position].startsWith("http")){
                    imageView?.let {
                        val url = if(compressed == true) images[position] else images[position].resizeImageUrl(imageWidth)
                        // Without a postId the image loads blurred over a backdrop; with one it
                        // loads with a progress indicator.
                        if (TextUtils.isEmpty(postId)){
                            it.loadBlurred(url, blurRequestOptions, imageViewBlur)
                        }else{
                            it.loadWithProgress(glideRequestManager, url, requestOptions)
                        }
                    }
                } else{
                    imageView?.let {
                        val url = "file://" + images[position]
                        if (TextUtils.isEmpty(postId)){
                            it.loadBlurred(url, blurRequestOptions, imageViewBlur)
                        }else {
                            it.loadWithProgress(glideRequestManager, url, requestOptions)
                        }
                        // Applies only to local files, after a CompressTask has returned a path
                        // equal to its input and turned the flag on.
                        if (exifRotationEnabled) {
                            val rotation = getExifRotation(images[position])
                            it.rotation = rotation
                        }
                    }
                }
                // The tag carries postKey, the whole list and this page's position for whatever
                // reads it from the touch listener.
                imageView?.setTag(R.id.imageView, PostImages(postKey ?: "", images, position, postId))
                touchListener?.let {
                    imageView?.setOnTouchListener(it)
                }
            }
            // Delete shows when every image is compressed or a postId is set; crop shows only when
            // every image is compressed. Both keep the position as their tag for the click
            // listeners.
            if (addPhotoEnabled){
                deleteView?.setTag(position)
                if (isAllCompressed() || !TextUtils.isEmpty(postId)){
                    deleteView?.show()
                }else{
                    deleteView?.hide()
                }
                deleteView?.setOnClickListener(deleteClickListener)
                addPhotoContainer?.setOnClickListener(addPhotoClickListener)
                if (cropEnabled) {
                    if (isAllCompressed()){
                        cropView?.show()
                    }else{
                        cropView?.hide()
                    }
                    cropView?.setTag(position)
                    cropView?.setOnClickListener(cropClickListener)
                } else {
                    cropView?.hide()
                }
            } else {
                deleteView?.hide()
                cropView?.hide()
            }
            // The bounds check skips the add-photo page. The bar is shown only while compression
            // is partway, such as at 40, and stays as inflated at 0 or 100.
            if(position < progressBars.size) {
                progressBars[position] = view.findViewById(R.id.progressBarImage)
                if (compressionProgress[position] < 100 && compressionProgress[position] > 0) {
                    progressBars[position].show()
                    progressBars[position].progress = compressionProgress[position]
                }
            }
        }
        container.addView(view)
        return view
    }

    /**
     * Removes the matching entries from all three lists so they stay aligned; positions past the
     * end are ignored.
     */
    fun removeImage(position: Int) {
        if (position < images.size) {
            images.removeAt(position)
            if (position < compressionProgress.size) compressionProgress.removeAt(position)
            if (position < progressBars.size) progressBars.removeAt(position)
            notifyDataSetChanged()
        }
    }

    fun getPostKey(): String? {
        return postKey
    }

    fun setPostKeyValue(postKey: String?){
        this.postKey = postKey
    }

    /**
     * Returns the live list, not a copy.
     */
    fun getCompressedPathList(): ArrayList<String> {
        return compressedPaths
    }

    val progressBarList: ArrayList<ProgressBar>
        get() = progressBars

    val compressionProgressList: ArrayList<Int>
        get() = compressionProgress

    /**
     * Clearing in place also empties the list the caller passed in; compressionProgress and
     * progressBars are left unchanged.
     */
    fun clearImages() {
        images.clear()
        images = ArrayList()
        notifyDataSetChanged()
    }

    /**
     * Below Android M, execute() is used; from M onward tasks run in parallel on the thread pool.
     * Nothing starts while compressionPaused is true.
     */
    fun startCompression(){
        val length = images.size
        for(i in 0 until length){
            if (compressionProgress[i] == 0 && !compressionPaused) {
                progressBars[i].show()
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    CompressTask(context, i).execute()
                } else {
                    CompressTask(context, i).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }
    }

    /**
     * False on an empty list. For example [100,100] gives true, and [100,40] or [] gives false.
     */
    fun isAllCompressed(): Boolean{
        for (i in compressionProgress){
            if (i < 100){
                return false
            }
        }
        return compressionProgress.size > 0
    }

    /**
     * Compresses one image by index and listens on the EventBus from onPreExecute until its
     * delayed cleanup unregisters it.
     */
    inner class CompressTask(private val context: Context, private val index: Int) : AsyncTask<String, Void, String>() {

        private var cancelled = false

        override fun onPreExecute() {
            EventBus.getDefault().register(this)
        }

        override fun doInBackground(vararg strings: String): String {
            // Runs off the main thread; adapterId is passed so the PathEvents it produces can be
            // matched to this adapter.
            return MediaUtils.compressImage(context, images[index], 1080f, adapterId, true)
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            // A result equal to the input path turns on EXIF rotation for every local page.
            if(s == images[index]) {
                exifRotationEnabled = true
            }
            // onPostExecute runs on the main thread, so the delayed block runs there too. Progress
            // reaches 100 only through PathEvent, so isAllCompressed, and therefore StartEvent and
            // the refresh, depend on those events. A null result leaves the path as it was.
            Handler().postDelayed({
                s?.let {
                    val idx = index
                    compressedPaths.add(images[idx])
                    images[idx] = s
                }
                progressBars[index].hide()
                EventBus.getDefault().unregister(this)
                if (isAllCompressed() && !compressionPaused && !cancelled) {
                    EventBus.getDefault().post(StartEvent())
                    notifyDataSetChanged()
                }
            },500)
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onDiscardPost(discardPostEvent: PauseEvent){
            // Affects only this task: it blocks the final StartEvent and makes later PathEvents
            // reset progress to 0.
            cancelled = true
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onPhotoCompressionEvent(photoCompressionEvent: PathEvent) {
            // A matching path records the event's index as the percentage. While paused or
            // cancelled, progress resets to 0, so a later startCompression picks the image up
            // again.
            if (index < images.size && photoCompressionEvent.label == adapterId) {
                if (photoCompressionEvent.path == images[index] && !cancelled && !compressionPaused) {
                    progressBars[index].show()
                    compressionProgress[index] = photoCompressionEvent.index
                    progressBars[index].progress = photoCompressionEvent.index
                } else if (compressionPaused || cancelled){
                    progressBars[index].show()
                    compressionProgress[index] = 0
                    progressBars[index].progress = 0
                }
            }
        }
    }
}
