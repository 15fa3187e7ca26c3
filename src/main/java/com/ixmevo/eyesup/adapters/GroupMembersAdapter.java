/*
 * Feeds a RecyclerView with one list: the group's members, then, when there are pending
 * invitations, a title row followed by one row per invitation. Positions below members.size() are
 * members, members.size() itself is the title, and each larger position p is invitation p -
 * members.size() - 1. Layout resource ids serve as view types, so onCreateViewHolder inflates
 * straight from the type it is given. Every clickable view in a member or pending row carries the
 * user's id as its tag and uses one debounced listener that forwards to the listener given to the
 * constructor, so the receiver tells rows apart by tag and view. Both lists are held by reference
 * and can be replaced through setters, which send no change notification.
 */
package com.ixmevo.eyesup.adapters;

import android.content.Context;
import android.support.text.emoji.widget.EmojiAppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.customviews.AvatarView;
import com.ixmevo.eyesup.models.data.GroupInvitation;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.utils.ViewUtils;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adapter for list of group members.
 * @property members - The current group members
 * @property onClickListener - Click listener callback for tapping on a member item row
 * @property userId - The current user's id, used to hide the menu on the current user's own row
 * @property context - The context
 */
public final class GroupMembersAdapter extends ClickDebounceAdapter<RecyclerView.ViewHolder> {
    /**
     * updateMember replaces elements in place with set, so the list passed in must support set.
     */
    private List<User> members;
    private final View.OnClickListener onClickListener;
    private final String userId;
    private final Context context;
    /**
     * Must not be null, since getItemCount calls isEmpty on it; when it is empty, no title or
     * pending rows are counted.
     */
    private List<? extends GroupInvitation> pendingMembers;
    private final RequestManager glideRequestManager;
    /**
     * Pixel size read once from a dimension resource and used as both avatar width and height.
     */
    private int avatarSize;
    /**
     * The debounced wrapper set on every row container, menu image and remove button.
     */
    private View.OnClickListener itemClickListener;

    /**
     * Class for holding the views of one group member row.
     * @property avatar - The member avatar
     * @property presenceImage - The image with the status of the user online
     * @property nameText - The member name
     * @property container - The view containing the data above
     * @property idText - The username
     * @property menuImage - The button which shows the member's context menu
     * @property removeButton - The remove button for pending members
     */
    public static final class MemberViewHolder extends RecyclerView.ViewHolder {
        private final AvatarView avatar;
        private final ImageView presenceImage;
        private final TextView nameText;
        private final LinearLayout container;
        private final TextView idText;
        private final ImageView menuImage;
        private final TextView removeButton;

        /**
         * Used for both the member and pending layouts; findViewById returns null for an id
         * missing from the inflated layout, which is why the bind methods check menuImage and
         * removeButton before use.
         */
        public MemberViewHolder(View view) {
            super(view);
            this.avatar = (AvatarView) view.findViewById(R.id.chatMemberImage);
            this.presenceImage = (ImageView) view.findViewById(R.id.presenceImage);
            this.nameText = (TextView) view.findViewById(R.id.chatMemberName);
            this.container = (LinearLayout) view.findViewById(R.id.msgMemberContainer);
            this.idText = (TextView) view.findViewById(R.id.idText);
            this.menuImage = (ImageView) view.findViewById(R.id.chatMemberMenu);
            this.removeButton = (TextView) view.findViewById(R.id.removeButton);
        }

        public final AvatarView getAvatar() {
            return avatar;
        }

        public final ImageView getPresenceImage() {
            return presenceImage;
        }

        public final TextView getNameText() {
            return nameText;
        }

        public final LinearLayout getContainer() {
            return container;
        }

        public final TextView getIdText() {
            return idText;
        }

        public final ImageView getMenuImage() {
            return menuImage;
        }

        public final TextView getRemoveButton() {
            return removeButton;
        }
    }

    /**
     * Class for holding data about the list title containing the message "pending invites".
     */
    public static final class TitleViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleText;

        public TitleViewHolder(View view) {
            super(view);
            // The view with this id must be an EmojiAppCompatTextView, or the cast throws
            // ClassCastException.
            this.titleText = (EmojiAppCompatTextView) itemView.findViewById(R.id.listTitleText);
        }

        public final TextView getTitleText() {
            return titleText;
        }


    }

    /**
     * Binds item data with item view to display members data (call in onBindViewHolder).
     * @param holder - The view holder for the currently visible row
     * @param position - The position of the item in the adapter
     */
    private void bindMemberRow(GroupMembersAdapter.MemberViewHolder holder, int position) {
        // The raw adapter position can index members directly, because member rows occupy
        // positions 0 to members.size() - 1.
        User user = members.get(position);
        // Name, avatar and id text are filled with the avatar sized avatarSize square; the id text
        // is then set again below, so the "@" form is what shows.
        ViewUtils.Companion.bindUser(glideRequestManager, user, holder.getNameText(),
                holder.getAvatar(), Integer.valueOf(this.avatarSize), Integer.valueOf(this.avatarSize), true, holder.getIdText(),
                null, false, false);
        // The presence image shows only when the user is both online and available.
        ViewUtilsKt.setVisibleIf((View) holder.getPresenceImage(), user.isOnline() &&
                user.isAvailable());
        TextView idText = holder.getIdText();
        // A username of "sam" gives "@sam"; a null username would append the text "null".
        StringBuilder builder = new StringBuilder();
        builder.append('@');
        builder.append(user.getUsername());
        idText.setText((CharSequence) builder.toString());
        ViewUtilsKt.show(holder.getIdText());
        // The container's tag carries the user id, so the shared click listener can tell which
        // member was tapped.
        holder.getContainer().setTag(user.get_id());
        holder.getContainer().setOnClickListener(this.itemClickListener);
        // Intrinsics.areEqual is null-safe equality; the menu is hidden on the current user's own
        // row and shown on every other row, which also resets recycled views.
        if (Intrinsics.areEqual((Object) userId, (Object) user.get_id())) {
            ImageView member = holder.getMenuImage();
            if (member != null) {
                ViewUtilsKt.hide((View) member);
            }
        } else {
            ImageView member = holder.getMenuImage();
            if (member != null) {
                ViewUtilsKt.show((View) member);
            }
        }

        // The menu is tagged with the user id even when it is hidden.
        ImageView member = holder.getMenuImage();
        if (member != null) {
            member.setTag(user.get_id());
        }

        ImageView clickableMember = holder.getMenuImage();
        if (clickableMember != null) {
            clickableMember.setOnClickListener(this.itemClickListener);
        }
    }

    /**
     * position here is already the index into pendingMembers; if the invitation has no member,
     * nothing in the row is set.
     */
    private void bindPendingRow(GroupMembersAdapter.MemberViewHolder holder, int position) {
        User user = pendingMembers.get(position).getMember();
        if (user != null) {
            ViewUtils.Companion.bindUser(glideRequestManager, user, holder.getNameText(), holder.getAvatar(), this.avatarSize, this.avatarSize , true, holder.getIdText(),
                    null, false, false);

            ViewUtilsKt.setVisibleIf((View) holder.getPresenceImage(), user.isOnline() &&
                    user.isAvailable());
            holder.getContainer().setTag(user.get_id());
            TextView idText = holder.getIdText();
            StringBuilder builder = new StringBuilder();
            builder.append("@");
            builder.append(user.getUsername());
            idText.setText((CharSequence) builder.toString());
            ViewUtilsKt.show(holder.getIdText());
            holder.getContainer().setOnClickListener(this.itemClickListener);
            // The remove button carries the invited user's id and shares the same listener, so the
            // receiver tells it apart by the tapped view.
            TextView member = holder.getRemoveButton();
            if (member != null) {
                member.setTag(user.get_id());
            }

            TextView clickableMember = holder.getRemoveButton();
            if (clickableMember != null) {
                clickableMember.setOnClickListener(this.itemClickListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        // With 3 members and 2 invitations this gives 3 + 2 + 1 = 6, counting the title row; with
        // no invitations it gives 3 and no title.
        return !pendingMembers.isEmpty()? pendingMembers.size() + members.size() + 1: members.size();
    }

    // Layout resource ids double as view types: members, then a title row, then pending members.
    @Override
    public int getItemViewType(int position) {
        // With 3 members, positions 0 to 2 get the member layout, 3 the title and 4 onward the
        // pending layout; when there are no invitations, position never reaches members.size().
        return position == members.size()? R.layout.row_list_title: position > members.size()?
                R.layout.item_msg_pending_member : R.layout.item_msg_group_member;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // viewType is a layout id, so it is inflated as is; attachToRoot is false because
        // RecyclerView attaches the view itself.
        View view = LayoutInflater.from(context).inflate(viewType, parent, false);
        // The member and pending layouts both get a MemberViewHolder; only the title layout
        // differs.
        if (viewType == R.layout.row_list_title) {
            viewHolder = new TitleViewHolder(view);
        }
        else {
            viewHolder = new GroupMembersAdapter.MemberViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MemberViewHolder) {
            // Pending rows come after the members and the title row.
            int newPos = position > members.size() ?
                    position - members.size() - 1 : position;

            // With 3 members, position 5 gives newPos 1, the second invitation.
            if (position > members.size()) {
                bindPendingRow((MemberViewHolder)holder, newPos);
            }
            else {
                bindMemberRow((MemberViewHolder)holder, position);
            }
        }
        else {
            ((TitleViewHolder)holder).getTitleText().
                    setText((CharSequence)context.getString(R.string.pending_invites));
        }
    }

    /**
     * Update a user item in the adapter and notify it has been changed so that it is re-bound.
     * @param user - The updated user
     */
    public final void updateMember(User user) {
        // Finds the first member whose id matches; if none does, nothing changes, and pending
        // invitations are not searched.
        User filtered = null;
        for (User member : members) {
            if (Intrinsics.areEqual((Object) member.get_id(), (Object) user.get_id())) {
                filtered = member;
                break;
            }
        }

        if (filtered != null) {
            // The index in members is also the adapter position, because member rows come first.
            int index = this.members.indexOf(filtered);
            members.set(index, user);
            this.notifyItemChanged(index);
        }
    }

    /**
     * Replaces the list reference only; no change notification is sent from here.
     */
    public final void setMembers(List<User> members) {
        this.members = members;
    }

    /**
     * Replaces the invitation list reference only; a null list would make getItemCount throw.
     */
    public final void setPendingMembers(List<? extends GroupInvitation> members) {
        this.pendingMembers = members;
    }

    public final List<User> getMembers() {
        return this.members;
    }

    public final View.OnClickListener getOnClickListener() {
        return this.onClickListener;
    }

    /**
     * Unchecked cast of the wildcard list; the same list object is returned, not a copy.
     */
    @SuppressWarnings("unchecked")
    public final List<GroupInvitation> getPendingMembers() {
        return (List<GroupInvitation>) this.pendingMembers;
    }

    public GroupMembersAdapter(Context context, List<User> members, View.OnClickListener onClick, String userId,
                               RequestManager glideRequestManager, List<? extends GroupInvitation> pendingMembers) {
        super();
        this.context = context;
        this.members = members;
        this.onClickListener = onClick;
        this.userId = userId;
        this.glideRequestManager = glideRequestManager;
        this.pendingMembers = pendingMembers;
        // Resolved once here, so every row uses the same avatar size.
        this.avatarSize = this.context.getResources().
                getDimensionPixelSize(R.dimen.avatar_size_standard);
        // Taps are forwarded to onClickListener only when the inherited isClickAllowed check
        // permits them.
        this.itemClickListener = (View.OnClickListener) (new View.OnClickListener() {
            public final void onClick(View it) {
                if (isClickAllowed()) {
                    onClickListener.onClick(it);
                }

            }
        });
    }
}
