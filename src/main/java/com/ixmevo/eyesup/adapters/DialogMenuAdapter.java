/*
 * Fills a dialog menu list. Each row shows a title from a string resource or, failing those, from
 * a plain string list, plus an optional subtitle resource and a title color picked by a per-row
 * mode. getItemViewType returns a layout resource id that onCreateViewHolder inflates directly, so
 * the view type decides the row's shape: rounded header, plain or rounded bottom. A tap on a row
 * hands its bound position to the Kotlin clickListener.
 */
package com.ixmevo.eyesup.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DialogMenuAdapter extends RecyclerView.Adapter {
    /**
     * Receives the position of the tapped row.
     */
    private final Function1<Integer, Unit> clickListener;

    public final static class MenuItemViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout getItemLayout() {
            return this.itemLayout;
        }

        public final TextView getTitleView() {
            return this.titleView;
        }

        public final TextView getSubtitleView() {
            return this.subtitleView;
        }

        private final LinearLayout itemLayout;
        private final TextView titleView;
        private final TextView subtitleView;

        /**
         * Every layout returned by getItemViewType must contain itemLayout, itemText and subText.
         * If one is missing, Intrinsics.throwNpe throws a NullPointerException here.
         */
        public MenuItemViewHolder(View view) {
            super(view);

            LinearLayout layout = (LinearLayout)this.itemView.findViewById(R.id.itemLayout);
            if (layout == null) {
                Intrinsics.throwNpe();
            }

            this.itemLayout = layout;
            TextView titleFound = (TextView)this.itemView.findViewById(R.id.itemText);
            if (titleFound == null) {
                Intrinsics.throwNpe();
            }

            this.titleView = titleFound;
            TextView subtitleFound = (TextView)this.itemView.findViewById(R.id.subText);
            if (subtitleFound == null) {
                Intrinsics.throwNpe();
            }

            this.subtitleView = subtitleFound;
        }
    }

    private final Context context;
    /**
     * When non-empty, titleResIds sets the item count and wins over items. subtitleResIds and
     * colorModes are indexed by the same position and must be at least that long.
     */
    private final int[] titleResIds;
    private final int[] subtitleResIds;
    private final int[] colorModes;
    /**
     * Unboxed in getItemViewType, so a null value throws there at position 0 when the list has
     * more than one row.
     */
    private final Boolean showHeader;

    private ArrayList<String> items;
    private int colorNegative;
    private int colorDefault;
    /**
     * The three colors are resolved once in the constructor; bindMenuItem only picks among them.
     */
    private int colorGray;

    public void bindMenuItem(MenuItemViewHolder holder, final int position) {
        int stringRes;

        // With neither titleResIds nor items, the title text is left untouched.
        if (this.titleResIds != null && this.titleResIds.length != 0) {
            holder.getTitleView().setText(this.context.getText(this.titleResIds[position]));
        } else if (!this.items.isEmpty()) {
            holder.getTitleView().setText((CharSequence)this.items.get(position));
        }

        if (this.subtitleResIds != null && this.subtitleResIds.length != 0) {
            stringRes = this.subtitleResIds[position];
            holder.getSubtitleView().setText(this.context.getText(stringRes));
            // Subtitle text and visibility change only when subtitle ids are given.
            ViewUtilsKt.show((View) holder.getSubtitleView());
        }

        holder.getItemLayout().setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
            @Override
            public final void onClick(View it)
            {
                // position is the value captured at bind time, not read again on tap.
                clickListener.invoke(position);
            }
        }));

        // Color mode 1 is negative, 2 is gray, anything else the default color
        if (this.colorModes != null) {
            // For example, colorModes {0, 1, 2} gives default, negative and gray titles for rows
            // 0, 1 and 2.
            switch (this.colorModes[position]) {
                case 1:
                    stringRes = this.colorNegative;
                    break;
                case 2:
                    stringRes = this.colorGray;
                    break;
                default:
                    stringRes = this.colorDefault;
                    break;
            }
        } else {
            stringRes = this.colorDefault;
        }

        // stringRes now holds a resolved color value, not a resource id.
        holder.getTitleView().setTextColor(stringRes);
    }

    public final void setItems(ArrayList<String> stringArray) {
        this.items = stringArray;
    }

    @Override
    public int getItemCount() {
        // Three title ids give 3 rows whatever items holds; with no ids the count is items.size().
        return this.titleResIds != null && this.titleResIds.length != 0 ? titleResIds.length : this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int resLayout;
        // The last-row check comes first, so a single-row list always gets the bottom layout. With
        // three rows and showHeader false the rows are header, plain, bottom; with showHeader true
        // they are plain, plain, bottom.
        if (position == this.getItemCount() - 1) {
            resLayout = R.layout.item_bottom_sheet_rounded;
        } else {
            if (position == 0 && !showHeader) {
                resLayout = R.layout.item_header_sheet_rounded;
            } else {
                resLayout = R.layout.item_dialog_menu;
            }
        }
        return resLayout;
    }

    /**
     * i is the layout id from getItemViewType, inflated without attaching to parent.
     */
    public MenuItemViewHolder createMenuItemHolder(ViewGroup parent, int i) {
        View view = LayoutInflater.from(parent.getContext()).inflate(i, parent, false);
        return new MenuItemViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return (RecyclerView.ViewHolder)this.createMenuItemHolder(parent, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        this.bindMenuItem((MenuItemViewHolder)viewHolder, i);
    }

    public DialogMenuAdapter(
            Context context,
            int[] titleResIds,
            int[] subtitleResIds,
            int[] colorModes,
            Boolean showHeader,
            Function1<? super Integer, Unit> clickListener
    ) {
        super();
        this.context = context;
        this.titleResIds = titleResIds;
        this.subtitleResIds = subtitleResIds;
        this.colorModes = colorModes;
        this.showHeader = showHeader;
        // The unchecked cast only narrows the accepted parameter type; invoke is always called
        // with an Integer position.
        this.clickListener = (Function1<Integer, Unit>) clickListener;
        this.items = new ArrayList<>();
        this.colorNegative = ContextCompat.getColor(context, R.color.bottom_sheet_negative);
        this.colorDefault = ContextCompat.getColor(context, R.color.dialog_menu_default);
        this.colorGray = ContextCompat.getColor(context, R.color.gray_shares);
    }
}
