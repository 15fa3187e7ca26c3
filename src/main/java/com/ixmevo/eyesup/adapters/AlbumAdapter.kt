/*
 * Feeds a spinner of album buckets, drawing a collapsed title row and a dropdown row for each
 * bucket. getView shows the bucket name, its count and a "selected / maxSelection label" counter,
 * while getDropDownView shows an indicator on buckets whose name is among the selected folders.
 * setSelectedPaths and setSelectedMedia reduce each path to its parent folder name, store the
 * names in selectedNames and trigger a redraw. Indicators only appear when those folder names
 * match Bucket.name exactly.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.Bucket
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.utils.format.setVisibleIf

class AlbumAdapter(
    private val context: Context,
    listItemsTxt: List<Bucket>,
    private val maxSelection: Int,
    mediaType: String
) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var listItemsTxt: List<Bucket>
    private var mediaUri: Uri

    // Folder names of all selected items
    private var selectedNames: ArrayList<String>

    //must be selection title (Video's/Images)
    private var mediaLabel = "Files"

    init {
        this.listItemsTxt = listItemsTxt
        selectedNames = ArrayList()
        mediaUri = Uri.parse(mediaType)
        // mediaLabel stays "Files" unless the parsed URI equals the external images or video
        // content URI.
        if (mediaUri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) {
            mediaLabel = "Images"
        } else if (mediaUri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
            mediaLabel = "Video"
        }
    }

    public override fun getCount(): Int {
        return listItemsTxt.size
    }

    /**
     * Rows are built from listItemsTxt by position, so no item object or id is exposed here.
     */
    public override fun getItem(position: Int): Any? {
        return null
    }

    public override fun getItemId(position: Int): Long {
        return 0
    }

    public override fun getDropDownView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val view: View
        val holder: ItemRowHolder

        // A fresh row is inflated only when nothing is recycled, and its holder is stored in the
        // tag so reused views skip the findViewById lookups.
        if (convertView == null) {
            view = inflater.inflate(R.layout.row_album, parent, false)
            holder = ItemRowHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ItemRowHolder
        }

        // The check is exact string equality against the folder names built by the two setters,
        // including any "eyesup" suffix.
        if (selectedNames.contains(listItemsTxt[position].name)) {
            holder.albumIndicator.setVisibleIf(true)
        } else {
            holder.albumIndicator.setVisibleIf(false)
        }
        view.minimumHeight = context.resources.getDimensionPixelOffset(R.dimen.dp_50)

        var index = ""
        // The count is shown in parentheses only when positive: 12 gives "(12)", while 0 leaves
        // the text empty.
        if (listItemsTxt[position].firstImageContainedPath > 0)
            index = "(" + listItemsTxt[position].firstImageContainedPath + ")"
        holder.albumListTotal.text = index
        holder.albumList.text = listItemsTxt[position].name

        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        val holder: TitleRowHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.item_spinner, parent, false)
            holder = TitleRowHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as TitleRowHolder
        }

        if (listItemsTxt[position].firstImageContainedPath > 0)
            holder.albumTitle.text = listItemsTxt[position].name.toString()
        else
            holder.albumTitle.text = listItemsTxt[position].name

        var index = ""
        if (listItemsTxt[position].firstImageContainedPath > 0)
            index = "(" + listItemsTxt[position].firstImageContainedPath + ")"

        holder.albumTitleCount.text = index


        holder.albumTitle.text = listItemsTxt[position].name
        // Each selected path adds one entry, so two picks from the same folder count as 2. With 3
        // picks, maxSelection 10 and the images URI, this shows "3 / 10 Images".
        val total = selectedNames.count()
        holder.albumCounter.text = "$total / $maxSelection $mediaLabel"

        view.minimumHeight = context.resources.getDimensionPixelOffset(R.dimen.dp_50)
        return view
    }


    fun setSelectedPaths(selected: ArrayList<String>) {
        // The list is replaced rather than appended to, so the selection reflects only the latest
        // call.
        selectedNames = ArrayList()
        for (mediaPath in selected) {
            val media = mediaPath.split("/")
            // The second-to-last segment is the parent folder:
            // "/storage/emulated/0/DCIM/Camera/a.jpg" gives "Camera". A path without any "/"
            // yields index -1 and throws.
            var folderName = media[media.size - 2]
            // Any path containing the package string gets the suffix, so "Pictures" becomes
            // "Pictureseyesup". This differs from setSelectedMedia, which excludes such file
            // names.
            if (mediaPath.contains("com.ixmevo.eyesup")) {
                folderName += "eyesup"
            }
            selectedNames.add(folderName)
        }
        // This redraws both the title counter and the dropdown indicators.
        notifyDataSetChanged()
    }

    fun setSelectedMedia(selected: ArrayList<Media>) {
        selectedNames = ArrayList()
        for (mediaPath in selected) {
            val media = mediaPath.path.split("/")
            var folderName = media[media.size - 2]
            var isParentEyesUp = false

            // Files named com.ixmevo.eyesup.png or .jpg are excluded, so the package name in the
            // file name alone does not add the "eyesup" suffix.
            if (mediaPath.path.contains("com.ixmevo.eyesup")
                && !mediaPath.path.contains("com.ixmevo.eyesup.png")
                && !mediaPath.path.contains("com.ixmevo.eyesup.jpg")
            ) {
                isParentEyesUp = true
            }

            if (isParentEyesUp) {
                folderName += "eyesup"
            }
            selectedNames.add(folderName)
        }
        notifyDataSetChanged()
    }


    /**
     * The holders cache child views by id, and the cast throws if the inflated layout lacks one of
     * them.
     */
    private class ItemRowHolder(view: View?) {

        val albumList: TextView = view?.findViewById<View>(R.id.albumList) as TextView
        val albumListTotal: TextView = view?.findViewById<View>(R.id.albumListTotal) as TextView
        val albumIndicator: ImageView = view?.findViewById<View>(R.id.albumIndicator) as ImageView
    }

    private class TitleRowHolder(view: View?) {
        val albumTitle: TextView = view?.findViewById<View>(R.id.albumTitle) as TextView
        val albumCounter: TextView = view?.findViewById<View>(R.id.albumCounter) as TextView
        val albumTitleCount: TextView = view?.findViewById<View>(R.id.albumTitleCount) as TextView
    }

}
