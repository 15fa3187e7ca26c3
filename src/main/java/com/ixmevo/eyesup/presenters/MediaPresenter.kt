/*
 * Pages media rows from the device MediaStore into a gallery view, newest first, in batches of 60,
 * and lists the folders (buckets) the items sit in. The constructor picks the content URI, the
 * projection column order and the base selection from the media type. attachActivity must run
 * first, because both the count query and loader restarts go through the stored activity.
 * filterByBucket sets the selection and total, resets the paging state and restarts loader 1,
 * whose creation builds a LIMIT/OFFSET sort order from totalCount and loadedCount. Each finished
 * cursor is parsed on a background thread and merged into mediaList on the UI thread, while
 * EventBus connection events are forwarded to the view.
 */
package com.ixmevo.eyesup.presenters

import android.app.LoaderManager
import android.content.ContentResolver
import android.content.Context
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.webkit.MimeTypeMap
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.labels.TimerConfig
import com.ixmevo.eyesup.models.Bucket
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.screens.views.GalleryView
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Loader callbacks and the list's pull and scroll callbacks share one paging state; only a pull
 * triggers a reload, and the scroll and reach callbacks do nothing.
 */
internal class MediaPresenter(private val context: Context?, private val view: GalleryView, mediaType: String, private val viewMode: Int, private val selectedIndex: Int) : LoaderManager.LoaderCallbacks<Cursor>, EyesUpRecyclerView.PullEventListener, EyesUpRecyclerView.OnVerticalScrollListener {

    /**
     * Never null after init, which is why createCursorLoader and filterByBucket use !! on it; for
     * the mixed kind it is replaced by the external Files URI whatever string was passed.
     */
    private var mediaUri: Uri? = null
    private var dataColumn: String? = null
    /**
     * Column order fixes the indices onCursorLoaded reads: 0 is the path; for videos and the mixed
     * kind 1 is duration, 2 width and 3 height; for images 1 is width and 2 height.
     */
    private var projection: Array<String>? = null
    /**
     * Rebuilt on every loader creation so it carries the current page window.
     */
    private var sortOrder: String? = null

    /**
     * Base filter for the mixed kind; filterByBucket rewrites this and selectionArgs, and the next
     * created loader reads them.
     */
    private var selection: String? = null
    private var selectionArgs: Array<String>? = null

    /**
     * Filled by attachActivity; getbuckets returns this same list.
     */
    var buckets: List<Bucket>? = null
        private set
    var bucketName: String? = null
        private set

    fun getbuckets(): List<Bucket>? = buckets

    /**
     * Rows received since the last filterByBucket; each load moves the OFFSET window back by one
     * page, and it gates onPullLoad.
     */
    var loadedCount = 0
    /**
     * Row count for the current filter, set only by filterByBucket; while it is 60 or less the
     * loader fetches every row without a LIMIT.
     */
    private var totalCount = 0
    private var activity: BaseActivity? = null
    /**
     * Replaced with a new list on each filter rather than cleared, so a view still holding the old
     * list keeps its items.
     */
    var mediaList = ArrayList<Media>()
        private set

    // 1 = images, 3 = videos, 2 = images and videos
    private val mediaKind: Int

    /**
     * Any string other than the two external image and video URIs falls into the mixed branch.
     */
    init {
        mediaUri = Uri.parse(mediaType)
        if (mediaUri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
            mediaKind = 1
            dataColumn = MediaStore.Images.Media.DATA
            projection = arrayOf(MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT)
        } else if (mediaUri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
            mediaKind = 3
            dataColumn = MediaStore.Video.Media.DATA
            projection = arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT)
        } else {
            mediaKind = 2
            mediaUri = MediaStore.Files.getContentUri("external")
            dataColumn = MediaStore.Images.Media.DATA
            projection = arrayOf(MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DURATION, MediaStore.Files.FileColumns.WIDTH, MediaStore.Files.FileColumns.HEIGHT, "bucket_display_name")

            selection = (MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                    " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        }


    }

    /**
     * Reads the duration in milliseconds from the file's own metadata; a missing file or absent
     * key gives 0, and the retriever is released even when setDataSource throws. The return type
     * is nullable, but a value is always returned.
     */
    private fun parseDuration(path: String): Int? {
        val file = File(path)
        var duration = 0
        if (file.exists()) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(context, Uri.fromFile(file))
                val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                duration = time?.toInt() ?: 0
            } finally {
                retriever.release()
            }
        }
        return duration
    }

    /**
     * Builds the folder list for a kind: one grouped query yields one row per bucket, newest
     * modification first, then a count(_id) query per bucket id gives its item count. Buckets with
     * a null name or a name containing a dot are dropped. "All" with count 0 is put in front only
     * when the grouped query returned a cursor. Any exception is logged, and whatever was
     * collected so far is returned.
     */
    private fun loadBuckets(kind: Int, resolver: ContentResolver): List<Bucket> {

        val buckets = ArrayList<Bucket>()
        try {
            var mUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            // "1" matches every row; for images or videos alone the URI already limits the type.
            var filterCond = "1"
            if (kind == 3) {
                mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else if (kind == 2) {
                mUri = MediaStore.Files.getContentUri("external")
                filterCond = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            }
            // The provider wraps the selection in parentheses; closing them here groups the rows by bucket
            val cursor = resolver.query(mUri,
                    arrayOf(MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATA),
                    "$filterCond) GROUP BY ${MediaStore.Images.ImageColumns.BUCKET_ID}, (${MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME}",
                    null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    val bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID))
                    val bucketName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME))
                    cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))
                    val itemCount: Int
                    val bc = "bucket_id='$bucketId'"
                    val bCountCusror = resolver.query(mUri, arrayOf("count(_id)"), bc, null, null)
                    if (bCountCusror != null) {
                        // A count query returns a single row, so moving to the first row and
                        // reading column 0 gives the total.
                        bCountCusror.moveToFirst()
                        itemCount = bCountCusror.getInt(0)
                        bCountCusror.close()
                    } else {
                        itemCount = 0
                    }

                    if (bucketName != null) {
                        if (!bucketName.contains(".")) {
                            buckets.add(Bucket(bucketName, itemCount, false))
                        }

                    }

                }
                cursor.close()

                buckets.add(0, Bucket("All", 0, false))
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        return buckets
    }

    /**
     * Reloads only once a first batch has arrived; the restarted loader is built with the current
     * loadedCount, so its OFFSET selects the next older page.
     */
    override fun onPullLoad() {
        if (loadedCount > 0) {
            val loaderManager = activity?.loaderManager
            loaderManager?.restartLoader(1, null, this)
        }
    }

    /**
     * Reaching either end does nothing; more rows are loaded only through onPullLoad.
     */
    override fun onReachBottom() {

    }

    /**
     * Rows are ordered oldest first and the window is cut from the end. With totalCount 200 and
     * loadedCount 0, OFFSET is 200-(0+60)=140, giving the 60 newest rows 140..199; after that
     * batch loadedCount is 60 and OFFSET becomes 80. LIMIT and OFFSET are carried inside the sort
     * order string, and id and args are not used.
     */
    fun createCursorLoader(id: Int, args: Bundle?): CursorLoader {
        sortOrder = if (totalCount > 60) {
            (MediaStore.MediaColumns.DATE_ADDED + " ASC LIMIT " + 60 + " OFFSET (" +
                    "(" + totalCount + ")-(" + loadedCount + "+" + 60 + ")" +
                    ") ")

        } else {
            MediaStore.MediaColumns.DATE_ADDED + " ASC"
        }

        return CursorLoader(context, mediaUri!!, projection, selection, selectionArgs,
                sortOrder)
    }

    override fun onReachTop() {

    }

    /**
     * loadedCount grows right away on the calling thread, before any parsing, so a later pull
     * already sees the new offset; a batch of 60 or more tells the view that more may follow.
     */
    fun onCursorLoaded(loader: Loader<Cursor>?, cursor: Cursor?) {
        // Rows are parsed off the main thread. The counters, the list and the view are updated
        // on the UI thread.
        val incomeCount = cursor?.count ?: 0
        loadedCount += incomeCount
        val hasMore = incomeCount >= 60
        view.setLoading(hasMore)
        doAsync {
            val rows = ArrayList<Media>()
            // Walking from the last row backwards turns the ascending date order into newest
            // first.
            cursor?.moveToLast()
            while (cursor?.isBeforeFirst?.not() ?: throw KotlinNullPointerException()) {
                val path = cursor.getString(0)
                if (!TextUtils.isEmpty(path)) {
                    var width = 0
                    var height = 0
                    var duration = 0
                    // Video rows whose duration column is 0 are skipped. Because continue bypasses
                    // the step at the bottom, the cursor moves back here; on the first row it ends
                    // before-first, which stops the loop.
                    if (mediaUri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI && cursor.columnCount >= 2) {
                        width = if (cursor.columnCount >= 3) cursor.getInt(2) else 0
                        height = if (cursor.columnCount >= 4) cursor.getInt(3) else 0
                        duration = cursor.getInt(1)
                        if (duration == 0) {
                            cursor.moveToPrevious()
                            continue
                        }
                    } else if (mediaUri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
                        width = if (cursor.columnCount >= 2) cursor.getInt(1) else 0
                        height = if (cursor.columnCount >= 3) cursor.getInt(2) else 0
                    } else {
                        duration = if (cursor.columnCount >= 2) cursor.getInt(1) else 0
                        width = if (cursor.columnCount >= 3) cursor.getInt(2) else 0
                        height = if (cursor.columnCount >= 4) cursor.getInt(3) else 0
                    }
                    if (duration > 0) {
                        val seconds = duration / 1000
                    }
                    // A path without an extension gives an empty string; the lower-cased extension
                    // is matched against TimerConfig.EXCLUDED_MEDIA_VIDEO_SUFFIX to drop rows.
                    val file = MimeTypeMap.getFileExtensionFromUrl(path)?.toLowerCase() ?: ""
                    // Whole megabytes by integer division, e.g. 5,500,000 bytes / 1,048,576 gives
                    // 5; a missing file has length 0.
                    val size = File(path).length() / (1024 * 1024)
                    if (!TimerConfig.EXCLUDED_MEDIA_VIDEO_SUFFIX.contains(file)) {
                        var media: Media
                        // Rows with a duration take it from the file metadata through
                        // parseDuration instead of from the column, and they are built without the
                        // size.
                        if (duration > 0) {
                            val dur = parseDuration(path)!!
                            media = Media(path ?: "", dur, width, height)
                        } else {
                            media = Media(path ?: "", duration, width, height, size)
                        }
                        rows.add(media)
                    }
                }
                if (!cursor.moveToPrevious()) {
                    break
                }
            }
            // Merging here keeps mediaList changed only on the UI thread. A row already present,
            // by Media's equality, is not added again and turns the loading indicator off.
            uiThread {
                val fresh = ArrayList<Media>()
                for (media in rows) {
                    if (mediaList.contains(media)) {
                        view.setLoading(false)
                    } else {
                        mediaList.add(media)
                        fresh.add(media)
                    }
                }
                // While loadedCount is at most 60, which is the first page after a filter, the
                // whole list goes to appendMedia; later pages pass only the new items to
                // showMedia.
                if (loadedCount <= 60) {
                    view.appendMedia(mediaList, viewMode)
                } else {
                    view.showMedia(fresh, viewMode)
                }

            }
        }
    }

    /**
     * Stores the activity that filterByBucket and onPullLoad need for the content resolver and
     * loader manager. It then loads buckets synchronously on the calling thread and passes them to
     * the view if any exist.
     */
    fun attachActivity(activity: BaseActivity) {
        this.activity = activity
        val kind = mediaKind
        val theBcuks = loadBuckets(kind, activity.contentResolver)
        buckets = theBcuks
        if (theBcuks != null && theBcuks.size > 0) {
            view.showBuckets(theBcuks)
        }
    }

    /**
     * Rebuilds the selection for the bucket and resets paging. For the mixed kind the OR is
     * wrapped in parentheses because AND binds tighter; without them, a named bucket would match
     * every image plus that bucket's videos. For images or videos alone, "All" means an empty
     * selection. The count query result replaces total only when above 0. If anything throws, it
     * is logged and the earlier list and loader stay as they were.
     */
    fun filterByBucket(bucket: String, total: Int) {
        try {
            if (bucket != "All" && mediaKind == 2) {
                selection = ("(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ") AND " +
                        (MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?"))
                selectionArgs = arrayOf(bucket)
            } else if (mediaKind == 2) {
                selection = (MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                        " OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" +
                        MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                selectionArgs = null

            } else {

                selection = if (bucket == "All") "" else (MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=?")
                selectionArgs = if (bucket == "All") null else arrayOf(bucket)
            }

            var count = total
            totalCount = count
            val a = activity
            // Without an attached activity the count query is skipped, totalCount stays at total,
            // and the later loader restart does nothing.
            if (a != null) {
                val cr = a.contentResolver
                val c = cr.query(mediaUri!!, arrayOf("count(*) AS count"), selection, selectionArgs, null)
                c.moveToFirst()
                count = c.getInt(0)
                if (count > 0) {
                    totalCount = count
                }
                c.close()
            }

            // Resetting before the restart makes createCursorLoader start again from the newest
            // page under the new totalCount.
            mediaList = ArrayList()
            bucketName = bucket
            loadedCount = 0

            val loaderManager = activity?.loaderManager
            loaderManager?.restartLoader(1, null, this)

        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    override fun onScrolledUp(dy: Int) {

    }

    override fun onScrolledDown(dy: Int) {

    }

    /**
     * Every loader id maps to the same paged query; the presenter itself only uses id 1.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return createCursorLoader(id, args)
    }

    override fun onLoadFinished(loader: Loader<Cursor>?, data: Cursor?) {
        onCursorLoaded(loader, data)
    }

    override fun onLoaderReset(loader: Loader<Cursor>?) {

    }

    /**
     * Must be paired with unregisterBus, since the default bus keeps a reference to this presenter
     * until it is unregistered.
     */
    fun registerBus() {
        EventBus.getDefault().register(this)
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN_ORDERED delivers on the main thread, queued behind the poster, so the view is called on
     * the UI thread; the event's content is not read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(@Suppress("UNUSED_PARAMETER") ev: TelemetryTag) {
        view.onNetworkConnected()
    }

    /**
     * Only a flag whose isEnabled is false reports a disconnect; any other flag is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(ev: TelemetryFlag) {
        if (!ev.isEnabled) {
            view.onNetworkDisconnected()
        }
    }

}
