/*
 * Lists selected users by full name and edits that selection through toggleSelection, which adds,
 * removes or replaces users within selectionLimit. Each row stores its User as the view tag and
 * forwards debounced taps to one shared OnClickListener. The first holder whose inflated layout
 * measures a positive height reports it through OnHeightMeasuredListener.
 */
package com.ixmevo.eyesup.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.models.data.User;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class TaggedContactsAdapter extends ClickDebounceAdapter {
    /**
     * Shared by all rows; the tapped view's tag holds that row's User.
     */
    private View.OnClickListener clickListener;

    private OnHeightMeasuredListener heightListener;

    public final void setHeightListener(OnHeightMeasuredListener heightListener) {
        this.heightListener = heightListener;
    }

    /**
     * A value of 1 replaces the selection, 0 means no limit, and any other value caps the list
     * size.
     */
    private int selectionLimit;
    public final static class ContactViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;

        public ContactViewHolder(View view) {
            super(view);
            TextView nameView = (TextView) view.findViewById(R.id.postNameText);
            if (nameView == null) {
                Intrinsics.throwNpe();
            }
            this.nameText = nameView;
        }

        public final TextView getNameText() {
            return this.nameText;
        }
    }

    public void bindContact(ContactViewHolder holder, int position) {
        User user = this.users.get(position);
        holder.getNameText().setText((CharSequence)(user.getFirstName() + " " + user.getLastName()));
        View itemView = holder.itemView;
        if (itemView != null){
            itemView.setTag(user);
        }
        holder.itemView.setOnClickListener((View.OnClickListener)(new View.OnClickListener()
        {
            @Override
            public final void onClick(View it)
            {
                // lastClickTime is per adapter, so one allowed tap blocks taps on every row for a
                // second.
                if (TaggedContactsAdapter.this.isClickAllowed())
                {
                    TaggedContactsAdapter.this.clickListener.onClick(it);
                }
            }
        }));
    }

    private ArrayList<User> users;
    public final void toggleSelection(User user)
    {
        // With a limit of 1, toggling the already selected user keeps it selected, since the list
        // is cleared and refilled.
        if (this.selectionLimit == 1)
        {
            users.clear();
            users.add(user);
        }
        else
        {
            // contains and remove rely on User.equals.
            if (!this.users.contains(user))
            {
                // A limit of 0 means no limit
                if (this.selectionLimit != 0 && this.users.size() >= this.selectionLimit)
                {return;}

                // With limit 3 and three users, a new user was dropped above; otherwise it is
                // appended here.
                this.users.add(user);
                // The user was absent before, so indexOf gives the last index, size() - 1.
                notifyItemInserted(this.users.indexOf(user));
                return;
            }

            this.users.remove(user);
        }

        // Removals and single-item replacement refresh the whole list.
        notifyDataSetChanged();
    }

    public final void setUsers(ArrayList<User> users) {
        if (users == null) {
            Intrinsics.throwNpe();
        }
        // The caller's list is kept by reference and later changed by toggleSelection.
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.users.size();
    }

    public ContactViewHolder createContactHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tagged_contact, parent, false);
        // measure(0, 0) uses UNSPECIFIED for both sides, so the height is the layout's natural
        // height before it is attached.
        view.measure(0, 0);
        int height = view.getMeasuredHeight();
        // Reports the item height once, then drops the listener
        if (( height > 0) && heightListener != null) {
            // A zero height skips this block and keeps the listener, so the next created holder
            // tries again.
            heightListener.onHeightMeasured(height);
            heightListener = (OnHeightMeasuredListener) null;
        }

        return new ContactViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return (RecyclerView.ViewHolder)this.createContactHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        this.bindContact((ContactViewHolder)viewHolder, i);
    }

    public TaggedContactsAdapter(View.OnClickListener listener, int selectionLimit) {
        this.clickListener = listener;
        this.selectionLimit = selectionLimit;
        this.users = new ArrayList<>();
    }


}
