/*
 * Shows users as tag candidates with avatar, name, presence and checkbox, and tracks which ones
 * are selected. updateUsers takes pages of users and drops any whose _id was seen before. It
 * appends them, or replaces the list once if requestReplace was called first. UserFilter narrows
 * users by name or username, and toggleSelection enforces maxSelection. For a single-row change,
 * toggleSelection sets skipBind so the rebind only updates the checkbox. Row taps pass through
 * isClickAllowed to the optional clickListener, with the User in the row's tag.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.setVisibleIf
import java.util.Locale

class UserTagAdapter(private val context: Context,
                     var users: MutableList<User>,
                     private var clickListener: View.OnClickListener?,
                     private var maxSelection: Int,
                     private val glideRequestManager: RequestManager): ClickDebounceAdapter<RecyclerView.ViewHolder>(), Filterable {

    class UserViewHolder(view: View): RecyclerView.ViewHolder(view) {
        internal var checkImage: ImageView = itemView.findViewById(R.id.contactCheckImage)
        internal var avatar: AvatarView = itemView.findViewById(R.id.contactAvatar)
        internal var idText: TextView = itemView.findViewById(R.id.idText)
        internal var postName: TextView = itemView.findViewById(R.id.postNameText)
        internal var presenceImage: ImageView = itemView.findViewById(R.id.presenceImage)
    }

    /**
     * Set by requestReplace and cleared by the next updateUsers, so only one update replaces the
     * list.
     */
    private var replaceOnUpdate: Boolean = false
    // when set, the next bind leaves avatar and name untouched (only the selection changed)
    var skipBind: Boolean = false
    var selectedUsers = ArrayList<User>()
        private set
    private val filter = UserFilter()
    // The list before the first filter published, which every later filter searches
    private var unfilteredUsers: MutableList<User>? = null
    private val avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)

    /**
     * Ids of every user accepted by updateUsers since the last replace. This is the duplicate
     * check, not the users list.
     */
    private val addedIds = ArrayList<String>()

    override fun getFilter(): Filter {
        return filter
    }

    private inner class UserFilter : Filter() {
        override fun convertResultToString(resultValue: Any): CharSequence {
            return resultValue as String
        }

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            val source = unfilteredUsers ?: users

            if (constraint?.isNotEmpty() == true) {
                val filterString = constraint.toString().lowercase(Locale.getDefault())
                val newList = arrayListOf<User>()
                for (user in source) {
                    // Case-insensitive substring test on first name, last name and username joined
                    // by spaces. For example, lastName "Lee" and username "ann" end the text with
                    // "lee ann", which the constraint "e an" matches.
                    if ("${user.firstName} ${user.lastName} ${user.username}".lowercase(Locale.getDefault())
                            .contains(filterString)
                    ) {
                        newList.add(user)
                    }
                }
                results.values = newList
                results.count = newList.size
            } else {
                // An empty or null constraint publishes the source list object itself, so users
                // points back at the unfiltered list.
                results.values = source
                results.count = source.size
            }

            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            val values = results.values
            // Null results leave users unchanged. Otherwise users becomes the filtered list, and
            // replaceUser, toggleSelection and updateUsers then work on that list.
            if (values != null) {
                if (unfilteredUsers == null) unfilteredUsers = users
                users = values as MutableList<User>
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createUserViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindUser(holder as UserViewHolder, position)
    }

    private fun bindUser(holder: UserViewHolder, position: Int) {
        val eachContact = users[position]
        if (!skipBind) {
            ViewUtils.bindUser(
                glideRequestManager,
                eachContact,
                holder.postName,
                holder.avatar,
                avatarSize,
                avatarSize,
                true,
                holder.idText
            )
        }
        val selectedResource = if (selectedUsers.contains(eachContact)) R.drawable.active_checkbox else R.drawable.inactive_checkbox
        holder.checkImage.setImageResource(selectedResource)
        holder.presenceImage.setVisibleIf(eachContact.isOnlineAndFriend())
        holder.checkImage.tag = eachContact
        holder.itemView.tag = eachContact
        holder.itemView.setOnClickListener {
            if(isClickAllowed()) {
                clickListener?.onClick(it)
            }
        }
        // Cleared after every bind, so a skipBind set by toggleSelection affects only the one
        // rebind it requested.
        skipBind = false
    }

    fun replaceUser(user: User) {
        // Looks for an entry equal to user in the current, possibly filtered, list. When none
        // matches, nothing changes.
        val index = users.indexOf(user)
        if (index >= 0) {
            users[index] = user
            notifyItemChanged(index)
        }
    }

    fun appendSelected(users: ArrayList<User>?) {
        if (users != null) {
            // Users are added as given, without comparing against maxSelection or existing
            // entries. A null argument adds nothing but still redraws every row.
            selectedUsers.addAll(users)
        }
        notifyDataSetChanged()
    }

    fun updateUsers(users: List<User>) {
        skipBind = false
        if (replaceOnUpdate) {
            addedIds.clear()
        }
        val filtered = ArrayList<User>()
        // Drops users already in addedIds, including repeats within this batch, and a user with a
        // null _id throws at the !!. Example: addedIds {1, 2} with input [2, 3] appends only 3.
        // After requestReplace, addedIds is cleared first and users becomes [2, 3].
        for (user in users) {
            if (!addedIds.contains(user._id)) {
                addedIds.add(user._id!!)
                filtered.add(user)
            }
        }
        if (replaceOnUpdate) {
            this.users = filtered
        } else {
            this.users.addAll(filtered)
        }
        replaceOnUpdate = false
        notifyDataSetChanged()
    }

    fun toggleSelection(user: User) {
        // With maxSelection 1 the selection acts like a radio choice. Tapping the selected user
        // clears it, tapping another replaces it, and every row is redrawn so the old checkbox
        // clears.
        if (maxSelection == 1) {
            val shouldDeselect = selectedUsers.contains(user)
            selectedUsers.clear()
            if (!shouldDeselect) {
                selectedUsers.add(user)
            }
            notifyDataSetChanged()
        } else {
            skipBind = true
            if (selectedUsers.contains(user)) {
                selectedUsers.remove(user)
            } else if (maxSelection == 0 || selectedUsers.size < maxSelection) {
                selectedUsers.add(user)
            } else {
                skipBind = false
                return
            }
            notifyItemChanged(users.indexOf(user))
        }
    }

    fun requestReplace() {
        // Only arms the replace; the list itself changes at the next updateUsers call.
        skipBind = false
        replaceOnUpdate = true
    }

    fun createUserViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tag_contact, parent, false)
        return UserViewHolder(view)
    }
}
