/*
 * Lets the user pick photos or videos from device storage, grouped into albums, and hands the
 * chosen paths back to the caller. onCreate inflates the layout and runs initViews, which reads
 * limits and preselected paths from the intent extras, builds a MediaPresenter with this activity
 * as its view, and wires the recycler grid and album spinner to it. Results come back through the
 * GalleryView callbacks, and limit, size and duration problems come back through the
 * GalleryAdapter.SelectionListener callbacks. Choosing an album goes to presenter.filterByBucket.
 * The presenter's bus is registered only between onResume and onPause.
 */
package com.ixmevo.eyesup.screens.activities

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SimpleItemAnimator
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AdapterView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.AlbumAdapter
import com.ixmevo.eyesup.adapters.GalleryAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.EyesUpGridLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.SpacingItemDecoration
import com.ixmevo.eyesup.models.Bucket
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.presenters.MediaPresenter
import com.ixmevo.eyesup.screens.views.GalleryView
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.setVisibleIf
import java.io.Serializable

class MediaGalleryActivity : BaseActivity(), AdapterView.OnItemSelectedListener, GalleryAdapter.SelectionListener, GalleryView {
    private var singleFile = false
    private var maxVideoDuration = 0
    private var presenter: MediaPresenter? = null
    private var mediaAdapter: GalleryAdapter? = null
    private var bucketAdapter: AlbumAdapter? = null
    /**
     * showBuckets builds the album spinner only while this is true, and initViews clears it when
     * the presenter already had buckets.
     */
    private var albumSetupPending = true
    private var isTablet: Boolean = false
    private var mediaType = ""
    private var loadPending = true
    /**
     * Replaced by the caller's list in initViews, which is null when the extra is missing, so
     * reads go through ?.let.
     */
    private var selectedFiles: ArrayList<String>? = ArrayList()
    private var limit: Int = 0
    /**
     * String resource id for the over-limit message, where 0 means none was supplied.
     */
    private var limitError: Int = 0
    /**
     * Time from elapsedRealtime of the last message that isNotThrottled let through.
     */
    private var lastClickTime: Long = 0


    /**
     * Any mediaType other than the images content URI string, including the empty default, gets
     * the video empty-state title.
     */
    private fun showEmptyState() {
        val recycler: EyesUpRecyclerView? = findViewById(R.id.recycler)
        recycler?.configureCustomizeView(
                "",
                getString(if (mediaType == android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) R.string.empty_photo_tag_title else R.string.empty_video_tag_title),
                "",
                getString(R.string.nearby_connection_button_title),
                0,
                0,
                false, false, true
        )
    }

    /**
     * If the adapter is null the extra is stored as null, and the activity still finishes with
     * RESULT_OK.
     */
    private fun returnSelection() {
        val intent = Intent()
        intent.putExtra(PostActivity.returnSelectedFilesKey, mediaAdapter?.getSelectedFiles() as Serializable?)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * For example, with limit 4 and a message without "%d", "-1" becomes "6" (10 minus limit) and
     * "-2" becomes "4". A limit of 10 or more, or no error resource, falls back to the chat
     * warning. Format or resource failures are only printed.
     */
    override fun onMaxSelectionReached() {
        try {
            if (limitError > 0 && limit < 10) {
                if (getText(limitError).contains("%d")) {
                    val message: String = if (limit == 1) {
                        getText(R.string.max_limit_warning).toString()
                    } else {
                        String.format(getText(limitError).toString(), limit)
                    }
                    showError(message)
                } else {
                    val message = getText(limitError).toString().replace("-1", (10 - limit).toString()).replace("-2", limit.toString())
                    showError(message)
                }
            } else {
                setLevel(R.string.chat_media_max_warning)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onVideoTooLong() {
        if (!isNotThrottled) {
            return
        }

        // Only a limit of exactly 300 picks the first message, and every other value, including 0,
        // picks the second.
        if (maxVideoDuration == 300) {
            setLevel(R.string.max_video_duration_msg)
        } else {
            setLevel(R.string.max_msg_video_duration_msg)
        }
    }

    override fun onSelectionChanged(selected: ArrayList<Media>) {
        bucketAdapter?.setSelectedMedia(selected)
    }

    /**
     * Skipped before CREATED; otherwise clears the load-more indicators and appends the page
     * through addFiles.
     */
    override fun showMedia(media: ArrayList<Media>, nextPage: Int) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val recycler: EyesUpRecyclerView? = findViewById(R.id.recycler)
            recycler?.updateLoadMoreProgress(false)
            recycler?.setLoadingMore(false)
            recycler?.setForceLoadMore(false)
            mediaAdapter?.addFiles(media)
        }
    }

    /**
     * Ignores its argument and builds the adapter from presenter.getbuckets().
     */
    override fun showBuckets(bucketsLatest: List<Bucket>) {
        if (albumSetupPending) {
            if (presenter?.getbuckets() != null) {
                findViewById<Spinner?>(R.id.albumSpinner)?.let { setVisibleIf(it, true) }
                bucketAdapter = AlbumAdapter(this, presenter?.getbuckets()!!, limit, mediaType)
                val spinner: Spinner? = findViewById(R.id.albumSpinner)
                spinner?.setAdapter(bucketAdapter)
                selectedFiles?.let { bucketAdapter?.setSelectedPaths(it) }
            }
        }
    }

    /**
     * Only ever sets matching buckets to selected here; no bucket is cleared.
     */
    override fun onHasSelectionChanged(hasSelectedFiles: Boolean) {
        val toolbarText: TextView? = findViewById(R.id.toolbarRightTextButton)
        toolbarText?.setEnabled(hasSelectedFiles)

        val buckets = presenter?.getbuckets()

        buckets?.forEach { eachBucket ->
            if (eachBucket.getName() == presenter?.bucketName) {
                eachBucket.setSelected(true)
            }
        }
    }

    /**
     * Replaces the adapter contents through setFiles, then passes 6 to updateViewState for an
     * empty list and 3 with the adapter's item count otherwise.
     */
    override fun appendMedia(media: ArrayList<Media>, nextPage: Int) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {

            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.updateLoadMoreProgress(false)
            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setLoadingMore(false)
            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setForceLoadMore(false)

            mediaAdapter?.setFiles(media)
            if (media.size == 0) {
                findViewById<EyesUpRecyclerView?>(R.id.recycler)?.updateViewState(6, true, 0)
            } else {
                findViewById<EyesUpRecyclerView?>(R.id.recycler)?.updateViewState(3, true, mediaAdapter?.itemCount ?: 0)
            }
        }
    }

    override fun onImageTooLarge() {
        if (!isNotThrottled) {
            return
        }

        setLevel(R.string.max_photo_widthe_height)
    }

    /**
     * Also stops the refresh indicator that initViews turned on.
     */
    override fun setLoading(loading: Boolean) {
        findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setLoadingMoreEnable(loading)
        findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setRefreshing(false)
    }

    override fun onInvalidImage() {
        if (!isNotThrottled) {
            return
        }

        setLevel(R.string.media_not_supported)
    }

    /**
     * Reading this has a side effect: a true result records the time. With calls at 5000, 5400 and
     * 6100 ms, only the first and third pass. The three error callbacks share it, so one message
     * hides any other within a second.
     */
    val isNotThrottled: Boolean get(): Boolean {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gallery)

        isTablet = resources.getBoolean(R.bool.isTablet)
        initViews()
    }

    override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
        // The position is used as an index into the presenter's bucket list, so that list must
        // match the spinner adapter's order; the !! throws if the presenter or its buckets are
        // null.
        val bucketName = presenter?.getbuckets()!![position].getName()
        val firstImageContainedPath = presenter?.getbuckets()!![position].getFirstImageContainedPath()

        presenter?.filterByBucket(bucketName, firstImageContainedPath)
    }

    override fun onNothingSelected(adapterView: AdapterView<*>) {
    }

    override fun onPause() {
        super.onPause()
        // Pairs with registerBus in onResume, so bus events reach the presenter only while the
        // activity is resumed.
        presenter?.unregisterBus()
    }

    override fun onResume() {
        super.onResume()
        presenter?.registerBus()
    }

    /**
     * Intent extra keys read in initViews; callers must use these names.
     */
    companion object {
        val mediaTypeKey = "EXTRA_MEDIA_TYPE"
        val selectedFilesKey = "EXTRA_SELECTED_FILES"
        val limitKey = "EXTRA_LIMIT"
        val limitErrorKey = "EXTRA_LIMIT_ERROR"
        val maxVideoDurationKey = "EXTRA_MAX_VIDEO_DURATION"
        val singleFileKey = "EXTRA_SINGLE_FILE"
        val moduleTypeKey = "EXTRA_MODULE_TYPE"
        val logTag = "MediaGalleryActivity"
        /** Fragment tag for the dialogs shown over the gallery and its callers. */
        val dialogTag = logTag
        /**
         * When the module type extra equals this, the done button reads "send".
         */
        val messagesValue = "messages"
    }

    /**
     * The extras are read before the presenter is built, because the presenter takes mediaType,
     * limit and maxVideoDuration. Without storage permission the activity finishes, yet
     * showEmptyState still runs on both paths.
     */
    override fun initViews() {

        if (MediaUtils.hasStoragePermissions(this)) {

            showTitleView()
            setToolbarLeftIcon(R.drawable.back_icon_selector)
            setToolbarRightText(R.string.done)

            findViewById<ImageButton>(R.id.toolbarLeftButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            })
            val toolbarText: TextView = findViewById<TextView>(R.id.toolbarRightTextButton)
            // Stays disabled until onHasSelectionChanged reports a selection.
            toolbarText.setEnabled(false)
            toolbarText.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    returnSelection()
                }
            })

            findViewById<Toolbar>(R.id.toolbar).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_line_bottom))
            findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.black))


            // When there are no extras at all, the field defaults stay in place, including the
            // empty selectedFiles list.
            getIntent().getExtras()?.let { bundle ->
                selectedFiles = bundle.getStringArrayList(selectedFilesKey)
                limit = bundle.getInt(limitKey, 0)
                limitError = bundle.getInt(limitErrorKey, 0)
                maxVideoDuration = bundle.getInt(maxVideoDurationKey, 0)
                mediaType = bundle.getString(mediaTypeKey) ?: ""
                singleFile = bundle.getBoolean(singleFileKey)
                if (bundle.getString(moduleTypeKey) == messagesValue)
                    setToolbarRightText(R.string.send)
            }

            presenter = MediaPresenter(this, this, mediaType, limit, maxVideoDuration)
            presenter?.attachActivity(this)

            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setHasFixedSize(true)
            // Five columns on tablets, three otherwise.
            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setGridLayoutManager(EyesUpGridLayoutManager(this, if (isTablet) 5 else 3))


            // Padding recycler items
            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.addItemDecoration(SpacingItemDecoration(this, R.dimen.global_gallery_photos_item_padding))

            (findViewById<EyesUpRecyclerView?>(R.id.recycler)?.getItemAnimator() as SimpleItemAnimator).setSupportsChangeAnimations(false)
            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setPullToRefreshEnabled(false)
            // The refresh indicator stays on until the presenter calls setLoading.
            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setRefreshing(true)
            // The presenter receives pull and vertical scroll events, which is how further pages
            // are requested.
            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setPullEventListener(presenter)
            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setOnVerticalScrollListener(presenter)
            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setLoadingMoreEnable(true)
            mediaAdapter = GalleryAdapter(this, limit, glideRequestManager, singleFile, this, maxVideoDuration)
            findViewById<EyesUpRecyclerView?>(R.id.recycler)?.setAdapter(mediaAdapter)
            // Clearing first means only the caller's preselected paths are marked.
            mediaAdapter?.clearSelection()
            mediaAdapter?.addSelectedPaths(selectedFiles)

            setTitleText("")

            val spinner: Spinner? = findViewById<Spinner?>(R.id.albumSpinner)
            spinner?.setOnItemSelectedListener(this)

            // Buckets may already be loaded, in which case the spinner is built here and later
            // showBuckets calls are ignored.
            if (presenter?.getbuckets() != null) {
                albumSetupPending = false
                findViewById<Spinner?>(R.id.albumSpinner)?.let { setVisibleIf(it, true) }
                bucketAdapter = AlbumAdapter(this, presenter?.getbuckets()!!, limit, mediaType)
                val spinner: Spinner? = findViewById(R.id.albumSpinner)
                spinner?.setAdapter(bucketAdapter)
                selectedFiles?.let { bucketAdapter?.setSelectedPaths(it) }
            }

        } else {
            finish()
        }
        showEmptyState()
    }

    override fun onNetworkConnected() {
        // The coordinator layout is the anchor for the connectivity notice; the same view is used
        // on disconnect.
        showConnected(findViewById<CoordinatorLayout?>(R.id.coordinatorParent))
    }

    override fun onNetworkDisconnected() {
        showDisconnected(findViewById<CoordinatorLayout?>(R.id.coordinatorParent))

    }
}
