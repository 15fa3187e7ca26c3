/*
 * Any collapse change, true or false, opens the post's comments with the keyboard, and passes an
 * empty id when no post is bound.
 */
package com.ixmevo.eyesup.customviews

import com.ixmevo.eyesup.customviews.social.EyesUpSocialTextView
import com.ixmevo.eyesup.utils.format.openCommentsWithKeyboard

class SocialTextCallback(private val postLayoutView: PostLayoutView) : EyesUpSocialTextView.OnCollapsedListener{

    override fun onCollapsed(collapsed: Boolean) {
        openCommentsWithKeyboard(postLayoutView.context, postLayoutView.postData?.get_id()
                ?: "", false, postLayoutView.postData?.owner?.firstName)
    }
}
