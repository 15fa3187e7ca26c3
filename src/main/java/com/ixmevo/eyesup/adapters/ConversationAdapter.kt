/*
 * Binds a sorted list of conversations to recycler rows, giving each row a title, avatar, read or
 * unread styling and a one-line preview of the last message. The SortedList built in init keeps
 * conversations in order by updatedAt, newest first, and its callback passes every insert,
 * removal, move and change on to the adapter's notify methods, so the mutators mostly only edit
 * that list. bindConversation picks its layout from listType: 0 and 2 are one-to-one threads, 1 is
 * a group, and any other value leaves the preview blank. The selectedPosition setter sets the
 * isOpen flag, which forces read styling, and upsertConversation and replaceConversations clear
 * it.
 */
package com.ixmevo.eyesup.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.util.SortedList
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.MessageSender
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.utils.DateUtil
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.loadResource
import com.ixmevo.eyesup.utils.format.loadSized
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.TimeFormatKt.toShortRelativeTime

/**
 * Row clicks go to onClickListener and long clicks to onLongClickListener; both read the
 * Conversation from the clicked view's tag.
 */
class ConversationAdapter(val context: Context,
                          val onClickListener: View.OnClickListener,
                          val onLongClickListener: View.OnLongClickListener,
                          private val glideRequestManager: RequestManager)
    : ClickDebounceAdapter<RecyclerView.ViewHolder>() {

    /**
     * Pixel size of the standard avatar, used as both width and height for every avatar load.
     */
    private val avatarSize: Int
    /**
     * Read once at construction, so a later change of the current user is not seen by the
     * comparisons in bindConversation or by the read check.
     */
    val currentUserId: String?
    private val currentUserFirstName: String?
    private val youLabel: String
    private val youColonLabel: String
    /**
     * Preview labels are resolved once in init, so binding a row does no resource lookups.
     */
    private val audioPreviewText: String
    private val quickVideoPreview: String
    private val imagePreviewText: String
    private val videoPreviewText: String
    private val contactPreviewText: String
    private val postPreviewText: String
    private val filePreviewText: String
    private val deletedPreviewText: String
    private val justNowText: String
    /**
     * Format string that gets the inviter's first name when a group invitation is shown.
     */
    private val groupInvitedFormat: String

    /**
     * When true, the presence indicator is hidden on every bind, whatever the network state.
     */
    var onlineStatusHidden: Boolean = false
    val conversations: SortedList<Conversation>
    /**
     * Nullable; a null or unknown value falls to the final else in bindConversation and blanks the
     * preview.
     */
    var listType: Int? = 0
    /** Row of the conversation just opened: it is marked open, so it is styled as read at once. */
    var selectedPosition: Int = -1
        set(value) {
            field = value
            // Values of -1 or past the end are stored but mark no row.
            if (value > -1 && value < conversations.size()) {
                conversations[value].isOpen = true
                notifyItemChanged(value)
            }
        }

    init {

        // Every label and id is fixed here, before the list exists, because the callback's
        // areContentsTheSame reads currentUserId.
        avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
        currentUserId = ServerRepository.getCurrentUser()?._id
        currentUserFirstName = ServerRepository.getCurrentUser()?.firstName
        youLabel = context.getString(R.string.you)
        youColonLabel = context.getString(R.string.you_colon)
        audioPreviewText = context.getString(R.string.conversation_preview_quick_audio)
        quickVideoPreview = context.getString(R.string.conversation_preview_quick_video)
        imagePreviewText = context.getString(R.string.conversation_preview_image)
        videoPreviewText = context.getString(R.string.conversation_preview_video)
        contactPreviewText = context.getString(R.string.conversation_preview_contact)
        postPreviewText = context.getString(R.string.conversation_preview_post)
        filePreviewText = context.getString(R.string.conversation_preview_file)
        deletedPreviewText = context.getString(R.string.conversation_preview_deleted)
        justNowText = context.getString(R.string.just_now)
        groupInvitedFormat = context.getString(R.string.group_invited)

        // The callback turns SortedList edits into RecyclerView notifications, so rows animate
        // without manual notify calls.
        conversations = SortedList(Conversation::class.java, object : SortedList.Callback<Conversation>() {

            override fun onInserted(position: Int, count: Int) {
                notifyItemRangeInserted(position, count)
            }

            // Rows count as the same conversation by _id alone, which lets updateItemAt and
            // replaceAll match old entries to new ones.
            override fun areItemsTheSame(item1: Conversation, item2: Conversation): Boolean {
                return item1._id == item2._id
            }

            // Returns 1 when the second argument is newer, so it sorts first. For example,
            // updatedAt 10:00 against 10:05 gives newMillis > oldMillis, so 1, and the 10:05
            // conversation sorts ahead. Identical contents return 0 before any time is parsed.
            override fun compare(oldItem: Conversation, newItem: Conversation): Int {
                return if (areContentsTheSame(oldItem, newItem)) {
                    0
                } else {
                    val newMillis = DateUtil.toMillis(newItem.updatedAt)
                    val oldMillis = DateUtil.toMillis(oldItem.updatedAt)
                    when {
                        newMillis > oldMillis -> 1
                        newMillis == oldMillis -> 0
                        else -> -1
                    }
                }
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(position, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                notifyItemMoved(fromPosition, toPosition)
            }

            // Compares only fields that change how a row looks: the other member's update time and
            // presence, last message, mute, read state, group image and invitation. Any difference
            // makes SortedList report a change and rebind the row.
            override fun areContentsTheSame(oldItem: Conversation, newItem: Conversation): Boolean {
                val otherMemberOld = oldItem.getOtherUser(currentUserId)
                val otherMemberNew = newItem.getOtherUser(currentUserId)
                return oldItem._id == newItem._id &&
                        oldItem.updatedAt == newItem.updatedAt &&
                        otherMemberOld?.updatedAt == otherMemberNew?.updatedAt &&
                        otherMemberOld?.isOnlineAndFriend == otherMemberNew?.isOnlineAndFriend &&
                        newItem.lastMessage == oldItem.lastMessage &&
                        oldItem.isMuted == newItem.isMuted &&
                        oldItem.checkUserHasRead(currentUserId) == newItem.checkUserHasRead(currentUserId) &&
                        oldItem.groupPreviewImageUrl == newItem.groupPreviewImageUrl &&
                        oldItem.isInvited == newItem.isInvited

            }

            override fun onChanged(position: Int, count: Int) {
                notifyItemRangeChanged(position, count)
            }
        })
    }

    override fun getItemCount(): Int {
        return conversations.size()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createConversationHolder(parent, viewType)
    }

    /**
     * The cast holds because createConversationHolder is the only source of holders.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindConversation(holder as ConversationViewHolder, position)
    }

    /**
     * Stops any pending or shown Glide load on the avatar. Exceptions are printed and swallowed,
     * so a failure to clear never breaks recycling.
     */
    fun clearAvatar(holder: ConversationViewHolder) {
        try {
            Glide.with(context).clear(holder.conversationImage)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @SuppressLint("SetTextI18n")
    fun bindConversation(holder: ConversationViewHolder, position: Int) {

        val conversation = conversations[position]
        val lastMessage = conversation.lastMessage
        var messageSender: MessageSender? = null
        var message = ""

        // Each clickable view carries the conversation, so the shared listeners can tell which row
        // and which button was used.
        holder.itemView.tag = conversation
        holder.container.tag = conversation
        holder.acceptButton.tag = conversation
        holder.ignoreButton.tag = conversation

        // Row clicks pass through the debounce gate, isClickAllowed; the accept and ignore buttons
        // below call the listener directly.
        holder.container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (isClickAllowed) onClickListener.onClick(v)
            }
        })
        holder.acceptButton.setOnClickListener(onClickListener)
        holder.ignoreButton.setOnClickListener(onClickListener)
        // Always returns true, so the long press is consumed even when the gate or a missing
        // network stops the callback.
        holder.container.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (isClickAllowed && NetworkUtils.hasNetworkConnection(context)) {
                    onLongClickListener.onLongClick(v)
                }
                return true
            }
        })

        holder.titleText.tag = conversation._id
        holder.titleText.text = conversation.name

        if (onlineStatusHidden || !NetworkUtils.hasNetworkConnection(context)) {
            holder.presenceImage.hide()
        } else conversation.isOnline?.let { holder.presenceImage.setVisibleIf(it) }

        // The muted icon shows only for muted conversations, and never in list type 2.
        if (conversation.isMuted) {
            if (listType != 2) holder.mutedVolumeImage.show() else holder.mutedVolumeImage.hide()
        } else holder.mutedVolumeImage.hide()

        if (lastMessage != null) {
            messageSender = lastMessage.sender
            val messageType = lastMessage.type

            // A deleted message takes priority. Types 1, 2, 3, 4 and 6 get fixed labels, and any
            // other type uses textClean when it is non-empty, else text, else an empty string.
            when {
                lastMessage.isDeleted -> message = deletedPreviewText
                messageType == 1 -> message = audioPreviewText
                messageType == 2 -> message = imagePreviewText
                messageType == 3 -> message = videoPreviewText
                messageType == 4 -> message = contactPreviewText
                messageType == 6 -> message = postPreviewText
                TextUtils.isEmpty(lastMessage.textClean).not() -> message = lastMessage.textClean!!
                else -> message = lastMessage.text ?: ""
            }

            // The date is only set when there is a last message.
            holder.dateText.text = toShortRelativeTime(lastMessage.createdAt, context)
        }

        // A row is styled as read if the server says the user has read it or if it was opened
        // locally.
        if (conversation.checkUserHasRead(currentUserId) || conversation.isOpen) {
            holder.titleText.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            holder.previewText.setTextColor(ContextCompat.getColor(context, R.color.conversation_preview))
            holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.conversation_preview))
            holder.unreadBorderView.makeInvisible()
        } else {
            holder.titleText.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            holder.previewText.setTextColor(ContextCompat.getColor(context, R.color.black))
            holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.black))
            holder.unreadBorderView.show()
        }

        if (listType == 0 || listType == 2) {

            var titleText = ""
            var memberFirstName = ""
            // Starts as the sender's photo and is replaced by the other member's photo when that
            // member is available.
            var conversationImageUrl: String? = messageSender?.profilePhotoUrl
            var memberAvailable = false

            // Only the first member other than the current user is considered
            for (member in conversation.members!!) {
                // The current user is skipped; the loop breaks on the first other member,
                // available or not.
                if (currentUserId == member._id) continue

                // If that member is unavailable, the title stays empty and the deactivated-account
                // image is loaded.
                if (member.isAvailable) {
                    titleText = member.fullName
                    memberFirstName = member.firstName!!
                    // Writes the member's full name back onto the conversation object itself.
                    conversation.name = titleText
                    conversationImageUrl = member?.profilePhotoUrl
                    memberAvailable = true
                }
                break
            }

            holder.titleText.text = titleText

            if (memberAvailable) {
                ViewUtils.loadAvatarWithPlaceholder(glideRequestManager, holder.conversationImage, titleText, conversationImageUrl, avatarSize, avatarSize, true)
            } else holder.conversationImage.loadResource(glideRequestManager, R.drawable.deactivated_account_main)

            holder.dateText.show()

            if (lastMessage != null) {

                // When participantsHistory, its first entry or joinDate is missing or empty, the
                // preview is cleared.
                if (!TextUtils.isEmpty(conversation.participantsHistory?.firstOrNull()?.joinDate as? String)) {

                    // Messages the current user sent are reworded by type. Type 0 text "hi"
                    // becomes the colon label plus "hi". Type 8 becomes the member's name, the
                    // message, then the lowercase you label. Type 7 swaps the user's first name
                    // for the member's. Type 10 is left as is, and any other type gets the you
                    // label in front.
                    if (currentUserId == messageSender?._id) {
                        if (lastMessage.type == 0 && !lastMessage.isDeleted) {
                            message = "$youColonLabel $message"
                        } else if (lastMessage.type == 8) {
                            message = "$memberFirstName $message ${youLabel.toLowerCase()}"
                        } else if (lastMessage.type == 7) {
                            message = message.replace(currentUserFirstName!!, memberFirstName)
                        } else if (lastMessage.type != 10) {
                            message = "$youLabel $message"
                        }
                    } else if (lastMessage.type != 0 || lastMessage.isDeleted) {
                        if (lastMessage.type == 8) {
                            message = "$youLabel $message $memberFirstName"
                        } else if (lastMessage.type == 7) {
                            message = message.replace(currentUserFirstName!!, memberFirstName)
                        } else if (lastMessage.type != 10) message = "$memberFirstName $message"
                    }

                    // When the message names a member, that member is appended. For types other
                    // than 10, the appended word is the lowercase you label if that member is the
                    // current user, else their first name. For type 10, it is the sender's first
                    // name unless the current user sent it.
                    if (!TextUtils.isEmpty(lastMessage.member?.firstName)) {
                        val lode = if (lastMessage.type != 10) {
                            if (currentUserId == lastMessage.member?._id) youLabel.toLowerCase() else lastMessage.member?.firstName
                        } else if (currentUserId != lastMessage.sender?._id) {
                            lastMessage.sender?.firstName
                        } else lastMessage.member?.firstName
                        message = "$message $lode"
                    }

                } else message = ""
            } else message = ""
        } else if (listType == 1) {

            holder.titleText.text = conversation.groupName

            // The old avatar is cleared before loading the group image, so a recycled row does not
            // briefly show another group's image.
            if (!TextUtils.isEmpty(conversation.groupPreviewImageUrl)) {
                holder.conversationImage.clearAvatar()
                holder.conversationImage.loadSized(glideRequestManager, conversation.groupPreviewImageUrl, avatarSize, avatarSize)
            } else holder.conversationImage.loadResource(glideRequestManager, R.drawable.group_avatar)

            holder.dateText.show()

            // The group preview is only built from a non-empty message; otherwise it is blanked.
            if (!TextUtils.isEmpty(message) && lastMessage != null) {
                if (lastMessage.type == 0 && !lastMessage.isDeleted) {

                    // Text messages read as "Name: text", or the colon label with text for the
                    // user's own messages. Other types get the sender's name or the you label in
                    // front with no colon.
                    message = if (currentUserId == messageSender?._id) {
                        "$youColonLabel $message"
                    } else messageSender?.firstName + ": " + message

                } else if (currentUserId == messageSender?._id) {
                    message = "$youLabel $message"
                } else message = messageSender?.firstName + " " + message

                if (!TextUtils.isEmpty(lastMessage.member?.firstName)) {
                    val lode = if (currentUserId == lastMessage.member?._id) youLabel.toLowerCase() else lastMessage.member?.firstName
                    message = "$message $lode"
                }
            } else message = ""

            // The invite row shows only for a pending invitation with its inviter, and never while
            // hideInviteButtons is true.
            if (conversation.isInvited != true || conversation.inviter == null || conversation.hideInviteButtons == true) {
                holder.inviteContainer.hide()
                holder.dateText.show()
                // Hiding the invite buttons also removes both row listeners, so the row does
                // nothing when tapped.
                if (conversation.hideInviteButtons == true) {
                    holder.container.setOnClickListener(null)
                    holder.container.setOnLongClickListener(null)
                }
            } else {
                // While an invitation is pending, the row's click is removed so only accept and
                // ignore act. The row is forced to look unread and the preview is replaced by the
                // invitation text.
                holder.container.setOnClickListener(null)
                holder.inviteContainer.show()
                holder.unreadBorderView.show()
                holder.dateText.hide()
                message = String.format(groupInvitedFormat, conversation.inviter?.firstName)
            }
        } else message = ""

        // Each path above sets message, so the preview always gets written, even if only with an
        // empty string.
        holder.previewText.text = message
    }

    /**
     * Clears isOpen so the incoming copy shows its real read state. A conversation already in the
     * list, matched by _id, is updated in place and SortedList places it again by updatedAt; a new
     * one is inserted in sorted order.
     */
    fun upsertConversation(conversation: Conversation) {
        conversation.isOpen = false
        val conversationIndex = indexOfConversation(conversation)
        if (conversationIndex > -1) {
            conversations.updateItemAt(conversationIndex, conversation)
            notifyItemChanged(conversationIndex)
        } else conversations.add(conversation)
    }

    /**
     * Finds each conversation holding this user through the members list's equality check. It
     * copies the user's presence, names, photo and update time onto that member, recomputes the
     * conversation's isOnline from isOnlineAndFriend, and resubmits the conversation so SortedList
     * can reorder and refresh it.
     */
    fun updateMemberInConversations(response: User) {
        val conversationSize = conversations.size()
        for (i in 0 until conversationSize) {
            if (i < conversationSize) {
                val conversation = conversations[i]
                val memberIndex = conversation.members?.indexOf(response) ?: -1
                if (memberIndex > -1) {
                    val member = conversation.members!![memberIndex]
                    member?.isOnline = response.isOnline
                    member?.firstName = response.firstName
                    member?.lastName = response.lastName
                    member?.profilePhotoUrl = response.profilePhotoUrl
                    member?.updatedAt = response.updatedAt
                    conversation.isOnline = member?.isOnlineAndFriend
                    conversations.updateItemAt(i, conversation)
                }
            }
        }
    }

    /**
     * Clears every isOpen flag, swaps in the whole list through replaceAll, then redraws every
     * row.
     */
    fun replaceConversations(conversationList: ArrayList<Conversation>) {
        for (conversation in conversationList) {
            conversation.isOpen = false
        }
        conversations.replaceAll(conversationList)
        notifyDataSetChanged()
    }

    /**
     * Unlike upsert and replace, this leaves isOpen as it is on the added items.
     */
    fun addConversations(conversationList: List<Conversation>) {
        conversations.addAll(conversationList)
    }

    /**
     * Linear scan by _id; returns -1 when the conversation is absent.
     */
    fun indexOfConversation(conversation: Conversation): Int {
        for (i in 0 until conversations.size()) {
            if (conversations[i]._id == conversation._id) return i
        }
        return -1
    }

    /**
     * Uses the hash of _id as the id. An out-of-range position or a null _id falls back to the
     * current time, which differs from call to call.
     */
    override fun getItemId(i: Int): Long {
        val numConversations = conversations.size()
        if (numConversations > 0 && i > -1 && i < numConversations) {
            val id = conversations[i]._id
            if (id != null) return id.hashCode().toLong()
        }
        return System.currentTimeMillis()
    }

    /**
     * Releases the avatar load whenever a row leaves the screen.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        clearAvatar(holder as ConversationViewHolder)
    }

    /**
     * viewType is ignored; every row inflates the same thread layout.
     */
    fun createConversationHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
        val rowLayoutId = R.layout.row_message_thread
        val itemView = LayoutInflater.from(parent.context).inflate(rowLayoutId, parent, false)
        return ConversationViewHolder(itemView)
    }

    /**
     * Does nothing when the conversation is absent; a removal is announced through the callback's
     * onRemoved.
     */
    fun removeConversation(conversation: Conversation) {
        val index = indexOfConversation(conversation)
        if (index > -1) conversations.removeItemAt(index)
    }
}
