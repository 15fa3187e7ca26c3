/*
 * Binds a grid RecyclerView in which each adapter item is a row of up to three DiscoverFeed
 * entries, one per card slot of a PostGridViewHolder. onBindViewHolder first shows all three
 * cards. bindFeedRow then fills one slot per entry, and on the last row it hides or blanks the
 * slots that have no entry. The rows live in posts: setPosts replaces it, appendPosts extends it,
 * and both then call notifyDataSetChanged. Tapping a card reads the DiscoverFeed stored in its tag
 * and opens comments for its _id.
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
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.PostGridAdapter.PostGridViewHolder
import com.ixmevo.eyesup.customviews.PreviewImageView
import com.ixmevo.eyesup.models.data.DiscoverFeed
import com.ixmevo.eyesup.utils.format.NumberUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.loadCropped
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.openComments
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show

class DiscoverFeedAdapter(context: Context, glideRequestManager: RequestManager)
    : PostGridAdapter(context, glideRequestManager, false) {
    /**
     * Each element is one grid row, and its index is the adapter position, so getItemCount counts
     * rows rather than entries.
     */
    private var posts = ArrayList<List<DiscoverFeed>>()
    private val clickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // Taps are ignored while the inherited isClickAllowed is false, and the cast relies on
            // bindFeedRow having put a DiscoverFeed in the card's tag.
            if (!isClickAllowed) return
            val _id = (view.tag as DiscoverFeed)._id
            openComments(context, _id, true, true)
        }
    }

    /**
     * The counter i picks the slot: 0 is the first card, 1 the second, and 2 or above the third,
     * so a row list is expected to hold at most three entries.
     */
    private fun bindFeedRow(holder: PostGridViewHolder,
                            list: List<DiscoverFeed>, position: Int) {
        var i = 0
        for (feed in list) {
            var videoIcon: ImageView
            var multiplePhotosIcon: ImageView
            var postImage: PreviewImageView
            var likeIconContainer: LinearLayout
            var likeIcon: ImageView
            var totalLikes: TextView
            // This local copy shadows the inherited size, so enlarging one slot to
            // bigGridImageSize leaves the other slots at the normal size.
            var gridImageSize = gridImageSize
            when (i) {
                0 -> {
                    videoIcon = holder.firstVideoIcon
                    multiplePhotosIcon = holder.firstMultiplePhotosIcon
                    postImage = holder.firstPostImage
                    likeIconContainer = holder.firstLikeContainer
                    likeIcon = holder.firstLikeIcon
                    totalLikes = holder.firstTotalLikes
                    holder.firstCardView!!.tag = feed
                    holder.firstCardView!!.setOnClickListener(clickListener)
                    // spanType 0 enlarges the first card and spanType 1 the second (see slot 1);
                    // any other spanType loads every slot at gridImageSize.
                    if (holder.spanType == 0) {
                        gridImageSize = bigGridImageSize
                    }
                    // Only the last row can be short, and its layout is settled while slot 0 is
                    // bound; e.g. with 10 rows, row 9 holding 2 entries keeps the second card
                    // (already shown by onBindViewHolder) and makes the third invisible.
                    if (position == posts.size - 1 && list.size == 2) {
                        holder.thirdCardView!!.makeInvisible()
                    } else if (position == posts.size - 1 && list.size == 1) {
                        // A one-entry last row hides both remaining cards, except under spanType
                        // 2, where they are only made invisible.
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
                    holder.secondCardView!!.tag = feed
                    holder.secondCardView!!.setOnClickListener(clickListener)
                }
                else -> {
                    videoIcon = holder.thirdVideoIcon
                    multiplePhotosIcon = holder.thirdMultiplePhotosIcon
                    postImage = holder.thirdPostImage
                    likeIconContainer = holder.thirdLikeContainer
                    likeIcon = holder.thirdLikeIcon
                    totalLikes = holder.thirdTotalLikes
                    holder.thirdCardView!!.tag = feed
                    holder.thirdCardView!!.setOnClickListener(clickListener)
                }
            }
            var imageUrls: ArrayList<String>
            var videoUrl: String?
            if (feed.sharedPost != null && !TextUtils.isEmpty(feed.sharedPost!!.id)) {
                imageUrls = feed.sharedPost!!.unmanagedImageUrls
                videoUrl = feed.sharedPost!!.videoThumbnailUrl

            } else {
                imageUrls = feed.unmanagedImageUrls
                videoUrl = feed.videoThumbnailUrl

            }
            var isVideo = false
            var imageUrl: String? = null
            // The first image wins, and the video thumbnail is used only when there are no images;
            // with neither, loadCropped receives null.
            if (imageUrls.isNotEmpty()) {
                imageUrl = imageUrls[0]
            } else if (!TextUtils.isEmpty(videoUrl)) {
                // Videos show their thumbnail as the grid image
                imageUrl = videoUrl
                isVideo = true

            }
            // The icon and count are set only for a positive count; at zero the container is
            // hidden and the recycled icon and text are left unchanged.
            var likeIconId: Int? = null
            var likes: String? = null
            if (feed.likersCount > 0) {
                likeIconId = if (feed.isLiked) R.drawable.grid_like_red else R.drawable.grid_like_white
                likes = feed.likersCount.toString()
            }
            videoIcon.setVisibleIf(isVideo)
            multiplePhotosIcon.setVisibleIf(imageUrls.size > 1)
            postImage.loadCropped(glideRequests, imageUrl, gridImageSize, gridImageSize)
            likeIconContainer.setVisibleIf(feed.likersCount > 0)
            if (likeIconId != null) likeIcon.setImageResource(likeIconId)
            // likes serves only as a non-null marker; the shown text comes from
            // NumberUtils.formatCount.
            if (likes != null) totalLikes.text = NumberUtils.formatCount(feed.likersCount)
            i++
        }
    }

    override fun getItemCount(): Int {
        return posts.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        try {
            val holder = viewHolder as PostGridViewHolder
            // Showing all three cards undoes hiding left by an earlier binding of this recycled
            // holder.
            holder.firstCardView!!.show()
            holder.secondCardView!!.show()
            holder.thirdCardView!!.show()
            val list = posts[i]
            bindFeedRow(holder, list, i)
        } catch (e: Exception) {
            // Any failure, including a holder of another type, is logged to Crashlytics and
            // swallowed, and the row stays as far as it got bound.
            Crashlytics.logException(e)
        }

    }

    fun setPosts(posts: ArrayList<List<DiscoverFeed>>) {
        // The caller's list object itself is kept, so later appendPosts calls change that same
        // list.
        this.posts = posts
        notifyDataSetChanged()
    }

    fun appendPosts(posts: ArrayList<List<DiscoverFeed>>, hasOldPosts: Boolean) {
        // With hasOldPosts true the current last row is dropped first, e.g. 4 rows plus 3 new
        // gives 6; with no rows, removeAt(-1) throws IndexOutOfBoundsException.
        if (hasOldPosts)
            this.posts.removeAt(this.posts.size - 1)
        this.posts.addAll(posts)
        notifyDataSetChanged()
    }
}
