/*
 * Handles taps on chat message views by reading the Message stored under R.id.msgContentImage. A
 * sent or received message, or one with status -1 or 4, opens its content according to its type: 3
 * is video, 6 is a shared post, and any other type is treated as a photo. A message with status 3
 * goes to markLatestStatus, and every other status is handed to resendMessage. Video opens
 * directly when isMobileUploadAllowed is true and otherwise behind a reconnect dialog whose
 * positive button opens it. Taps are ignored while adapter.isClickAllowed() is false.
 */
package com.ixmevo.eyesup.adapters

import android.view.View
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.utils.format.isMobileUploadAllowed
import com.ixmevo.eyesup.utils.format.openComments
import com.ixmevo.eyesup.utils.format.openExoPlayerPost
import com.ixmevo.eyesup.utils.format.openPhoto
import com.ixmevo.eyesup.utils.format.openPhotoUrl

internal class MessageClickListener(val adapter: ChatMessagesAdapter) : View.OnClickListener {

    override fun onClick(view: View) {
        if (!adapter.isClickAllowed()) {
            return
        }
        // Views without a Message tag are ignored.
        val tag = view.getTag(R.id.msgContentImage)
        if (tag is Message) {
            if (tag.isMessageSentOrReceive() || tag.deliveryStatus == -1 || tag.deliveryStatus == 4) {
                when (tag.type) {
                    // Video message
                    3 -> {
                        val thumbnail = tag.attachmentUrl
                        if (thumbnail != null) {
                            // Within this branch, only statuses 0 and 1 open the video. A message
                            // admitted through status -1 or 4 does nothing here.
                            if (tag.deliveryStatus == 0 || tag.deliveryStatus == 1) {
                                if (isMobileUploadAllowed(adapter.activity)) {
                                    openExoPlayerPost(adapter.activity,
                                        thumbnail,
                                        tag.conversationId,
                                        tag._id,
                                        tag.senderId
                                    )
                                } else {
                                    // The dialog callback repeats the same openExoPlayerPost call
                                    // once the user confirms.
                                    adapter.activity.showReconnectDialog(
                                        MessageAttachmentCallback(
                                            thumbnail, this, tag
                                        )
                                    )
                                }
                            }
                        } else {
                            // When listener is null, the error is silently dropped.
                            adapter.listener?.setLevel(R.string.error_load_video)
                        }
                    }
                    // Shared post
                    6 -> {
                        val post = tag.post
                        if (post != null) {
                            openComments(adapter.activity,
                                post._id,
                                true
                            )
                        }
                    }
                    // Any other type is opened as a photo
                    else -> {
                        if (tag.deliveryStatus == 0 || tag.deliveryStatus == 1) {
                            // Only type 2 messages are counted, so the clicked message need not be
                            // in this count. For example, three type 2 messages among ten give 3.
                            val messageImages = ArrayList<Message>()
                            adapter.messages.forEach { message ->
                                if (message.type == 2) {
                                    messageImages.add(message)
                                }
                            }
                            openPhoto(adapter.activity,
                                tag.conversationId,
                                tag.id,
                                messageImages.size
                            )
                        } else {
                            // Other statuses open the raw attachmentUrl, which may be null here.
                            openPhotoUrl(adapter.activity, tag.attachmentUrl)
                        }
                    }
                }
            } else if (tag.deliveryStatus == 3) {
                adapter.activity.markLatestStatus(tag)
            } else {
                // Nothing happens if the adapter has no listener.
                adapter.listener?.resendMessage(tag)
            }
        }
    }
}
