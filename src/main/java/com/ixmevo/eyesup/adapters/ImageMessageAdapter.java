/*
 * Shows the image attachments of messages as fixed-size thumbnails loaded with Glide, and keeps
 * the list in step with single-message updates or with bulk replacement and appending.
 * RecyclerView inflates item_msg_image for every row. bindImage loads the attachment URL resized
 * to imageSize, tags the row's container with its Message and forwards taps that pass
 * isClickAllowed to the supplied listener, which can read that tag from the clicked view.
 * onViewRecycled clears the Glide request for a recycled row. Stable ids are on and are taken from
 * Message.hashCode.
 */
package com.ixmevo.eyesup.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.customviews.PreviewImageView;
import com.ixmevo.eyesup.models.data.Message;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ImageMessageAdapter extends ClickDebounceAdapter
{
    private final Context context;
    private final View.OnClickListener onClickListener;
    private final com.bumptech.glide.RequestManager glideRequestManager;
    /**
     * The pixel size is read from chat_settings_image_size once and used for both width and height
     * of every thumbnail.
     */
    private final int imageSize;
    /**
     * The constructor keeps the caller's list itself, so updateMessage and addMessages change that
     * list in place. setMessages swaps in a fresh copy.
     */
    private ArrayList<Message> messages;

    public ImageMessageAdapter(Context context, ArrayList<Message> messages, View.OnClickListener onClickListener, com.bumptech.glide.RequestManager glideRequestManager) {
        super();
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(messages, "messages");
        Intrinsics.checkParameterIsNotNull(onClickListener, "onClickListener");
        Intrinsics.checkParameterIsNotNull(glideRequestManager, "glideRequestManager");
        this.context = context;
        this.messages = messages;
        this.onClickListener = onClickListener;
        this.glideRequestManager = glideRequestManager;
        this.imageSize = this.context.getResources().getDimensionPixelSize(R.dimen.chat_settings_image_size);
        // With stable ids, RecyclerView matches rows across notifyDataSetChanged by the values
        // from getItemId.
        this.setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return this.messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder)this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindImage((ImageMessageAdapter.ImageViewHolder)holder, position);
    }

    public void clearImage(ImageMessageAdapter.ImageViewHolder holder) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        try {
            // Glide.with(context).clear cancels any pending load into this view and releases its
            // image. Any exception is only printed, so recycling carries on.
            com.bumptech.glide.Glide.with(this.context).clear((View)holder.getImageView());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void updateMessage(Message message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        // Only messages whose type is 2 change the list; a null or any other type is ignored.
        Integer type = message.getType();
        if(type != null && type.intValue() == 2) {
            int index;
            // contains and indexOf both use Message.equals. A message already present is removed
            // when deleted and replaced otherwise; a deleted message not in the list is ignored.
            if(this.messages.contains(message)) {
                 index = this.messages.indexOf(message);
                if(message.isDeleted()) {
                    this.messages.remove(index);
                    this.notifyItemRemoved(index);
                } else {
                    this.messages.set(index, message);
                    this.notifyItemChanged(index);
                }
            } else if(!message.isDeleted()) {
                // A message not already in the list and not marked deleted is put at the top,
                // position 0, and the rows below shift down by one.
                index = 0;
                this.messages.add(index, message);
                this.notifyItemInserted(index);
            }
        }
    }

    public final void setMessages(List<? extends Message> messages) {
        Intrinsics.checkParameterIsNotNull(messages, "messages");
        // The incoming list is copied, so later changes the caller makes to it do not reach the
        // adapter. Every row is then rebound.
        this.messages = new ArrayList(messages);
        this.notifyDataSetChanged();
    }

    public final View.OnClickListener getOnClickListener() {
        return this.onClickListener;
    }

    @Override
    public long getItemId(int position) {
        // The id follows Message.hashCode, so a message replaced with one that hashes differently
        // is treated as a different row.
        return (long)((Message)this.messages.get(position)).hashCode();
    }

    public final void addMessages(List<? extends Message> messages) {
        Intrinsics.checkParameterIsNotNull(messages, "messages");
        // New messages go at the end, but all rows are notified, not just the appended range.
        this.messages.addAll((Collection)messages);
        this.notifyDataSetChanged();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ImageMessageAdapter.ImageViewHolder imageHolder = (ImageMessageAdapter.ImageViewHolder)holder;
        // Clearing here stops a reused row from briefly showing the previous image or finishing a
        // stale load into it.
        this.clearImage(imageHolder);
    }

    public ImageMessageAdapter.ImageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        // viewType is ignored; every row uses item_msg_image.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_msg_image, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(view,"view");
        return new ImageMessageAdapter.ImageViewHolder(view);
    }

    public  void bindImage(ImageViewHolder holder, int i) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        Message message = (Message)this.messages.get(i);
        PreviewImageView imageView = holder.getImageView();
        Intrinsics.checkExpressionValueIsNotNull(imageView,"holder.imageView");
        // the trailing 96 and null are the default-argument mask and marker
        ViewUtilsKt.loadResizedWithCallbacks((ImageView)imageView, this.glideRequestManager, (String)message.getAttachmentUrl(),
                Integer.valueOf(this.imageSize),
                Integer.valueOf(this.imageSize),
                (new com.bumptech.glide.request.RequestOptions()).placeholder(R.color.conversation_settings_placeholder),
                null, null);
        RelativeLayout imageViewContainer = holder.getImageViewContainer();
        Intrinsics.checkExpressionValueIsNotNull(imageViewContainer,"holder.imageViewContainer");
        // The shared click listener receives this container as its view, and the tag is how it
        // finds which Message was tapped.
        imageViewContainer.setTag((Object)message);
        holder.getImageViewContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                if(isClickAllowed()) {
                    // The container is passed on unchanged, so the listener sees the Message tag
                    // set above.
                    getOnClickListener().onClick(it);
                }

            }
        });



    }
    public static final class ImageViewHolder extends RecyclerView.ViewHolder {
        private final PreviewImageView imageView;
        private final RelativeLayout imageViewContainer;

        public ImageViewHolder(View view) {
            super(view);
            Intrinsics.checkParameterIsNotNull(view, "view");
            View itemView = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
            // Unlike the item view, these two lookups are not null-checked. A missing id leaves
            // the field null, and bindImage's check on the image view then throws.
            this.imageView = (PreviewImageView)itemView.findViewById(R.id.imageView);
            itemView = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
            this.imageViewContainer = (RelativeLayout)itemView.findViewById(R.id.imageViewContainer);
        }

        public final PreviewImageView getImageView() {
            return this.imageView;
        }

        public final RelativeLayout getImageViewContainer() {
            return this.imageViewContainer;
        }
    }
}
