/*
 * Renders a feed of posts in a RecyclerView. The posts are kept in a SortedList whose callback
 * forwards every insert, removal, move and change to the matching notify method, so add, addAll,
 * replaceAll, removeItemAt and updateItemAt update the rows by themselves. Two row layouts are
 * used, one for plain posts and one for posts that wrap a shared post, and the layout resource id
 * also serves as the view type. Binding configures the post view and the action view with
 * listeners, the screen width and the saved image page. pageByPostId keeps the last pager page per
 * post id; onPageChanged and setPageForPost fill it, and binding reads it, so a recycled row
 * reopens on the same image. Menu and shared-post clicks pass through wrappers that check
 * isClickAllowed from ClickDebounceAdapter.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v7.util.SortedList
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.PostActionView
import com.ixmevo.eyesup.customviews.PostLayoutView
import com.ixmevo.eyesup.customviews.PostListener
import com.ixmevo.eyesup.customviews.PostSharedLayoutView
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.utils.DateUtil
import java.util.Arrays

class PostFeedAdapter(private val context: Context, private val iPostActions: PostListener, private val postClickListener: PostLayoutView.OnMenuClickListener?,
                      private val profileUserId: String?, private val sharedPostId: String?,
                      private val sharedPostClickListener: PostLayoutView.OnSharedPostClickListener,
                      private val feedType: Int, private val fromContactActivity:Boolean) : ClickDebounceAdapter<RecyclerView.ViewHolder>(),
                        PostLayoutView.OnViewPagerPageChangeListener{

    private var postList: SortedList<Post>
    /**
     * Maps a post's _id to its current image page index.
     */
    private var pageByPostId = HashMap<String, Int>()
    private val screenWidth: Int
    private var collapsedWidth: Int
    private var sharedPostClickHandler: PostLayoutView.OnSharedPostClickListener
    private var postClickHandler: PostLayoutView.OnMenuClickListener

    init {

        val displayMetrics = context.resources.displayMetrics
        screenWidth = displayMetrics.widthPixels

        // Screen width minus the horizontal margin and the image offset; for example, 1080 px
        // minus 32 minus 48 gives 1000 px.
        collapsedWidth = displayMetrics.widthPixels -
                context.resources.getDimensionPixelSize(R.dimen.global_margin_horizontal) -
                context.resources.getDimensionPixelSize(R.dimen.global_image_offset)

        // Drops the click while isClickAllowed is false; otherwise forwards it to the listener
        // given to the constructor.
        sharedPostClickHandler = object : PostLayoutView.OnSharedPostClickListener {
            override fun onSharedPostClicked(post: Post?) {
                if (isClickAllowed) {
                    sharedPostClickListener.onSharedPostClicked(post)
                }
            }
        }

        // postClickListener may be null, so the call is null-safe; the wrapper is only attached to
        // rows when a listener exists.
        postClickHandler = object : PostLayoutView.OnMenuClickListener {
            override fun onMenuClicked(item: Post) {
                if (isClickAllowed) {
                    postClickListener?.onMenuClicked(item)
                }
            }
        }

        postList = SortedList(Post::class.java, object : SortedList.Callback<Post>() {
            override fun onInserted(position: Int, count: Int) {
                notifyItemRangeInserted(position, count)
            }

            override fun onRemoved(position: Int, count: Int) {
                notifyItemRangeRemoved(position, count)
            }

            override fun onMoved(fromPosition: Int, toPosition: Int) {
                notifyItemMoved(fromPosition, toPosition)
            }

            override fun onChanged(position: Int, count: Int) {
                notifyItemRangeChanged(position, count)
            }

            // Newest posts first, except for feed types 1 and 5, which are not sorted
            override fun compare(oldItem: Post, newItem: Post): Int {
                // oldItem and newItem are read in reverse order so that the newer post sorts
                // first. For example, if oldItem was created at 1000 ms and newItem at 2000 ms,
                // timeA is 2000, timeB is 1000 and the result is 1, which places oldItem after
                // newItem.
                if (feedType != 1 && feedType != 5) {
                    val timeA = DateUtil.toMillis(newItem.createdAt)
                    val timeB = DateUtil.toMillis(oldItem.createdAt)
                    return if (timeA > timeB) {
                        1
                    } else if (timeA == timeB) {
                        0
                    } else {
                        -1
                    }
                } else {
                    return 0
                }
            }

            // SortedList calls this for two items with the same _id to decide whether the row
            // needs onChanged. Tagged users are compared through their string form, so the same
            // users in a different order count as a change.
            override fun areContentsTheSame(oldItem: Post, newItem: Post): Boolean {
                val oldOwner =  oldItem.owner;
                val newOwner =  newItem.owner;
                val oldTaggedUsers = Arrays.toString(oldItem.taggedUsers.toTypedArray())
                val newTaggedUsers = Arrays.toString(newItem.taggedUsers.toTypedArray())

                return oldItem._id == newItem._id
                        && oldItem.updatedAt == newItem.updatedAt
                        && oldOwner?.profilePhotoUrl == newOwner?.profilePhotoUrl
                        && oldOwner?.firstName == newOwner?.firstName
                        && oldOwner?.lastName == newOwner?.lastName
                        && oldTaggedUsers == newTaggedUsers
                        && oldItem.isLiked == newItem.isLiked
                        && oldItem.likersCount == newItem.likersCount
                        && oldItem.sharesCount == newItem.sharesCount
                        && oldItem.commentsCount == newItem.commentsCount
                        && oldItem.notificationsMuted === newItem.notificationsMuted
            }

            // Post identity is its _id alone.
            override fun areItemsTheSame(item1: Post, item2: Post): Boolean {
                return item1._id == item2._id
            }
        })
    }

    /**
     * Once shouldLoadFullPhoto is true on either the stored post or the incoming one, it stays
     * true. If only the stored post has it, the incoming post copies it. If only the incoming post
     * has it, the stored object is flagged and kept in place of the incoming one. isCollapsed
     * always carries over from the stored post. A post that is not found is added only when
     * addIfMissing is true.
     */
    fun updatePost(item: Post, addIfMissing: Boolean = false) {
        val position = postList.indexOf(item)
        if (position > -1) {
            val existingPost = postList.get(position)
            var updatedItem = item
            if (existingPost.shouldLoadFullPhoto == true) {
                item.shouldLoadFullPhoto = true
            } else if (item.shouldLoadFullPhoto == true) {
                existingPost.shouldLoadFullPhoto = true
                updatedItem = existingPost
            }
            updatedItem.isCollapsed = existingPost.isCollapsed
            postList.updateItemAt(position, updatedItem)
            // Rebinds the row even when areContentsTheSame reported no change, so the flags set
            // above take effect.
            notifyItemChanged(position)
        } else if (addIfMissing) {
            postList.add(item)
        }
    }

    override fun getItemCount(): Int {
        return postList.size()
    }

    override fun getItemViewType(position: Int): Int {
        val post = postList.get(position)
        // A post whose sharedPost has a non-empty _id gets the shared layout; any other post gets
        // the plain layout.
        return if (post?.sharedPost != null && !TextUtils.isEmpty(post.sharedPost?._id)) {
            R.layout.row_post_feed_shared
        } else {
            R.layout.row_post_feed
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        // Any view type other than the plain layout gets the shared holder.
        return if (viewType == R.layout.row_post_feed) {
            PostViewHolder(view)
        } else {
            SharedPostViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both branches configure their views the same way. The shared branch also hides the share
        // filter, sets sharedCollapsed and does not call refreshCaption.
        if (holder is PostViewHolder) {
            val post = postList.get(position)
            holder.itemView.tag = post
            holder.postLayoutView.fromContactActivity = fromContactActivity
            holder.postLayoutView.screenWidth = screenWidth
            // The cast requires the action view to implement OnImageDoubleTapListener, so that it
            // receives the layout's image double-tap callbacks.
            holder.postLayoutView.onImageDoubleTapListener = holder.postActionView as PostLayoutView.OnImageDoubleTapListener
            holder.postLayoutView.showCounterMedia()
            // Restores the remembered image page, or 0 if the post has none.
            holder.postLayoutView.defaultImagePage = if (pageByPostId.containsKey(post._id)) pageByPostId.get(post._id) ?: 0 else 0
            // Feed rows are always bound collapsed and cannot be expanded.
            holder.postLayoutView.isCollapsed = true
            holder.postLayoutView.canExpand = false
            holder.postLayoutView.bindPost(post, true)
            holder.postLayoutView.sharedPostClickListener = sharedPostClickHandler
            holder.postLayoutView.profileUserId = profileUserId
            holder.postLayoutView.iPostActions = iPostActions
            holder.postLayoutView.feedType = feedType
            if (postClickListener != null) {
                holder.postLayoutView.bindMenuClickListener(postClickHandler, sharedPostId)
            }
            // An empty string is passed when no sharedPostId was supplied.
            holder.postActionView.bind(post, iPostActions, true, if (sharedPostId != null) sharedPostId else "")
            holder.postLayoutView.setPositionIndex(position)
            // With the adapter registered as the listener, page swipes are recorded through
            // onPageChanged.
            holder.postLayoutView.onViewPagerPageChangeListener = this
            holder.postLayoutView.refreshCaption()
        } else if (holder is SharedPostViewHolder) {
            val post = postList.get(position)
            holder.itemView.tag = post
            holder.postSharedLayoutView.fromContactActivity = fromContactActivity
            holder.postSharedLayoutView.hidePostShareFilter()
            holder.postSharedLayoutView.screenWidth = screenWidth
            holder.postSharedLayoutView.onImageDoubleTapListener = holder.postSharedActionView as PostLayoutView.OnImageDoubleTapListener
            holder.postSharedLayoutView.showCounterMedia()
            holder.postSharedLayoutView.defaultImagePage = if (pageByPostId.containsKey(post._id)) pageByPostId.get(post._id) ?: 0 else 0
            holder.postSharedLayoutView.isCollapsed = true
            holder.postSharedLayoutView.sharedCollapsed = true
            holder.postSharedLayoutView.canExpand = false
            holder.postSharedLayoutView.bindPost(post, true)
            holder.postSharedLayoutView.sharedPostClickListener = sharedPostClickHandler
            holder.postSharedLayoutView.profileUserId = profileUserId
            holder.postSharedLayoutView.iPostActions = iPostActions
            holder.postSharedLayoutView.feedType = feedType
            if (postClickListener != null) {
                holder.postSharedLayoutView.bindMenuClickListener(postClickHandler, sharedPostId)
            }
            holder.postSharedActionView.bind(post, iPostActions, true, if (sharedPostId != null) sharedPostId else "")
            holder.postSharedLayoutView.setPositionIndex(position)
            holder.postSharedLayoutView.onViewPagerPageChangeListener = this
        }
    }

    /**
     * removeItemAt reaches notifyItemRangeRemoved through the SortedList callback; a post that is
     * not in the list is ignored.
     */
    fun removePost(item: Post) {
        val position = postList.indexOf(item)
        if (position > -1) {
            postList.removeItemAt(position)
        }
    }

    /**
     * Stores the page only when it differs from the saved one, but always rebinds the row so
     * defaultImagePage is applied again. A post that is not in the list is ignored, and its page
     * is not stored.
     */
    fun setPageForPost(postId: Post, page: Int) {
        val position = postList.indexOf(postId)
        if (position > -1) {
            if (pageByPostId.get(postId._id) != page) {
                pageByPostId.put(postId._id, page)
            }
            notifyItemChanged(position)
        }
    }

    /**
     * Records the page without a notify, because the swiped view already shows that page.
     */
    override fun onPageChanged(postId: String, page: Int) {
        pageByPostId.put(postId, page)
    }

    /**
     * replaceAll reports its differences through the callback, and notifyDataSetChanged then
     * rebinds every row.
     */
    fun setPosts(posts: List<Post>) {
        postList.replaceAll(posts)
        notifyDataSetChanged()
    }

    /**
     * The item id is the post's createdAt in milliseconds. A position outside the list gets the
     * current time instead, and two posts created in the same millisecond share an id.
     */
    override fun getItemId(position: Int): Long {
        val list = postList.size()
        if (list > 0 && position > -1 && position < list) {
            val post = postList.get(position)
            return DateUtil.toMillis(post.createdAt)
        }
        return System.currentTimeMillis()
    }

    fun appendPosts(posts: List<Post>) {
        // The new posts are merged into sorted order, and the callback reports the inserted
        // ranges.
        postList.addAll(posts)
    }

    class PostViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val postLayoutView: PostLayoutView
        val postActionView: PostActionView

        init {
            postLayoutView = itemView.findViewById(R.id.postLayoutView)
            postActionView = itemView.findViewById(R.id.postActionView)
        }
    }

    class SharedPostViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val postSharedLayoutView: PostSharedLayoutView
        val postSharedActionView: PostActionView

        init {
            postSharedLayoutView = itemView.findViewById(R.id.postSharedLayoutView)
            postSharedActionView = itemView.findViewById(R.id.postSharedActionView)
        }
    }


}
