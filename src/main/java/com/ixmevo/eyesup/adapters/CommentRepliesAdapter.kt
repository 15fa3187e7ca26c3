/*
 * Drives the list for one reply thread. Row 0 always shows the parent comment with a "view more
 * replies" control. It is followed by either a single empty-state row or one row per reply, kept
 * in a SortedList in ascending createdAt order. The SortedList callback shifts every change by one
 * so its notifications match adapter positions. Long presses and the fail icon open bottom menus,
 * and their selection listeners send copy, edit, delete, report and retry either to the activity
 * or to a CommentRepliesViewModel scoped to that activity. Repeated reply likes and all parent
 * likes go through a DelayedTaskScheduler, which is shut down when the adapter detaches.
 */
package com.ixmevo.eyesup.adapters

import android.arch.lifecycle.ViewModelProviders
import android.graphics.drawable.TransitionDrawable
import android.os.Handler
import android.support.v7.util.SortedList
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.CommentLayoutView
import com.ixmevo.eyesup.customviews.CommentListener
import com.ixmevo.eyesup.customviews.CommentParentListener
import com.ixmevo.eyesup.customviews.CommentReplyLayoutView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.social.EyesUpSocialTextView
import com.ixmevo.eyesup.models.data.Comment
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.screens.activities.CommentActivity
import com.ixmevo.eyesup.screens.activities.CommentReplyActivity
import com.ixmevo.eyesup.utils.DateUtil
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.viewmodels.CommentRepliesViewModel
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.backgroundResource

/**
 * Implements both comment listener interfaces, so the bound comment views report likes, replies
 * and taps back to this adapter; every click path is first gated by the inherited isClickAllowed.
 */
class CommentRepliesAdapter(activity: CommentReplyActivity, currentUserId: String, glideRequestManager: RequestManager) : ClickDebounceAdapter<RecyclerView.ViewHolder>(), CommentParentListener, CommentListener {
    /**
     * Full screen width in pixels, read in init rather than taken from the RecyclerView; the
     * parent row uses it as is and reply rows subtract indentWidth.
     */
    private var width: Int = 0

    fun getActivity(): CommentReplyActivity {
        return activity
    }

    private val currentUserId: String
    private val glideRequestManager: RequestManager
    /**
     * Row 0 is bound only while this is non-null, and its userId is copied onto each reply as
     * parentCommentUserId. That same userId also decides whether the current user may delete other
     * people's replies.
     */
    var parentComment: CommentParent? = null
    private val activity: CommentReplyActivity
    private val inflater: LayoutInflater
    private lateinit var viewModel: CommentRepliesViewModel
    /**
     * Id of the most recently liked reply; a further like on the same id is delayed 1000 ms
     * instead of being sent at once.
     */
    private var lastLikedCommentId: String? = null
    /**
     * When this equals currentUserId, menus on other users' comments offer delete instead of
     * report.
     */
    var parentUserId: String = ""
    /**
     * Matched against both _id and localId of replies; reset to "" after one highlight so that
     * rebinding the same row does not replay the animation.
     */
    var highlightId: String? = ""
    // The highlight animation plays only once the screen turns it on.
    var highlightEnabled: Boolean = false
    // Nesting depth of the shown thread; the parent row is level 0.
    var indentLevel: Int = 0

    /**
     * Bottom margin of the last reply's teal view, converted from dp_12 by truncating to whole
     * pixels.
     */
    private val replyMargin: Int
    private val handler: Handler

    /**
     * Text of the empty row; starts as R.string.no_replies and is changed through
     * setNoRepliesText.
     */
    private var noRepliesText: String?
    private val indentWidth: Int

     /**
      * Index i here is adapter position i + 1, because the parent row sits at position 0.
      */
     val replies: SortedList<Comment>
    private val startTime: Long
    /**
     * Runs delayed like requests; it is shut down in onDetachedFromRecyclerView.
     */
    private val scheduler: DelayedTaskScheduler

    /**
     * replyCount is the reply count at the time the row was bound, and it is passed unchanged to
     * loadReplies.
     */
    internal inner class ReplyLoadMoreClickListener(private val replyCount: Int, private val adapter: CommentRepliesAdapter, private val holder: CommentRepliesAdapter.LoadMoreViewHolder) : View.OnClickListener {

        override fun onClick(view: View) {
            if (!adapter.isClickAllowed()) {
                return
            }
            adapter.viewModel.loadReplies(true, replyCount)
            holder.progressBar.show()
            // The spinner stays visible until the row is rebound, because bindLoadMoreHolder hides
            // it again.
            holder.progressBar.isIndeterminate = true //For ProgressBar#INDETERMINATE
        }
    }

    /**
     * Menu handler for the parent row, opened from onCommentParentLongClicked. Every branch still
     * checks whether data is a Comment or a CommentParent before casting.
     */
    private val replyMenuListener = object : BottomMenuFragment.SelectionListener {
        override fun onSelected(menuId: Int) {}

        override fun onSelectedWithData(menuId: Int, data: Any?) {
            // A selection with no attached item is ignored.
            if (data == null) {
                return
            }
            val isComment: Boolean

            val isComment1 = data is Comment
            isComment = isComment1
            when (menuId) {
                R.string.copy -> MediaUtils.copyToClipboard(activity,
                        CommentActivity.TAG,
                        if (isComment)
                            (data as Comment).messageClean
                        else
                            (data as CommentParent).messageClean)
                R.string.edit -> if (isComment)
                    activity.navigateToItem((data as Comment)._id, true)
                else
                    activity.navigateToItem((data as CommentParent)._id, false)
                // Deletion waits for the user to confirm in a dialog; the id falls back to "" when
                // the item has none.
                R.string.delete -> {
                    val id: String
                    if (isComment) {
                        data as Comment
                        id = data._id ?: ""
                    } else {
                        data as CommentParent
                        id = data._id ?: ""
                    }
                    val status = if (isComment)
                        (data as Comment).status
                    else
                        (data as CommentParent).status

                    val parent = !isComment
                    activity.showDeleteConfirmation(parent, object : AlertDialogFragment.ButtonListener {
                        override fun onPositiveClick(text: String?) {
                            // Status 2 is the state in which reply rows show the fail button; such
                            // items are not sent to deleteItem from this menu.
                            if (status != 2) {
                                viewModel.deleteItem(id, data as Any, status, isComment)
                            }
                        }

                        override fun onNegativeClick(s: String?) {}
                    })
                }
                // Reports pass the item id and the author's first name, or a null name when the
                // item has no user.
                R.string.report_comment -> {
                    var targetId: String?
                    var targetName: String?
                    if (isComment) {
                        val reply = data as Comment
                        targetId = reply._id
                        targetName = if (reply.user == null) null else reply.user!!.firstName
                    } else {
                        val parent = data as CommentParent
                        targetId = parent._id
                        targetName = if (parent.user == null) null else parent.user!!.firstName
                    }
                    activity.navigateToTarget(targetId, targetName)
                }
            }
        }
    }

    /**
     * Works only when the background is a TransitionDrawable, which bindReplyHolder provides.
     * startTransition(0) jumps straight to the highlight layer, then the handler posts a
     * TransitionReverseRunnable that fades it back after 2000 ms.
     */
    private fun startHighlightAnimation(view: View?) {
        try {

            val backgroundResource = view?.background
            if (backgroundResource is TransitionDrawable) {
                backgroundResource.startTransition(0)
                handler.postDelayed(TransitionReverseRunnable(backgroundResource), 2000)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }

    /**
     * resetTransition puts a recycled row back on its first layer, so a highlight from another
     * reply does not remain visible.
     */
    private fun stopHighlightAnimation(view: View?) {
        try {
            val backgroundResource = view?.background
            if (backgroundResource is TransitionDrawable) {
                backgroundResource.resetTransition()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }

    }

    /**
     * Does nothing while parentComment is null. With no replies the container gets the full
     * rounded shape and the teal connector is hidden; with replies it gets the top-only shape and
     * the connector links it to the list below.
     */
    private fun bindLoadMoreHolder(holder: LoadMoreViewHolder) {
        val parent = parentComment
        if (parent != null) {
            holder.commentLayoutView.computedWidth = width
            holder.commentLayoutView.bindComment(glideRequestManager, parent)
            holder.commentLayoutView.setCommentActionListener(this)
            if (replies.size() == 0) {
                holder.tealViewParent.hide()
                holder.commentContainer.backgroundResource = R.drawable.shape_rectangle_list
            } else {
                holder.tealViewParent.show()
                holder.commentContainer.backgroundResource = R.drawable.shape_rectangle_list_top
            }
            val replyCount = replies.size()
            // hasMore decides whether the load-more control appears. Each bind resets the spinner
            // and installs a listener that carries the current reply count.
            if (viewModel.hasMore) {
                holder.loadMoreLayout.show()
                holder.progressBar.hide()
                holder.viewMoreText.text = activity.getString(R.string.view_more_replies)
                holder.viewMoreText.show()
                holder.loadMoreLayout.setOnClickListener(ReplyLoadMoreClickListener(replyCount, this, holder))
            } else {
                holder.loadMoreLayout.hide()
            }

            // The tag lets longClickListener tell the parent row apart from reply rows.
            holder.commentLayoutView.tag = parentComment
            holder.commentLayoutView.setOnLongClickListener(longClickListener)
        }
    }

    /**
     * Shared by the parent row and every reply row, it dispatches on the view's tag type. It
     * returns true even when debounced, so the long press is always consumed.
     */
    private val longClickListener = object : View.OnLongClickListener {
        override fun onLongClick(view: View): Boolean {

            if (!isClickAllowed()) {
                return true
            }
            if (view.tag is Comment) {
                val comment = view.tag as Comment
                onCommentClicked(comment)
            } else if (view.tag is CommentParent) {
                onCommentParentLongClicked(view.tag as CommentParent)
            }
            return true
        }
    }

    /**
     * position is the reply index, meaning adapter position minus one. The last reply hides its
     * divider, uses the bottom-rounded highlight drawable and gets replyMargin below its teal
     * view.
     */
    private fun bindReplyHolder(holder: ReplyViewHolder, position: Int) {
        val layoutParams = holder.tealView.layoutParams as RelativeLayout.LayoutParams
        if (position == replies.size() - 1) {
            holder.commentDivider.hide()
            holder.commentLayout.backgroundResource = R.drawable.transition_comment_bottom_highlight
            layoutParams.bottomMargin = replyMargin
        } else {
            holder.commentDivider.show()
            holder.commentLayout.backgroundResource = R.drawable.transition_comment_highlight
            layoutParams.bottomMargin = 0
        }

        val replyEntity = replies.get(position)
        // Highlights only when the screen has enabled it, the ids match and highlightId is not
        // empty; every other bind resets the background.
        if (highlightEnabled && highlightId == replyEntity._id && !TextUtils.isEmpty(highlightId)) {
            startHighlightAnimation(holder.commentLayout)
            highlightId = ""
        } else {
            stopHighlightAnimation(holder.commentLayout)
        }
        // Replies are narrower than the parent by indentWidth (dp_54).
        holder.commentReplyLayoutView.computedWidth = width - indentWidth
        replyEntity.parentCommentUserId = if (parentComment == null) null else parentComment!!.userId
        holder.commentReplyLayoutView.bindComment(glideRequestManager, replyEntity)
        holder.commentReplyLayoutView.replyActionsListener = this
        holder.replyLayout.tag = replyEntity
        holder.replyLayout.setOnLongClickListener(longClickListener)

        holder.replyMessage.tag = replyEntity
        holder.replyMessage.setOnLongClickListener(longClickListener)

        // Status 0 and 1 rows are fully opaque with no fail icon. Status 2 rows are dimmed to 0.7,
        // show the fail icon, and make the row, message and icon open the retry menu.
        val status = replyEntity.status
        when (status) {
            0, 1 -> {
                holder.replyLayout.alpha = 1f
                holder.failButton.hide()
            }
            2 -> {
                holder.failButton.show()
                holder.failButton.tag = replyEntity
                holder.failButton.setOnClickListener(clickListener)
                holder.replyLayout.alpha = 0.7f
                holder.replyLayout.setOnClickListener(clickListener)
                holder.replyMessage.setOnClickListener(clickListener)
            }
        }
    }

    /**
     * Opens a retry/delete menu for failed replies; replies in status 0 or 1 get nothing here,
     * even if a listener is still attached.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            if (!isClickAllowed()) {
                return
            }
            val reply = view.tag as Comment
            val menuResId = intArrayOf(R.string.retry, R.string.delete)
            val options = intArrayOf(0, 1)

            val status = reply.status
            if (status != 0 && status != 1) {
                activity.showCommentMenu(menuResId, options, reply, false, "", selectionListener)
            }
        }
    }

    /**
     * Used both by the retry menu and by the menu from onCommentClicked; it casts data to Comment
     * without checking.
     */
    private val selectionListener = object : BottomMenuFragment.SelectionListener {
        override fun onSelected(menuId: Int) {
            // do nothing
        }

        override fun onSelectedWithData(menuId: Int, data: Any?) {
            val reply = data as Comment
            when (menuId) {
                // Retry is sent only with a network connection and only for a reply that is not in
                // status 0 or 1.
                R.string.retry -> if (NetworkUtils.hasNetworkConnection(activity) && reply.status != 0 && reply.status != 1) {
                    viewModel.updateComment(reply)
                }
                R.string.copy -> MediaUtils.copyToClipboard(activity, CommentActivity.TAG, reply.messageClean)
                R.string.report_comment -> activity.navigateToTarget(reply._id,
                        if (reply.user == null) null else reply.user!!.firstName)
                R.string.edit -> activity.navigateToItem(reply._id, true)
                R.string.delete -> activity.showDeleteConfirmation(false, object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(text: String?) {
                        // A failed reply was never stored, so it is only removed locally. Other
                        // replies are deleted through the view model only while the socket is
                        // active; otherwise the activity shows an error title.
                        if (reply.status == 2) {
                            viewModel.removeReply(reply)
                        } else if (SocketManager.isActive()) {
                            viewModel.deleteItem(reply._id ?: "", reply as Any, reply.status, true)
                        } else {
                            activity.setLevel(R.string.empty_request_error_title)
                        }
                    }

                    override fun onNegativeClick(s: String?) {
                        //do nothing
                    }
                })
            }
        }
    }

    /**
     * The "no replies" text is hidden while hasMore is true, so it appears only once nothing more
     * can be loaded.
     */
    private fun bindEmptyHolder(holder: EmptyViewHolder) {
        holder.noCommentsText.text = noRepliesText
        if (viewModel.hasMore) {
            holder.noCommentsText.hide()
        } else {
            holder.noCommentsText.show()
            holder.noCommentsText.text = noRepliesText
        }
    }

    /**
     * A linear scan using equals, so it does not depend on the sort order or on createdAt. It
     * returns -1 when the reply is absent.
     */
    private fun indexOfReply(reply: Comment): Int {
        val size = replies.size()
        for (i in 0 until size) {
            if (reply == replies.get(i)) {
                return i
            }
        }
        return -1
    }

    /**
     * With a parent and no replies this gives 2 (parent plus empty row). With a parent and 3
     * replies it gives 4, and with no parent and 3 replies it gives 3.
     */
    override fun getItemCount(): Int {
        val hasComment = if (parentComment != null) 1 else 0
        val replyCount = if (hasComment == 1 && replies.size() == 0) 1 else replies.size()
        return replyCount + hasComment
    }

    /**
     * Layout ids serve as view types. Position 0 is always the parent row, and when the list is
     * empty every later position is the empty row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0)
            R.layout.row_comment_load_more_reply
        else
            if (replies.size() == 0)
                R.layout.layout_comments_empty
            else
                R.layout.row_comment_reply
    }

    /**
     * Any unrecognized view type falls back to the parent row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            R.layout.layout_comments_empty -> return EmptyViewHolder(inflater.inflate(viewType, parent, false))
            R.layout.row_comment_reply -> return ReplyViewHolder(inflater.inflate(viewType, parent, false))
            else -> return LoadMoreViewHolder(inflater.inflate(R.layout.row_comment_load_more_reply, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LoadMoreViewHolder) {
            bindLoadMoreHolder(holder)
        } else if (holder is EmptyViewHolder) {
            bindEmptyHolder(holder)
        } else {
            // The index is shifted by one to skip the parent row.
            bindReplyHolder(holder as ReplyViewHolder, position - 1)
        }
    }

    /**
     * Replies in status 0 get no menu. An author sees copy/edit/delete when the reply is in status
     * 1, otherwise copy/delete. Others get copy/report, unless the current user owns the parent
     * comment or equals parentUserId, in which case they get copy/delete.
     */
    override fun onCommentClicked(item: Comment) {
        if (item.status == 0) {
            return
        }
        val parentId = if (parentComment == null) null else parentComment!!.userId
        var menuResId: IntArray
        var options: IntArray
        if (item.user?._id == currentUserId) {
            if (item.status == 1) {
                menuResId = intArrayOf(R.string.copy, R.string.edit, R.string.delete)
                options = intArrayOf(0, 0, 1)
            } else {
                menuResId = intArrayOf(R.string.copy, R.string.delete)
                options = intArrayOf(0, 1)
            }
        } else if (parentId != currentUserId && parentUserId != currentUserId) {
            menuResId = intArrayOf(R.string.copy, R.string.report_comment)
            options = intArrayOf(0, 1)
        } else {
            menuResId = intArrayOf(R.string.copy, R.string.delete)
            options = intArrayOf(0, 1)
        }
        activity.showCommentMenu(menuResId, options, item, true, item.user?.firstName ?: "", selectionListener)
    }

    override fun onCommentReplied(comment: Comment, messageClean: String) {
        activity.mentionCommentAuthor(comment)
    }

    /**
     * replaceAll dispatches insert, remove and change callbacks according to areItemsTheSame and
     * areContentsTheSame.
     */
    fun setReplies(replies: List<Comment>) {
        this.replies.replaceAll(replies)
    }

    /**
     * Ids come from the hash of the parent's _id or the reply's localId. When either is missing,
     * or on the empty row, the current time is returned, so the id differs on every call.
     */
    override fun getItemId(position: Int): Long {
        if (position == 0) {
            return parentComment?._id?.hashCode()?.toLong() ?: System.currentTimeMillis()
        } else {
            if (replies.size() <= 0) {
                return System.currentTimeMillis()
            } else {
                val reply = replies.get(position - 1)
                val localId = reply?.localId
                if (localId != null) {
                    return localId.hashCode().toLong()
                } else {
                    return System.currentTimeMillis()
                }
            }

        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        scheduler.shutdown()
    }

    /**
     * The first like on a comment is sent immediately and remembered. Repeats on the same comment
     * are scheduled for 1000 ms later, and isLiked is read when the task runs.
     */
    override fun onCommentLiked(item: Comment) {
        if (item._id == lastLikedCommentId) {
            scheduler.schedule(Void::class.java, object : Runnable {
                override fun run() {
                    viewModel.likeReply(item._id, item.isLiked == true)
                }
            },
                    1000, TimeUnit.MILLISECONDS)
        } else {
            lastLikedCommentId = item._id
            viewModel.likeReply(item._id, item.isLiked == true)
        }
    }

    /**
     * Uses the same permission rules as onCommentClicked, but it checks the debounce itself and
     * routes the choice to replyMenuListener.
     */
    override fun onCommentParentLongClicked(item: CommentParent): Unit {
        if (!isClickAllowed()) {
            return
        }
        if (item.status == 0) {
            return
        }
        val parentId = if (parentComment == null) null else parentComment!!.userId
        var menuResId: IntArray
        var options: IntArray
        if (item.user?._id == currentUserId) {
            if (item.status == 1) {
                menuResId = intArrayOf(R.string.copy, R.string.edit, R.string.delete)
                options = intArrayOf(0, 0, 1)
            } else {
                menuResId = intArrayOf(R.string.copy, R.string.delete)
                options = intArrayOf(0, 1)
            }
        } else if (parentId != currentUserId && parentUserId != currentUserId) {
            menuResId = intArrayOf(R.string.copy, R.string.report_comment)
            options = intArrayOf(0, 1)
        } else {
            menuResId = intArrayOf(R.string.copy, R.string.delete)
            options = intArrayOf(0, 1)
        }
        activity.showCommentMenu(menuResId, options, item, false, item.user?.firstName ?: "", replyMenuListener)
    }

    /**
     * Each incoming reply replaces an equal reply that is already listed, or is otherwise inserted
     * at its sorted position.
     */
    fun updateReplies(replies: List<Comment>) {
        var index: Int
        for (reply in replies) {
            index = indexOfReply(reply)
            if (index > -1)
                this.replies.updateItemAt(index, reply)
            else
                this.replies.add(reply)


        }

    }

    override fun onCommentLikersClicked(item: Comment): Unit {
        activity.openItem(item._id ?: "", true, item.likersCount)

    }

    override fun onCommentParentReplied(item: CommentParent): Unit {
        activity.mentionCommentAuthor(item)
    }

    /**
     * Triggers a full refresh only when the text actually changes.
     */
    fun setNoRepliesText(noRepliesText: String?) {
        if (noRepliesText != this.noRepliesText) {
            this.noRepliesText = noRepliesText
            notifyDataSetChanged()
        }
    }

    fun addReply(reply: Comment) {
        replies.add(reply)
    }

    /**
     * Parent likes are always sent 1000 ms later, and isLiked is read when the task runs.
     */
    override fun onCommentParentLiked(item: CommentParent) {
        scheduler.schedule(Void::class.java, object : Runnable {
            override fun run() {
                viewModel.likeParent(item._id, item.isLiked == true)
            }
        },
                1000, TimeUnit.MILLISECONDS)
    }

    fun updateReply(reply: Comment) {
        val index = indexOfReply(reply)
        if (index > -1) {
            replies.updateItemAt(index, reply)
        }
    }

    /**
     * Does not scroll; it only rebinds the matching row so that bindReplyHolder can start the
     * highlight. With no match it rebinds the parent row at position 0.
     */
    fun scrollToHighlight() {
        val pos = findHighlightPosition()
        notifyItemChanged(pos)
    }

    fun removeReply(reply: Comment) {
        val index = indexOfReply(reply)
        if (index > -1) {
            replies.removeItemAt(index)
        }
    }

    /**
     * Returns the adapter position i + 1 of the first reply whose _id or localId equals
     * highlightId. It returns 0 when highlightId is empty or no reply matches.
     */
    fun findHighlightPosition(): Int {
        if (replies != null && !TextUtils.isEmpty(highlightId)) {
            val size = replies.size()
            for (i in 0 until size) {
                val id = replies.get(i)._id
                val localId = replies.get(i).localId
                if (id == highlightId || localId == highlightId || highlightId == id) {
                    return i + 1
                }
            }
        }
        return 0
    }

    /**
     * Rebinds adapter position replies.size() - 1 and does nothing when the list is empty.
     */
    fun scrollToBottom() {
        val pos = replies.size()
        if (pos > 0)
            notifyItemChanged(pos - 1)
    }

    /**
     * Holds direct references to the row's views so they are looked up once per holder; a cast
     * throws if the layout contains different view types.
     */
    class ReplyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val commentLayout: RelativeLayout
        internal val commentReplyLayoutView: CommentReplyLayoutView
        internal val replyLayout: RelativeLayout
        internal val replyMessage: EyesUpSocialTextView
        internal val failButton: ImageView
        internal val commentDivider: View
        internal val tealView: View

        init {
            commentLayout = itemView.findViewById(R.id.commentLayout) as RelativeLayout
            commentReplyLayoutView = itemView.findViewById(R.id.commentReplyLayoutView) as CommentReplyLayoutView
            replyLayout = itemView.findViewById(R.id.replyLayout) as RelativeLayout
            replyMessage = itemView.findViewById(R.id.replyMessage) as EyesUpSocialTextView
            failButton = itemView.findViewById(R.id.failButton) as ImageView
            commentDivider = itemView.findViewById(R.id.commentDivider)
            tealView = itemView.findViewById(R.id.tealView)
        }
    }

    class LoadMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val commentContainer: RelativeLayout
        internal val commentLayoutView: CommentLayoutView
        internal val progressBar: ProgressBar
        internal val viewMoreText: TextView
        internal val loadMoreLayout: LinearLayout
        internal val tealViewParent: View

        init {
            commentContainer = view.findViewById(R.id.commentContainer) as RelativeLayout
            commentLayoutView = view.findViewById(R.id.commentLayoutView) as CommentLayoutView
            progressBar = view.findViewById(R.id.progressBar) as ProgressBar
            viewMoreText = view.findViewById(R.id.viewMoreText) as TextView
            loadMoreLayout = view.findViewById(R.id.loadMoreLayout) as LinearLayout
            tealViewParent = view.findViewById(R.id.tealViewParent) as View
        }
    }

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        internal val noCommentsText: TextView

        init {
            noCommentsText = itemView.findViewById(R.id.noCommentsText) as TextView
        }
    }

    // Positions are shifted by one because the parent comment occupies row 0
    private val diffCallback = object : SortedList.Callback<Comment>() {
        override fun onChanged(position: Int, count: Int) {
            this@CommentRepliesAdapter.notifyItemRangeChanged(position + 1, count)
            this@CommentRepliesAdapter.notifyItemChanged(position + 1)
        }

        // Identity relies on Comment equality, the same test used by indexOfReply.
        override fun areItemsTheSame(item1: Comment, item2: Comment): Boolean {
            return item1 == item2
        }

        override fun areContentsTheSame(oldItem: Comment,
                       newItem: Comment): Boolean {
            // Carries the collapsed flag over to the incoming object before comparing, so a
            // refresh keeps the row's collapse state and the flag never counts as a content
            // change.
            newItem.isCollapsed = oldItem.isCollapsed
            return oldItem == newItem &&
                    oldItem.updatedAt == newItem.updatedAt &&
                    oldItem.message == newItem.message &&
                    oldItem.likersCount == newItem.likersCount &&
                    oldItem.status == newItem.status
        }

        override fun onInserted(position: Int, count: Int) {
            this@CommentRepliesAdapter.notifyItemRangeInserted(position + 1, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            this@CommentRepliesAdapter.notifyItemRangeRemoved(position + 1, count)
        }

        // SortedList passes (from, to) here, and both are shifted by one.
        override fun onMoved(position: Int, count: Int) {
            this@CommentRepliesAdapter.notifyItemMoved(position + 1, count + 1)
        }

        // Ascending by createdAt: o1 at 1000 and o2 at 2000 give -1, so o1 comes first. Equal
        // times return 0.
        override fun compare(o1: Comment, o2: Comment): Int {
            val o1time = DateUtil.toMillis(o1.createdAt).toLong()
            val o2time = DateUtil.toMillis(o2.createdAt).toLong()

            return if (o2time < o1time)
                1
            else
                if (o1time == o2time) 0
                else -1

        }
    }

    /**
     * Property initializers and this block run in textual order, so diffCallback and the listeners
     * are already set when replies is created. The view model comes from the activity's provider,
     * so the activity sees the same instance.
     */
    init {
        this.glideRequestManager = glideRequestManager
        this.currentUserId = currentUserId
        this.activity = activity
        inflater = LayoutInflater.from(activity)
        viewModel = ViewModelProviders.of(this.activity).get(CommentRepliesViewModel::class.java)
        replies = SortedList<Comment>(Comment::class.java, diffCallback)
        replyMargin = activity.resources.getDimension(R.dimen.dp_12).toInt()
        handler = Handler()
        noRepliesText = activity.getString(R.string.no_replies)
        indentWidth = activity.resources.getDimensionPixelSize(R.dimen.dp_54)
        width = activity.resources.displayMetrics.widthPixels
        startTime = System.currentTimeMillis()
        scheduler = DelayedTaskScheduler()
    }

}
