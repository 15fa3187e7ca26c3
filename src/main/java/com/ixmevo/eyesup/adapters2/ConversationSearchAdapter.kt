/*
 * Fills a RecyclerView with search results in two sections: matching conversations first, then
 * matching messages. Each section gets a title row only when it has entries. The count and view
 * type methods work out this layout from the two list sizes. onBindViewHolder maps a position back
 * to a list index, tags the row with the bound Conversation or Message and passes it to
 * bindConversationItem, which builds the date, presence, title, avatar and a preview line; the
 * wording depends on conversation type, message type and who sent or is named in the message. One
 * shared listener checks the inherited isClickAllowed flag and dispatches clicks by the type of
 * the row's tag.
 */
package com.ixmevo.eyesup.adapters2

import android.annotation.SuppressLint
import android.content.Context
import android.support.text.emoji.widget.EmojiAppCompatTextView
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ClickDebounceAdapter
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.customviews.SelectableCardView
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.utils.StringHelper
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.loadResizedWithCallbacks
import com.ixmevo.eyesup.utils.format.loadResource
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.TimeFormatKt

/**
 * The lists are read directly at bind time, so callers that replace conversations or messages must
 * also notify the adapter.
 */
class ConversationSearchAdapter(
        private var context: Context,
        var conversations: ArrayList<Conversation>,
        var messages: List<Message>,
        private val query: String,
        private val clickListener: OnItemClickListener,
        private val glideRequestManager: RequestManager) : ClickDebounceAdapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)
    /**
     * Width and height come from the same dimension, so avatars are requested square.
     */
    private val avatarWidth = context.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
    private val avatarHeight = context.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
    /**
     * The current user's id and first name are read once when the adapter is built, so a later
     * change of user is not reflected in bound rows.
     */
    private var currentUserId = ServerRepository.getCurrentUser()?._id
    private var currentUserFirstName = ServerRepository.getCurrentUser()?.firstName

    /**
     * Localized labels are looked up once here rather than on every bind.
     */
    private var youLabel = context.getString(R.string.you)
    private var youColonLabel = context.getString(R.string.you_colon)

    private var quickAudioPreview = context.getString(R.string.conversation_preview_quick_audio)
    private var quickVideoPreview = context.getString(R.string.conversation_preview_quick_video)
    private var imagePreview = context.getString(R.string.conversation_preview_image)
    private var videoPreview = context.getString(R.string.conversation_preview_video)
    private var contactPreview = context.getString(R.string.conversation_preview_contact)
    private var postPreview = context.getString(R.string.conversation_preview_post)
    private var filePreview = context.getString(R.string.conversation_preview_file)
    private var deletedPreview = context.getString(R.string.conversation_preview_deleted)

    private var justNowLabel = context.getString(R.string.just_now)

    /**
     * One listener instance serves every row and depends on the tag that onBindViewHolder sets on
     * the container before attaching it.
     */
    private var onClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            if (!isClickAllowed) return

            // Any tag that is not a Message is cast to Conversation, so each row must carry one of
            // the two.
            when (val item = view?.tag) {
                is Message -> clickListener.onMessageClick(item)
                else -> clickListener.onConversationClick(item as Conversation)
            }
        }
    }

    /**
     * With a null message, the preview is cleared for conversation types 0, 1 and 2, and the date
     * falls back to the conversation's creation time.
     */
    @SuppressLint("SetTextI18n")
    private fun bindConversationItem(holder: ConversationViewHolder,
                                     conversation: Conversation,
                                     message: Message?,
                                     highlightQuery: Boolean) {
        var previewText = ""
        val sender = message?.sender
        var dateText = conversation.createdAt?.let { TimeFormatKt.toShortRelativeTime(it, context) }
        holder.dateText.text = ""
        if (message != null) {
            // A deleted message always gets the deleted label whatever its type; types 1, 2, 3, 4
            // and 6 map to fixed labels, and every other type shows the cleaned text when present,
            // then the raw text, then an empty string.
            previewText = when {
                message.isDeleted -> deletedPreview
                message.type == 1 -> quickAudioPreview
                message.type == 2 -> imagePreview
                message.type == 3 -> videoPreview
                message.type == 4 -> contactPreview
                message.type == 6 -> postPreview
                !TextUtils.isEmpty(message.textClean) -> message.textClean!!
                else -> message.text ?: ""
            }
            // The message's own time replaces the conversation's creation time.
            dateText = TimeFormatKt.toShortRelativeTime(message.createdAt, context)
        }

        holder.dateText.text = dateText

        // isOnline must be non-null here, because the !! throws otherwise.
        if (conversation.isOnline!!) {
            holder.presenceImage.show()
        } else {
            holder.presenceImage.hide()
        }

        when (conversation.type) {
            // Types 0 and 2 are shown as a conversation with one other user, whose name and photo
            // replace the sender's.
            0, 2 -> {
                var displayName = ""
                var displayNameFirst = ""
                // The sender's photo is kept only when no other user is found, and in that case
                // the title and first name stay empty.
                var avatarUrl = sender?.profilePhotoUrl
                val otherUser = conversation.getOtherUser(currentUserId)
                if (otherUser != null) {
                    displayName = otherUser.fullName
                    displayNameFirst = otherUser.firstName!!
                    // The display name is written back onto the conversation model, so binding
                    // changes the shared object.
                    conversation.setName(displayName)
                    avatarUrl = otherUser.profilePhotoUrl
                }
                holder.titleText.text = displayName
                holder.dateText.show()
                ViewUtils.loadAvatarWithPlaceholder(
                        glideRequestManager,
                        holder.conversationImage,
                        displayName,
                        avatarUrl,
                        avatarWidth,
                        avatarHeight)

                if (message != null) {
                    val participantsHistory = conversation.participantsHistory
                    val joinDate = participantsHistory?.firstOrNull()?.joinDate as? String
                    // Sender-relative wording is added only when the first participant history
                    // entry holds a non-empty join date string; otherwise the type-based preview
                    // is shown unchanged.
                    if (!TextUtils.isEmpty(joinDate)) {
                        // When the current user sent it: a live text message gets youColonLabel in
                        // front, type 8 puts the other user's first name before the text and
                        // lowercase youLabel after it, type 7 swaps the current user's first name
                        // in the text for the other user's, and any other kind gets youLabel in
                        // front.
                        if (currentUserId.equals(sender?._id)) {
                            if (message.type == 0 && !message.isDeleted) {
                                previewText = "$youColonLabel $previewText"
                            } else if (message.type == 8) {
                                previewText = "$displayNameFirst $previewText ${youLabel.toLowerCase()}"
                            } else if (message.type == 7) {
                                // A type 7 message reaching this line needs a non-null current
                                // first name, because the !! throws otherwise.
                                previewText = previewText.replace(currentUserFirstName!!, displayNameFirst)
                            } else {
                                previewText = "$youLabel $previewText"
                            }
                        } else {
                            // Plain text messages from the other user get no prefix
                            if (message.type != 0 || message.isDeleted) {
                                // For other kinds from the other user, type 8 reads youLabel, the
                                // preview, then the other user's first name; other kinds get that
                                // first name in front, for example the name followed by the image
                                // label.
                                if (message.type == 8) {
                                    previewText = "$youLabel $previewText $displayNameFirst"
                                } else if (message.type == 7) {
                                    previewText = previewText.replace(currentUserFirstName!!, displayNameFirst)
                                } else {
                                    previewText = "$displayNameFirst $previewText"
                                }
                            }
                        }
                    }
                } else {
                    previewText = ""
                }
            }
            // Type 1 is a group: title and image come from the group fields, using the bundled
            // group drawable when no preview image URL is set.
            1 -> {
                holder.titleText.text = conversation.groupName
                if (TextUtils.isEmpty(conversation.groupPreviewImageUrl)) {
                    holder.conversationImage.loadResource(
                            glideRequestManager,
                            R.drawable.group_avatar)
                } else {
                    holder.conversationImage.loadResizedWithCallbacks(
                            glideRequestManager,
                            conversation.groupPreviewImageUrl,
                            avatarWidth,
                            avatarHeight)
                }

                holder.dateText.show()
                // The sender prefix is added only when the type-based preview is non-empty; an
                // empty preview or a null message leaves the row without a preview line.
                if (!TextUtils.isEmpty(previewText) && message != null) {
                    if (message.type == 0 && !message.isDeleted) {
                        // Text messages use a colon form, such as the sender's first name, a colon
                        // and the text; other kinds use a space. The current user gets the You
                        // labels instead.
                        previewText = if (currentUserId.equals(sender?._id)) {
                            "$youColonLabel $previewText"
                        } else {
                            "${sender?.firstName}: $previewText"
                        }
                    } else {
                        previewText = if (currentUserId.equals(sender?._id)) {
                            "$youLabel $previewText"
                        } else {
                            "${sender?.firstName} $previewText"
                        }
                    }

                    val lastMessage = message
                    // The name of the member the message concerns is appended, as lowercase
                    // "you" when that member is the current user.
                    if (lastMessage != null && !TextUtils.isEmpty(lastMessage.member?.firstName)) {
                        previewText += " " + if (currentUserId == lastMessage.member?._id)
                            youLabel.toLowerCase()
                        else
                            lastMessage.member?.firstName

                    }
                } else {
                    previewText = ""
                }
            }
        }

        // This applies to every conversation type except groups, which append the name above, and
        // runs after the type-specific text.
        if (conversation.type != 1 && !TextUtils.isEmpty(message?.member?.firstName)) {
            // For example, a preview of a first name plus a label, with member Bob, becomes that
            // preview followed by " Bob".
            previewText += " " + if (currentUserId == message?.member?._id)
                youLabel.toLowerCase()
            else
                message?.member?.firstName

        }

        // Only message-search rows bold the query; an empty result hides the preview view.
        if (!TextUtils.isEmpty(previewText)) {
            if (highlightQuery) {
                holder.previewText.text = StringHelper.boldText(previewText, query)
            } else {
                holder.previewText.text = previewText
            }

            holder.previewText.show()
        } else {
            holder.previewText.hide()
        }
    }

    // Each non-empty section is preceded by a title row
    override fun getItemCount(): Int {
        // With 3 conversations and 2 messages this gives 4 + 3 = 7 rows; with both lists empty it
        // gives 0.
        val c = conversations.size
        val m = messages.size
        return (if (c > 0) c + 1 else c) + (if (m > 0) m + 1 else m)
    }

    override fun getItemViewType(position: Int): Int {
        val c = conversations.size
        val m = messages.size
        // Titles sit at position 0 when either list is non-empty and at c + 1 when both are; for c
        // = 3 and m = 2 the titles are at 0 and 4.
        if ((c > 0 && position == 0) ||
                (c > 0 && m > 0 && position == c + 1) ||
                (m > 0 && position == 0)) {
            return R.layout.row_list_title
        }

        return R.layout.row_search_message_thread
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The view type is a layout resource id, so it is inflated directly.
        val view = inflater.inflate(viewType, parent, false)
        return when (viewType) {
            R.layout.row_list_title -> TitleViewHolder(view)
            else -> ConversationViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val c = conversations.size

        if (holder is ConversationViewHolder) {
            // Positions 1 to c are conversations; when c is 0 this test fails for every row,
            // sending them all to the message branch.
            if ((position - 1) < c) {
                val conversation = conversations[position - 1]
                holder.container.tag = conversation
                // Conversation rows preview the conversation's last message converted to a
                // Message, without query highlighting.
                val message = conversation.lastMessage?.toMessage()
                bindConversationItem(holder, conversation, message, false)
                // The color is set on every bind because both sections share one view type, so a
                // recycled holder may still have the other section's color.
                holder.previewText.setTextColor(ContextCompat.getColor(context, R.color.conversation_preview))
            } else {
                // Skip the conversation section and both title rows
                val m = if (c > 0) position - c - 2 else position - 1
                // For c = 3, position 5 maps to message 0; with c = 0, position 1 maps to message
                // 0.
                val message = messages[m]
                holder.container.tag = message
                // Each message result must carry its conversation, because the !! throws
                // otherwise.
                val conversation = message.conversation!!
                bindConversationItem(holder, conversation, message, true)
                holder.previewText.setTextColor(ContextCompat.getColor(context, R.color.black))
            }
            holder.container.setOnClickListener(onClickListener)
        } else {
            holder as TitleViewHolder
            // Position 0 is the conversations title when there are conversations; any other title
            // row, including position 0 when only messages exist, is the messages title.
            holder.titleText.text = context.getString(when {
                (c > 0 && position == 0) -> R.string.conversations
                else -> R.string.chats_messages
            })
        }
    }

    /**
     * Receives the bound item of a clicked row, chosen by the type of the row's tag.
     */
    interface OnItemClickListener {
        fun onConversationClick(conversation: Conversation)

        fun onMessageClick(message: Message)
    }

    /**
     * Holds both conversation and message result rows, which share the row_search_message_thread
     * layout.
     */
    class ConversationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: SelectableCardView = itemView.findViewById(R.id.container)
        val titleText: EmojiAppCompatTextView = itemView.findViewById(R.id.titleText)
        val previewText: EmojiAppCompatTextView = itemView.findViewById(R.id.previewText)
        val dateText: TextView = itemView.findViewById(R.id.dateText)
        val presenceImage: ImageView = itemView.findViewById(R.id.presenceImage)
        val conversationImage: AvatarView = itemView.findViewById(R.id.conversationImage)
    }

    class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes a title layout without listTitleText fail when the holder is created.
         */
        val titleText: EmojiAppCompatTextView = itemView.findViewById<EmojiAppCompatTextView>(R.id.listTitleText)!!
    }
}
