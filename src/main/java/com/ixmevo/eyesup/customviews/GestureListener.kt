/*
 * Turns taps on a post's media into actions: a double tap plays a like animation and likes the
 * post locally, and a confirmed single tap opens the tapped photos or video. Single taps read
 * currentPostImages, which ImageTouchListener sets just before forwarding each touch.
 */
package com.ixmevo.eyesup.customviews

import android.os.Handler
import android.text.TextUtils
import android.view.GestureDetector
import android.view.MotionEvent

import com.airbnb.lottie.LottieAnimationView
import com.google.gson.Gson
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.utils.format.hideKeyboard
import com.ixmevo.eyesup.utils.format.openPhotoPost
import com.ixmevo.eyesup.utils.format.showToast

class GestureListener(val postLayoutView: PostLayoutView) : GestureDetector.SimpleOnGestureListener(){

    override fun onDoubleTap(event: MotionEvent): Boolean {
        // Offline, a toast is shown and nothing is liked; the context must be a BaseActivity for
        // this cast.
        if (!NetworkUtils.hasNetworkConnection(postLayoutView.context)) {
            showToast(postLayoutView.context as BaseActivity, postLayoutView.context.getString(R.string.post_failed))

            return super.onDoubleTap(event);
        }

        // Likes apply only outside both edit modes and when isPostOnlyAvailableUpdated holds for
        // the current user id, with an empty id if unset; other double taps fall through to
        // onSingleTap.
        if (!postLayoutView.editable && !postLayoutView.editPost && postLayoutView.postData?.isPostOnlyAvailableUpdated(postLayoutView.currentUserId ?: "") == true) {
            val post = postLayoutView.postData
            if (post == null)
                return super.onDoubleTap(event)

            postLayoutView.findViewById<LottieAnimationView>(R.id.likeAnimationView).playAnimation()
            postLayoutView.onImageDoubleTapListener?.onDoubleTap()
            // A post that is already liked still animates, but its count is not raised again; the
            // listener gets the post 400 ms later.
            if (!post.isLiked && !postLayoutView.isLikedByCurrentUser()) {
                post.likersCount = post.likersCount + 1
                postLayoutView.bindLikes()
                post.isLiked = true
                Handler().postDelayed(DoubleTapRunnable(post, this), 400)
            }
            return true
        }
        postLayoutView.onImageDoubleTapListener?.onSingleTap()
        return super.onDoubleTap(event)
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {

        postLayoutView.hideKeyboard(postLayoutView.context)

        val images = postLayoutView.currentPostImages
        if (images != null) {
            if (images.videoPath.isNullOrEmpty()) {

                var mediaString = Gson().toJson(images)
                // Shared posts open under the shared post's id and also pass the outer id; other
                // posts use their own id for both.
                val postId = if (!TextUtils.isEmpty(postLayoutView.postData?.sharedPost?.get_id())) postLayoutView.postData?.sharedPost?.get_id() ?: "" else postLayoutView.postData?.get_id() ?: ""

                openPhotoPost(postLayoutView.context, mediaString, postId, postLayoutView.privacyFilter, postLayoutView.postData?.get_id() ?: "", postLayoutView.fromCommentActivity)
            } else {

                val url = images.videoPath
                postLayoutView.openVideo(url ?: "", postLayoutView.postData?.get_id() ?: "")
            }
        }
        return super.onSingleTapConfirmed(e)
    }
}
