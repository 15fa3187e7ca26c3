/*
 * Shows a mixed list of search suggestions, drawing each one as a user, a hashtag or a plain query
 * in the shared suggestion row. The adapter holds its rows in a plain ArrayList, and
 * setSuggestions swaps that list without sending a notification, so the caller must notify the
 * adapter afterwards. Binding stores each suggestion in its row's tag. After the debounce check,
 * the single click listener reads the suggestion back and routes it: a user goes to the user
 * listener, a hashtag to the hashtag listener, and anything else is saved through the view model
 * as a plain query before the row listener is called.
 */
package com.ixmevo.eyesup.adapters2

import android.content.Context
import android.support.text.emoji.widget.EmojiAppCompatTextView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ClickDebounceAdapter
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.models.data.SearchSuggestion
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.loadResource
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.viewmodels.SearchSuggestionViewModel

class SearchSuggestionAdapter(private val context: Context, private var queries: ArrayList<SearchSuggestion>,
                              val viewModel: SearchSuggestionViewModel,
                              val userClickedListener: UserSearchAdapter.UserClickListener,
                              val hashtagListener: SearchHashtagAdapter.HashtagClickListener,
                              val rowClickedListener: RowClickListener, private val glideRequestManager: RequestManager)
    : ClickDebounceAdapter<RecyclerView.ViewHolder>() {
    /**
     * Pixel size used for both the avatar width and the avatar height when binding user rows.
     */
    private val avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_medium)
    // Suggestion types: 0 = user, 1 = hashtag, 2 = plain query
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (!isClickAllowed()) {
                return
            }

            val suggestion = view?.tag as SearchSuggestion
            val user = suggestion.user
            // A user takes priority over type and id, so a suggestion with a user never reaches
            // the hashtag or query branches; the user's _id is trimmed before it is sent.
            user?.let {
                userClickedListener.onUserClicked(SearchSuggestion(user._id?.trim() ?: "", user, 0), user)
                return

            }

            // A suggestion is treated as a hashtag if it is type 1 or its id starts with '#'. When
            // type is 1 the id is not read; a null or empty id is not a hashtag.
            if (suggestion.type == 1 || suggestion._id?.startsWith('#') == true) {
                hashtagListener.onHashtagClicked(SearchSuggestion(suggestion._id?.trim(), null, 1))
                return
            }

            // The saved copy has a trimmed id and type 2, but the row listener receives the
            // original suggestion unchanged.
            viewModel.saveSuggestion(SearchSuggestion(suggestion._id?.trim(), null, 2))
            rowClickedListener.onRowClicked(suggestion)
        }
    }

    override fun getItemCount(): Int {
        return queries.size
    }

    override fun onCreateViewHolder(group: ViewGroup, p1: Int): RecyclerView.ViewHolder {
        return createHolder(group, p1)
    }

    override fun onBindViewHolder(rowHolder: RecyclerView.ViewHolder, p1: Int) {
        bindSuggestion(rowHolder as SuggestionViewHolder, p1)
    }

    fun bindSuggestion(holder: SuggestionViewHolder, position: Int) {
        val suggestion = queries[position]
        val user = suggestion.user
        var name: String? = null
        if (user != null) {
            // Holders are recycled between user rows and other rows, so the id line is shown or
            // hidden on every bind rather than left as it was.
            holder.idView.show()
            ViewUtils.bindUser(glideRequestManager, user, holder.nameView,
                holder.avatarView, avatarSize, avatarSize, true, holder.idView)
        } else {
            holder.idView.hide()

            if (!TextUtils.isEmpty(suggestion._id)) {
                // Uses the same hashtag rule as the click listener, but ids are not trimmed here.
                // Example: a type 2 suggestion with id "#art" shows "#art" with the hashtag icon,
                // and a type 1 suggestion with id "art" also shows "#art".
                if (suggestion.type == 1 || suggestion._id!![0] == '#') {
                    holder.avatarView.loadResource(glideRequestManager, R.drawable.hashtag_icon)
                    name = if (suggestion._id!![0] == '#') suggestion._id.toString() else "#${suggestion._id}"
                } else {
                    holder.avatarView.loadResource(glideRequestManager, R.drawable.search_query)
                    name = suggestion._id
                }
                holder.nameView.text = name
            } else {
                // A null or empty id clears the text and cancels the avatar load, so a recycled
                // row does not keep its old content.
                holder.nameView.text = null
                glideRequestManager.clear(holder.avatarView)
            }
        }

        holder.itemView.tag = suggestion
        holder.itemView.setOnClickListener(clickListener)
    }

    fun setSuggestions(suggestions: ArrayList<SearchSuggestion>) {
        this.queries = suggestions
    }

    fun createHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_search_suggestion, parent, false)
        return SuggestionViewHolder(itemView)
    }

    /**
     * Each lookup throws if the inflated layout lacks that id.
     */
    class SuggestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarView: AvatarView = itemView.findViewById<AvatarView>(R.id.itemAvatar)!!
        val nameView: EmojiAppCompatTextView = itemView.findViewById<EmojiAppCompatTextView>(R.id.nameText)!!
        val idView: TextView = itemView.findViewById<TextView>(R.id.idText)!!
    }

    interface RowClickListener {
        fun onRowClicked(suggestion: SearchSuggestion)
    }
}
