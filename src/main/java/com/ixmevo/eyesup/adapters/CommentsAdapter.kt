/*
 * Drives a RecyclerView that shows one post in row 0 followed by its top-level comments, with an
 * empty-state row when there are no comments. Comments live in a SortedList ordered by creation
 * time, oldest first, and its callback shifts every change notification by one row to leave room
 * for the post. Binding reads shared adapter state: the post, screen width, default image page and
 * the view model's initial-loading flag. Taps on posts, comments and replies are forwarded to the
 * activity, which opens menus, replies or dialogs. Menu choices come back through actionHandler,
 * which dispatches copy, edit, report, retry and delete.
 */
package com.ixmevo.eyesup.adapters

import android.arch.lifecycle.ViewModelProviders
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
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.customviews.CommentListener
import com.ixmevo.eyesup.customviews.CommentLayoutView
import com.ixmevo.eyesup.customviews.CommentParentListener
import com.ixmevo.eyesup.customviews.CommentReplyLayoutView
import com.ixmevo.eyesup.customviews.PostActionView
import com.ixmevo.eyesup.customviews.PostLayoutView
import com.ixmevo.eyesup.customviews.PostListener
import com.ixmevo.eyesup.customviews.PostSharedLayoutView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.social.EyesUpSocialTextView
import com.ixmevo.eyesup.models.data.Comment
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.screens.activities.CommentActivity
import com.ixmevo.eyesup.utils.DateUtil
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.NumberUtils
import com.ixmevo.eyesup.utils.format.disableBriefly
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.viewmodels.CommentsViewModel
import com.rd.PageIndicatorView
import java.util.concurrent.TimeUnit

class CommentsAdapter(private val activity: CommentActivity,
                      private val currentUserId: String,
                      private val glideRequestManager: RequestManager,
                      private val privacyFilter: Boolean): ClickDebounceAdapter<RecyclerView.ViewHolder>(),
                                                            PostLayoutView.OnMenuClickListener,
                                                            PostLayoutView.OnSharedPostClickListener,
                                                            PostLayoutView.OnViewPagerPageChangeListener,
                                                            CommentParentListener,
                                                            CommentListener,
                                                            PostListener {
    /**
     * Scoped to the activity, so this adapter shares its view model instance with the activity and
     * anything else that asks the same provider.
     */
    private val viewModel = ViewModelProviders.of(activity).get(CommentsViewModel::class.java)
    private val inflater = LayoutInflater.from(activity)
    /**
     * Format string filled in with the formatted reply count when a comment has more than one
     * reply.
     */
    private val viewMoreRepliesFormat = activity.getString(R.string.view_more_d_replies)
    private var loadMoreListener: LoadMoreListener? = null

    /**
     * Stays 0 until setScreenWidth is called, and is handed to the post and comment views as their
     * width.
     */
    private var screenWidth = 0
    private var noCommentsText = activity.getString(R.string.no_comments)

    /**
     * Reply rows are narrowed by this many pixels. For example, with a screenWidth of 1080 and an
     * indent that resolves to 162 px, the reply view is bound at 918 px.
     */
    private val replyIndent = activity.resources.getDimensionPixelSize(R.dimen.dp_54)
    /**
     * Id of the last comment whose like was sent immediately, used to decide whether the next like
     * on the same comment is delayed.
     */
    private var lastCommentId: String? = null
    private val scheduler = DelayedTaskScheduler()
    /**
     * -1 means no page has been chosen, so binding keeps the page the indicator already shows.
     * onPageChanged and setDefaultImagePage overwrite it.
     */
    private var defaultImagePage = -1
    private var post: Post? = null

    /**
     * Holds only the comments. Adapter position p maps to differ index p - 1.
     */
    private val differ: SortedList<CommentParent>

    /**
     * Binds row 0 for either post layout. Both branches apply the same settings, but the shared
     * variant also keeps its inner shared post collapsed.
     */
    private fun isPostReady(viewHolder: BasePostViewHolder) {
        viewHolder.itemView.tag = post

        if (viewHolder is PostViewHolder) {
            val postLayoutView = viewHolder.getPostLayoutView()
            postLayoutView.privacyFilter = privacyFilter
            postLayoutView.screenWidth = screenWidth

            postLayoutView.onImageDoubleTapListener = viewHolder.getPostActionView()
            postLayoutView.showCounterMedia()

            // Reading the indicator's current selection keeps the visible image when the row is
            // rebound before any page change has been recorded.
            val imagePage = if (defaultImagePage == -1) {
                val pageIndicatorView = postLayoutView.findViewById<PageIndicatorView>(R.id.pageIndicatorView)
                pageIndicatorView.selection
            } else {
                defaultImagePage
            }

            postLayoutView.setDefaultImagePage(imagePage)
            postLayoutView.setCollapsed(false)
            postLayoutView.setCanExpand(false)
            postLayoutView.bindPost(post, true, currentUserId)
            postLayoutView.setSharedPostClickListener(this)
            postLayoutView.iPostActions = this
            postLayoutView.bindMenuListener(this, currentUserId, false)
            viewHolder.getPostActionView().bind(post, this, true, currentUserId)
            val commentPostText = postLayoutView.findViewById<TextView>(R.id.commentPostText)
            commentPostText.hide()
            postLayoutView.setFromCommentActivity(true)
            // Page swipes report back to onPageChanged, so rebinding the row does not jump back to
            // the first image.
            postLayoutView.onViewPagerPageChangeListener = this
        } else if (viewHolder is SharedPostViewHolder) {
            val postSharedLayoutView = viewHolder.getSharedPostLayoutView()
            postSharedLayoutView.privacyFilter = privacyFilter
            postSharedLayoutView.canSharedExpand = true
            postSharedLayoutView.screenWidth = screenWidth
            postSharedLayoutView.onImageDoubleTapListener = viewHolder.getPostActionView()
            postSharedLayoutView.showCounterMedia()
            val imagePage = if (defaultImagePage == -1) {
                val pageIndicatorView = postSharedLayoutView.findViewById<PageIndicatorView>(R.id.pageIndicatorView)
                pageIndicatorView.selection
            } else {
                defaultImagePage
            }

            postSharedLayoutView.setDefaultImagePage(imagePage)
            postSharedLayoutView.setCollapsed(false)
            postSharedLayoutView.setSharedCollapsed(true)
            postSharedLayoutView.setCanExpand(false)
            postSharedLayoutView.bindPost(post, true, currentUserId)
            postSharedLayoutView.setSharedPostClickListener(this)
            postSharedLayoutView.iPostActions = this
            postSharedLayoutView.bindMenuListener(this, currentUserId, false)
            viewHolder.getPostActionView().bind(post, this, true, currentUserId)
            val commentPostText = postSharedLayoutView.findViewById<TextView>(R.id.commentPostText)
            commentPostText.hide()
            postSharedLayoutView.setFromCommentActivity(true)
            postSharedLayoutView.onViewPagerPageChangeListener = this
        }

        val size = differ.size()
        // The load-more control on the post row is shown only while the view model reports initial
        // loading. Otherwise both the layout and its text are hidden, because the holder may be
        // recycled from a state where they were visible.
        if (viewModel.isLoadingInitial) {
            bindLoadMore(viewHolder)
        } else {
            viewHolder.getLoadMoreLayout().hide()
            viewHolder.getViewMoreText().hide()
        }

        // The like, comment and share actions are visible only when the post passes
        // isPostOnlyAvailableUpdated for the current user. Every other case, including a null
        // post, hides all three.
        if (post != null && post!!.isPostOnlyAvailableUpdated(currentUserId)) {
            val likeLayout = viewHolder.getPostActionView().findViewById<LinearLayout>(R.id.like)
            likeLayout.show()
            val commentImage = viewHolder.getPostActionView().findViewById<ImageView>(R.id.comment)
            commentImage.show()
            val shareImage = viewHolder.getPostActionView().findViewById<ImageView>(R.id.share)
            shareImage.show()
        } else {
            val likeLayout = viewHolder.getPostActionView().findViewById<LinearLayout>(R.id.like)
            likeLayout.hide()
            val commentImage = viewHolder.getPostActionView().findViewById<ImageView>(R.id.comment)
            commentImage.hide()
            val shareImage = viewHolder.getPostActionView().findViewById<ImageView>(R.id.share)
            shareImage.hide()
        }
    }

    /**
     * Binds a comment row. The position is reduced by one to skip the post row, so position 3
     * reads differ index 2.
     */
    private fun isCommentsReady(viewHolder: CommentViewHolder, position: Int) {
        val comment = differ.get(position - 1)
        viewHolder.getCommentLayoutView().computedWidth = screenWidth
        viewHolder.getCommentLayoutView().tag = comment

        val replyContainer = viewHolder.getReplyContainer()
        replyContainer?.tag = comment

        viewHolder.getCommentLayoutView().bindComment(glideRequestManager, comment)
        viewHolder.getCommentLayoutView().setCommentActionListener(this)

        // Status decides how the card looks and where clicks go. Status 2 dims the card to 0.7
        // alpha, shows the fail button and sends clicks on the card, message and reply container
        // to retryClickListener. Statuses 0 and 1 restore full alpha and clear the fail button's
        // listener, because holders are recycled.
        when (comment.status) {
            0 -> {
                viewHolder.getCardView().alpha = 1.0f
                viewHolder.getFailButton().hide()
                viewHolder.getFailButton().setOnClickListener(null)
            }
            1 -> {
                viewHolder.getCommentMessage()?.tag = comment
                viewHolder.getCardView().alpha = 1.0f
                viewHolder.getFailButton().hide()
                viewHolder.getFailButton().setOnClickListener(null)
                viewHolder.getCommentMessage()?.setOnClickListener(commentClickListener)
                viewHolder.getCommentLayout()?.setOnClickListener(commentClickListener)
            }
            2 -> {
                viewHolder.getFailButton().show()
                viewHolder.getFailButton().tag = comment
                viewHolder.getFailButton().setOnClickListener(retryClickListener)
                viewHolder.getCardView().alpha = 0.7f
                viewHolder.getCommentLayout()?.setOnClickListener(retryClickListener)
                viewHolder.getCommentMessage()?.setOnClickListener(retryClickListener)
                viewHolder.getReplyContainer()?.setOnClickListener(retryClickListener)
            }
        }

        // Only the first reply is previewed inside the parent row. Any further replies are reached
        // through the view-more link or by opening the reply screen.
        if (comment.comments.isNotEmpty()) {
            viewHolder.getTealView()?.let {
                it.show()
            }
            viewHolder.getViewDivider()?.let {
                it.show()
            }
            val reply: Comment? = comment.comments[0]

            reply?.let {
                viewHolder.getCommentReplyLayoutView()?.let {
                    it.computedWidth = screenWidth - replyIndent
                }
                viewHolder.getCommentReplyLayoutView()?.let {
                    it.show()
                }
                // The reply is given its parent's user id so that onCommentClicked can tell
                // whether the current user owns the parent comment.
                reply.setParentCommentUserId(comment.userId)
                viewHolder.getCommentReplyLayoutView()?.bindComment(glideRequestManager, reply)
                viewHolder.getCommentReplyLayoutView()?.replyActionsListener = this
                viewHolder.getCommentReplyLayoutView()?.let {
                    // An empty string is passed when the parent has no id.
                    it.setParentCommentId(comment._id ?: "")
                }
            }

            // The link appears only when there are replies beyond the previewed one. With
            // commentsCount 5, the format string is filled with NumberUtils.formatCount(5). With
            // commentsCount 1, the link is hidden.
            if (comment.commentsCount > 1) {
                viewHolder.getViewMore()?.tag = comment
                viewHolder.getViewMore()?.let {
                    it.show()
                }
                viewHolder.getViewMore()?.setOnClickListener(viewMoreClickListener)
                viewHolder.getViewMore()?.text =
                        String.format(viewMoreRepliesFormat, NumberUtils.formatCount(comment.commentsCount))
            } else {
                viewHolder.getViewMore()?.let {
                    it.hide()
                }
            }

            viewHolder.getReplyLayout()?.tag = comment
            viewHolder.getReplyMessage()?.tag = comment
            viewHolder.getReplyLayout()?.setOnClickListener(commentClickListener)
            // Storing the reply text view under the R.id.replyMessage key lets
            // commentClickListener expand or collapse a long reply in place instead of opening the
            // reply screen.
            viewHolder.getReplyMessage()?.setTag(R.id.replyMessage,
                                                 viewHolder.getCommentReplyLayoutView()
                                                         ?.findViewById<EyesUpSocialTextView>(R.id.replyMessage))
            viewHolder.getReplyMessage()?.setOnClickListener(commentClickListener)
        }
    }

    /**
     * While the initial load runs, the empty row stays blank, so "no comments" is not shown before
     * the first results arrive.
     */
    private fun isEmptyReady(viewHolder: EmptyViewHolder) {
        if (viewModel.isLoadingInitial) {
            viewHolder.getNoCommentsTextView().hide()
        } else {
            viewHolder.getNoCommentsTextView().show()
            viewHolder.getNoCommentsTextView().text = noCommentsText
        }
    }

    /**
     * Resets the progress bar to hidden on every bind, then shows it as indeterminate once the
     * user taps. isEmpty is true when no comment has been loaded yet, so the listener can tell a
     * first load from a follow-up.
     */
    private fun bindLoadMore(viewHolder: BasePostViewHolder) {
        viewHolder.getLoadMoreLayout().show()
        viewHolder.getProgressBar().hide()
        viewHolder.getViewMoreText().show()
        viewHolder.getLoadMoreLayout().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!isClickAllowed()) return
                val isEmpty = differ.size() <= 0
                loadMoreListener?.onLoadMore(isEmpty)
                viewHolder.getProgressBar().show()
                viewHolder.getProgressBar().isIndeterminate = true
                // Briefly disabling the tapped view is a second guard on top of isClickAllowed
                // against repeated load requests.
                v.disableBriefly()
            }
        })
    }

    /**
     * Linear scan using equals, so it runs in O(n) time and returns -1 when there is no match.
     * Callers treat any negative value as absent.
     */
    private fun indexOf(comment: CommentParent): Int {
        for (i in 0 until differ.size()) {
            if (comment == differ.get(i)) {
                return i
            }
        }

        return -1
    }

    /**
     * Handles taps on a comment body or on its reply preview. A tap on a collapsable reply text
     * only toggles its layout. A tap on the comment itself is ignored for status 0 or a blocked or
     * deactivated author. Any other tap opens the reply screen for the parent comment.
     */
    private val commentClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (!isClickAllowed()) return
            val parent = v.tag as CommentParent
            val message = v.getTag(R.id.replyMessage)

            if (message != null) {
                if ((message as EyesUpSocialTextView).isCollapsable) {
                    message.refreshLayout()
                    return
                }
            } else if (parent.status == 0 || parent.user != null && parent.user!!.isBlockOrDeactivated()) {
                return
            }

            activity.openReplies(parent._id, null)
        }
    }

    /**
     * Same flow as commentClickListener, but without the blocked or deactivated check. In this
     * file's binding, the view-more text never receives the R.id.replyMessage tag, so its taps go
     * through the status check.
     */
    private val viewMoreClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (!isClickAllowed()) return
            val parent = v.tag as CommentParent
            val message = v.getTag(R.id.replyMessage)
            if (message != null) {
                if ((message as EyesUpSocialTextView).isCollapsable) {
                    message.refreshLayout()
                    return
                }
            } else if (parent.status == 0) {
                return
            }

            activity.openReplies(parent._id, null)
        }
    }

    /**
     * Only a parent comment with a status other than 0 or 1 gets the retry and delete menu. The
     * false argument marks the target as a parent comment rather than a reply.
     */
    private val retryClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (!isClickAllowed()) return
            val parent = v.tag as CommentParent
            var actions = intArrayOf(R.string.retry, R.string.delete)
            var actionIds = intArrayOf(0, 1)

            if (parent.status == 0 || parent.status == 1) {
                return
            }

            activity.showCommentMenu(actions, actionIds, parent, false, "", actionHandler)
        }
    }

    /**
     * Counts the post row, then either all comments or a single empty-state row. Examples: a post
     * with 3 comments gives 4 rows. A post with none gives 2 when it passes
     * isPostOnlyAvailableUpdated, otherwise 1. No post and no comments gives 0.
     */
    override fun getItemCount(): Int {
        val hasPost: Boolean = post != null
        var count = if (hasPost) 1 else 0
        val commentsCount = differ.size()

        count += if (commentsCount != 0) {
            commentsCount
        } else {
            if (hasPost && post != null && post!!.isPostOnlyAvailableUpdated(currentUserId)) 1 else 0
        }

        return count
    }

    /**
     * Returns layout resource ids as view types, which onCreateViewHolder inflates directly.
     * Position 0 is always treated as the post row, and position 1 as the empty row when the list
     * is empty. Any other position picks the comment layout by whether that comment has replies.
     */
    override fun getItemViewType(position: Int): Int {
        val commentsCount = differ.size()

        if (position == 0) {
            val isShared = !TextUtils.isEmpty(post?.sharedPost?._id)
            return if (isShared) R.layout.row_shared_post_comments else R.layout.row_post_comments
        } else if (position == 1 && commentsCount == 0) {
            return R.layout.layout_comments_empty
        } else if (differ.get(position - 1).comments.isEmpty()) {
            return R.layout.row_comment_no_reply
        }

        return R.layout.row_comment
    }

    /**
     * The post holder type is chosen from the current post rather than from viewType. The two
     * agree only while the post's shared state is unchanged between getItemViewType and creation.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val view = inflater.inflate(viewType, parent, false)
        if (viewType == R.layout.layout_comments_empty) {
            viewHolder = EmptyViewHolder(view)
        } else if (viewType == R.layout.row_post_comments || viewType == R.layout.row_shared_post_comments) {
            val isShared = !TextUtils.isEmpty(post?.sharedPost?._id)

            viewHolder = if (isShared) SharedPostViewHolder(view) else PostViewHolder(view)
        } else {
            viewHolder = CommentViewHolder(view)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CommentViewHolder) isCommentsReady(holder, position)
        else if (holder is BasePostViewHolder) isPostReady(holder)
        else if (holder is EmptyViewHolder) isEmptyReady(holder)
    }

    fun setLoadMoreListener(loadMoreListener: LoadMoreListener) {
        this.loadMoreListener = loadMoreListener
    }

    /**
     * Builds the long-press style menu for a reply. The reply's author gets copy, edit and delete
     * when status is 1, or retry and delete otherwise. The author of the parent comment gets copy
     * and delete. Anyone else gets delete if they own the post, or report if they do not. actions
     * and actionIds are paired index by index.
     */
    override fun onCommentClicked(comment: Comment) {
        if (!isClickAllowed()) return
        val parentCommentUserId = comment.parentCommentUserId
        val user = comment.user

        var actionIds: IntArray
        var actions: IntArray

        if (user?._id == currentUserId) {
            if (comment.status == 1) {
                actions = intArrayOf(R.string.copy, R.string.edit, R.string.delete)
                actionIds = intArrayOf(0, 0, 1)
            } else {
                actions = intArrayOf(R.string.retry, R.string.delete)
                actionIds = intArrayOf(0, 1)
            }
        } else if (parentCommentUserId != currentUserId) {
            if (post?.getOwner()?._id != currentUserId) {
                actions = intArrayOf(R.string.copy, R.string.report_comment)
                actionIds = intArrayOf(0, 1)
            } else {
                actions = intArrayOf(R.string.copy, R.string.delete)
                actionIds = intArrayOf(0, 1)
            }
        } else {
            actions = intArrayOf(R.string.copy, R.string.delete)
            actionIds = intArrayOf(0, 1)
        }

        // true marks the menu target as a reply, so actionHandler receives a Comment as its data.
        activity.showCommentMenu(actions, actionIds, comment, true, comment.user?.firstName ?: "", actionHandler)
    }

    override fun onCommentReplied(comment: Comment, replyId: String?) {
        if (!isClickAllowed()) return
        activity.openReplies(comment.commentId, replyId)
    }

    override fun onRetry() {

    }

    /**
     * The SortedList inserts at the sorted slot and fires the shifted insert notification. The
     * full refresh afterwards also rebinds the post and empty rows, whose look depends on the
     * comment count and loading state.
     */
    fun addComment(comment: CommentParent) {
        differ.add(comment)
        notifyDataSetChanged()
    }

    fun setPost(post: Post?) {
        this.post = post
    }

    fun refreshFirstItem() {
        notifyItemChanged(0)
    }

    /**
     * Here, a bound post callback only moves focus to the comment composer, and it is subject to
     * the click debounce like the other handlers.
     */
    override fun onPostBound(post: Post, isForeground: Boolean, isTimeline: Boolean) {
        if (!isClickAllowed()) return
        activity.focusComposer()
    }

    /**
     * Row 1 is the empty-state row when there are no comments, and row 0 is refreshed as well.
     */
    fun setNoCommentsText(noCommentsText: String) {
        this.noCommentsText = noCommentsText
        notifyItemChanged(0)
        notifyItemChanged(1)
    }

    /**
     * Remembers the swiped page so that the next rebind of the post row keeps showing it.
     */
    override fun onPageChanged(postId: String, position: Int) {
        defaultImagePage = position
    }

    fun addComments(comments: List<CommentParent>) {
        differ.addAll(comments)
        notifyDataSetChanged()
    }

    /**
     * Ids equal positions, so a comment's id changes whenever rows are inserted or removed above
     * it.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Stops the scheduler that the like handlers use for delayed work, tying its lifetime to the
     * adapter's attachment.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        scheduler.shutdown()
    }

    /**
     * Reply likes are always sent through the scheduler after one second, using the reply's liked
     * state at the time the task runs.
     */
    override fun onCommentLiked(comment: Comment) {
        if (!isClickAllowed()) return
        scheduler.schedule(Void::class.java, Runnable {
            viewModel.likeComment(comment._id ?: "", comment.isLiked())
        }, 1000, TimeUnit.MILLISECONDS)
    }

    /**
     * Long press on a parent comment is ignored for status 0. The owner gets edit only when status
     * is 1. Non-owners get delete only if they own the post, and report otherwise.
     */
    override fun onCommentParentLongClicked(comment: CommentParent) {
        if (!isClickAllowed()) return
        if (comment.status == 0) {
            return
        }

        val postOwnerId = post?.getOwner()?._id

        val isCommentOwner = comment.user?._id == currentUserId
        var actions: IntArray
        var actionIds: IntArray

        if (isCommentOwner) {
            if (comment.status == 1) {
                actions = intArrayOf(R.string.copy, R.string.edit, R.string.delete)
                actionIds = intArrayOf(0, 0, 1)
            } else {
                actions = intArrayOf(R.string.copy, R.string.delete)
                actionIds = intArrayOf(0, 1)
            }

        } else {
            if (postOwnerId != currentUserId) {
                actions = intArrayOf(R.string.copy, R.string.report_comment)
                actionIds = intArrayOf(0, 1)
            } else {
                actions = intArrayOf(R.string.copy, R.string.delete)
                actionIds = intArrayOf(0, 1)
            }
        }

        activity.showCommentMenu(actions, actionIds, comment, false, comment.user?.firstName ?: "", actionHandler)
    }

    /**
     * A copy of the post is opened. Any exception thrown while opening it is logged to Crashlytics
     * instead of propagating.
     */
    override fun onSharedPostClicked(post: Post?) {
        if (!isClickAllowed()) return
        try {
            activity.showPostDetails(post?.copy())
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Upserts each comment. Ones already present by equals are replaced in place, and SortedList
     * re-sorts them if their date changed. The rest are inserted. The cost is one linear indexOf
     * per comment.
     */
    fun addCommentsOf(comments: List<CommentParent>) {
        comments.forEach {
            val index = indexOf(it)
            if (index > -1) {
                differ.updateItemAt(index, it)
            } else {
                differ.add(it)
            }
        }
        notifyDataSetChanged()
    }

    override fun onCommentLikersClicked(comment: Comment) {
        if (!isClickAllowed()) return
        activity.openItem(comment._id ?: "", true, comment.likersCount)
    }

    /**
     * Passes the parent comment's user id as the second argument, where reply taps pass a reply
     * id.
     */
    override fun onCommentParentReplied(comment: CommentParent) {
        if (!isClickAllowed()) return
        activity.openReplies(comment._id, comment.userId)
    }

    /**
     * Waits half a second before storing the post, redrawing row 0 and asking the view model to
     * check the like.
     */
    override fun onPostLiked(post: Post) {
        if (!isClickAllowed()) return
        scheduler.schedule(Void::class.java, Runnable {
            setPost(post)
            notifyItemChanged(0)
            viewModel.checkLike(post)
        }, 500, TimeUnit.MILLISECONDS)
    }

    /**
     * Assigns the page unless it already equals a nonzero value, then rebinds every row so the
     * post row picks it up.
     */
    fun setDefaultImagePage(defaultImagePage: Int) {
        if (this.defaultImagePage == 0 || this.defaultImagePage != defaultImagePage) {
            this.defaultImagePage = defaultImagePage
        }
        notifyDataSetChanged()
    }

    /**
     * Each given comment that is found by equals is removed from the list. Unknown ones are
     * skipped.
     */
    fun updateComments(comments: List<CommentParent>) {
        comments.forEach {
            deleteComment(it)
        }
    }

    /**
     * Repeated likes on the same comment are delayed by 500 ms, while a like on a different
     * comment is sent at once. Example: the first tap on A is immediate, a second tap on A is
     * delayed, and a tap on B is immediate and makes B the new lastCommentId.
     */
    override fun onCommentParentLiked(comment: CommentParent) {
        if (!isClickAllowed()) return
        if (comment._id == lastCommentId) {
            scheduler.schedule(Void::class.java, Runnable {
                viewModel.likeComment(comment._id, comment.isLiked)
            }, 500, TimeUnit.MILLISECONDS)
        } else {
            lastCommentId = comment._id
            viewModel.likeComment(comment._id, comment.isLiked)
        }
    }

    override fun onPostShared(post: Post) {
        if (!isClickAllowed()) return
        activity.showShareDialog()
    }

    fun getPost(): Post? {
        return post
    }

    /**
     * Replaces the matching entry with the given object through updateItemAt, which fires
     * onChanged or onMoved. Nothing happens when there is no match.
     */
    fun removeComment(comment: CommentParent) {
        val index = indexOf(comment)
        if (index > -1) {
            differ.updateItemAt(index, comment)
        }
    }

    override fun onMenuClicked(post: Post) {
        if (!isClickAllowed()) return
        activity.showPostOptions(post)
    }

    fun getListener(): LoadMoreListener? {
        return loadMoreListener
    }

    fun setScreenWidth(screenWidth: Int) {
        this.screenWidth = screenWidth
    }

    /**
     * Removal fires the callback's onRemoved, which notifies the shifted row range.
     */
    fun deleteComment(comment: CommentParent) {
        val index = indexOf(comment)
        if (index > -1) {
            differ.removeItemAt(index)
        }
    }

    /**
     * Exposes the live list. Changes made through it still notify this adapter through the
     * callback.
     */
    fun getDiffer(): SortedList<CommentParent> {
        return differ
    }

    fun getActivity(): CommentActivity {
        return activity
    }

    /**
     * onLoadMore receives true when no comments have been loaded yet.
     */
    interface LoadMoreListener {
        fun onLoadMore(isEmpty: Boolean)
    }

    class EmptyViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val noCommentsTextView: TextView = itemView.findViewById(R.id.noCommentsText)

        fun getNoCommentsTextView(): TextView {
            return noCommentsTextView
        }
    }

    /**
     * Holds the views common to both post row layouts: the action bar and the load-more controls.
     */
    open class BasePostViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val postActionView: PostActionView = itemView.findViewById(R.id.postActionView)
        private val loadMoreLayout: LinearLayout = itemView.findViewById(R.id.loadMoreLayout)
        private val viewMoreText: TextView = itemView.findViewById(R.id.viewMoreText)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        fun getPostActionView(): PostActionView {
            return postActionView
        }

        fun getLoadMoreLayout(): LinearLayout {
            return loadMoreLayout
        }

        fun getViewMoreText(): TextView {
            return viewMoreText
        }

        fun getProgressBar(): ProgressBar {
            return progressBar
        }
    }

    class PostViewHolder(itemView: View): BasePostViewHolder(itemView) {
        private val postLayoutView: PostLayoutView = itemView.findViewById(R.id.postLayoutView)

        fun getPostLayoutView(): PostLayoutView {
            return postLayoutView
        }
    }

    class SharedPostViewHolder(itemView: View): BasePostViewHolder(itemView) {
        private val sharedPostLayoutView: PostSharedLayoutView = itemView.findViewById(R.id.postSharedLayoutView)

        fun getSharedPostLayoutView(): PostSharedLayoutView {
            return sharedPostLayoutView
        }
    }

    /**
     * Serves both comment layouts. The reply-related views are nullable because findViewById
     * returns null for views absent from the inflated layout, and binding skips them through safe
     * calls.
     */
    class CommentViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val commentLayoutView: CommentLayoutView = itemView.findViewById(R.id.commentLayoutView)
        private val commentLayout: RelativeLayout? = itemView.findViewById(R.id.commentLayout)
        private val commentMessage: EyesUpSocialTextView? = itemView.findViewById(R.id.commentMessage)
        private val replyContainer: LinearLayout? = itemView.findViewById(R.id.replyContainer)
        private val replyLayout: RelativeLayout? = itemView.findViewById(R.id.replyLayout)
        private val replyMessage: EyesUpSocialTextView? = itemView.findViewById(R.id.replyMessage)
        private val commentReplyLayoutView: CommentReplyLayoutView? = itemView.findViewById(R.id.commentReplyLayoutView)
        private val viewDivider: View? = itemView.findViewById(R.id.viewDivider)
        private val viewMore: TextView? = itemView.findViewById(R.id.viewMore)
        private val failButton: ImageView = itemView.findViewById(R.id.failButton)
        private val cardView: RelativeLayout = itemView.findViewById(R.id.card_view)
        private val tealView: View? = itemView.findViewById(R.id.tealView)

        /**
         * Set once per holder, so every bound comment body starts collapsed and cannot be expanded
         * from this list.
         */
        init {
            commentLayoutView.isCollapsed = true
            commentLayoutView.canExpand = false
        }

        fun getCommentLayoutView(): CommentLayoutView {
            return commentLayoutView
        }

        fun getCommentLayout(): RelativeLayout? {
            return commentLayout
        }

        fun getCommentMessage(): EyesUpSocialTextView? {
            return commentMessage
        }

        fun getReplyContainer(): LinearLayout? {
            return replyContainer
        }

        fun getReplyLayout(): RelativeLayout? {
            return replyLayout
        }

        fun getReplyMessage(): EyesUpSocialTextView? {
            return replyMessage
        }

        fun getCommentReplyLayoutView(): CommentReplyLayoutView? {
            return commentReplyLayoutView
        }

        fun getViewDivider(): View? {
            return viewDivider
        }

        fun getViewMore(): TextView? {
            return viewMore
        }

        fun getFailButton(): ImageView {
            return failButton
        }

        fun getCardView(): RelativeLayout {
            return cardView
        }

        fun getTealView(): View? = tealView
    }

    // Adapter positions are shifted by one because row 0 holds the post.
    private val diffCallback = object : SortedList.Callback<CommentParent>() {
        // Every callback position is a differ index and is converted to an adapter position before
        // notifying.
        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position + 1, count)
        }

        // Identity is equals on CommentParent, which indexOf also uses.
        override fun areItemsTheSame(comment: CommentParent, other: CommentParent): Boolean {
            return comment == other
        }

        // Arguments are swapped into item1 and item2, so a newer o1 yields 1 and sorts after o2.
        // The list therefore runs oldest to newest, and equal timestamps compare as 0.
        override fun compare(o1: CommentParent, o2: CommentParent): Int {
            val item1 = DateUtil.toMillis(o2.createdAt)
            val item2 = DateUtil.toMillis(o1.createdAt)
            return if (item1 < item2) 1 else if (item1 == item2) 0 else -1
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position + 1, count)
        }

        override fun onMoved(p0: Int, p1: Int) {
            notifyItemMoved(p0 + 1, p1 + 1)
        }

        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position + 1, count)
        }

        // Also carries the collapsed state of the first reply from the old item to the new one
        // when both share its id, so a refresh keeps an expanded reply expanded. Two items with no
        // replies compare their ids as null == null, and that is treated as the same reply.
        override fun areContentsTheSame(old: CommentParent, other: CommentParent): Boolean {
            val oldComment = if (old.comments.isEmpty()) null else old.comments[0]
            val otherComment = if (other.comments.isEmpty()) null else other.comments[0]
            val sameComment = oldComment?._id == otherComment?._id
            var same = true

            if (sameComment && otherComment != null) {
                otherComment.setCollapsed(oldComment?.isCollapsed() ?: true)
            }

            // Contents differ if any listed field of the parent or of its first reply changes, or
            // if only one of them has a first reply.
            if (old != other ||
                old.updatedAt != other.updatedAt ||
                old.isLiked != other.isLiked ||
                old.likersCount != other.likersCount ||
                old.message != other.message ||
                old.commentsCount != other.commentsCount ||
                old.status != other.status ||
                (oldComment != null || otherComment != null) &&
                (oldComment == null || otherComment == null ||
                        oldComment.updatedAt != otherComment.updatedAt ||
                        oldComment.isLiked != otherComment.isLiked ||
                        oldComment.message != otherComment.message ||
                        oldComment.likersCount != otherComment.likersCount)) {
                same = false
            }

            return same
        }
    }

    /**
     * This must stay below diffCallback's declaration. Initializers run top to bottom, and an
     * earlier init would pass the callback before it is assigned.
     */
    init {
        differ = SortedList(CommentParent::class.java, diffCallback)
    }

    /**
     * Receives the choice from showCommentMenu. The data is a Comment for reply menus and a
     * CommentParent for parent menus, and every branch reads it through that split.
     */
    private val actionHandler = object : BottomMenuFragment.SelectionListener {
        override fun onSelected(value: Int) {
        }

        // A null data value makes the whole selection a no-op.
        override fun onSelectedWithData(value: Int, data: Any?) {
            if (data != null) {
                val isComment = data is Comment
                val comment = if (isComment) data as Comment else null
                val commentParent = if (!isComment) data as CommentParent else null

                when (value) {
                    R.string.copy -> {
                        var text: CharSequence? = null

                        text = if (isComment) {
                            comment?.messageClean
                        } else {
                            commentParent?.messageClean
                        }

                        MediaUtils.copyToClipboard(activity, CommentActivity.TAG, text)
                    }

                    R.string.edit -> {
                        if (isComment) {
                            activity.showPrompt(comment?._id, true)
                        } else {
                            activity.showPrompt(commentParent?._id, false)
                        }
                    }

                    // The report choice passes the comment id and the author's first name to the
                    // activity's copyToClipboard.
                    R.string.report_comment -> {
                        var commentId: String?
                        var name: String?

                        if (isComment) {
                            commentId = comment?._id
                            name = comment?.user?.firstName
                        } else {
                            commentId = commentParent?._id
                            name = commentParent?.user?.firstName
                        }

                        activity.copyToClipboard(commentId, name)
                    }

                    // Only parent comments are retried, and only while the device has a network
                    // connection. Statuses 0 and 1 are skipped, so the non-null assertion runs
                    // only for a parent comment.
                    R.string.retry -> {
                        if (isComment || !NetworkUtils.hasNetworkConnection(activity)) {
                            return
                        }

                        if (commentParent?.status == 0 || commentParent?.status == 1) {
                            return
                        }

                        viewModel.update(commentParent!!)
                    }

                    // Asks for confirmation first. On confirmation, a status 2 parent comment is
                    // deleted through viewModel.delete. Any other case goes through
                    // onCommentAction, but only while the socket is active, with a missing id sent
                    // as an empty string and a missing status as 0. Otherwise the activity is
                    // given the empty_request_error_title string.
                    R.string.delete -> {
                        val isParent = !isComment
                        val id = if (isComment) comment?._id else commentParent?._id
                        val status = if (isComment) comment?.status else commentParent?.status

                        activity.showDeleteCommentDialog(isParent, object : AlertDialogFragment.ButtonListener {
                            override fun onPositiveClick(tag: String) {
                                if (status == 2) {
                                    if (data is CommentParent) {
                                        viewModel.delete(data)
                                    }
                                } else {
                                    if (SocketManager.isActive()) {
                                        viewModel.onCommentAction(id ?: "", data, status ?: 0, isComment)
                                    } else {
                                        activity.setLevel(R.string.empty_request_error_title)
                                    }
                                }
                            }

                            override fun onNegativeClick(tag: String) {
                            }
                        })
                    }
                }
            }
        }
    }
}
