/*
 * Shows a list of User contacts, with duplicates dropped, in a RecyclerView, filters it by first
 * or last name, and reports taps to a ContactListener. Contacts come in through setContacts, which
 * replaces everything, or addContacts, which appends. Both skip any user whose _id is already in
 * seenIds. allContacts keeps every accepted contact, visibleContacts holds what getItemCount and
 * binding read, and the filter rebuilds visibleContacts from allContacts. Each bound row stores
 * its User in the row view's tag, and onClick reads it back to report the user and its index.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.setVisibleIf

class ContactListAdapter(private val context: Context, private val listener: ContactListener?, private val glideRequestManager: RequestManager) : ClickDebounceAdapter<ContactListAdapter.ContactViewHolder>(), View.OnClickListener, Filterable {

    /**
     * Holds every accepted contact in arrival order. The filter always searches this list, never
     * visibleContacts.
     */
    private val allContacts: MutableList<User> = ArrayList()
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    var visibleContacts: MutableList<User> = ArrayList()
    /**
     * The medium avatar dimension in pixels, passed to bindUser as both width and height.
     */
    private val avatarSize: Int = context.resources.getDimensionPixelSize(R.dimen.avatar_size_medium)
    // ids of the contacts already in the list, used to skip duplicates
    private val seenIds = ArrayList<String>()

    /**
     * Cancels any pending Glide load for the row's avatar. An exception is printed and swallowed
     * so recycling carries on.
     */
    fun clearAvatar(holder: ContactViewHolder) {
        try {
            Glide.with(context).clear(holder.avatarView)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        return createContactViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        bindContact(holder, position)
    }

    override fun getItemCount(): Int {
        return visibleContacts.size
    }

    /**
     * The three action buttons are hidden on every bind so that a recycled row never keeps them
     * visible.
     */
    fun bindContact(holder: ContactViewHolder, i: Int) {
        val user = visibleContacts[i]
        holder.voiceCallButton.hide()
        holder.chatButton.hide()
        holder.videoButton.hide()

        // onClick finds this row's User only through this tag, so the tag must be reset on every
        // bind.
        holder.rowView.tag = user
        holder.rowView.setOnClickListener(this)
        holder.presenceView.setVisibleIf(user.isOnlineAndFriend())
        ViewUtils.bindUser(glideRequestManager, user, holder.nameView, holder.avatarView, avatarSize, avatarSize, true,
            holder.idView)
    }

    /**
     * Clearing here stops an earlier avatar load from landing in a row that is now bound to
     * another user.
     */
    override fun onViewRecycled(holder: ContactViewHolder) {
        clearAvatar(holder)
    }

    fun createContactViewHolder(parent: ViewGroup, i: Int): ContactViewHolder {
        val view = inflater.inflate(R.layout.row_contact_list_default, parent, false)
        return ContactViewHolder(view)
    }

    /**
     * Empties seenIds and both lists first, so duplicates are judged only within this input and
     * any filtered view is discarded. For input ids a, b, a the list ends as a, b.
     */
    fun setContacts(listContact: List<User>) {
        seenIds.clear()

        allContacts.clear()
        visibleContacts.clear()

        for(user in listContact) {
            if(seenIds.contains(user._id).not()) {
                seenIds.add(user._id!!)

                allContacts.add(user)
                visibleContacts.add(user)
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Skips any _id already seen by earlier setContacts or addContacts calls. New users also go
     * straight into visibleContacts, whatever filter was last applied.
     */
    fun addContacts(contacts: List<User>) {
        for(user in contacts) {
            if(seenIds.contains(user._id).not()) {
                seenIds.add(user._id!!)

                allContacts.add(user)
                visibleContacts.add(user)
            }
        }

        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * A null or empty query returns allContacts itself. Otherwise the query is upper-cased
             * and a user matches when its upper-cased first or last name contains it: "an" becomes
             * "AN" and matches "Dana". The else-if adds a user whose two names both match only
             * once, and a null name never matches.
             */
            override fun performFiltering(charSequence: CharSequence?): Filter.FilterResults {
                val filterResults = Filter.FilterResults()
                val resultCount: Int

                if (charSequence == null || charSequence.isEmpty()) {
                    filterResults.values = allContacts
                    resultCount = allContacts.size
                } else {
                    val filterPattern = charSequence.toString().toUpperCase()
                    val filteredContactList = ArrayList<User>()

                    for (user in allContacts) {
                        if ((user.firstName?.toUpperCase()?.contains(filterPattern))?: false) {
                            filteredContactList.add(user)
                        } else if ((user.lastName?.toUpperCase()?.contains(filterPattern))?: false) {
                            filteredContactList.add(user)
                        }
                    }
                    filterResults.values = filteredContactList
                    resultCount = filteredContactList.size
                }
                filterResults.count = resultCount
                return filterResults
            }

            /**
             * Copies into a new ArrayList so visibleContacts never shares storage with
             * allContacts, which the empty-query case passes directly. onListChanged fires only
             * when at least one contact remains.
             */
            override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults) {
                if (results.values != null) {
                    visibleContacts = ArrayList(results.values as List<User>)
                    notifyDataSetChanged()
                    if (visibleContacts.isNotEmpty()) {
                        listener?.onListChanged()
                    }
                }
            }
        }
    }

    /**
     * The position comes from indexOf on the current visibleContacts, so it is the first User
     * there that equals the tapped one.
     */
    override fun onClick(v: View) {
        if (listener != null && isClickAllowed()) {
            val user = v.tag as User
            listener.onItemClick(v, visibleContacts.indexOf(user), user)
        }
    }

    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val avatarView: AvatarView = itemView.findViewById(R.id.contactAvatar)
        val presenceView: ImageView = itemView.findViewById(R.id.presenceImage)
        val nameView: TextView = itemView.findViewById(R.id.nameText)
        val idView: TextView = itemView.findViewById(R.id.idText)
        val voiceCallButton: ImageButton = itemView.findViewById(R.id.voiceCallBtn)
        val chatButton: ImageButton = itemView.findViewById(R.id.chatBtn)
        val videoButton: ImageButton = itemView.findViewById(R.id.videoBtn)
        val rowView: LinearLayout = itemView.findViewById(R.id.rowFriend)

    }

    interface ContactListener {
        fun onItemClick(view: View, position: Int, entry: User)
        fun onListChanged()
    }

}
