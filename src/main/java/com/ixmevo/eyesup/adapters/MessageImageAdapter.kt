/*
 * Shows the image attachments of messages in a RecyclerView, one image per row, each loaded from
 * its attachment URL through the shared Glide RequestManager while the row's progress bar is
 * shown. The adapter holds the message list and changes it in place through removeMessage,
 * updateMessage and addOrUpdateMessage. Each of these finds its entry with indexOf, so matching
 * uses Message equality, and then notifies only the affected positions. setMessages swaps the list
 * without any notification. Rows are always created and bound as ImageViewHolder.
 */
package com.ixmevo.eyesup.adapters

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.bumptech.glide.RequestManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.utils.Dismissible
import com.ixmevo.eyesup.utils.Refreshable
import com.ixmevo.eyesup.utils.format.loadWithProgress
import uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener
import java.util.ArrayList

class MessageImageAdapter(private val context: Context, private var messages: ArrayList<Message>,
                          private val glideRequestManager: RequestManager, private val onViewTapListener: OnViewTapListener,
                          private val imageListener: Refreshable?, private val imageSizer: Dismissible?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater

    init {
        this.inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Returns the removed position, or -1 when the message is not in the list; in that case
     * nothing is changed or notified.
     */
    fun removeMessage(message: Message): Int {
        val position = messages.indexOf(message)
        if (position > -1) {
            messages.removeAt(position)
            notifyItemRemoved(position)
        }
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return  createImageHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast always holds, because onCreateViewHolder only ever builds ImageViewHolder.
        bindImageHolder(holder as ImageViewHolder, position)
    }

    fun bindImageHolder(imageViewHolder: ImageViewHolder, position: Int) {
        val message = messages[position]
        val imageView = imageViewHolder.imageView
        val imageUrl = message.attachmentUrl
        // The nullable imageListener and imageSizer are passed through to loadWithProgress
        // unchanged.
        imageView.loadWithProgress(glideRequestManager, imageUrl, null, imageViewHolder.progressBar, imageListener, imageSizer)
    }

    /**
     * Only messages of type 2 are handled; any other type is ignored, and a message not already in
     * the list is never added here. When a deleted message is found, removeOnDelete chooses
     * between dropping its row and replacing the entry in place so the row is rebound.
     */
    fun updateMessage(message: Message, removeOnDelete: Boolean) {
        if (message.type != null && message.type == 2) {
            if (message.isDeleted) {
                val position = messages.indexOf(message)
                if (position > -1) {
                    if (removeOnDelete) {
                        messages.remove(message)
                        notifyItemRemoved(position)
                    } else {
                        messages[position] = message
                        notifyItemChanged(position)
                    }
                }
            } else {
                if (messages.contains(message)) {
                    val position = messages.indexOf(message)
                    messages[position] = message
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * Observers are not notified, so the caller must trigger a refresh before the RecyclerView
     * reads the new list.
     */
    fun setMessages(messages: ArrayList<Message>) {
        this.messages = messages
    }

    /**
     * An unknown message is inserted at position 0 and the method returns true. A known message
     * replaces its entry, the whole list is refreshed, and the method returns false.
     */
    fun addOrUpdateMessage(message: Message): Boolean {
        val index = messages.indexOf(message)
        val newMessage: Boolean
        if (index > -1) {
            messages[index] = message
            notifyDataSetChanged()
            newMessage = false
        } else {
            newMessage = true
            messages.add(0, message)
            notifyItemInserted(0)
        }
        return newMessage
    }

    fun createImageHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_imageview, parent, false)
        return ImageViewHolder(view)
    }

    /**
     * Returns the adapter's own list, so changes a caller makes to it bypass the adapter's
     * notifications.
     */
    fun getMessages(): ArrayList<Message> {
        return messages
    }

    fun getMessage(position: Int): Message {
        return messages[position]
    }

    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView = itemView.findViewById<ImageView>(R.id.imageView)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.progressBar)
    }

}
