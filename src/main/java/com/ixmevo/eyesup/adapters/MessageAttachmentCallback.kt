/*
 * Handles the buttons of a MobileAlertDialog. The positive button opens the message's attachment
 * through openExoPlayerPost on the click listener's adapter activity, and the negative button does
 * nothing.
 */
package com.ixmevo.eyesup.adapters

import com.ixmevo.eyesup.customviews.dialogs.MobileAlertDialog
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.utils.format.openExoPlayerPost

internal class MessageAttachmentCallback(
    private val attachmentUrl: String,
    private val clickListener: MessageClickListener,
    private val message: Message
) : MobileAlertDialog.ButtonListener {

    override fun onNegativeButtonClicked() {
        // No opp.
    }

    /**
     * The dialog input is ignored. Only the stored URL and message ids are used.
     */
    override fun onPositiveButtonClicked(input: String?) {
        openExoPlayerPost(clickListener
            .adapter
            .activity,
            attachmentUrl,
            message.conversationId,
            message._id,
            message.senderId
        )
    }
}
