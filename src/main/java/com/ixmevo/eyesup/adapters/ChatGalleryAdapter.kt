/*
 * Shows a list of Media items as Glide thumbnails with a duration label, one selection marker and
 * an overlay on items longer than 30 seconds. Binding stores data in view tags. The selector image
 * carries the Media. The main image carries its position under R.id.imageView and its Media under
 * R.id.imageViewOverlay. onClick reads these tags back, sends picks that are too long or too large
 * to OverDurationListener, then moves selectedPosition and redraws the old and new rows. A click
 * on the selector also goes to selectListener and then calls onBackPressed on the context, so the
 * context must be an Activity.
 */
package com.ixmevo.eyesup.adapters

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.utils.format.TimeFormatKt.formatMinuteSecond
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.loadResizedWithCallbacks
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import java.util.concurrent.TimeUnit

class ChatGalleryAdapter(
    private val context: Context,
    var files: ArrayList<Media>,
    private val selectListener: View.OnClickListener,
    private val glideRequestManager: RequestManager,
    private val overDurationListener: OverDurationListener
) : ClickDebounceAdapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    private val avatarSizeBig =
        context.resources.getDimensionPixelSize(R.dimen.avatar_size_big)
    private val avatarSizeBigger =
        context.resources.getDimensionPixelSize(R.dimen.avatar_size_bigger)
    /**
     * -1 means no item is selected. Only one position is held at a time, so selecting a row
     * implicitly clears the previous one.
     */
    private var selectedPosition = -1

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createGalleryViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindGalleryItem(holder as GalleryViewHolder, position)
    }

    fun bindGalleryItem(holder: GalleryViewHolder, position: Int) {
        val media = files[position]
        // Lowercasing lets "MP4" match. A null or unmatched extension falls through to plain
        // options without a frame.
        val extension = MimeTypeMap.getFileExtensionFromUrl(media.path)?.toLowerCase() ?: ""
        // Video thumbnails use the frame at 1,000,000 microseconds, one second in.
        val options = when {
            extension == "mp4" ->
                RequestOptions().dontAnimate()
                    .frame(1000000)
            else -> RequestOptions().dontAnimate()
        }
        // Every thumbnail is requested at avatarSizeBig wide by avatarSizeBigger high, whatever
        // the source size.
        holder.imageView.loadResizedWithCallbacks(
            glideRequestManager,
            media.path,
            requestOptions = options,
            width = avatarSizeBig,
            height = avatarSizeBigger
        )
        // Both branches are needed because recycled holders keep the visibility from their
        // previous item.
        if (selectedPosition == position) {
            holder.selectorImage.show()
        } else {
            holder.selectorImage.hide()
        }
        // Items whose duration is zero or negative get no label.
        if (media.duration > 0) {
            holder.durationText.show()
            holder.durationText.text = formatMinuteSecond(media
                .duration
                )
        } else {
            holder.durationText.hide()
        }
        // These tags are what onClick reads back, so they must be refreshed on every bind or a
        // recycled view would report a stale item.
        holder
            .selectorImage
            .tag = files[position]
        holder
            .selectorImage
            .setOnClickListener(this)
        holder
            .imageView
            .setTag(R.id.imageView, position)
        holder
            .imageView
            .setTag(R.id.imageViewOverlay, files[position])
        holder
            .imageView
            .setOnClickListener(this)
        // toSeconds truncates. For example, 30,999 ms gives 30 and no overlay, while 31,000 ms
        // gives 31 and shows it. This matches the limit that onClick rejects.
        val durationSeconds = TimeUnit.MILLISECONDS.toSeconds(
            media.duration
        )
        holder.imageViewOverlay.setVisibleIf(durationSeconds > 30)
    }

    fun createGalleryViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_chat_gallery_image,
                parent,
                false
            )
        return GalleryViewHolder(view)
    }

    override fun onClick(v: View?) {
        if (!isClickAllowed()) {
            return
        }
        if (v == null) {
            return
        }
        // In this binding only imageView is tagged under R.id.imageViewOverlay. Selector clicks
        // therefore get null here and skip both limit checks.
        val media = v.getTag(R.id.imageViewOverlay)
        if (media is Media) {
            val durationSeconds = TimeUnit.MILLISECONDS.toSeconds(
                media.duration
            )
            when {
                durationSeconds > 30 -> {
                    overDurationListener.onDurationExceeded()
                    return
                }
                // The duration check runs first. An item with size 26 and 500 ms of duration
                // truncates to 0 seconds and is reported as over size.
                media.size > 25 && durationSeconds < 1 -> {
                    overDurationListener.onSizeExceeded()
                    return
                }
            }
        }
        val position: Int
        if (v.id == R.id.selectorImage) {
            selectListener.onClick(v)
            // The selector's tag is the Media itself, so its row is found by equality in files.
            position = files.indexOf(v.tag)
        } else {
            position = v.getTag(R.id.imageView) as Int
        }
        // Clicking the selected row clears it. For example, if row 2 is selected and row 5 is
        // clicked, selectedPosition becomes 5 and rows 5 and 2 are both redrawn.
        if (selectedPosition == position) {
            selectedPosition = -1
            notifyItemChanged(position)
        } else {
            val oldSelection = selectedPosition
            selectedPosition = position
            notifyItemChanged(selectedPosition)
            notifyItemChanged(oldSelection)
        }
        // The cast throws ClassCastException if the adapter was built with a non-Activity context.
        if (v.id == R.id.selectorImage) {
            (context as Activity).onBackPressed()
        }
    }

    /**
     * Receives picks that onClick refuses. No selection change happens for these.
     */
    interface OverDurationListener {

        fun onSizeExceeded()

        fun onDurationExceeded()
    }

    /**
     * The !! makes construction fail if the inflated layout lacks any of these four ids.
     */
    class GalleryViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val imageView = itemView.findViewById<ImageView>(R.id.imageView)!!
        val imageViewOverlay = itemView.findViewById<ImageView>(R.id.imageViewOverlay)!!
        val selectorImage = itemView.findViewById<ImageView>(R.id.selectorImage)!!
        val durationText = itemView.findViewById<TextView>(R.id.durationText)!!
    }
}
