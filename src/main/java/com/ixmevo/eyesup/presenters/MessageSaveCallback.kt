/*
 * Reacts to a saved message by queuing its upload through ChatPresenter and appending it to the
 * view, always on the main thread. Post messages gather their ids in pendingIds until the count
 * equals postLimit, then every gathered id is dispatched and removed. Other messages dispatch at
 * once, and they count as queued media when mediaPath is set and messageType is not 1. A null
 * result does nothing, and so does any error.
 */
package com.ixmevo.eyesup.presenters

import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.models.data.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MessageSaveCallback(private val presenter: ChatPresenter, private val messageType: Int, private val mediaPath: String?, private val isPostMessage: Boolean) : Callbacks.ResultCallback<Message> {

    private fun launchSave(message: Message?) {
        if (null != message) {
            if (isPostMessage) {
                presenter.pendingIds.add(message._id ?: "")
                // Only an exact match with postLimit flushes the batch; the iterator removes each
                // id as it is dispatched, so every gathered id is sent once.
                if (presenter.pendingIds.size == presenter.postLimit) {
                    val iterator = presenter.pendingIds.iterator()
                    while (iterator.hasNext()) {
                        val msgId = iterator.next()
                        presenter.dispatchUploadAction("com.ixmevo.eyesup.post_message", msgId)
                        presenter.pendingRequests = presenter.postLimit - 1
                        iterator.remove()
                    }
                }
                if (1 == presenter.pendingIds.size) {
                    presenter.getView().setSendingEnabled(true)
                } else {
                    presenter.getView().setSendingEnabled(false)
                }
            } else {
                if (null != mediaPath && messageType != 1) {
                    presenter.queuedItems++
                }
                presenter.dispatchUploadAction("com.ixmevo.eyesup.post_message", message._id ?: "")
            }
            // This runs on both paths, so sending ends up enabled whatever the check above chose.
            presenter.getView().setSendingEnabled(true)
            presenter.getView().onMessageAppended(message)
        }
    }

    override fun onResult(result: Message?) {
        GlobalScope.launch(Dispatchers.Main) {
            launchSave(result)
        }
    }

    override fun onError2(error: String?) {
        //Do nothing
    }
}
