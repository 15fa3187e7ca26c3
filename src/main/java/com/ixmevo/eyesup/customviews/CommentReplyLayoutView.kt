/*
 * A RelativeLayout that inflates the reply layout and shows one reply Comment: avatar and name, a
 * message capped at five lines that can collapse, a status row for sending and failed replies, and
 * like and reply actions. bindComment must run first, since it stores the comment in both a field
 * and the view tag. The click handlers read the tag back and do nothing while it is null. Likes
 * are flipped locally on the Comment before the CommentListener is told, and collapse changes from
 * the message view are written back onto the stored comment so a rebind restores them.
 */
package com.ixmevo.eyesup.customviews

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.social.EyesUpSocialTextView
import com.ixmevo.eyesup.models.data.Comment
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.NumberUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.openContactProfile
import com.ixmevo.eyesup.utils.format.openContactProfileNewTask
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.showToast
import com.ixmevo.eyesup.utils.format.TimeFormatKt
import kotlinx.android.synthetic.main.layout_comment_reply.view.*

class CommentReplyLayoutView : RelativeLayout, View.OnClickListener, View.OnLongClickListener,
    EyesUpSocialTextView.OnCollapsedListener {
    private var avatarSize = 0
    var computedWidth = 0
        set(value) {
            // The field keeps the reduced width, not the value passed in. For example, 1080 minus
            // paddingStart 16, image width 96, container padding 8 twice and avatar 96 twice gives
            // 760. replyImage.width is 0 until the image has been laid out.
            val width = value - this.paddingStart - replyImage.width - container.paddingStart * 2 - avatarSize * 2
            replyMessage.computedWidth = width
            field = width
        }
    var canExpand = false
        set(value) {
            field = value
            // bindComment later sets the message view's flag to true directly, without updating
            // this field.
            replyMessage.canExpand = value
        }
    var isCollapsed = false
    private var comment: Comment? = null
    var replyActionsListener: CommentListener? = null

    // Colors are resolved once per instance: red for failed, gray for sending, blue for liked, and
    // the cancel color for not liked.
    private val eyesupRedColor = ContextCompat.getColor(context, R.color.eyesup_red)
    private val grayDarkerColor = ContextCompat.getColor(context, R.color.gray_darker)
    private val emailBlueColor = ContextCompat.getColor(context, R.color.email_blue)
    private val bottomSheetCancelColor = ContextCompat.getColor(context, R.color.bottom_sheet_cancel)

    private val sendingText = context.getString(R.string.sending_)
    private val commentFailedText = context.getString(R.string.comment_failed)

    private var parentCommentId = ""

    constructor(context: Context) : super(context) {
        // Every constructor reads the avatar size before inflating, because bindComment and the
        // width setter both depend on it.
        avatarSize = resources.getDimensionPixelSize(R.dimen.avatar_size_message)
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        avatarSize = resources.getDimensionPixelSize(R.dimen.avatar_size_message)
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        avatarSize = resources.getDimensionPixelSize(R.dimen.avatar_size_message)
        initViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        avatarSize = resources.getDimensionPixelSize(R.dimen.avatar_size_message)
        initViews(context)
    }

    // Flips the like state on the tagged Comment in place. When there is no connection it shows a
    // toast and changes nothing. The context must be a BaseActivity for that cast to succeed.
    private fun toggleLike() {
        val comment: Comment? = tag as Comment?

        if (comment == null) {
            return
        }

        if (!NetworkUtils.hasNetworkConnection(context)) {
            val postMessage: String = context.getString(R.string.post_failed)
            showToast(context as BaseActivity, postMessage)
            return
        }

        // Only an explicit false counts as not liked. A null isLiked takes the unlike branch, so
        // null with a count of 3 becomes false with 2, and the count is never pushed below zero.
        if (comment.isLiked == false) {
            likeText.setTextColor(emailBlueColor)
            comment.isLiked = true
            comment.likersCount = comment.likersCount + 1
        } else {
            likeText.setTextColor(bottomSheetCancelColor)
            comment.isLiked = false
            if (comment.likersCount > 0) {
                comment.likersCount = comment.likersCount - 1
            }
        }

        // The count label is visible and clickable only while the count is positive, the same rule
        // bindComment applies.
        if (comment.likersCount > 0) {
            replyLikes.show()
            replyLikes.text = NumberUtils.formatCount(comment.likersCount)
            replyLikes?.setOnClickListener(this)
        } else {
            replyLikes.hide()
            replyLikes.text = ""
            replyLikes?.setOnClickListener(null)
        }

        // The listener receives the object that has already been changed.
        replyActionsListener?.onCommentLiked(comment)
    }

    private fun initViews(context: Context) {
        val inflater = LayoutInflater.from(context)
        // Inflating with this view as the root lets the synthetic view references resolve, so
        // listeners can only be attached after this call.
        inflater.inflate(R.layout.layout_comment_reply, this)

        likeText?.setOnClickListener(this)
        replyText?.setOnClickListener(this)
        replyImage?.setOnClickListener(this)
        replyLayout?.setOnLongClickListener(this)
    }

    fun bindComment(glideRequestManager: RequestManager, comment: Comment) {
        this.comment = comment
        // The click and long-click handlers read the comment from the tag, not from the field.
        tag = comment

        val user = comment.user
        val message = comment.message
        replyMessage.computedWidth = computedWidth
        replyMessage.mentionedUsers = comment.unmanagedMentionedUsers ?: ArrayList<User>()
        replyMessage.maxLine = 5
        replyMessage.canExpand = true
        replyMessage.onCollapsedListener = this
        // Posting defers the text to the message queue, after the width, mentions and expand
        // settings above are applied. It reads comment.isCollapsed at the moment it runs.
        replyMessage.post {
            replyMessage.setSocialText(message, comment.isCollapsed)
        }

        ViewUtils.bindUser(glideRequestManager, user, replyName, replyImage, avatarSize, avatarSize, true, null, verifiedView)

        // Status 0 means sending, 1 means sent and 2 means failed. Any other value leaves the
        // layouts and the date as an earlier bind left them, and the date is refreshed only for
        // sent replies.
        when (comment.status) {
            // sending
            0 -> {
                actionLayout.hide()
                statusLayout.show()

                status.text = sendingText
                status.setTextColor(grayDarkerColor)
                statusProgressBar.isIndeterminate = true
                statusProgressBar.show()
            }
            // sent
            1 -> {
                replyDate.text = comment.createdAt?.let { TimeFormatKt.toRelativeTime(it, context) }
                actionLayout.show()
                statusLayout.hide()
            }
            // failed
            2 -> {
                actionLayout.hide()
                statusLayout.show()

                status.text = commentFailedText
                status.setTextColor(eyesupRedColor)
                statusProgressBar.isIndeterminate = false
                statusProgressBar.hide()
            }
        }

        // Authors who are blocked or deactivated get no like or reply actions.
        if(comment.user?.isBlockOrDeactivated() == true) {
            likeText.hide()
            replyText.hide()
        } else {
            likeText.show()
            replyText.show()
        }

        // When isLiked is null the like color is left unchanged from any earlier state.
        if(comment.isLiked != null) {
            likeText.setTextColor(if (comment.isLiked!!) emailBlueColor else bottomSheetCancelColor)
        }

        if(comment.likersCount > 0) {
            replyLikes.show()
            replyLikes.text = NumberUtils.formatCount(comment.likersCount)
            replyLikes?.setOnClickListener(this)
        } else {
            replyLikes.hide()
            replyLikes.text = ""
            replyLikes?.setOnClickListener(null)
        }
    }

    // Storing the state on the comment lets the next bindComment pass it to setSocialText.
    override fun onCollapsed(collapsed: Boolean) {
        comment?.isCollapsed = collapsed
    }

    override fun onClick(v: View?) {
        val comment: Comment? = tag as Comment?

        if (comment == null) {
            return
        }

        when (v?.id) {
            R.id.likeText -> {
                toggleLike()
            }
            R.id.replyText -> {
                // The reply is addressed to the comment's own userId.
                replyActionsListener?.onCommentReplied(comment, comment.userId)
            }
            R.id.replyLikes -> {
                replyActionsListener?.onCommentLikersClicked(comment)
            }
            R.id.replyImage -> {
                // While a VoIP session is active the profile opens without a new task. Otherwise
                // it opens in a new task.
                if (EyesUpApplication.voipActive) {
                    openContactProfile(context, comment.user?._id)
                } else {
                    openContactProfileNewTask(context, comment.user?._id, true)
                }
            }
        }
    }

    // Always returns true, so every long press is consumed, even one with no tagged comment.
    override fun onLongClick(v: View?): Boolean {
        if (v?.id == R.id.replyLayout) {
            val comment: Comment? = tag as Comment?

            if (comment == null) {
                return true
            }

            replyActionsListener?.onCommentClicked(comment)
        }
        return true
    }

    fun setParentCommentId(parentCommentId: String) {
        this.parentCommentId = parentCommentId
    }

    companion object {
        private val TAG = CommentReplyLayoutView::class.java.simpleName
    }
}
