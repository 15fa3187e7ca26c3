/*
 * Lists sharers with avatar, name and id, filters them by owner name and takes added pages without
 * duplicates. The adapter keeps two lists: sharers is the full set that the filter searches, and
 * displayedSharers is what the rows show. SharerFilter computes matches and publishResults swaps
 * them into displayedSharers, while addSharers and resetSharers change both lists together. Taps
 * on a row or on its view-post text pass through isClickAllowed to one shared OnClickListener,
 * with the Sharer in the tapped view's tag.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.models.repository.data.Sharer
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.show
import java.util.Locale

class SharerAdapter(private val context: Context,
                    var sharers: ArrayList<Sharer>,
                    val onClickListener: View.OnClickListener,
                    private val glideRequestManager: RequestManager): ClickDebounceAdapter<RecyclerView.ViewHolder>(), Filterable  {

    class SharerViewHolder(view: View): RecyclerView.ViewHolder(view) {
        internal var avatar: AvatarView = view.findViewById(R.id.contactAvatar)
        internal var nameText: TextView = view.findViewById(R.id.nameText)
        internal var idText: TextView = view.findViewById(R.id.idText)
        internal var rowFriend: LinearLayout = view.findViewById(R.id.rowFriend)
        internal var viewPostText: TextView = view.findViewById(R.id.viewPostText)
    }

    private var displayedSharers = ArrayList<Sharer>(sharers)

    private val filter = SharerFilter()
    private val avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)

    override fun getFilter(): Filter {
        return filter
    }

    private inner class SharerFilter : Filter() {
        override fun convertResultToString(resultValue: Any): CharSequence {
            return resultValue as String
        }

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()

            // Case-insensitive substring test on the owner's first and last name joined by a
            // space. For example, firstName "Al" and lastName "Bo" give "al bo", which the
            // constraint "l b" matches.
            if (constraint?.isNotEmpty() == true) {
                val filterString = constraint.toString().lowercase(Locale.getDefault())
                val newList = arrayListOf<Sharer>()
                for (sharer in sharers) {
                    val sharerOwner = sharer.owner
                    if ("${sharerOwner?.firstName} ${sharerOwner?.lastName}".lowercase(Locale.getDefault())
                            .contains(filterString)
                    ) {
                        newList.add(sharer)
                    }
                }
                results.values = newList
                results.count = newList.size
            } else {
                // An empty or null constraint publishes the sharers list object itself, not a
                // copy.
                results.values = sharers
                results.count = sharers.size
            }

            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Filter calls this on the UI thread after running performFiltering on a worker
            // thread. The cast holds because both branches above store an ArrayList<Sharer>.
            displayedSharers = results.values as ArrayList<Sharer>
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return displayedSharers.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createSharerViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindSharer(holder as SharerViewHolder, position)
    }

    private fun bindSharer(holder: SharerViewHolder, position: Int) {
        val sharer = displayedSharers[position]
        val sharerOwner = sharer.owner

        ViewUtils.bindUser(glideRequestManager,
            sharerOwner,
            holder.nameText,
            holder.avatar,
            avatarSize,
            avatarSize,
            true,
            holder.idText
        )

        // The tag tells the shared listener which sharer was tapped. Both this row and
        // viewPostText carry the same sharer, so the listener can tell them apart only by the view
        // passed in.
        holder.rowFriend.tag = sharer
        holder.rowFriend.setOnClickListener {
            if(isClickAllowed()) {
                onClickListener.onClick(it)
            }
        }


        // The view-post action appears only for an owner that exists and is available.
        if (sharerOwner == null || !sharerOwner.isAvailable()) {
            holder.viewPostText.hide()
        } else {

            holder.viewPostText.show()
            holder.viewPostText.tag = sharer
            holder.viewPostText.setOnClickListener {
                if(isClickAllowed()) {
                    onClickListener.onClick(it)
                }
            }
        }

    }

    fun addSharers(sharers: List<Sharer>) {
        // New sharers are appended to both lists, then distinctBy keeps the first entry for each
        // _id, so rows already present win over incoming duplicates. Example: [a, b] plus [b', c],
        // where b' shares b's _id, gives [a, b, c]. The displayed list gets the new sharers
        // whatever filter was last published.
        displayedSharers = ArrayList(displayedSharers + sharers)
        this.sharers = ArrayList(this.sharers + sharers)
        displayedSharers = ArrayList(displayedSharers.distinctBy { it._id })
        this.sharers = ArrayList(this.sharers.distinctBy { it._id })
        notifyDataSetChanged()
    }

    fun resetSharers(refresh: Boolean, sharers: List<Sharer>) {
        // Both lists get their own copies. With refresh false, nothing is redrawn here.
        this.displayedSharers = ArrayList(sharers)
        this.sharers = ArrayList(sharers)
        if (refresh) {
            notifyDataSetChanged()
        }
    }

    fun createSharerViewHolder(parent: ViewGroup, viewType: Int): SharerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_sharer_list, parent, false)
        return SharerViewHolder(view)
    }
}
