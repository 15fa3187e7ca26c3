/*
 * Shows hashtag search results in a RecyclerView and reports taps to a listener. Callers add and
 * remove SearchHashtag items in the public differ SortedList, and its callback turns each change
 * into the matching range notification, so rows update without a full refresh. Binding puts a
 * fixed hashtag icon and a '#'-prefixed name into the shared search suggestion row and stores the
 * item in the row's tag. The shared click listener reads that tag back after the debounce check
 * and hands the listener a type 1 suggestion.
 */
package com.ixmevo.eyesup.adapters2

import android.content.Context
import android.support.text.emoji.widget.EmojiAppCompatTextView
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.util.SortedList
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ClickDebounceAdapter
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.models.SearchHashtag
import com.ixmevo.eyesup.models.data.SearchSuggestion
import com.ixmevo.eyesup.utils.StringHelper
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.loadResource

class SearchHashtagAdapter(private val context: Context, val hashtagListener: HashtagClickListener?,
                           private val glideRequestManager: RequestManager) : ClickDebounceAdapter<RecyclerView.ViewHolder>() {
    // Forwards sorted list changes to the adapter's item notifications
    val differ = SortedList(SearchHashtag::class.java, object : SortedList.Callback<SearchHashtag>() {
        override fun onInserted(position: Int, count: Int) {
            this@SearchHashtagAdapter.notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            this@SearchHashtagAdapter.notifyItemRangeRemoved(position, count)
        }

        override fun onChanged(position: Int, count: Int) {
            this@SearchHashtagAdapter.notifyItemRangeChanged(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            this@SearchHashtagAdapter.notifyItemMoved(fromPosition, toPosition)
        }

        // Contents are judged by _id alone, so re-adding a hashtag with an _id already in the list
        // replaces it without onChanged, and the row is not rebound.
        override fun areContentsTheSame(item1: SearchHashtag, item2: SearchHashtag): Boolean {
            return item1._id == item2._id
        }

        override fun areItemsTheSame(item1: SearchHashtag, item2: SearchHashtag): Boolean {
            return item1._id == item2._id
        }

        // Every pair compares equal, so no field decides the row order, and SortedList then checks
        // areItemsTheSame across all items when adding, which keeps one row per _id.
        override fun compare(oldItem: SearchHashtag, item2: SearchHashtag): Int {
            return 0
        }
    })
    private val itemClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (!isClickAllowed()) {
                return
            }

            // The cast relies on bindHashtag having stored the SearchHashtag in the tag; a null
            // _id is passed on as an empty string.
            val hashtag = view?.tag as SearchHashtag
            // Type 1 marks a hashtag suggestion
            hashtagListener?.onHashtagClicked(SearchSuggestion(hashtag._id ?: "", null, 1))
        }
    }

    override fun getItemCount(): Int {
        return differ.size()
    }

    override fun onCreateViewHolder(group: ViewGroup, p1: Int): RecyclerView.ViewHolder {
        return createHolder(group, p1)
    }

    override fun onBindViewHolder(rowHolder: RecyclerView.ViewHolder, p1: Int) {
        bindHashtag(rowHolder as HashtagViewHolder, p1)
    }

    fun bindHashtag(holder: HashtagViewHolder, position: Int) {
        val hashtag = differ.get(position)
        // Hashtag rows have no id line, so it is hidden on every bind.
        holder.idView.hide()
        holder.avatarView.loadResource(glideRequestManager, R.drawable.hashtag_icon)
        // _id must be non-null and non-empty here, because its first character is read. Example:
        // "travel" becomes "#travel", while "#travel" is kept as it is.
        var hashtagName = if (hashtag._id!![0] == '#') hashtag._id.toString() else "#${hashtag._id}"
        hashtagName = StringHelper.truncateTitle(hashtagName, true)
        holder.nameView.text = hashtagName
        holder.nameView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryLight))
        holder.nameView.typeface = ResourcesCompat.getFont(context, R.font.roboto_medium)
        // The tag carries the item to the one shared click listener, and it is reset on each bind
        // because holders are recycled.
        holder.itemView.tag = hashtag
        holder.itemView.setOnClickListener(itemClickListener)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): HashtagViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_search_suggestion, parent, false)
        return HashtagViewHolder(view)
    }

    /**
     * Looks up the three row views once per holder; each lookup throws if the inflated layout
     * lacks that id.
     */
    class HashtagViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarView: AvatarView = itemView.findViewById<AvatarView>(R.id.itemAvatar)!!
        val nameView: EmojiAppCompatTextView = itemView.findViewById<EmojiAppCompatTextView>(R.id.nameText)!!
        val idView: TextView = itemView.findViewById<TextView>(R.id.idText)!!
    }

    interface HashtagClickListener {
        fun onHashtagClicked(suggestion: SearchSuggestion)
    }
}
