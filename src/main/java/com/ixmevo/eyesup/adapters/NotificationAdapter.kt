/*
 * Shows the app's notifications in a RecyclerView, newest first, with one close row after them.
 * setNotifications matches each incoming notification against the current rows by id, or by group
 * and type, and then updates that row or inserts a new one into a SortedList. The list's callback
 * turns each change into the matching RecyclerView notify call, so rows animate individually
 * instead of the whole list refreshing. bindNotification fills a recycled row, picking an icon or
 * a follow state from the type and a thumbnail through bindPost. Clicks on the row, the avatar or
 * the follow button pass isClickAllowed first and then go back to the hosting activity.
 */
package com.ixmevo.eyesup.adapters

import android.support.v4.content.ContextCompat
import android.support.v7.util.SortedList
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.customviews.RoundRectangleImageView
import com.ixmevo.eyesup.models.data.Notification
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.PostNotification
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.screens.activities.NotificationActivity
import com.ixmevo.eyesup.utils.DateUtil
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.openContactProfile
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.TimeFormatKt.toShortRelativeTime
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.textColor

class NotificationAdapter(
        private val activity: NotificationActivity,
        private val glideRequestManager: com.bumptech.glide.RequestManager
) : ClickDebounceAdapter<RecyclerView.ViewHolder>() {

    private val layoutInflater = LayoutInflater.from(activity)
    private val purpleFollowingColor = ContextCompat.getColor(activity, R.color.purple_following)
    private val primaryColor = ContextCompat.getColor(activity, R.color.colorPrimary)
    /**
     * Used as both the width and the height when the avatar is loaded in bindNotification.
     */
    private var avatarSize = activity.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
    /**
     * These paddings are applied to the friendship status label. The "friends" state gets the
     * large end padding and the "following" state gets the medium one.
     */
    private val paddingSmall = activity.resources.getDimensionPixelSize(R.dimen.dp_4)
    private val paddingMedium = activity.resources.getDimensionPixelSize(R.dimen.dp_10)
    private val paddingLarge = activity.resources.getDimensionPixelSize(R.dimen.dp_17)
    private val noPadding = activity.resources.getDimensionPixelSize(R.dimen.dp_0)

    /**
     * Post thumbnails load without a fade. They are center-cropped first and then rounded with
     * Glide's RoundedCorners, whose radius is in pixels.
     */
    private val requestOptions = com.bumptech.glide.request.RequestOptions()
            .dontAnimate()
            .transforms(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.bumptech.glide.load.resource.bitmap.RoundedCorners(16))

    private val onItemClickListener = View.OnClickListener { view ->
        if (isClickAllowed()) {
            // The tag is the bound Notification, set in bindNotification.
            activity.onNotificationClicked(view.tag)
        }
    }

    private val onAvatarClickListener = View.OnClickListener { view ->
        if (isClickAllowed()) {
            // The tag under R.id.avatarImage holds notifierUserId. The cast means it must be a
            // non-null String whenever the avatar is clickable.
            val obj = view.getTag(R.id.avatarImage) as String
            openContactProfile(activity, obj)
        }
    }

    private val onActionClickListener = View.OnClickListener { view ->
        if (isClickAllowed()) {
            // With a connection, the tag is the follow notification. Offline, the no-internet
            // notice is shown only if the socket is not reconnecting forever; otherwise the click
            // does nothing.
            if (NetworkUtils.hasNetworkConnection(activity)) {
                activity.onFollowClicked(view.tag)
            } else if (!SocketManager.isReconnectingForever()) {
                activity.setLevel(R.string.restriction_no_internet)
            }
        }
    }

    /**
     * Readable from outside but only replaced here. Every insert, remove, move or change in the
     * sorted list goes straight to the adapter's notify methods, so the list contents and the
     * RecyclerView stay in step.
     */
    var notificationDiffer: SortedList<Notification> = SortedList<Notification>(Notification::class.java, object : SortedList.Callback<Notification>() {
        override fun onInserted(position: Int, count: Int) = this@NotificationAdapter.notifyItemRangeInserted(position, count)

        // The content check uses the full field comparison below. A notification whose follow
        // flags or notifier count changed counts as changed, and its row is rebound.
        override fun areContentsTheSame(o1: Notification, o2: Notification) = sameItem(o1, o2)

        override fun onRemoved(position: Int, count: Int) = this@NotificationAdapter.notifyItemRangeRemoved(position, count)

        override fun onMoved(fromPosition: Int, toPosition: Int) = this@NotificationAdapter.notifyItemMoved(fromPosition, toPosition)

        override fun areItemsTheSame(o1: Notification, o2: Notification) = sameContent(o1, o2)

        override fun onChanged(position: Int, count: Int) = this@NotificationAdapter.notifyItemRangeChanged(position, count)

        // Newest notifications first
        override fun compare(o1: Notification, o2: Notification): Int {
            return when {
                sameItem(o1, o2) -> 0
                // This returns 1 when o2 is newer, which places o1 after it. For example, if o1
                // was created at 1000 ms and o2 at 2000 ms, o2 sorts first.
                DateUtil.toMillis(o2.createdAt) > DateUtil.toMillis(o1.createdAt) -> {
                    1
                }
                else -> -1
            }
        }

        // Besides equality, this compares the creation time, the notifier, the notifier's
        // following, friend and availability flags, and the notifier count. A change to any of
        // them makes the rows differ.
        private fun sameItem(oldItem: Notification, newItem: Notification): Boolean {
            return oldItem == newItem
                    && oldItem.createdAt == newItem.createdAt
                    && oldItem.notifierUser == newItem.notifierUser
                    && oldItem.notifierUser?.isFollowing == newItem.notifierUser?.isFollowing
                    && oldItem.notifierUser?.isFriend == newItem.notifierUser?.isFriend
                    && oldItem.notifierUser?.isAvailable == newItem.notifierUser?.isAvailable
                    && oldItem.notifiersCount == newItem.notifiersCount
        }

        private fun sameContent(oldItem: Notification, newItem: Notification): Boolean {
            return oldItem == newItem
        }
    })
        private set

    /**
     * This is a linear scan that returns the first row with the same _id, or with both the same
     * groupId and the same type. It returns -1 when nothing matches. Because && binds tighter than
     * ||, the group match needs both fields to be equal.
     */
    private fun indexOf(notification: Notification): Int {
        val itemCount = notificationDiffer.size()
        (0 until itemCount).forEach { index ->
            val notifi = notificationDiffer.get(index)
            if (notification._id == notifi._id
                    || notification.groupId == notifi.groupId && notification.type == notifi.type) {
                return index
            }
        }
        return -1
    }

    /**
     * The source is either a PostNotification or a Post; any other value fails the cast to Post. A
     * video thumbnail takes priority over the first image URL. With neither, the image view is
     * hidden.
     */
    private fun bindPost(holder: NotificationHolder, source: Any?) {
        holder.postImageView.show()

        var thumb = ""
        var imageText = ""
        var video: String? = ""
        var imgLength = 0

        when (source) {
            is PostNotification -> {
                video = source.videoThumbnailUrl
                imgLength = source.imageUrls.size
                if (imgLength > 0) {
                    // Entries in imageUrls can be null, so a null first entry becomes an empty
                    // string.
                    imageText = source.imageUrls[0] ?: ""
                }
            }
            else -> {
                val post = source as Post
                video = post.videoThumbnailUrl
                imgLength = post.imageUrls.size
                if (imgLength > 0) {
                    imageText = post.imageUrls[0] ?: ""
                }
            }
        }

        // The play indicator appears only when there is a video thumbnail to show.
        holder.videoIndicatorView.setVisibleIf(!TextUtils.isEmpty(video))

        when {
            !TextUtils.isEmpty(video) -> {
                thumb = video ?: ""
                holder.postImageView.loadImage(requestOptions, thumb)
            }
            imgLength > 0 -> {
                thumb = imageText
                holder.postImageView.loadImage(requestOptions, thumb)
            }
            else -> holder.postImageView.hide()
        }
    }

    // One extra row at the end for the close row
    override fun getItemCount(): Int {
        // For example, three notifications give four rows. Position 3 is the close row, and it
        // exists even when the list is empty.
        return notificationDiffer.size() + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Layout resource ids double as view types, so onCreateViewHolder can inflate the view
        // type directly.
        return if (position == notificationDiffer.size()) R.layout.row_notification_close else R.layout.row_notification_item
    }

    inner class NotificationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: AvatarView = itemView.findViewById(R.id.avatarImage)
        val nameTextView: TextView = itemView.findViewById(R.id.nameTextView)
        val contextTextView: TextView = itemView.findViewById(R.id.contextTextView)
        val dateTextView: TextView = itemView.findViewById(R.id.dateStampTextView)
        val followTextView: TextView = itemView.findViewById(R.id.followText)
        val indicatorImageView: ImageView = itemView.findViewById(R.id.indicatorImage)
        val postImageView: RoundRectangleImageView = itemView.findViewById(R.id.postImageView)
        val friendshipStatusTextView: TextView = itemView.findViewById(R.id.friendshipStatusText)
        val videoIndicatorView: ImageView = itemView.findViewById(R.id.videoIndicator)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only the notification layout gets a NotificationHolder. Every other view type, which
        // here is only the close row, gets a view-less PlaceholderHolder.
        return if (R.layout.row_notification_item == viewType) {
            val view = layoutInflater.inflate(viewType, parent, false)
            NotificationHolder(view)
        } else {
            val view = layoutInflater.inflate(viewType, parent, false)
            PlaceholderHolder(view)
        }
    }

    inner class PlaceholderHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        /**
         * The close row has nothing to bind.
         */
        if (holder is NotificationHolder) {
            bindNotification(position, holder)
        }
    }

    private fun bindNotification(position: Int, holder: NotificationHolder) {
        val item = notificationDiffer.get(position)
        // With a count above zero, the name line becomes the notifier's name, the "and" string,
        // and the plural string formatted with the count. For example, a count of 2 gives the name
        // followed by the two-count wording.
        val atomicInt = item.notifiersCount

        var fullnames: String? = ""
        if (atomicInt > 0) {
            val notifierFullname = item.notifierUser?.fullName
            fullnames = notifierFullname + ' ' + activity.getString(R.string.and) + ' ' + String.format(activity.resources.getQuantityString(R.plurals.post_other, atomicInt), atomicInt)
        } else {
            fullnames = item.notifierUser?.fullName
        }

        val imageUrl = item.notifierUser?.profilePhotoUrl

        // The photo loads only for a present, available notifier. Otherwise the avatar is cleared,
        // so a recycled row does not keep the previous user's image.
        if (item.notifierUser != null) {
            if (item.notifierUser!!.isAvailable) {
                ViewUtils.loadAvatarWithPlaceholder(glideRequestManager, holder.avatarView, item.notifierUser?.fullName, imageUrl, avatarSize, avatarSize)
            } else {
                ViewUtils.clearAvatar(glideRequestManager, holder.avatarView)
            }
        } else {
            ViewUtils.clearAvatar(glideRequestManager, holder.avatarView)
        }


        holder.nameTextView.text = fullnames
        holder.contextTextView.text = item.text
        holder.dateTextView.text = if (item.createdAt != null) toShortRelativeTime(item.createdAt!!, activity) else null

        // Rows are recycled, so every optional view is hidden first. The branches below show only
        // what this item needs.
        holder.postImageView.hide()
        holder.friendshipStatusTextView.hide()
        holder.followTextView.hide()
        holder.videoIndicatorView.hide()

        val type = item.type
        // This clears the icon, so a type with no case below, such as 4, shows no leftover icon.
        holder.indicatorImageView.setImageResource(0)
        when (type) {
            10, 9, 0 -> {
                holder.indicatorImageView.setImageResource(R.drawable.notification_like)
            }
            8, 7, 3 -> {
                holder.indicatorImageView.setImageResource(R.drawable.notification_mention)
            }
            2 -> {
                holder.indicatorImageView.setImageResource(R.drawable.notification_tag)
            }
            1 -> {
                holder.indicatorImageView.setImageResource(R.drawable.notification_share)
            }
            6 -> {
                holder.indicatorImageView.setImageResource(R.drawable.notification_reply)

            }
            // Follow notification: shows the friendship status or the follow button
            11 -> {
                // When the notifier is unavailable, only a status label can appear: "friends" or
                // "following". Otherwise both views stay hidden, and the follow button is never
                // shown.
                if (item.notifierUser != null && !item.notifierUser!!.isAvailable) {
                    holder.followTextView.hide()
                    if (item.notifierUser!!.isFriend && item.notifierUser!!.isFollowing) {
                        holder.friendshipStatusTextView.show()
                        holder.friendshipStatusTextView.text = activity.getString(R.string.friends_cap)
                        holder.friendshipStatusTextView.textColor = primaryColor
                        holder.friendshipStatusTextView.setPadding(noPadding, paddingSmall, paddingLarge, paddingSmall)
                    } else if (!item.notifierUser!!.isFriend && item.notifierUser!!.isFollowing) {
                        holder.friendshipStatusTextView.text = activity.getString(R.string.following_cap)
                        holder.friendshipStatusTextView.textColor = purpleFollowingColor
                        holder.friendshipStatusTextView.setPadding(noPadding, paddingSmall, paddingMedium, paddingSmall)
                        holder.friendshipStatusTextView.show()
                    }
                } else if (item.notifierUser != null && item.notifierUser!!.isFriend && item.notifierUser!!.isFollowing) {
                    holder.friendshipStatusTextView.show()
                    holder.followTextView.hide()
                    holder.friendshipStatusTextView.text = activity.getString(R.string.friends_cap)
                    holder.friendshipStatusTextView.textColor = primaryColor
                    holder.friendshipStatusTextView.setPadding(noPadding, paddingSmall, paddingLarge, paddingSmall)
                } else if (item.notifierUser != null && !item.notifierUser!!.isFriend && item.notifierUser!!.isFollowing) {
                    holder.followTextView.hide()
                    holder.friendshipStatusTextView.text = activity.getString(R.string.following_cap)
                    holder.friendshipStatusTextView.textColor = purpleFollowingColor
                    holder.friendshipStatusTextView.setPadding(noPadding, paddingSmall, paddingMedium, paddingSmall)
                    holder.friendshipStatusTextView.show()
                } else {
                    // The follow button appears only when there is no notifier, or when the
                    // available notifier is not being followed.
                    holder.friendshipStatusTextView.hide()
                    holder.followTextView.show()
                }

                // Only type 11 rows get the action listener, with the item as the tag that
                // onFollowClicked receives.
                holder.followTextView.tag = item
                holder.followTextView.setOnClickListener(onActionClickListener)
            }
            5 -> {
                holder.indicatorImageView.setImageResource(R.drawable.notification_comment)
            }
        }

        if (item.post?._id != null) {
            var post = item.post?.sharedPost

            // For a share, the shared post's media is shown instead of the wrapper post's.
            post = if (post == null) {
                item.post
            } else {
                post
            }

            // Type 7 rows never show the post thumbnail, even when the post exists.
            if (item.type != 7 && post != null) {
                bindPost(holder, post)
            }
        }

        if (item.comment != null) {
            val comment = item.comment?.message ?: ""
            // This finds the raw comment message inside the notification text. If the text is
            // null, the index falls back to 0, but the safe call below then leaves the context
            // text null.
            val commentIn = item.text?.indexOf(comment as String) ?: 0

            // Show the cleaned comment message in place of the raw one
            if (commentIn > -1) {
                // For example, a 6-character message found at index 10 has characters 10 to 15
                // replaced by messageClean, and the rest of the text is kept.
                holder.contextTextView.text = item.text?.replaceRange(commentIn, commentIn + comment.length, item.comment?.messageClean ?: "")
            }

            // A comment's post is bound after the item's own post, so its thumbnail wins when both
            // exist.
            item.comment?.post?.let { bindPost(holder, it) }
        }

        holder.itemView.tag = item
        holder.itemView.setOnClickListener(onItemClickListener)

        holder.avatarView.setTag(R.id.avatarImage, item.notifierUserId)
        holder.avatarView.setOnClickListener(onAvatarClickListener)

        // Cancels the system notification with this item's tag and id 100. Binding a row therefore
        // dismisses the matching status-bar notification.
        activity.notificationManager.cancel(item.tag, 100)
    }


    /**
     * Only the first type 11 notification from this user gets the new user object. updateItemAt
     * then lets the sorted list re-check the row's position and content.
     */
    fun updateNotifierUser(user: User) {
        val count = notificationDiffer.size()
        for (i in 0 until count) {
            val notification = notificationDiffer.get(i)
            if (notification.type == 11 && user._id == notification.notifierUser?._id) {
                notification.notifierUser = user
                notificationDiffer.updateItemAt(i, notification)
                break
            }
        }
    }

    /**
     * An empty list clears every row. Otherwise the rows are merged: existing rows not in notifs
     * are kept, matches are updated in place, and new items are inserted in date order.
     */
    fun setNotifications(notifs: List<Notification>) {
        if (notifs.isEmpty()) {
            notificationDiffer.clear()
        } else {
            notifs.forEach { alert ->
                val index = indexOf(alert)
                // A duplicate within notifs matches the row that its earlier copy created or
                // updated, so it replaces that row instead of adding a second one.
                if (index > -1) {
                    notificationDiffer.updateItemAt(index, alert)
                } else {
                    notificationDiffer.add(alert)
                }
            }
        }
    }

}
