/*
 * Binds a grid of Post rows with the same row-of-three card layout as the discover feed, passing
 * true as the base adapter's third argument. Each adapter item is a list of up to three posts, and
 * bindPostRow maps them onto the first, second and third cards of a PostGridViewHolder.
 * onBindViewHolder resets no cards and catches no exceptions, so slot 0 of bindPostRow sets the
 * visibility of all three cards by itself. posts is replaced by setPosts or extended by
 * appendPosts, and each change triggers a full notifyDataSetChanged.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.PostGridAdapter.PostGridViewHolder
import com.ixmevo.eyesup.customviews.PreviewImageView
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.utils.format.NumberUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.loadCropped
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.openComments
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show

class PostAdapter(context: Context, glideRequestManager: RequestManager)
    : PostGridAdapter(context, glideRequestManager, true) {
    /**
     * Each element is one grid row, indexed by adapter position.
     */
    private var posts = ArrayList<List<Post>>()
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // Taps do nothing while the inherited isClickAllowed is false; otherwise the Post
            // stored in the tag by bindPostRow supplies the _id, and comments open with the base
            // class's context.
            if (!isClickAllowed) return
            val _id = (view.tag as Post)._id
            openComments(this@PostAdapter.context, _id, true)
        }
    }

    /**
     * i selects the slot: 0 is the first card, 1 the second, and 2 or above the third, so any
     * entries past the third would rebind the third card.
     */
    private fun bindPostRow(holder: PostGridViewHolder,
                            list: List<Post>, position: Int) {
        var i = 0
        for (post in list) {
            var videoIcon: ImageView
            var multiplePhotosIcon: ImageView
            var postImage: PreviewImageView
            var likeIconContainer: LinearLayout
            var likeIcon: ImageView
            var totalLikes: TextView
            // Shadowing the inherited size keeps the enlarged size for one slot from carrying over
            // to the next.
            var gridImageSize = gridImageSize
            when (i) {
                0 -> {
                    videoIcon = holder.firstVideoIcon
                    multiplePhotosIcon = holder.firstMultiplePhotosIcon
                    postImage = holder.firstPostImage
                    likeIconContainer = holder.firstLikeContainer
                    likeIcon = holder.firstLikeIcon
                    totalLikes = holder.firstTotalLikes
                    holder.firstCardView!!.tag = post
                    holder.firstCardView!!.setOnClickListener(clickListener)
                    // spanType 0 gives the first card bigGridImageSize and spanType 1 the second;
                    // otherwise every slot uses gridImageSize.
                    if (holder.spanType == 0) {
                        gridImageSize = bigGridImageSize
                    }
                    // The second card must be shown explicitly here, because nothing else resets a
                    // recycled holder that a one-entry row hid; e.g. last row with 2 posts shows
                    // the second card and blanks the third.
                    if (position == posts.size - 1 && list.size == 2) {
                        holder.secondCardView!!.show()
                        holder.thirdCardView!!.makeInvisible()
                    } else if (position == posts.size - 1 && list.size == 1) {
                        // For a one-entry last row the other two cards are hidden, or only made
                        // invisible when spanType is 2.
                        if (holder.spanType != 2) {
                            holder.secondCardView!!.hide()
                            holder.thirdCardView!!.hide()
                        } else {
                            holder.secondCardView!!.makeInvisible()
                            holder.thirdCardView!!.makeInvisible()
                        }
                    } else {
                        holder.secondCardView!!.show()
                        holder.thirdCardView!!.show()
                    }
                }
                1 -> {
                    videoIcon = holder.secondVideoIcon
                    multiplePhotosIcon = holder.secondMultiplePhotosIcon
                    postImage = holder.secondPostImage
                    likeIconContainer = holder.secondLikeContainer
                    likeIcon = holder.secondLikeIcon
                    totalLikes = holder.secondTotalLikes
                    if (holder.spanType == 1) {
                        gridImageSize = bigGridImageSize
                    }
                    holder.secondCardView!!.tag = post
                    holder.secondCardView!!.setOnClickListener(clickListener)
                }
                else -> {
                    videoIcon = holder.thirdVideoIcon
                    multiplePhotosIcon = holder.thirdMultiplePhotosIcon
                    postImage = holder.thirdPostImage
                    likeIconContainer = holder.thirdLikeContainer
                    likeIcon = holder.thirdLikeIcon
                    totalLikes = holder.thirdTotalLikes
                    holder.thirdCardView!!.tag = post
                    holder.thirdCardView!!.setOnClickListener(clickListener)
                }
            }
            var imageUrls: ArrayList<String>
            var videoUrl: String?
            if (post.sharedPost != null && !TextUtils.isEmpty(post.sharedPost!!.id)) {
                imageUrls = post.sharedPost!!.unmanagedImageUrls
                videoUrl = post.sharedPost!!.videoThumbnailUrl
            } else {
                imageUrls = post.unmanagedImageUrls
                videoUrl = post.videoThumbnailUrl
            }
            var isVideo = false
            var imageUrl: String? = null
            // The first image is used when present; otherwise a non-empty video thumbnail is
            // loaded and flagged as video, and with neither, null goes to loadCropped.
            if (imageUrls.isNotEmpty()) {
                imageUrl = imageUrls[0]
            } else if (!TextUtils.isEmpty(videoUrl)) {
                // Videos show their thumbnail as the grid image
                imageUrl = videoUrl
                isVideo = true
            }
            var likeIconId: Int? = null
            var likes: String? = null
            // The red or white icon depends on isLiked and is set only when likersCount is
            // positive; at zero the container is hidden.
            if (post.likersCount > 0) {
                likeIconId = if (post.isLiked) R.drawable.grid_like_red else R.drawable.grid_like_white
                likes = post.likersCount.toString()
            }
            videoIcon.setVisibleIf(isVideo)
            multiplePhotosIcon.setVisibleIf(imageUrls.size > 1)
            postImage.loadCropped(glideRequests, imageUrl, gridImageSize,
                    gridImageSize)
            likeIconContainer.setVisibleIf(post.likersCount > 0)
            if (likeIconId != null) likeIcon.setImageResource(likeIconId)
            // The displayed count comes from NumberUtils.formatCount; likes only guards that a
            // count exists.
            if (likes != null) totalLikes.text = NumberUtils.formatCount(post.likersCount)
            i++
        }
    }

    override fun getItemCount(): Int {
        return posts.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        // A holder of another type throws ClassCastException here, since there is no catch.
        val holder = viewHolder as PostGridViewHolder
        val list = posts[i]
        bindPostRow(holder, list, i)
    }

    fun setPosts(posts: ArrayList<List<Post>>) {
        // The given list is kept as is and later changed by appendPosts.
        this.posts = posts
        notifyDataSetChanged()
    }

    fun appendPosts(posts: ArrayList<List<Post>>, hasOldPosts: Boolean) {
        // When hasOldPosts is true the last existing row is removed before appending, e.g. 5 rows
        // plus 2 new gives 6; on an empty list removeAt(-1) throws.
        if (hasOldPosts)
            this.posts.removeAt(this.posts.size - 1)
        this.posts.addAll(posts)
        notifyDataSetChanged()
    }
}
