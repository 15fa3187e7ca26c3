/*
 * Lists country filters as rows, each with a name, a flag icon and a divider, colours the row
 * whose name matches the selected country, and passes the tapped country's numeric id to a
 * callback. RecyclerView asks onCreateViewHolder for a holder, which inflates the one row layout,
 * then calls onBindViewHolder, which hands off to bindCountry. bindCountry sets the colour, picks
 * the gray or blue divider from the position, the compact flag and the shared hasSelection field,
 * attaches a click handler gated by isClickAllowed, and loads a drawable named by the ISO code
 * through Glide. hasSelection carries state from one bind to the next, so divider placement
 * depends on which rows have already been bound.
 */
package com.ixmevo.eyesup.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevo.eyesup.GlideAccess;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.models.data.CountryFilter;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class CountryListAdapter extends ClickDebounceAdapter
{
    private final Context context;
    private final ArrayList<CountryFilter> countries;
    /**
     * The selected country is matched by display name, not by id.
     */
    private final String selectedCountry;
    private final boolean compact;
    private final Function1<Integer, Unit> clickListener;
    /**
     * Starts false and is set only in bindCountry, when the selected country is bound at position
     * 0 or 1. Nothing resets it, so it stays true for the adapter's lifetime once set.
     */
    private boolean hasSelection = false;

    public CountryListAdapter(Context context, ArrayList<CountryFilter> countryList, String selected, boolean compact, Function1<? super Integer, Unit> clickListener) {
        this.context = context;
        this.countries = countryList;
        this.selectedCountry = selected;
        this.compact = compact;
        // The cast drops the wildcard in the type so the listener can be stored in the field's
        // declared type.
        this.clickListener = (Function1)clickListener;
    }

    // $FF: synthetic method
    public static final Function1 access$getClickListener$p(CountryListAdapter adapter) {
        // The anonymous click handler in bindCountry reads the private listener through this
        // static accessor.
        return adapter.clickListener;
    }

    // $FF: synthetic method
    public static final ArrayList access$getCountries$p(CountryListAdapter adapter) {
        return adapter.countries;
    }

    @Override
    public int getItemCount() {
        return this.countries.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout. The returned layout id is also what inflateViewHolder
        // inflates.
        return R.layout.item_dialog_country;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder)this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This adapter only ever creates CountryViewHolder instances, so the cast matches the
        // holder passed in.
        this.bindCountry((CountryListAdapter.CountryViewHolder)holder, position);
    }

    public CountryListAdapter.CountryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(view,"view");
        return new CountryListAdapter.CountryViewHolder(view);
    }

    public void bindCountry(CountryListAdapter.CountryViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // areEqual treats two nulls as equal, so a null name counts as selected when
        // selectedCountry is also null.
        String country = ((CountryFilter)this.countries.get(position)).getCountryName();
        holder.getItemText().setText((CharSequence)country);
        if(Intrinsics.areEqual(country, this.selectedCountry)) {
            org.jetbrains.anko.Sdk25PropertiesKt.setTextColor((TextView)holder.getItemText(), ContextCompat.getColor(this.context, R.color.bottom_sheet_selected));
            // The selection only affects divider placement when it sits in one of the first two
            // rows.
            if (position < 2) {
                this.hasSelection = true;
            }
        } else {
        // Holders are reused, so a row that is not selected must have the default colour put back
        // explicitly.
        org.jetbrains.anko.Sdk25PropertiesKt.setTextColor((TextView)holder.getItemText(), ContextCompat.getColor(this.context, R.color.dialog_menu_default));
    }
        // && binds tighter than ||, so the blue divider goes under row 1 when a selection was seen
        // in rows 0–1, otherwise under row 2, and never in compact mode. For example, with the
        // selection at position 0 and compact false, binding row 0 sets hasSelection, row 1 gets
        // the blue divider and row 2 stays gray; with no selection near the top, row 2 is the blue
        // one.
        if(this.hasSelection && position == 1 && !this.compact || position == 2 && !this.hasSelection && !this.compact) {
            ViewUtilsKt.setVisibleIf(holder.getDividerGray(), false);
            ViewUtilsKt.setVisibleIf(holder.getDividerBlue(), true);
        } else {
            ViewUtilsKt.setVisibleIf(holder.getDividerGray(), true);
            ViewUtilsKt.setVisibleIf(holder.getDividerBlue(), false);
        }
        // A new handler is attached on every bind and captures the position as it was when the row
        // was bound.
        holder.getItemLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                if(isClickAllowed()) {
                        Function1 listener = access$getClickListener$p(CountryListAdapter.this);
                        String id = ((CountryFilter)access$getCountries$p(CountryListAdapter.this).get(position)).get_id();
                        // A country with a null id throws NullPointerException here, before the
                        // callback runs.
                        if(id == null) {
                            Intrinsics.throwNpe();
                        }

                        // The string id is parsed to an int, so "42" reaches the callback as 42,
                        // and a non-numeric id throws NumberFormatException.
                        listener.invoke(Integer.parseInt(id));

                    }

            }
        });
        // The ISO code is used directly as a drawable resource name. getIdentifier returns 0 when
        // no drawable has that name.
        int res = this.context.getResources().getIdentifier(countries.get(position).getCountryISOCode(),
                "drawable", context.getPackageName());
        // The global_go placeholder shows until the flag loads, and Glide picks its disk caching
        // automatically.
        GlideAccess.getGlideWithProgress(context).load(Integer.valueOf(res)).placeholder(R.drawable.global_go).apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC)).into(holder.getDrawableIcon());

    }

    public static final class CountryViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout itemLayout;
        private final TextView itemText;
        private final View dividerGray;
        private final View dividerBlue;
        private final ImageView drawableIcon;

        public CountryViewHolder(View view) {
            super(view);
            Intrinsics.checkParameterIsNotNull(view, "view");
            View found = this.itemView.findViewById(R.id.itemLayout);
            Intrinsics.checkExpressionValueIsNotNull(found,"itemView.findViewById(R.id.itemLayout)");
            this.itemLayout = (LinearLayout)found;
            found = this.itemView.findViewById(R.id.itemText);
            Intrinsics.checkExpressionValueIsNotNull(found,"itemView.findViewById(R.id.itemText)");
            this.itemText = (TextView)found;
            found = this.itemView.findViewById(R.id.dividerGray);
            Intrinsics.checkExpressionValueIsNotNull(found,"itemView.findViewById(R.id.dividerGray)");
            this.dividerGray = (View)found;
            found = this.itemView.findViewById(R.id.dividerBlue);
            Intrinsics.checkExpressionValueIsNotNull(found,"itemView.findViewById(R.id.dividerBlue)");
            this.dividerBlue = (View)found;
            found = this.itemView.findViewById(R.id.drawableIcon);
            Intrinsics.checkExpressionValueIsNotNull(found,"itemView.findViewById(R.id.drawableIcon)");
            this.drawableIcon = (ImageView)found;
            // Gravity.START | Gravity.CENTER_VERTICAL
            this.itemText.setGravity(8388627);
            this.itemText.setTypeface(ResourcesCompat.getFont(view.getContext(), R.font.roboto_regular));
        }

        public final LinearLayout getItemLayout() {
            return this.itemLayout;
        }

        public final TextView getItemText() {
            return this.itemText;
        }

        public final View getDividerGray() {
            return this.dividerGray;
        }

        public final View getDividerBlue() {
            return this.dividerBlue;
        }

        public final ImageView getDrawableIcon() {
            return this.drawableIcon;
        }
    }
}
