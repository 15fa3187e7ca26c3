/*
 * Renders one CommentParent inside an inflated layout_comment: the avatar and name, the message
 * text with its mentions, the like and reply actions, the likers count, and a status line while
 * the comment is sending or has failed. bindComment fills the views from the object returned by
 * comment?.copy() and stores that object as the tag on the message, layout, like, reply and likes
 * views, so every listener reads the comment back from the tapped view. Like taps change the
 * colour and count on screen first, then notify the CommentParentListener set through
 * setCommentActionListener. Reply and long-click events also go to that listener, avatar taps open
 * a profile, and collapse events open the reply screen for the stored commentId.
 */
package com.ixmevo.eyesup.customviews

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.social.EyesUpSocialTextView
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.NumberUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.openCommentReply
import com.ixmevo.eyesup.utils.format.openContactProfile
import com.ixmevo.eyesup.utils.format.openContactProfileNewTask
import com.ixmevo.eyesup.utils.format.openLikes
import com.ixmevo.eyesup.utils.format.setInvisibleIf
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.showToast
import com.ixmevo.eyesup.utils.format.TimeFormatKt
import kotlinx.android.synthetic.main.layout_comment.view.*
import org.jetbrains.anko.textColor

class CommentLayoutView : RelativeLayout, View.OnClickListener {
    private val likedColor: Int
    private val unlikedColor: Int
    private val errorColor: Int
    private val pendingColor: Int
    private val sendingText: String
    private val failedText: String
    /**
     * These three listeners are created once in init and reused on every rebind; each keeps a
     * reference back to this view so it can reach its colours, views and commentActions.
     */
    private val collapsedListener: CollapsedListener
    private val longClickListener: View.OnLongClickListener
    private val clickListener: View.OnClickListener

    /**
     * Passed to setSocialText on every bind; nothing in this class changes it.
     */
    var isCollapsed = false
    private var avatarSize: Int = 0
    /**
     * Falls back to an empty string when bound with a null comment; CollapsedListener opens the
     * reply screen for whatever value is stored here.
     */
    private var commentId: String = ""
    private var commentActions: CommentParentListener? = null
    var canExpand: Boolean = false
        set(value) {
            field = value
            commentMessage.canExpand = value
        }

    /**
     * The field keeps the reduced width, not the value assigned. Example: assigning 1000 with
     * container paddingStart 16, commentLayout paddingStart 12 and avatarSize 48 gives 1000 - 16 =
     * 984, then 984 - 24 - 96 = 864, which is stored and passed to commentMessage.
     */
    var computedWidth: Int = 0
        set(value) {
            val container = container as LinearLayout
            val paddedContentWidth = value - container.paddingStart
            val commentLayoutView = commentLayout as RelativeLayout
            val paddedWidth = paddedContentWidth - commentLayoutView.paddingStart * 2 - avatarSize * 2

            commentMessage.computedWidth = paddedWidth
            field = paddedWidth
        }

    /**
     * With no primary constructor, this block runs right after the super call and before each
     * secondary constructor body, so context is already usable here.
     */
    init {
        likedColor = ContextCompat.getColor(context, R.color.email_blue)
        unlikedColor = ContextCompat.getColor(context, R.color.bottom_sheet_cancel)
        errorColor = ContextCompat.getColor(context, R.color.eyesup_red)
        pendingColor = ContextCompat.getColor(context, R.color.gray_darker)
        sendingText = context.getString(R.string.sending_)
        failedText = context.getString(R.string.comment_failed)
        collapsedListener = CollapsedListener(this)
        longClickListener = CommentLongClickListener(this)
        clickListener = CommentLikeClickListener(this)
    }

    constructor(context: Context) : super(context) {
        // avatarSize must be set before initViews and before any computedWidth assignment, because
        // the width formula subtracts it.
        avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
        : super(context, attrs, defStyleAttr, defStyleRes) {
        avatarSize = context.resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
        initViews(context)
    }

    private fun initViews(context: Context) {
        // Inflating with this as root attaches the children, so the synthetic view accessors below
        // only resolve after this call.
        LayoutInflater.from(context).inflate(R.layout.layout_comment, this)

        conversationImage?.setOnClickListener(this)
        // At this point computedWidth is 0 and canExpand is false; later assignments to those
        // properties update commentMessage through their setters.
        commentMessage.computedWidth = computedWidth
        commentMessage.maxLine = 5
        commentMessage.canExpand = canExpand
    }

    private fun showLikers(comment: CommentParent) {
        openLikes(context, comment.get_id(), true, comment.likersCount)
    }

    fun bindComment(glideRequestManager: RequestManager, comment: CommentParent?) {
        val comment = comment?.copy()

        commentId = comment?.get_id() ?: ""
        val user = comment?.user
        val newMessages = comment?.message
        commentMessage.mentionedUsers = comment?.unmanagedMentionedUsers ?: arrayListOf()
        commentMessage.onCollapsedListener = collapsedListener

        // Posting defers the text update to the view's message queue, and isCollapsed is read when
        // the runnable runs, not at bind time.
        commentMessage.post {
            commentMessage.setSocialText(newMessages, isCollapsed)
        }

        commentMessage.tag = comment
        commentMessage.setOnLongClickListener(longClickListener)
        commentLayout.tag = comment
        commentLayout.setOnLongClickListener(longClickListener)

        // Nothing changes here when likersCount is null; the count text itself is set further
        // down.
        comment?.likersCount?.let { likersCount ->
            likes.setInvisibleIf(likersCount < 1)
        }

        // The profile id is stored under a resource key so it does not clash with the plain tag;
        // onClick reads it back with the same key.
        conversationImage.setTag(R.layout.layout_comment, comment?.user?.get_id())
        ViewUtils.bindUser(glideRequestManager, user, commentName, conversationImage, avatarSize, avatarSize,
                true, null, verifiedView)

        // 1 = sent, 0 = sending, 2 = failed
        when(comment?.status) {
            // Only status 1 sets the date text. A status outside 0 to 2, or a null comment, leaves
            // these views as the previous bind left them.
            1 -> {
                dateText.text = comment?.createdAt?.let { TimeFormatKt.toRelativeTime(it, context) }
                actionLayout.show()
                statusLayout.hide()
            }
            0 -> {
                actionLayout.hide()
                statusLayout.show()
                status.text = sendingText
                status.setTextColor(pendingColor)
                statusProgressBar.isIndeterminate = true
                statusProgressBar.show()
            }
            2 -> {
                actionLayout.hide()
                statusLayout.show()
                status.text = failedText
                status.setTextColor(errorColor)
                statusProgressBar.isIndeterminate = false
                statusProgressBar.hide()
            }
        }

        // Users who are blocked or deactivated get no like or reply actions.
        if (comment?.user?.isBlockOrDeactivated() == true) {
            likeText.hide()
            replyText.hide()
        } else {
            likeText.show()
            replyText.show()
        }

        // A null isLiked keeps whatever colour the like text already had.
        comment?.isLiked?.let { isLiked ->
            likeText.setTextColor(if(isLiked) likedColor else unlikedColor)
        }

        likeText.tag = comment
        likeText?.setOnClickListener(clickListener)
        replyText.tag = comment
        replyText?.setOnClickListener(this)

        // The bound count goes through NumberUtils.formatCount, while CommentLikeClickListener
        // later writes the raw number.
        if ((comment?.likersCount ?: 0) > 0) {
            likes.text = comment?.likersCount?.let { NumberUtils.formatCount(it) }
            likes?.setOnClickListener(this)
        } else {
            likes.text = ""
            likes?.setOnClickListener(null)
        }
        likes.tag = comment
    }

    /**
     * The tag casts assume bindComment has already run, because it stores a CommentParent on the
     * likes and reply views.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.likes -> showLikers(view?.tag as CommentParent)
            R.id.conversationImage -> {
                val uniqueTag = view?.getTag(R.layout.layout_comment)
                uniqueTag?.let { uid ->
                    if (EyesUpApplication.voipActive) {
                        openContactProfile(context, uid as String)
                    } else {
                        openContactProfileNewTask(context, uid as String, true)
                    }
                }
            }
            R.id.replyText -> {
                val comment = view?.tag as CommentParent
                commentActions?.onCommentParentReplied(comment)
            }
        }
    }

    fun setCommentActionListener(iCommentActions: CommentParentListener) {
        commentActions = iCommentActions
    }

    /**
     * Handles like taps by flipping the like state on the tagged comment, refreshing the likers
     * count on screen, and then notifying commentActions.
     */
    private class CommentLikeClickListener(val layoutView: CommentLayoutView) : View.OnClickListener {
        override fun onClick(view: View?) {
            val tag = view?.tag
            val comment = tag as CommentParent?

            comment?.let {
                val likeText = view as TextView

                // When there is no connection, a toast is shown and the method returns before any
                // state changes. The cast requires the view's context to be a BaseActivity.
                if (!NetworkUtils.hasNetworkConnection(layoutView.context)) {
                    showToast(layoutView.context as BaseActivity,
                            layoutView.context.getString(R.string.post_failed))
                    return
                }

                // Only an explicit false counts as unliked, so a null isLiked takes the unlike
                // branch. Example: an unliked comment with 3 likers becomes liked with 4, and a
                // liked one at 0 stays at 0 because of the guard below.
                if (comment.isLiked == false) {
                    likeText.textColor = layoutView.likedColor
                    comment.isLiked = true
                    comment.likersCount += 1
                } else {
                    likeText.textColor = layoutView.unlikedColor
                    comment.isLiked = false
                    if (comment.likersCount > 0) {
                        comment.likersCount -= 1
                    }
                }

                // Mirrors the bind logic so the likes view shows, hides and becomes tappable the
                // same way after a toggle.
                if (comment.likersCount > 0) {
                    layoutView.likes.show()
                    layoutView.likes.text = comment.likersCount.toString()
                    layoutView.likes?.setOnClickListener(layoutView)
                } else {
                    layoutView.likes.hide()
                    layoutView.likes.text = ""
                    layoutView.likes?.setOnClickListener(null)
                }
                layoutView.likes.tag = comment

                // The listener receives the same object that is stored in the view tags, with
                // isLiked and likersCount already changed.
                layoutView.commentActions?.onCommentParentLiked(comment)
            }

        }
    }

    private class CollapsedListener(val layoutView: CommentLayoutView) : EyesUpSocialTextView.OnCollapsedListener {
        /**
         * The collapsed flag is ignored, so every callback opens the reply screen for commentId.
         */
        override fun onCollapsed(collapsed: Boolean) {
            openCommentReply(layoutView.context, layoutView.commentId)
        }
    }

    private class CommentLongClickListener(val layoutView: CommentLayoutView) : View.OnLongClickListener {
        override fun onLongClick(view: View?): Boolean {
            // Returning true consumes the long press.
            val comment = view?.tag as CommentParent
            layoutView.commentActions?.onCommentParentLongClicked(comment)
            return true
        }
    }

}
