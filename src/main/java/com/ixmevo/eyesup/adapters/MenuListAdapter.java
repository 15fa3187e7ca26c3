/*
 * Shows menu labels, optionally with a leading icon, as a bottom-sheet list whose first and last
 * rows use rounded header and footer layouts. The label equal to the selected string is coloured,
 * and a tap passes the row position to the callback. getItemViewType returns a layout id that
 * inflateViewHolder inflates directly, so each of the three layouts must contain itemLayout and
 * itemText. bindMenuItem sets the text, the colour, a click handler gated by isClickAllowed, and
 * an icon chosen by position from iconResIds.
 */
package com.ixmevo.eyesup.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class MenuListAdapter extends ClickDebounceAdapter
{
    private final Context context;
    private final ArrayList<String> menuItems;
    /**
     * May be null: it is not null-checked, and bindMenuItem then leaves icons alone.
     */
    private final int[] iconResIds;
    private final String selectedItem;
    private final Function1<Integer, Unit> clickListener;

    public MenuListAdapter(Context context, ArrayList<String> menuItems, int[] iconResIds, String selected, Function1<? super Integer, Unit> clickListener) {
        super();
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(menuItems, "menuItems");
        Intrinsics.checkParameterIsNotNull(selected, "selected");
        Intrinsics.checkParameterIsNotNull(clickListener, "clickListener");
        this.context = context;
        this.menuItems = menuItems;
        this.iconResIds = iconResIds;
        this.selectedItem = selected;
        // The cast drops the wildcard in the type so the callback can be stored in the field.
        this.clickListener = (Function1)clickListener;
    }

    // $FF: synthetic method
    public static final Function1 access$getClickListener$p(MenuListAdapter adapter) {
        return adapter.clickListener;
    }

    @Override
    public int getItemCount() {
        return this.menuItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The last row is checked first. With 5 items, position 4 gets the bottom layout, 0 the
        // header and 1–3 the plain menu layout; with a single item, position 0 is also the last,
        // so it gets the bottom layout, not the header.
        return position == this.getItemCount() + -1?R.layout.item_bottom_sheet_rounded:(position == 0?R.layout.item_header_sheet_rounded:R.layout.item_dialog_menu);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder)this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindMenuItem((MenuListAdapter.MenuViewHolder)holder, position);
    }

    public MenuListAdapter.MenuViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(view,"view");
        return new MenuListAdapter.MenuViewHolder(view);
    }

    public void bindMenuItem(MenuListAdapter.MenuViewHolder holder, final int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        String item = (String)this.menuItems.get(position);
        holder.getItemText().setText((CharSequence)item);
        // Every item whose text equals the selected string is coloured, so duplicate labels are
        // all highlighted.
        if(Intrinsics.areEqual(item, this.selectedItem)) {
            org.jetbrains.anko.Sdk25PropertiesKt.setTextColor((TextView)holder.getItemText(),
                    ContextCompat.getColor(this.context, R.color.bottom_sheet_selected));
        } else {

            // The default colour is put back because a reused holder may still carry the selected
            // colour.
            org.jetbrains.anko.Sdk25PropertiesKt.setTextColor((TextView)holder.getItemText(),
                    ContextCompat.getColor(this.context, R.color.dialog_menu_default));
        }
        holder.getItemLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                if(isClickAllowed()) {
                    // The callback receives the position, not the label text.
                    access$getClickListener$p(MenuListAdapter.this).invoke(position);
                }

            }
        });
        int[] icons = this.iconResIds;
        // When no icon array was given, compound drawables are never set or cleared.
        if(icons != null) {
            int[] iconIds = this.iconResIds;
            // Rows beyond the array keep no icon. With 3 icons and 5 items, rows 3 and 4 have
            // their drawables cleared, which also removes an icon left from reuse.
            if(position < iconIds.length) {
                // The relative start slot puts the icon on the left in left-to-right layouts and
                // on the right in right-to-left ones.
                holder.getItemText().setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this.context, icons[position]), (Drawable)null, (Drawable)null, (Drawable)null);

            } else {
                holder.getItemText().setCompoundDrawablesRelativeWithIntrinsicBounds((Drawable)null, (Drawable)null, (Drawable)null, (Drawable)null);
            }
        }

    }
    public static final class MenuViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout itemLayout;
        private final TextView itemText;

        public MenuViewHolder(View view) {
            super(view);
            Intrinsics.checkParameterIsNotNull(view, "view");
            // Each lookup is null-checked, so a layout missing itemLayout or itemText fails when
            // the holder is created.
            View found = this.itemView.findViewById(R.id.itemLayout);
            Intrinsics.checkExpressionValueIsNotNull(found,"itemView.findViewById(R.id.itemLayout)");
            this.itemLayout = (LinearLayout)found;
            found = this.itemView.findViewById(R.id.itemText);
            Intrinsics.checkExpressionValueIsNotNull(found,"itemView.findViewById(R.id.itemText)");
            this.itemText = (TextView)found;
            // Gravity.START | Gravity.CENTER_VERTICAL
            this.itemText.setGravity(8388627);
            // The font is applied once per holder, not on each bind.
            this.itemText.setTypeface(ResourcesCompat.getFont(view.getContext(), R.font.roboto_regular));
        }

        public final LinearLayout getItemLayout() {
            return this.itemLayout;
        }

        public final TextView getItemText() {
            return this.itemText;
        }
    }
}
