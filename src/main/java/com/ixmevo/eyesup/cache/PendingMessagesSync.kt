/*
 * Works in two stages: the cache scan and sort run in the calling async context, then the cleanup,
 * cache rewrite and callback run in uiThread, which reads the cache again at that point.
 */
package com.ixmevo.eyesup.cache

import android.text.TextUtils
import android.webkit.URLUtil
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.models.data.Message
import java.io.File
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/*
* Collects the undelivered messages of a conversation sorted by creation time, writes them back into the
* cache without duplicates (dropping failed ones whose local attachment file is gone) and passes the
* collected messages to the callback
* */
class PendingMessagesSync(private val participantId: String?, private val conversationId: String,
    private val callback: Callbacks.ListChangeListener<Message>) {

    @Suppress("UNCHECKED_CAST")
    operator fun invoke(receiver: AnkoAsyncContext<ModelCache>) {
        val messages = DataCache.getItems(Message::class.java).filter {
            // With a participant id, a message matches by conversation or by participant; either
            // way, statuses 0 and 1 are excluded.
            if(participantId == null){ (it as Message).conversationId == conversationId &&
                    it.deliveryStatus != 0 &&
                    it.deliveryStatus != 1
            }else{
                ((it as Message).conversationId == conversationId || it.participantId == participantId) &&
                        it.deliveryStatus!= 0 &&
                        it.deliveryStatus != 1
            }
        }.sortedWith(MessageCreatedAtComparator())


        receiver.uiThread {
            val newMessageList = mutableListOf<Message>()

            for(pendingMessage in messages as List<Message>){
                if(pendingMessage.deliveryStatus == 2 ||
                        pendingMessage.deliveryStatus == -1){
                    // Statuses 2 and -1 keep a message only if it has no attachment, has a network
                    // URL, or has a local path that still exists; for example, a status 2 message
                    // pointing at a deleted file is dropped.
                    if(TextUtils.isEmpty(pendingMessage.attachmentUrl) ||
                            URLUtil.isHttpUrl(pendingMessage.attachmentUrl) ||
                            URLUtil.isHttpsUrl(pendingMessage.attachmentUrl) ||
                            URLUtil.isNetworkUrl(pendingMessage.attachmentUrl) ||
                            File(pendingMessage.attachmentUrl).exists())newMessageList.add(pendingMessage)
                }else {
                    newMessageList.add(pendingMessage)
                }
            }


            val allMessages = mutableListOf<Message>()
            val droppedIds = (messages as List<Message>).filter { it !in newMessageList }.map { it.localId }
            // The cache is read again here, so messages saved after the scan survive; only the
            // dropped localIds are removed.
            allMessages.addAll((DataCache.getItems(Message::class.java) as List<Message>).filter { it.localId !in droppedIds })
            allMessages.addAll(newMessageList)

            // distinctBy keeps first occurrences, so a kept message's cached copy wins over its
            // duplicate from newMessageList.
            val filteredList = allMessages.distinctBy { it.localId } as MutableList<Message>
            DataCache.putItems(Message::class.java, filteredList)

            // The callback gets every collected message, including those just dropped from the
            // cache.
            callback.onItemsAdded(messages)
        }
    }

}
