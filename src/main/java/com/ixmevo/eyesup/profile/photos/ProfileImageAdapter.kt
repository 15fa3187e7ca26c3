/*
 * Backs a grid of up to six profile photos, adding one add-photo tile while fewer than six exist.
 * As the DragCallback for PhotoTouchCallback, it reorders the photos list in place during a drag
 * and raises, then lowers, the dragged card. When the drag ends, it reports the photo at the final
 * position to the PhotoActionListener. Remove and retry taps go to the same listener, and
 * removeItemAt takes a row out of the list. A snapshot of the list, plus a record of removals
 * already reported, lets restoreSnapshot undo changes, and isLocked blocks both reordering and the
 * add menu.
 */
package com.ixmevo.eyesup.profile.photos

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.RoundRectangleImageView
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.models.data.Photo
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.openProfileMediaGallery
import com.ixmevo.eyesup.utils.format.show
import java.util.Collections

/**
 * The images list becomes photos directly without passing through the setter, so no snapshot is
 * taken at construction.
 */
class ProfileImageAdapter(val context: Context,
                          images: MutableList<Photo>,
                          val photoActionListener: PhotoActionListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragCallback {
    companion object {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inflateViewHolder(parent, viewType)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as ProfileImageViewHolder, position)
    }

    // Replacing the list also takes a new snapshot and redraws everything
    var photos: MutableList<Photo> = images
        set(value) {
            field = value
            saveSnapshot()
            notifyDataSetChanged()
        }
    /**
     * Holds whatever MediaUtils.captureImage returned when openCamera last ran.
     */
    var photoPath: String? = null
    /**
     * Set true when a removal is reported, and set false one second after removeItemAt.
     */
    var pendingSelection = false
    /**
     * onDragEnd sets this before reporting a selection, and while it is true onClick ignores every
     * tap.
     */
    var isRemoving = false
    /**
     * Blocks moveItem and the add-photo menu; setLockedState is what changes it.
     */
    var isLocked = false
    /**
     * Built once at construction, so the corner radius is fixed at 15 or 30 px by getItemSpacing.
     */
    private val requestOptions = RequestOptions().dontAnimate().transforms(CenterCrop(), RoundedCorners(getItemSpacing()))
    /**
     * Holds the same Photo references as photos at the last saveSnapshot, so field changes such as
     * position show up here too.
     */
    private val photosSnapshot = mutableListOf<Photo>()
    /**
     * Photos already reported through onPhotoRemoved since the last snapshot; both saveSnapshot
     * and restoreSnapshot empty it.
     */
    private val removedPhotos = mutableListOf<Photo>()

    /**
     * One click listener serves all three buttons, choosing by view id, and each button's tag
     * carries the index it was bound at.
     */
    inner class ProfileImageViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        val addPhotoButton = view.findViewById<ImageView>(R.id.addPhotoButton)
        val retryPhotoButton = view.findViewById<ImageView>(R.id.retryPhotoButton)
        val removePhotoButton = view.findViewById<ImageView>(R.id.removePhotoButton)
        val profilePhoto = view.findViewById<RoundRectangleImageView>(R.id.profile_photo)
        val arrangeText = view.findViewById<TextView>(R.id.profile_photo_arrange)
        val arrangeTextPrimary = view.findViewById<TextView>(R.id.profile_photo_arrange_primary)
        override fun onClick(view: View?) {
            if (isRemoving) {
                return
            }
            var photo: Photo? = null
            try {
                when (view?.id) {
                    R.id.removePhotoButton -> {
                        val index = view.tag as Int
                        // Matching is by _id, so a second tap on the same photo reports nothing
                        // until the next snapshot.
                        removedPhotos.forEach {
                            if (it._id == photos[index]._id) {
                                photo = it
                                return@forEach
                            }
                        }
                        if (photo == null) {
                            // Only the listener is told here; nothing is removed from photos, and
                            // the index is stored on the photo for it.
                            photos[index].position = index
                            photoActionListener.onPhotoRemoved(photos[index])
                            removedPhotos.add(photos[index])
                            pendingSelection = true
                        }
                    }
                    R.id.addPhotoButton -> {
                        try {
                            // A context that is not a BaseActivity throws here, and the inner
                            // catch prints it.
                            if ((context as BaseActivity).isActivityActive() && !isLocked) {
                                val bottomDialogFragment =
                                        BottomMenuFragment.newInstance(intArrayOf(R.string.post_upload_album, R.string.post_open_camera), R.string.post_upload_menu_photo)
                                bottomDialogFragment.setItemClickListener(menuListener)
                                bottomDialogFragment.show((context as BaseActivity).supportFragmentManager, bottomDialogFragment.tag)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    R.id.retryPhotoButton -> {
                        val index = view.tag as Int
                        photoActionListener.onPhotoRetry(photos[index])
                    }
                }
            }catch (e: Exception){
                Crashlytics.logException(e)
            }
        }
    }

    /**
     * For example, 3 photos give 4 rows with the add tile last, 6 give 6 rows with no add tile,
     * and 8 give 6 rows, leaving the last two unshown.
     */
    override fun getItemCount(): Int {
        when {
            photos.size > 6 -> {
                return 6
            }
            photos.size < 6 -> {
                return photos.size + 1
            }
            else -> {
                return photos.size
            }
        }
    }

    /**
     * Adjacent swaps act as remove-and-insert: with [A,B,C,D], a move from 1 to 3 swaps (1,2) then
     * (2,3), giving [A,C,D,B].
     */
    override fun moveItem(fromPosition: Int, toPosition: Int, holder: RecyclerView.ViewHolder) {
        if (!isLocked) {
            // The target must be a photo row, never the add tile, and -1
            // (RecyclerView.NO_POSITION) is rejected as a source.
            if (toPosition < photos.size && fromPosition >= 0) {
                // Retry photos can neither be dragged nor be passed over.
                if (!photos[fromPosition].isRetry && !photos[toPosition].isRetry) {
                    if (fromPosition < toPosition) {
                        for (i in fromPosition until toPosition) {
                            Collections.swap(photos, i, i + 1)
                        }
                    } else {
                        val end = toPosition + 1
                        for (i in fromPosition downTo end) {
                            Collections.swap(photos, i, i - 1)
                        }
                    }
                    notifyItemMoved(fromPosition, toPosition)

                    // Each step resets the elevation that onDragStart raised.
                    holder.itemView?.findViewById<CardView>(R.id.profileCard)?.cardElevation = context.resources.getDimensionPixelOffset(R.dimen.dp_0).toFloat()
                    // Each step overwrites this tag, so after the drag it holds the last target
                    // position.
                    holder.itemView?.tag = toPosition
                }
            }
        }
    }

    /**
     * Lifts the card and hides its remove button, which onDragEnd shows again.
     */
    override fun onDragStart(holder: RecyclerView.ViewHolder) {
        holder.itemView?.findViewById<CardView>(R.id.profileCard)?.cardElevation = context.resources.getDimensionPixelOffset(R.dimen.dp_5).toFloat()
        val removePhotoButton = (holder as ProfileImageViewHolder).removePhotoButton
        removePhotoButton.hide()
    }
    override fun onDragEnd(holder: RecyclerView.ViewHolder) {
        holder.itemView?.findViewById<CardView>(R.id.profileCard)?.cardElevation = context.resources.getDimensionPixelOffset(R.dimen.dp_0).toFloat()
        val removePhotoButton = (holder as ProfileImageViewHolder).removePhotoButton
        removePhotoButton.show()
        // Only moveItem sets this tag, so a holder that was never moved selects nothing. It is
        // cleared once read, so a later drag of this holder that moves nothing selects nothing.
        val position = holder.itemView?.tag as? Int
        holder.itemView?.tag = null
        position?.let {
            if (it >= 0 && it < photos.size) {
                // Set before the listener runs, so from this point onClick ignores taps.
                isRemoving = true
                photoActionListener.onPhotoSelected(photos[position])
            }
        }
    }
    /**
     * Rows past the end of photos become the add tile; the rest show the photo, a rank label and
     * the remove and retry buttons.
     */
    fun bindItem(holder: ProfileImageViewHolder, index: Int){
        // Tapping the card itself only redraws every row.
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                notifyDataSetChanged()
            }
        })
        if (index >= photos.size) {
            holder.arrangeText.hide()
            holder.arrangeTextPrimary.hide()
            holder.removePhotoButton.hide()
            holder.profilePhoto.hide()
            holder.retryPhotoButton.hide()
            holder.addPhotoButton.show()
            holder.addPhotoButton.setOnClickListener(holder)
        } else {
            holder.removePhotoButton.show()
            holder.profilePhoto.show()
            holder.addPhotoButton.hide()
            // Index 0 gets the primary label, and other rows show a 1-based rank, so index 2 shows
            // "3".
            when (index) {
                0 -> {
                    holder.arrangeText.hide()
                    holder.arrangeTextPrimary.show()
                }
                else -> {
                    holder.arrangeText.show()
                    holder.arrangeTextPrimary.hide()
                    holder.arrangeText.text = (index + 1).toString()
                }
            }

            val url = photos[index].photoUrl
            // A null or empty URL falls back to the default thumbnail.
            if (url == null || url.isEmpty()) {
                holder.profilePhoto.setImageDrawable(context.getDrawable(R.drawable.default_profile_thumbnail))
            } else {
                holder.profilePhoto.loadImage(requestOptions, url)
            }

            if (photos[index].isRetry) {
                holder.retryPhotoButton.show()
                holder.retryPhotoButton.tag = index
                holder.retryPhotoButton.setOnClickListener(holder)
            } else {
                holder.retryPhotoButton.hide()
            }

            // onClick reads this tag to find the photo, so it is correct only until positions
            // shift without a rebind.
            holder.removePhotoButton.tag = index
            holder.removePhotoButton.setOnClickListener(holder)
        }
    }

    fun setLockedState(locked: Boolean) {
        isLocked = locked
    }

    /**
     * PhotoTouchCallback.onSwiped calls this.
     */
    override fun removeItemAt(index: Int) {
        try {
            // Only an empty list is guarded; an out-of-range index throws, and the catch prints
            // it.
            if (photos.size > 0) {
                // For example, 3 photos give 4 rows before and 3 after, so the row is removed,
                // while 6 photos give 6 rows before and after and the add tile reappears instead.
                val rowsBefore = itemCount
                photos.removeAt(index)
                // From six photos up the add-photo row or a seventh photo takes the freed row.
                if (itemCount < rowsBefore) this.notifyItemRemoved(index)
                // Rebinds every row from index onward so rank labels and button tags match the
                // shifted list.
                notifyItemRangeChanged(index, itemCount - index)

                // Handler() posts to the calling thread's looper, and one second later the new
                // list becomes the snapshot and reported removals are forgotten.
                Handler().postDelayed({
                                          saveSnapshot()
                                          pendingSelection = false
                                      }, 1000)
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Stores references, not copies, and clears removedPhotos so removals can be reported again.
     */
    fun saveSnapshot() {
        photosSnapshot.clear()
        photosSnapshot.addAll(photos)
        removedPhotos.clear()
    }

    /**
     * Refills the existing list object in place; if no snapshot has been saved yet, this empties
     * photos.
     */
    fun restoreSnapshot() {
        photos.clear()
        photos.addAll(photosSnapshot)
        removedPhotos.clear()
        notifyDataSetChanged()
    }

    /**
     * Receives drag-end selection, remove-tap and retry-tap events, each carrying the Photo
     * concerned.
     */
    interface PhotoActionListener {
        fun onPhotoSelected(photo: Photo)
        fun onPhotoRemoved(photo: Photo)
        fun onPhotoRetry(photo: Photo)
    }

    fun openCamera() {
        val log = Bundle()
        log.putString("Camera", "Yes")
        // The result of captureImage is kept in photoPath.
        photoPath = MediaUtils.captureImage(context as BaseActivity, null, 401)
    }

    /**
     * Low, medium and high densities give 15, and any other density, such as xhdpi or tvdpi, gives
     * 30.
     */
    fun getItemSpacing(): Int {
        val densityDpi = context.resources.displayMetrics.densityDpi
        val itemSpacing: Int
        if (densityDpi == DisplayMetrics.DENSITY_LOW || densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_HIGH) {
            itemSpacing = 15
        } else {
            itemSpacing = 30
        }
        return itemSpacing
    }

    fun inflateViewHolder(parent: ViewGroup, viewType: Int): ProfileImageViewHolder {
        // The row is not attached here because RecyclerView adds it itself; viewType is ignored
        // since every row uses one layout.
        val itemLayout = LayoutInflater.from(parent.context).inflate(R.layout.item_profile_image, parent, false)
        return ProfileImageViewHolder(itemLayout)
    }

    private val menuListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(position: Int) {
            // Positions follow the menu items given at newInstance, with 0 for the album and 1 for
            // the camera.
            when (position) {
                0 -> {
                    // Without permission only a request is made, and the user must choose the item
                    // again afterwards.
                    if (!MediaUtils.hasStoragePermissions(context as BaseActivity)) {
                        MediaUtils.requestStorageWritePermissions(context, 301)
                    } else {
                        openProfileMediaGallery(context, 1)
                    }
                }
                1 -> {
                    if (!MediaUtils.hasCameraStoragePermissions(context as BaseActivity)) {
                        MediaUtils.requestStoragePermissions(context, 302)
                    } else {
                        // While a call is active the camera stays closed, and the toast appears
                        // only if the activity is still active.
                        if (!VoipService.CallStateHolder.isCallActive())
                            openCamera()
                        else {
                            if ((context as BaseActivity).isActivityActive()) {
                                Toast.makeText(context, context.getString(R.string.callOngoingError), Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
        }
    }
}
