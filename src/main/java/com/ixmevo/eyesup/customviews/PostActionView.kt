/*
 * A RelativeLayout that shows a post's like, comment and share actions, keeps the bound Post and
 * turns taps into PostListener calls. bind stores the result of post.copy(), the listener and the
 * user id, then refreshes the like checkbox and divider from that post. onClick checks the network
 * before a like. It then toggles the like locally or asks the listener to retry, and it forwards
 * comment and share taps with the post. Image double taps arrive through the
 * OnImageDoubleTapListener callbacks. All child lookups go through findCachedView, which fills an
 * id-to-view map on first use.
 */
package com.ixmevo.eyesup.customviews

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.showToast

class PostActionView : RelativeLayout, View.OnClickListener, PostLayoutView.OnImageDoubleTapListener {

    private var post: Post? = null
    private var listener: PostListener? = null
    /**
     * Created lazily by the first findCachedView call and never cleared, so views found once are
     * reused for the life of this layout.
     */
    private var viewCache: HashMap<Int, View>? = null
    private var currentUserId: String = ""
    private val clickGuard = DelayedTaskScheduler()


    constructor(context: Context) : super(context) {
        setupViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupViews(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setupViews(context)
    }

    @SuppressLint("NewApi")
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        setupViews(context)
    }

    /**
     * Called from every constructor; inflates the layout into this view and registers this as the
     * click listener for like, comment and share, skipping any that the nullable casts leave null.
     */
    private fun setupViews(context: Context) {
        LayoutInflater.from(context).inflate(
            R.layout.layout_post_action, this
        )

        val like = findCachedView(R.id.like) as LinearLayout?
        like?.setOnClickListener(this)

        val comment = findCachedView(R.id.comment) as ImageView?
        comment?.setOnClickListener(this)

        val share = findCachedView(R.id.share) as ImageView?
        share?.setOnClickListener(this)
    }

    // The divider is only shown when the post has at least one like, share or comment
    private fun updateDividerVisibility() {
        if ((post?.likersCount ?: 0) <= 0 && (post?.sharesCount
                ?: 0) <= 0 && (post?.commentsCount ?: 0) <= 0
        ) {
            // Zero or negative counts both count as none, so 0 likes, 0 shares and 2 comments
            // still show the divider.
            findCachedView(R.id.dividerActions)!!.hide()
        } else {
            findCachedView(R.id.dividerActions)!!.show()
        }
    }

    private fun updateLikeCheckbox() {
        (findCachedView(R.id.likeCB) as CheckBox).isChecked = post?.isLiked ?: false
    }

    private fun toggleLike() {
        post?.let {
            it.isLiked = !it.isLiked
            // The count follows the flag: an unliked post with 4 likers becomes liked with 5, and
            // liking it again gives 4.
            it.likersCount = if (it.isLiked) it.likersCount + 1 else it.likersCount - 1
            updateLikeCheckbox()
            if (it.isLiked)
                playLikeAnimation()

            // The listener receives the post after its flag and count are already updated.
            listener?.onPostLiked(it)
        }
    }

    private fun playLikeAnimation() {
        AnimationUtils.loadAnimation(context, R.anim.anim_scale_center).also {
            (findCachedView(R.id.like) as LinearLayout).startAnimation(
                it
            )
        }
    }

    // Looks a child view up once and caches it by id
    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View>().also { viewCache = it }
        return cache[id] ?: findViewById<View>(id).also { cache[id] = it }
    }

    override fun onSingleTap() {
        listener?.onRetry()
    }

    override fun onDoubleTap() {
        (findCachedView(R.id.likeCB) as CheckBox).isChecked = true
        playLikeAnimation()
        updateDividerVisibility()
    }

    override fun onDoubleTapPost(post: Post?) {
        // Stores the given object itself rather than a copy; passing null clears the bound post
        // and skips the listener.
        this.post = post
        post?.let {
            listener?.onPostLiked(it)
        }
    }

    fun bind(post: Post?, listener: PostListener?, shouldBind: Boolean, currentUserId: String) {
        // Later like toggles change the stored result of copy(), not necessarily the caller's
        // object.
        this.post = post?.copy()
        this.listener = listener
        updateLikeCheckbox()
        if (shouldBind) {
            this.post?.let {
                // The divider is refreshed only when shouldBind is true and this check passes;
                // otherwise it keeps its earlier visibility.
                if (it.isPostOnlyAvailableUpdated(currentUserId)) {
                    updateDividerVisibility()
                }
            }
        }
        // Stored after the check above, which uses the parameter directly; onClick reads this
        // stored value.
        this.currentUserId = currentUserId
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.like -> {
                if (!NetworkUtils.hasNetworkConnection(context)) {
                    // Casts the context to BaseActivity, so this branch needs the view to be
                    // hosted in one.
                    showToast(context as BaseActivity, context.getString(R.string.post_failed))
                    return
                }

                // A null post or a false check falls through to onSingleTap, which asks the
                // listener to retry.
                if (post?.isPostOnlyAvailableUpdated(currentUserId) == true)
                    toggleLike()
                else onSingleTap()
            }
            R.id.comment -> {
                post?.let { listener?.onPostBound(it, true, false) }
            }
            R.id.share -> {
                post?.let { listener?.onPostShared(it) }
            }
        }
    }

}
