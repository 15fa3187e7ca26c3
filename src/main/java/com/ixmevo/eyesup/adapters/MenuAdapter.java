/*
 * Shows a fixed array of string resource ids as tappable text rows, colouring the row at
 * selectedItem with the selected colour and every other row with the default colour. A tap on a
 * row's text passes that row's position to the Function1 callback, but only when the inherited
 * isClickAllowed check permits it. Both colours are resolved once in the constructor.
 */
package com.ixmevo.eyesup.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmevo.eyesup.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Adapter for dialog menu list.
 * @property context - The context
 * @property menuItems - The list of menu items as string resource id
 * @property selectedItem - The position of the selected item
 * @property clickListener - Listener callback for item tap
 */
public final class MenuAdapter extends ClickDebounceAdapter {
    private final Context context;
    private final int[] menuItems;
    /**
     * Compared with each bound position; a value outside 0 to menuItems.length - 1 leaves every
     * row in the default colour.
     */
    private final int selectedItem;
    private final Function1<Integer, Unit> clickListener;
    private final int selectedColor;
    private final int defaultColor;

    /**
     * Class for holding data about menu item.
     * @property itemText - Menu item text to show
     */
    public static final class MenuViewHolder extends RecyclerView.ViewHolder {
        private final TextView itemText;


        public MenuViewHolder(View view) {
            super(view);
            TextView textView = (TextView)this.itemView.findViewById(R.id.itemText);
            // Fails at once if the inflated layout has no itemText view.
            if (textView == null) {
                throw new NullPointerException();
            }

            this.itemText = textView;
        }

        public final TextView getItemText() {
            return this.itemText;
        }
    }

    @Override
    public int getItemCount() {
        return this.menuItems.length;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder) this.createMenuViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindMenuItem((MenuAdapter.MenuViewHolder)holder, position);
    }

    public void bindMenuItem(final MenuAdapter.MenuViewHolder holder, final int position) {
        // Each entry is a string resource id; getText keeps any styling in the resource.
        int item = this.menuItems[position];
        holder.getItemText().setText(this.context.getText(item));
        // The listener captures the position at bind time; the item array never changes, so that
        // position stays valid.
        holder.getItemText().setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            public final void onClick(View it) {
                if (isClickAllowed()) {
                    getClickListener(MenuAdapter.this).invoke(position);
                }

            }
        }));
        TextView text;
        int color;
        // Both branches set a colour because holders are recycled, so a row that was selected must
        // be reset to the default colour.
        if (this.selectedItem == position) {
            text = holder.getItemText();
            color = this.selectedColor;
        } else {
            text = holder.getItemText();
            color = this.defaultColor;
        }

        text.setTextColor(color);
    }

    public MenuAdapter.MenuViewHolder createMenuViewHolder(ViewGroup parent, int viewType) {
        // Only one row layout exists, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_menu, parent, false);
        return new MenuAdapter.MenuViewHolder(view);
    }

    @SuppressWarnings("unchecked")
    public MenuAdapter(Context context, int[] menuItems, int selectedItem, Function1<? super Integer, Unit> clickListener) {
        super();
        this.context = context;
        this.menuItems = menuItems;
        this.selectedItem = selectedItem;
        // The unchecked cast is sound for calls, since a function accepting any supertype of
        // Integer accepts an Integer.
        this.clickListener = (Function1<Integer, Unit>) clickListener;
        this.selectedColor = ContextCompat.getColor(this.context, R.color.dialog_list_selected);
        this.defaultColor = ContextCompat.getColor(this.context, R.color.dialog_menu_default);
    }

    /**
     * Static accessor used by the anonymous tap listener; it returns the callback as a raw
     * Function1.
     */
    public static final Function1 getClickListener(MenuAdapter menuAdapter) {
        return menuAdapter.clickListener;
    }
}
