/*
 * Holds the views of one conversation row so that binding code can reach them through getters
 * instead of searching the row on every bind. The constructor looks up each child of the inflated
 * row by id, once, and stores it in a final field. After each lookup, Kotlin's Intrinsics check
 * throws if the view is missing, so a layout without any of these ids fails while the holder is
 * being built rather than later during binding. Because RecyclerView reuses holders, the same view
 * instances keep whatever state the previous row left on them.
 */
package com.ixmevo.eyesup.adapters;

import android.support.text.emoji.widget.EmojiAppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.customviews.AvatarView;
import com.ixmevo.eyesup.customviews.SelectableCardView;
import kotlin.jvm.internal.Intrinsics;

public final class ConversationViewHolder extends RecyclerView.ViewHolder
{
    /**
     * Each field is assigned exactly once, in the constructor. The invite container and both
     * buttons are stored as plain View, so callers can only use View methods on them even though
     * the layout holds a LinearLayout and ImageButtons.
     */
    private final SelectableCardView container;
    private final TextView titleText;
    private final TextView previewText;
    private final TextView dateText;
    private final ImageView presenceImage;
    private final AvatarView conversationImage;
    private final ImageView mutedVolumeImage;
    private final View unreadBorderView;
    private final View inviteContainer;
    private final View acceptButton;
    private final View ignoreButton;

    public ConversationViewHolder(View view)
    {
        // super must run first; RecyclerView.ViewHolder rejects a null item view itself, so the
        // Intrinsics check on the next line only adds a message naming the parameter.
        super(view);
        Intrinsics.checkParameterIsNotNull(view, "view");
        // itemView is the view passed to super. It is read again and null-checked before each
        // lookup.
        View itemView = this.itemView;
        Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
        // A missing id makes findViewById return null, which passes the cast and is then caught by
        // the check below. A view of another class under this id throws ClassCastException at the
        // cast instead.
        SelectableCardView containerView = (SelectableCardView)itemView.findViewById(R.id.container);
        Intrinsics.checkExpressionValueIsNotNull(containerView,"itemView.container");
        this.container = containerView;
        itemView = this.itemView;
        Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
        // The title is looked up as an emoji-capable text view but stored as a plain TextView,
        // which is all the getter exposes.
        EmojiAppCompatTextView emojiText = (EmojiAppCompatTextView)itemView.findViewById(R.id.titleText);
        Intrinsics.checkExpressionValueIsNotNull(emojiText,"itemView.titleText");
        this.titleText = (TextView)emojiText;
        itemView = this.itemView;
        Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
        emojiText = (EmojiAppCompatTextView)itemView.findViewById(R.id.previewText);
        Intrinsics.checkExpressionValueIsNotNull(emojiText,"itemView.previewText");
        this.previewText = (TextView)emojiText;
        itemView = this.itemView;
        Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
        // dateText is found as a plain View and only cast after the null check.
        View found = itemView.findViewById(R.id.dateText);
        Intrinsics.checkExpressionValueIsNotNull(found,"itemView.dateText");
        this.dateText = (TextView)found;
        itemView = this.itemView;
        Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
        ImageView imageView = (ImageView)itemView.findViewById(R.id.presenceImage);
        Intrinsics.checkExpressionValueIsNotNull(imageView,"itemView.presenceImage");
        this.presenceImage = imageView;
        itemView = this.itemView;
        Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
        AvatarView avatarView = (AvatarView)itemView.findViewById(R.id.conversationImage);
        Intrinsics.checkExpressionValueIsNotNull(avatarView,"itemView.conversationImage");
        this.conversationImage = avatarView;
        itemView = this.itemView;
        Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
        imageView = (ImageView)itemView.findViewById(R.id.mutedVolumeImage);
        Intrinsics.checkExpressionValueIsNotNull(imageView,"itemView.mutedVolumeImage");
        this.mutedVolumeImage = imageView;
        itemView = this.itemView;
        Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
        // The unread border is kept as a bare View, with no cast, because only View behaviour is
        // needed from it.
        found = itemView.findViewById(R.id.unreadBorderView);
        Intrinsics.checkExpressionValueIsNotNull(found,"itemView.unreadBorderView");
        this.unreadBorderView = found;
        itemView = this.itemView;
        Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
        // The layout must hold a LinearLayout under this id, or the cast throws, even though the
        // field only keeps it as a View.
        LinearLayout layout = (LinearLayout)itemView.findViewById(R.id.inviteContainer);
        Intrinsics.checkExpressionValueIsNotNull(layout,"itemView.inviteContainer");
        this.inviteContainer = (View)layout;
        itemView = this.itemView;
        Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
        // The layout ids acceptBtn and ignoreBtn differ from the field names acceptButton and
        // ignoreButton.
        ImageButton acceptBtn = (ImageButton)itemView.findViewById(R.id.acceptBtn);
        Intrinsics.checkExpressionValueIsNotNull(acceptBtn,"itemView.acceptBtn");
        this.acceptButton = (View)acceptBtn;
        itemView = this.itemView;
        Intrinsics.checkExpressionValueIsNotNull(itemView,"itemView");
        ImageButton ignoreBtn = (ImageButton)itemView.findViewById(R.id.ignoreBtn);
        Intrinsics.checkExpressionValueIsNotNull(ignoreBtn,"itemView.ignoreBtn");
        this.ignoreButton = (View)ignoreBtn;
    }

    /**
     * Each getter returns the same instance for the holder's whole life, so anything a bind sets
     * on it, such as visibility or text, stays when the holder is reused unless the next bind
     * resets it.
     */
    public final SelectableCardView getContainer() {
        return this.container;
    }

    public final AvatarView getConversationImage() {
        return this.conversationImage;
    }

    public final TextView getDateText() {
        return this.dateText;
    }

    public final View getIgnoreButton() {
        return this.ignoreButton;
    }

    public final View getInviteContainer() {
        return this.inviteContainer;
    }

    public final ImageView getMutedVolumeImage() {
        return this.mutedVolumeImage;
    }

    public final ImageView getPresenceImage() {
        return this.presenceImage;
    }

    public final View getAcceptButton() {
        return this.acceptButton;
    }

    public final TextView getPreviewText() {
        return this.previewText;
    }

    public final TextView getTitleText() {
        return this.titleText;
    }

    public final View getUnreadBorderView() {
        return this.unreadBorderView;
    }
}
