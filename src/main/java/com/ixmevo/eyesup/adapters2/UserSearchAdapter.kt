/*
 * Shows user search results in a RecyclerView and reports taps to a listener. Rows live in the
 * public differ SortedList, whose callback turns each insert, remove, change or move into the
 * matching range notification. Binding passes the name, avatar and id line to ViewUtils.bindUser
 * and stores the User in the row's tag. After the debounce check, the shared click listener reads
 * that User back and wraps it in a SearchSuggestion keyed by the user's _id.
 */
package com.ixmevo.eyesup.adapters2

import android.content.Context
import android.support.text.emoji.widget.EmojiAppCompatTextView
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
import com.ixmevo.eyesup.models.data.SearchSuggestion
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.show

class UserSearchAdapter(context: Context, val userClickedListener: UserClickListener,
                        private val glideRequestManager: RequestManager)
    : ClickDebounceAdapter<RecyclerView.ViewHolder>() {
    /**
     * Pixel size from the dimension resource, used for both the avatar width and the avatar
     * height.
     */
    private val avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_medium)
    // Forwards sorted list changes to the adapter's item notifications
    val differ = SortedList(User::class.java, object : SortedList.Callback<User>() {
        // Identity uses User's own equals, so whatever that method compares decides whether an
        // added user replaces an existing row.
        override fun areItemsTheSame(item1: User, item2: User): Boolean {
            return item1 == item2
        }

        override fun onInserted(position: Int, count: Int) {
            this@UserSearchAdapter.notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            this@UserSearchAdapter.notifyItemRangeRemoved(position, count)
        }

        override fun onChanged(position: Int, count: Int) {
            this@UserSearchAdapter.notifyItemRangeChanged(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            this@UserSearchAdapter.notifyItemMoved(fromPosition, toPosition)
        }

        // Beyond identity, the displayed fields are compared too. A re-added user whose name,
        // photo, or friend, follow or availability flag differs fires onChanged, and that row is
        // rebound.
        override fun areContentsTheSame(item1: User, item2: User): Boolean {
            return item1 == item2
                    && item1.firstName == item2.firstName
                    && item1.lastName == item2.lastName
                    && item1.profilePhotoUrl == item2.profilePhotoUrl
                    && item1.isFriend == item2.isFriend
                    && item1.isFollowing == item2.isFollowing
                    && item1.isAvailable == item2.isAvailable
        }

        // Every pair compares equal, so no field decides the row order, and SortedList checks
        // areItemsTheSame across all items when adding.
        override fun compare(oldItem: User, item2: User): Int {
            return 0
        }
    })
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (!isClickAllowed()) {
                return
            }

            val user = view?.tag as User
            // Unlike SearchSuggestionAdapter, this call passes no type and does not trim the _id;
            // a null _id becomes an empty string.
            userClickedListener.onUserClicked(SearchSuggestion(user._id ?: "", user), user)
        }
    }

    override fun getItemCount(): Int {
        return differ.size()
    }

    override fun onCreateViewHolder(group: ViewGroup, p1: Int): RecyclerView.ViewHolder {
        return createHolder(group, p1)
    }

    override fun onBindViewHolder(rowHolder: RecyclerView.ViewHolder, p1: Int) {
        bindUser(rowHolder as UserViewHolder, p1)
    }

    fun bindUser(holder: UserViewHolder, position: Int) {
        val user = differ.get(position)
        // idView is passed to ViewUtils.bindUser to fill, and it is made visible on every bind.
        holder.idView.show()
        ViewUtils.bindUser(glideRequestManager, user, holder.nameView,
            holder.avatarView, avatarSize, avatarSize, true, holder.idView)
        holder.itemView.tag = user
        holder.itemView.setOnClickListener(clickListener)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_search_suggestion, parent, false)
        return UserViewHolder(view)
    }

    /**
     * Each lookup throws if the inflated layout lacks that id.
     */
    class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarView: AvatarView = itemView.findViewById<AvatarView>(R.id.itemAvatar)!!
        val nameView: EmojiAppCompatTextView = itemView.findViewById<EmojiAppCompatTextView>(R.id.nameText)!!
        val idView: TextView = itemView.findViewById<TextView>(R.id.idText)!!
    }

    interface UserClickListener {
        fun onUserClicked(suggestion: SearchSuggestion, user: User)
    }
}
