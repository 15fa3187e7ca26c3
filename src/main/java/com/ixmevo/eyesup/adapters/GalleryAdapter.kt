/*
 * Shows local media files in a RecyclerView grid with Glide thumbnails and tracks which of them
 * the user has picked. The adapter keeps two lists: files, which drives the rows, and
 * selectedFiles, which drives each row's checkbox. Binding writes the row position into the view
 * tags, and onClick reads it back to find the Media. A click first goes through the duration,
 * decodability and size checks, then updates the selection and reports to the SelectionListener.
 * Because tags hold positions into files, every change to files is followed by
 * notifyDataSetChanged so rows rebind.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.utils.format.TimeFormatKt.formatMinuteSecond
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.loadWithProgress
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.util.concurrent.TimeUnit

class GalleryAdapter(private val context: Context, private val maxSelection: Int,
                     private val glideRequestManager: RequestManager, private val singleFile: Boolean,
                     private val itemSelectedListener: SelectionListener, private val maxDurationSeconds: Int) : ClickDebounceAdapter<RecyclerView.ViewHolder>(),
        View.OnClickListener {

    /**
     * getSelectedFiles hands out this list itself, while clearSelection and single-file clicks
     * swap in a new list instead of emptying it. A reference taken before such a swap keeps the
     * old contents.
     */
    private var selectedFiles = ArrayList<Media>()
    private var files = ArrayList<Media>()

    fun setFiles(files: ArrayList<Media>) {
        this.files = files
        notifyDataSetChanged()
    }

    /**
     * Keeps the first entry for each path, and existing entries come before the appended ones. For
     * example, files [a, b] plus [b, c] gives [a, b, c].
     */
    fun addFiles(filesAdd: ArrayList<Media>) {
        files.addAll(filesAdd)
        // Drop entries whose path is already present
        val seen = HashSet<String>()
        val uniqueFiles = ArrayList<Media>()
        for (media in files)
            if (seen.add(media.path)) uniqueFiles.add(media)
        files = ArrayList(uniqueFiles)
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selectedFiles = ArrayList()
        notifyDataSetChanged()
    }

    fun getSelectedFiles(): ArrayList<Media> {
        return selectedFiles
    }

    /**
     * A null list is ignored. A path found in files selects the loaded Media, matched through
     * Media's equality against a Media built from the path alone.
     */
    fun addSelectedPaths(selectedPaths: ArrayList<String>?){
        if (selectedPaths != null) {
            for (path in selectedPaths) {

                val existingIndex = files.indexOf(Media(path))
                if (existingIndex >= 0) {

                    selectedFiles.add(files[existingIndex])

                    continue
                }

                // Not in the loaded list: read its bounds in the background
                doAsync {
                    // Only the image bounds are decoded, so no pixel data is loaded.
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(path, options)
                    val height = options.outHeight
                    val width = options.outWidth
                    // Integer division gives whole megabytes, so a 1.5 MB file counts as 1.
                    val sizeMb = File(path).length() / (1024 * 1024)

                    uiThread {
                        // Added on the UI thread with a duration of -1.
                        selectedFiles.add(Media(path, -1, width, height, sizeMb))
                    }
                }
            }
        }

        notifyDataSetChanged()
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            createItemViewHolder(parent, viewType)

    /**
     * Cancels the Glide load for the recycled view, so it cannot show the previous item's image.
     * Errors are printed, not rethrown.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        clearImage(holder as GalleryViewHolder)
    }

    fun clearImage(holder: GalleryViewHolder) {
        try {
            Glide.with(context).clear(holder.thumbnail)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as GalleryViewHolder, position)
    }

    fun bindItem(holder: GalleryViewHolder, position: Int) {
        val media = files[position]
        // An extension Android cannot read becomes "", so the item is handled as an image.
        val type = MimeTypeMap.getFileExtensionFromUrl(media.path)?.toLowerCase() ?: ""

        // Videos show the frame at one second
        val options = if (type == "mp4") RequestOptions().dontAnimate()
                .frame(1_000_000L)
        else
            RequestOptions().dontAnimate()

        holder.thumbnail.loadWithProgress(glideRequestManager, media.path, options)

        holder.selector.setImageResource(if (selectedFiles.contains(files[position])) R.drawable.active_checkbox
        else R.drawable.inactive_checkbox)
        if (media.duration > 0) {
            holder.duration.show()
            holder.duration.text = formatMinuteSecond(media.duration)
        }
        else
            holder.duration.hide()

        holder.selector.show()
        // Both tags hold the adapter position, which onClick uses to index into files.
        holder.selector.tag = position
        holder.itemView?.tag = position
        holder.itemView?.setOnClickListener(this)

        // toSeconds truncates, so 60,999 ms counts as 60 s and is not overlaid when
        // maxDurationSeconds is 60. onClick uses the same test to refuse the item.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(media.duration)
        holder.overlay.setVisibleIf(seconds > maxDurationSeconds)
    }

    fun createItemViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_gallery_image, parent, false)
        return GalleryViewHolder(view)
    }

    override fun getItemCount(): Int {
        return files.size
    }

    class GalleryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes inflation fail at once if the layout lacks any of these ids.
         */
        val thumbnail: ImageView = itemView.findViewById<ImageView>(R.id.imageView)!!
        val overlay: ImageView = itemView.findViewById<ImageView>(R.id.imageViewOverlay)!!
        val selector: ImageView = itemView.findViewById<ImageView>(R.id.selectorImage)!!
        val duration: TextView = itemView.findViewById<TextView>(R.id.durationText)!!
    }

    override fun onClick(v: View?) {
        val adapterPosition = v?.tag as Int
        val media = files[adapterPosition]

        val seconds = TimeUnit.MILLISECONDS.toSeconds(media.duration)
        // Over-long videos are refused before any other check, so they can never be selected.
        if (seconds > maxDurationSeconds) {
            itemSelectedListener.onVideoTooLong()
            return
        }
        // Bounds are decoded only for non-video items whose size is not yet known. The result is
        // stored on the Media, so later clicks skip the decode.
        if (media.duration <= 0 && (media.width <= 0 || media.height <= 0)) {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(media.path, options)
            val height = options.outHeight
            val width = options.outWidth
            if (width <= 0 || height <= 0) {
                itemSelectedListener.onInvalidImage()
                return
            }
            media.width = width
            media.height = height
        }

        // Reject images that are too big or too elongated
        val ratioH = if (media.width > 0 && media.height > 0) media.height / media.width else 0
        val ratioW = if (media.width > 0 && media.height > 0) media.width / media.height else 0
        if (media.duration <= 0 && (media.width > 7296 || media.height > 7296 || ratioH > 4 || ratioW > 4)) {
            itemSelectedListener.onImageTooLarge()
            return
        }

        if (singleFile) {
            val wasSelected = selectedFiles.contains(media)
            // Clicking the selected item empties the selection. Any other item replaces it, and
            // the full rebind clears the old checkbox.
            if (wasSelected)
                selectedFiles = ArrayList()
            else {
                selectedFiles = ArrayList()
                notifyDataSetChanged()

                selectedFiles.add(media)
            }

            itemSelectedListener.onSelectionChanged(selectedFiles)
            notifyItemChanged(adapterPosition)
        } else {
            if (selectedFiles.contains(media)) {
                selectedFiles.remove(media)
                itemSelectedListener.onSelectionChanged(selectedFiles)
                notifyItemChanged(adapterPosition)
            } else {
                // A maxSelection of 0 means no limit.
                if (maxSelection == 0 || selectedFiles.size < maxSelection) {
                    selectedFiles.add(media)
                    itemSelectedListener.onSelectionChanged(selectedFiles)
                    notifyItemChanged(adapterPosition)
                } else
                    itemSelectedListener.onMaxSelectionReached()
            }
        }
        // Runs after every click that gets past the validation checks, including one that hits the
        // selection limit.
        itemSelectedListener.onHasSelectionChanged(selectedFiles.isNotEmpty())
    }

    /**
     * The first four callbacks report a refused click. The last two report the selection list and
     * whether it is empty.
     */
    interface SelectionListener {
        fun onVideoTooLong()
        fun onImageTooLarge()
        fun onInvalidImage()
        fun onMaxSelectionReached()
        fun onSelectionChanged(selectedFiles: ArrayList<Media>)
        fun onHasSelectionChanged(hasSelection: Boolean)
    }
}
