/*
 * Dispatches clicks on the parts of a post view by view id, to navigation helpers, to
 * PostLayoutView methods or to its listener interfaces. Every click is first gated by
 * isClickAllowed(). Afterwards, for any id, the interaction handler is told whether the post has
 * content, unless editPost is set.
 */
package com.ixmevo.eyesup.customviews

import android.view.View
import android.widget.TextView

import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.utils.format.openCommentsWithKeyboard
import com.ixmevo.eyesup.utils.format.openLikes

class PostClickListener(private val postLayoutView: PostLayoutView) : View.OnClickListener{

    override fun onClick(view: View?) {
        if (!postLayoutView.isClickAllowed()) {
            return
        }

        when (view?.id) {
            R.id.captionText -> {
                if (postLayoutView.isComment()) {
                    openCommentsWithKeyboard(postLayoutView.context, postLayoutView.postData?.get_id()
                            ?: "", false, postLayoutView.postData?.owner?.firstName)
                }
            }
            R.id.postUserImage, R.id.postNameText -> {
                // Owner taps do nothing when fromPostActivity is set or feedType is 2.
                if (!postLayoutView.fromPostActivity && postLayoutView.feedType != 2) {
                    postLayoutView.showError(postLayoutView.postData?.owner?._id)
                }
            }
            R.id.playImage -> postLayoutView.openMedia()
            R.id.addPhotoContainer -> postLayoutView.interactionHandler?.onImageAdded()
            // Menu clicks need bound post data; without it nothing is reported.
            R.id.menuContainer, R.id.menuButton -> postLayoutView.postData?.let { postLayoutView.onMenuClickListener?.onMenuClicked(it) }

            R.id.likePostText -> {
                postLayoutView.postData?.let {
                    openLikes(postLayoutView.context, it.get_id(), false, it.likersCount)
                }
            }
            R.id.sharePostText -> postLayoutView.openLikers(postLayoutView.postData?.get_id(), postLayoutView.postData?.sharesCount)
            R.id.commentPostText -> {
                postLayoutView.postData?.let {
                    postLayoutView.iPostActions?.onPostBound(it, false, false)
                }
            }
            R.id.postTaggedText, R.id.sharePostTaggedText ->  {
                // Tagged-user views must carry a User tag; in either edit mode the click requests
                // the menu instead of calling showError.
                val user = view?.tag as User
                if (postLayoutView.editable || postLayoutView.editPost) {
                    postLayoutView.interactionHandler?.onMenuRequested()
                } else {

                    val userId = user.id
                    // A user without an id, or the profile user, is skipped.
                    if (userId != null && !postLayoutView.isProfileUser(userId)) {
                        postLayoutView.showError(userId)
                    }
                }
            }
            R.id.postOthersText -> {
                if (postLayoutView.editable || postLayoutView.editPost) {
                    postLayoutView.interactionHandler?.onMenuRequested()
                } else {
                    // The tagged user ids are rebuilt from the postTaggedText view rather than
                    // from the post data.
                    val tags = postLayoutView.getUserIdFromTag(postLayoutView.findViewById<TextView>(R.id.postTaggedText))
                    postLayoutView.openSharedUsers(postLayoutView.postData?.get_id() ?: "", tags)
                }
            }
        }

        if (!postLayoutView.editPost) {
            postLayoutView.interactionHandler?.onCaptionStateChanged(postLayoutView.hasContent())
        }
    }
}
