/*
 * An Android list adapter for picking where to forward something. It shows up to sectionLimit
 * conversations first, followed by every visible contact, and each row has a send button. A tap on
 * send records STATE_PROGRESS for that item's _id in actionStates and hands the item to
 * ForwardListener. The caller later reports the outcome through setUserState or
 * setConversationState, and each rebind reads that state to choose between the send button, the
 * sent label and a spinner. NameFilter narrows visibleContacts to the contacts whose full name
 * contains the query, while contacts keeps the full deduplicated list. CountListener is told the
 * new size after most list changes.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.loadResizedWithCallbacks
import com.ixmevo.eyesup.utils.format.show

/**
 * sectionLimit is nullable, but every count calculation unwraps it with !!, so it must be non-null
 * whenever rows are counted, bound or updated.
 */
class ForwardAdapter(private val context: Context,
                     val contacts: ArrayList<User> = ArrayList(),
                     private var conversations: ArrayList<Conversation> = ArrayList(),
                     val listener: ForwardListener? = null,
                     val countListener: CountListener? = null,
                     private val glideRequestManager: RequestManager,
                     private val currentUserId: String? = null,
                     private var sectionLimit: Int? = 3)
    : ClickDebounceAdapter<RecyclerView.ViewHolder>(), Filterable {

    var multiSelect: Boolean = false
    /**
     * This starts as a copy of contacts. The filter or the contact setters later replace or refill
     * it, so it can hold fewer users than contacts.
     */
    var visibleContacts: ArrayList<User> = ArrayList(contacts)
    private var visibleConversations: ArrayList<Conversation> = ArrayList(conversations)
    private var contactFilter = NameFilter()
    /**
     * Keys are user or conversation _id values, and a missing key means STATE_DEFAULT. Entries are
     * only ever added or overwritten, so a state survives setContacts and setConversations.
     */
    private val actionStates = HashMap<String, Int>()
    /**
     * Holds the ids already accepted, so that setContacts and addContacts skip repeated users.
     * Only setContacts clears it.
     */
    private val seenIds = ArrayList<String>()
    private val contactAvatarSize: Int = context.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
    private val conversationAvatarSize: Int = context.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)

    companion object {
        private const val STATE_DEFAULT = 0
        private const val STATE_PROGRESS = 1
        private const val STATE_SENT = 2
    }

    /**
     * The conversation section is capped at the limit and contacts are never capped. For example,
     * 5 conversations with a limit of 3 plus 4 visible contacts give 7 rows.
     */
    override fun getItemCount(): Int {
        val limit = sectionLimit!!
        val conversationCount = when {
            visibleConversations.size > limit -> limit
            else -> visibleConversations.size
        }
        val contactCount = visibleContacts.size + conversationCount
        return contactCount
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createForwardViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as ForwardViewHolder, position)
    }

    /**
     * Taps are ignored while multiSelect is on or while isClickAllowed refuses them. The view's
     * tag, set in bindItem, tells whether the row is a user or a conversation.
     */
    private val clickListener = View.OnClickListener { v ->
        if(isClickAllowed() && !multiSelect) {
            when (v?.id) {
                R.id.sendText -> {
                    listener?.let {
                        when (v!!.tag) {
                            is User -> {
                                // The state is set before the callback, so the row already shows
                                // the spinner when the listener starts its work.
                                setUserState(v.tag as User, STATE_PROGRESS)
                                it.onUserSend(v!!.tag as User)
                            }
                            is Conversation -> {
                                setConversationState(v.tag as Conversation, STATE_PROGRESS)
                                it.onConversationSend(v.tag as Conversation)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Positions below the capped conversation count map straight into visibleConversations, and
     * later positions map into visibleContacts after subtracting that count. With a limit of 3 and
     * 5 conversations, positions 0 to 2 are conversations and position 3 is contact 0. Each
     * section's first row shows a header label.
     */
    fun bindItem(holder: ForwardViewHolder, position: Int) {
        holder.let {
            val limit = sectionLimit!!
            val conversationCount = when {
                visibleConversations.size > limit -> limit
                else -> visibleConversations.size
            }
            when {
                position < conversationCount -> {
                    if(position == 0) {
                        it.labelText.text = context.getText(R.string.conversations)
                        it.labelText.show()
                    } else {
                        it.labelText.hide()
                    }
                    val convo = visibleConversations[position]
                    // types 0 and 2 show the other member instead of a group
                    when (convo.type) {
                        0, 2 -> {
                            var id = ""
                            var name = ""
                            var avatar = ""
                            // The first member whose _id differs from currentUserId supplies the
                            // name, username and photo. If every member is the current user, all
                            // three stay empty.
                            convo.members?.let {
                                   for(member in it) {
                                       if(currentUserId == member._id) {
                                           continue
                                       }
                                       name = member.fullName ?: ""
                                       id = member.username ?: ""
                                       avatar = member.profilePhotoUrl ?: ""
                                       break
                                   }
                            }
                            it.nameText.text = name
                            it.idText.text = "@$id"
                            it.idText.show()
                            ViewUtils.loadAvatarWithPlaceholder(glideRequestManager, it.avatar, name, avatar, conversationAvatarSize, conversationAvatarSize)
                        }
                        else -> {
                            // Group-style conversations must have a groupName, or the !! throws
                            // here.
                            it.nameText.text = convo.groupName!!
                            it.idText.hide()
                            if(TextUtils.isEmpty(convo.groupPreviewImageUrl)) {
                                glideRequestManager.load(R.drawable.group_avatar).into(it.avatar)
                            } else {
                                it.avatar.loadResizedWithCallbacks(glideRequestManager, convo.groupPreviewImageUrl, conversationAvatarSize, conversationAvatarSize)
                            }
                        }
                    }
                    it.sendText.tag = convo
                    it.sendText.setOnClickListener(clickListener)
                    // A conversation with no _id, or with no recorded state, falls back to the
                    // default send button.
                    val state = convo._id?.let { actionStates[it] } ?: STATE_DEFAULT
                    when(state) {
                        STATE_PROGRESS -> {
                            it.sendText.hide()
                            it.sentText.hide()
                            it.animationView.show()
                            // Returning early skips the hide at the end, which leaves the spinner
                            // visible. Every other branch falls through to it.
                            return
                        }
                        STATE_SENT -> {
                            it.sendText.hide()
                            it.sentText.show()
                        }
                        else -> {
                            it.sendText.show()
                            it.sentText.hide()
                        }
                    }
                }
                else -> {
                    val userPosition = position - conversationCount
                    val user = visibleContacts[userPosition]
                    ViewUtils.bindUser(glideRequestManager, user, it.nameText, it.avatar, contactAvatarSize, contactAvatarSize, userNameView = it.idText)
                    it.sendText.tag = user
                    it.sendText.setOnClickListener(clickListener)
                    when {
                        userPosition == 0  -> {
                            it.labelText.text = context.getText(R.string.friends_cap)
                            it.labelText.show()
                        }
                        else -> {
                            it.labelText.hide()
                        }
                    }
                    // Unavailable users show neither the send nor the sent control, whatever their
                    // recorded state.
                    if(!user.isAvailable) {
                        it.sendText.hide()
                        it.sentText.hide()
                    } else {
                        val state = user._id?.let { actionStates[it] } ?: STATE_DEFAULT
                        when (state) {
                            STATE_PROGRESS -> {
                                it.sendText.hide()
                                it.sentText.hide()
                                it.animationView.show()
                                return
                            }
                            STATE_SENT -> {
                                it.sendText.hide()
                                it.sentText.show()
                            }
                            else -> {
                                it.sendText.show()
                                it.sentText.hide()
                            }
                        }
                    }
                }
            }
            // Holders are recycled, so a spinner left over from an earlier in-progress row has to
            // be hidden explicitly.
            it.animationView.hide()
        }
    }

    /**
     * Removal uses Conversation equality on both lists. The new total row count then goes to
     * onContactsCountChanged.
     */
    fun removeConversation(convo: Conversation) {
        visibleConversations.remove(convo)
        conversations.remove(convo)
        notifyDataSetChanged()
        countListener?.onContactsCountChanged(itemCount)
    }

    /**
     * The index in visibleConversations is used as the adapter position because conversations come
     * first. When the conversation is not visible, the state is still stored so a later bind picks
     * it up.
     */
    fun setConversationState(conversation: Conversation, state: Int) {
        val pos = visibleConversations.indexOf(conversation)
        if(pos > -1) {
            val id = visibleConversations[pos]._id!!
            actionStates.put(key = id, value = state)
            notifyItemChanged(pos)
        } else {
            actionStates.put(key = conversation._id ?: "", value = state)
        }
    }

    /**
     * This does not notify the list. Callers need refresh or another data change before rows
     * reflect the new limit.
     */
    fun setSectionLimitValue(limit: Int?) {
        sectionLimit = limit
    }

    /**
     * Both lists get their own copies of the input, so later removals don't touch the caller's
     * list.
     */
    fun setConversations(convos: List<Conversation>) {
        visibleConversations = ArrayList(convos)
        conversations = ArrayList(convos)
        notifyDataSetChanged()
        countListener?.onContactsCountChanged(visibleContacts.size)
    }

    /**
     * The match uses User equality. The adapter row is the contact index offset by the capped
     * conversation count, so with 2 conversations, contact 4 is row 6.
     */
    fun updateContact(user: User) {
        val limit = sectionLimit!!
        val conversationCount = when {
            visibleConversations.size > limit -> limit
            else -> visibleConversations.size
        }
        val visibleUserIndex = visibleContacts.indexOf(user)
        if(visibleUserIndex >= 0) {
            visibleContacts[visibleUserIndex] = user
            notifyItemChanged(visibleUserIndex + conversationCount)
        }
        // contacts is updated too, so that a later filter pass returns the new user object rather
        // than the stale one.
        val userIndex = this.contacts.indexOf(user)
        if(userIndex >= 0) {
            this.contacts[userIndex] =  user
        }
        countListener?.onVisibleCountChanged(itemCount)
    }

    /**
     * The user must have an _id. The state is stored before updateContact so the rebind it
     * triggers reads the new value.
     */
    fun setUserState(user: User, state: Int) {
        val id = user._id!!
        actionStates.put(key = id, value = state)
        updateContact(user)
    }

    /**
     * This replaces everything and keeps the first user for each _id. visibleContacts is refilled
     * unfiltered, whatever the last query was.
     */
    fun setContacts(users: List<User>) {
        seenIds.clear()
        visibleContacts.clear()
        // contacts is locked because performFiltering reads it on the Filter's worker thread.
        synchronized(contacts) {
            contacts.clear()
            for(user in users) {
                val id = user._id!!
                if(!seenIds.contains(id)) {
                    seenIds.add(id)
                    visibleContacts.add(user)
                    contacts.add(user)
                }
            }
        }
        notifyDataSetChanged()
        countListener?.onVisibleCountChanged(itemCount)
    }

    fun removeContact(user: User) {
        visibleContacts.remove(user)
        synchronized(contacts) { contacts.remove(user) }
        notifyDataSetChanged()
        countListener?.onVisibleCountChanged(itemCount)
    }

    fun createForwardViewHolder(parent: ViewGroup, viewType: Int): ForwardViewHolder {
        val rowView = LayoutInflater.from(parent.context).inflate(R.layout.row_forward_list, parent, false)
        return ForwardViewHolder(rowView)
    }

    /**
     * New ids are appended to both lists. visibleContacts gets them even when a filter query is
     * active.
     */
    fun addContacts(users: List<User>) {
        synchronized(contacts) {
            for(user in users) {
                val id = user._id!!
                if(!seenIds.contains(id)) {
                    seenIds.add(id)
                    visibleContacts.add(user)
                    contacts.add(user)
                }
            }
        }
        notifyDataSetChanged()
        countListener?.onVisibleCountChanged(itemCount)
    }

    /** Redraws every row from the current lists, for example once the adapter is attached. */
    fun refresh() {
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return contactFilter
    }

    private inner class NameFilter : Filter() {
        override fun convertResultToString(resultValue: Any): CharSequence {
            return resultValue as String
        }

        /**
         * This runs on the Filter's background thread and matches the query against first and last
         * name joined by a space, ignoring case. For example, "ann" matches first name "Joanne".
         * An empty or null query returns every contact.
         */
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            synchronized(this@ForwardAdapter.contacts) {
                if (constraint != null && constraint.length > 0) {
                    val searchConstraint = constraint.toString().toLowerCase()

                    val results = ArrayList<User>()
                    for (user in this@ForwardAdapter.contacts) {
                        val name = user.firstName + " " + user.lastName
                        if (name.toLowerCase().contains(searchConstraint)) {
                            results.add(user)
                        }
                    }

                    filterResults.values = results
                    filterResults.count = results.size
                } else {
                    // a copy, so the visible list never becomes the same object as contacts
                    filterResults.values = ArrayList(this@ForwardAdapter.contacts)
                    filterResults.count = this@ForwardAdapter.contacts.size
                }
            }
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults) {
            // Filter delivers results on the UI thread, so swapping the list and notifying here is
            // done on the thread that owns the RecyclerView.
            this@ForwardAdapter.visibleContacts = results.values as ArrayList<User>
            notifyDataSetChanged()
            countListener?.onVisibleCountChanged(visibleContacts.size)
        }
    }

    /**
     * Caches every view a row binds to, so bindItem does no lookups. Both sections use the same
     * row layout.
     */
    class ForwardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: AvatarView = view.findViewById(R.id.contactAvatar)
        val nameText: TextView = view.findViewById(R.id.nameText)
        val idText: TextView = view.findViewById(R.id.idText)
        private val rowFriend: LinearLayout = view.findViewById(R.id.rowFriend)
        val sendText: TextView = view.findViewById(R.id.sendText)
        val sentText: TextView = view.findViewById(R.id.sentText)
        val animationView: ProgressBar = view.findViewById(R.id.animationView)
        val labelText: TextView = view.findViewById(R.id.labelText)
    }

    /**
     * Receives the tapped item after its row has been marked as in progress.
     */
    interface ForwardListener {
        fun onUserSend(user: User)
        fun onConversationSend(conversation: Conversation)
    }

    /**
     * onVisibleCountChanged gets contact or row counts after contact changes.
     * onContactsCountChanged is called after conversation changes.
     */
    interface CountListener {
        fun onVisibleCountChanged(count: Int)
        fun onContactsCountChanged(count: Int)
    }
}
