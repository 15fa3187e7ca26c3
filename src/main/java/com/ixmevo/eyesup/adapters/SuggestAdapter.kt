/*
 * Drives a RecyclerView of suggested users, one row_suggest row each. Users with hasEyesUp get a
 * profile section with a friendship or follow control; the others get an invite section showing
 * contact name and phone. `users` is the full source list and `displayedUsers` is what is shown;
 * getFilter matches full name or phone against the query and publishes a copy into displayedUsers.
 * Row clicks pass the debounce check from ClickDebounceAdapter, then go to ActionListener or
 * ContactClickListener, and a successful follow request updates the row through setFollowing.
 * updateUser replaces matching entries in `users` with fresh data while keeping their contact name
 * and phone.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.models.data.Contact
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.show
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor

class SuggestAdapter(private val context: Context,
                     private var users: ArrayList<User>,
                     private val listener: ActionListener?,
                     private val glideRequestManager: RequestManager,
                     private val contactListener: ContactClickListener
):
    ClickDebounceAdapter<RecyclerView.ViewHolder>(), Filterable {

    private var filtering: Boolean = false
    /**
     * True only while publishResults is applying results; a publish that arrives while it is set
     * is dropped.
     */
    private var publishing: Boolean = false

    /**
     * Starts as the same list object as `users`, so changes to `users` show until a filter publish
     * or setDisplayedUsers replaces it.
     */
    private var displayedUsers: List<User> = users as List<User>

    private val contactList = ArrayList<Contact>()
    private val filteredContacts = ArrayList<Contact>()

    /**
     * Used for both width and height of the profile avatar.
     */
    private val avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_medium)

    private val verticalPadding = context.resources.getDimensionPixelSize(R.dimen.dp_4)

    private val followingRightPadding = context.resources.getDimensionPixelSize(R.dimen.dp_0)
    private val rightPadding = context.resources.getDimensionPixelSize(R.dimen.dp_0)
    private val leftPadding = context.resources.getDimensionPixelSize(R.dimen.dp_0)

    private val followingColor = ContextCompat.getColor(context, R.color.purple_following)
    private val friendsColor = ContextCompat.getColor(context, R.color.colorPrimary)

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount() = displayedUsers.size

    /**
     * The view type is the layout resource id itself, which onCreateViewHolder inflates directly.
     */
    override fun getItemViewType(position: Int) = R.layout.row_suggest

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(inflater.inflate(viewType, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            bindUserRow(holder, position)
        }
    }

    private fun bindUserRow(rowHolder: ViewHolder, position: Int) {
        val user = displayedUsers[position]

        // Holders are recycled, so every branch explicitly shows or hides each section and control
        // instead of relying on the previous binding.
        rowHolder.rowMenu.hide()
        if (user.hasEyesUp) {
            rowHolder.rowFriend.show()
            rowHolder.rowFriend2.hide()

            ViewUtils.bindUser(glideRequestManager, user, rowHolder.nameText, rowHolder.avatar, avatarSize, avatarSize, true,
                    rowHolder.usernameText, null, false, true)
            rowHolder.nameText3.text = user.contactName
            rowHolder.phoneNumText.text = user.phone

            rowHolder.itemView.tag = user
            rowHolder.friendshipStatusText.tag = user
            rowHolder.followText.tag = user

            // Three states: friend and following shows the friends label; following only shows the
            // following label; anything else, e.g. isFriend=true with isFollowing=false, shows the
            // follow button instead.
            if (user.isFriend && user.isFollowing) {
                rowHolder.followText.hide()
                rowHolder.friendshipStatusText.text = context.getString(R.string.friends_cap)
                rowHolder.friendshipStatusText.textColor = friendsColor

                rowHolder.friendshipStatusText.setPadding(leftPadding, verticalPadding, rightPadding, verticalPadding)
            } else if (!user.isFriend && user.isFollowing) {
                rowHolder.followText.hide()

                rowHolder.friendshipStatusText.setPadding(leftPadding, verticalPadding, followingRightPadding, verticalPadding)
                rowHolder.friendshipStatusText.text = context.getString(R.string.following_cap)
                rowHolder.friendshipStatusText.textColor = followingColor
            } else {
                rowHolder.followText.show()
                rowHolder.friendshipStatusText.hide()
                // Returning here skips the show call below, so the status label stays hidden for
                // users not being followed.
                return
            }

            rowHolder.friendshipStatusText.show()
        } else {
            rowHolder.rowFriend2.show()
            rowHolder.rowFriend.hide()

            rowHolder.avatar2.imageResource = R.drawable.ic_invite_friends_default
            rowHolder.nameText2.text = user.contactName
            rowHolder.phoneNumText2.text = user.phone
        }
    }

    /**
     * Friendship is derived as following and follower; with following=true and isFollower=null
     * this gives isFriend=false, so the rebind shows the following label.
     */
    fun setFollowing(position: Int, user: User, following: Boolean) {
        user.isFollowing = following
        user.isFriend = user.isFollowing && (user.isFollower ?: false)
        notifyItemChanged(position)
    }

    /**
     * Every entry in `users` with the same _id is replaced, not just the first; indexes are
     * positions in `users`, not in displayedUsers.
     */
    fun updateUser(user: User) {
        val userPositions = ArrayList<Int>()
        users.forEachIndexed { index, origUser ->
            if (origUser._id == user._id) {
                userPositions.add(index)
            }
        }

        // highest index first so removals keep the remaining indexes valid
        userPositions.sortDescending()

        userPositions.forEach {
            val origContactName = users[it].contactName
            val origPhone = users[it].phone

            // A new User is built from the server copy, but phone and contactName come from the
            // existing entry because they belong to the local contact. hasEyesUp is forced true,
            // so the row rebinds as a profile row.
            val newUser = User()
            newUser._id = user._id
            newUser.firstName = user.firstName
            newUser.lastName = user.lastName
            newUser.profilePhotoUrl = user.profilePhotoUrl
            newUser.coverPhotoUrl = user.coverPhotoUrl
            newUser.gender = user.gender
            newUser.phone = origPhone
            newUser.isFriend = user.isFriend
            newUser.isBlocked = user.isBlocked
            newUser.isBlocker = user.isBlocker
            newUser.isActive = user.isActive
            newUser.isVerified = user.isVerified
            newUser.phoneFormats = user.phoneFormats
            newUser.hasEyesUp = true
            newUser.isFollower = user.isFollower
            newUser.isFollowing = user.isFollowing
            newUser.contactName = origContactName

            users[it] = newUser
            users[it].contactName = origContactName

            //only show unblocked and active users
            if (user.isBlocked || !user.isActive) {
                // Because indexes run from highest to lowest, removing this one leaves the lower
                // indexes still to be processed unchanged.
                users.removeAt(it)
                notifyItemRemoved(it)
            } else {
                notifyItemChanged(it)
            }
        }
    }

    /**
     * Both lists end up referring to the same object, so an unfiltered view starts from this list.
     */
    fun setUsers(userList: ArrayList<User>) {
        this.users = userList
        this.displayedUsers = userList
    }

    fun setDisplayedUsers(users: List<User>) {
        this.displayedUsers = users
    }

    fun setFiltering(filtering: Boolean) {
        this.filtering = filtering
    }

    fun getDisplayedUsers(): List<User> {
        return displayedUsers
    }

    fun getUsers(): ArrayList<User> {
        return users
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Runs on the Filter's worker thread. The query is trimmed and lowercased and compared
             * with the lowercased full name, while phone numbers are compared as stored, so "555"
             * matches a phone containing 555 whatever the name.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                filtering = true
                val results = FilterResults()
                try {
                    var filterResults = 0

                    if (constraint != null && constraint.isNotEmpty()) {
                        val constraintString = constraint.toString().trim().toLowerCase()

                        val matches = ArrayList<User>()

                        users.asSequence().forEachIndexed { _, user ->
                            val containsName = user.fullName.toLowerCase().contains(constraintString)
                            val containsNumber = user.phone?.contains(constraintString) ?: false

                            if (containsName || containsNumber) {
                                matches.add(user)
                            }
                        }

                        results.values = matches
                        filterResults = matches.size
                    } else {

                        // A null or empty query returns the `users` list itself, with count equal
                        // to its size.
                        results.values = users
                        filterResults = users.size
                    }

                    results.count = filterResults
                } catch (ignored: Exception) {
                }
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults) {
                try {
                    if (!publishing) {
                        publishing = true

                        // toMutableList copies the results, so from here on displayedUsers is a
                        // separate list and later edits to `users` through updateUser do not reach
                        // it.
                        setDisplayedUsers((results.values as MutableList<User>).toMutableList())

                        notifyDataSetChanged()

                        listener?.onDataChanged()

                        setFiltering(false)

                        publishing = false
                    }
                } catch (ignored: Exception) {
                    // Cleared here too so a failed publish does not leave the flag set and block
                    // every later one.
                    publishing = false
                }
            }
        }
    }

    /**
     * Callbacks for row actions; onFollowRequested returns whether the follow was carried out,
     * which decides whether the row is switched to following locally.
     */
    interface ActionListener {
        fun onDataChanged()
        fun onFriendshipRequested(position: Int, user: User)
        fun onFollowRequested(user: User): Boolean
        fun onUserSelected(user: User)
    }

    /**
     * Receives clicks on the followText2 control along with the clicked view.
     */
    interface ContactClickListener {
        fun onFollowersClick(view: View, user: User)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Exceptions from any click path are logged to Crashlytics rather than propagated.
         */
        override fun onClick(v: View) {
            try {
                if (!isClickAllowed()) { return }

                val position = adapterPosition
                val user = displayedUsers[position]

                when (v.id) {
                    R.id.friendshipStatusText -> {
                        // adapterPosition is -1 when the holder is no longer bound to a position,
                        // so callbacks are sent only for a real row.
                        if (position > -1) {
                            listener?.onFriendshipRequested(position, user)
                        }
                    }
                    R.id.followText -> {
                        if (listener != null && position > -1) {
                            val performedAction = listener.onFollowRequested(user)

                            if (performedAction) {
                                // The user is marked as followed locally only when the listener
                                // reports the action done; a false return leaves the row
                                // unchanged.
                                setFollowing(position, user, true)
                            }
                        }
                    }
                    R.id.followText2 -> {
                        // Both the listener and a valid position are required here, although the
                        // call goes to contactListener.
                        if (listener != null && position > -1) {
                            contactListener.onFollowersClick(v, user)
                        }
                    }
                    else -> {
                        // A tap elsewhere on the row opens only users with hasEyesUp; invite rows
                        // ignore it.
                        if (user.hasEyesUp) {
                            listener?.onUserSelected(user)
                        }
                    }
                }
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }

        val avatar: AvatarView = itemView.findViewById(R.id.contactAvatar)
        val rowMenu: ImageView = itemView.findViewById(R.id.rowMenu)
        val nameText: TextView = itemView.findViewById(R.id.nameText)
        val usernameText: TextView = itemView.findViewById(R.id.usernameText)
        val phoneNumText: TextView = itemView.findViewById(R.id.phoneNumText)
        val followText: TextView = itemView.findViewById(R.id.followText)
        val followText2: TextView = itemView.findViewById(R.id.followText2)
        val friendshipStatusText: TextView = itemView.findViewById(R.id.friendshipStatusText)

        /**
         * Kotlin runs property initializers and init blocks in declaration order, so this block
         * may use only the views declared above it; rowFriend and the fields after it are still
         * unassigned here.
         */
        init {
            followText.setOnClickListener(this)
            followText2.setOnClickListener(this)
            friendshipStatusText.setOnClickListener(this)

            itemView.setOnClickListener(this)
        }

        val rowFriend: LinearLayout = itemView.findViewById(R.id.rowFriend)
        val rowFriend2: LinearLayout = itemView.findViewById(R.id.rowFriend2)
        val avatar2: AvatarView = itemView.findViewById(R.id.contactAvatar2)
        val nameText2: TextView = itemView.findViewById(R.id.nameText2)
        val nameText3: TextView = itemView.findViewById(R.id.nameText3)
        val phoneNumText2: TextView = itemView.findViewById(R.id.phoneNumText2)
    }
}
