/*
 * Lists places held in a SortedList whose callback forwards every insertion, removal, move and
 * change to the matching RecyclerView notification, so callers edit the list from getPlaces and
 * the rows update themselves. Each row shows the place's display name, carries the Place object as
 * its view tag, and forwards taps to the given listener when the inherited isClickAllowed check
 * permits. Because compare treats all places as equal, the SortedList scans all its items for one
 * with the same display name and geometry when a place is added; a match is replaced rather than
 * added again, and since areContentsTheSame is false, that replacement is reported as a change and
 * the row is rebound.
 */
package com.ixmevo.eyesup.adapters;

import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.models.Place;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adapter for list showing places near you.
 *
 * @property listener The item selected listener.
 * @property places   The sorted list of places.
 */
public final class PlacesAdapter extends ClickDebounceAdapter {
    private final View.OnClickListener listener;
    /**
     * Created in the constructor, so it is never null when getItemCount reads it.
     */
    private SortedList<Place> places;

    /**
     * Class for holding data about place item to display in list.
     * @property placeText The text description
     */
    public static final class PlaceViewHolder extends RecyclerView.ViewHolder {
        private final TextView placeText;


        public PlaceViewHolder(View view) {
            super(view);
            // Fails at once if the inflated layout has no placeText view.
            TextView textView = (TextView)view.findViewById(R.id.placeText);
            if (textView == null) {
                throw new NullPointerException();
            }

            this.placeText = textView;
        }

        public final TextView getPlaceText() {
            return this.placeText;
        }
    }

    @Override
    public int getItemCount() {
        return this.places.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return (RecyclerView.ViewHolder)this.createPlaceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindPlace((PlacesAdapter.PlaceViewHolder)holder, position);
    }

    public void bindPlace(PlacesAdapter.PlaceViewHolder holder, final int position) {
        // SortedList positions match adapter positions, because the callback forwards each change
        // index for index.
        Place place = (Place)this.places.get(position);
        holder.getPlaceText().setText((CharSequence)place.getDisplay_name());
        View view = holder.itemView;
        if (view != null) {
            // The Place itself is stored as the tag, so the listener can read the tapped place
            // from the view.
            view.setTag(place);
        }

        view = holder.itemView;
        if (view != null) {
            // A new debounced listener is set on each bind, replacing the one from the holder's
            // previous row.
            view.setOnClickListener((View.OnClickListener)(new View.OnClickListener() {
                public final void onClick(View it) {
                    if (PlacesAdapter.this.isClickAllowed()) {
                        getListener(PlacesAdapter.this).onClick(it);
                    }

                }
            }));
        }

    }

    public PlacesAdapter.PlaceViewHolder createPlaceViewHolder(ViewGroup parent, int viewType) {
        // Only one row layout exists, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby_places, parent, false);
        return new PlacesAdapter.PlaceViewHolder(view);
    }

    /**
     * Returns the live list; adding or removing through it notifies this adapter via the callback.
     */
    public final SortedList<Place> getPlaces() {
        return this.places;
    }

    public PlacesAdapter(View.OnClickListener listener) {
        super();
        this.listener = listener;
        // Each list change is forwarded unchanged to the matching adapter notification.
        this.places = new SortedList<Place>(Place.class, (SortedList.Callback)(new SortedList.Callback<Place>() {
            @Override
            public void onInserted(int position, int count) {
                PlacesAdapter.this.notifyItemRangeInserted(position, count);
            }

            @Override
            public void onRemoved(int position, int count) {
                PlacesAdapter.this.notifyItemRangeRemoved(position, count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                PlacesAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                PlacesAdapter.this.notifyItemRangeChanged(position, count);
            }

            // All places sort as equal.
            @Override
            public int compare(Place oldItem, Place newItem) {
                return 0;
            }

            @Override
            public boolean areContentsTheSame(Place item1, Place item2) {
                // Always false, so a place matching an existing item is always reported as changed
                // and its row rebound.
                return false;
            }

            @Override
            public boolean areItemsTheSame(Place oldItem, Place newItem) {
                // Two places are the same item when both display name and geometry are equal;
                // Intrinsics.areEqual treats two nulls as equal and uses equals otherwise.
                return Intrinsics.areEqual((Object) oldItem.getDisplay_name(), (Object) newItem.getDisplay_name()) && Intrinsics.areEqual(oldItem.getGeometry(), newItem.getGeometry());
            }
        }));
    }

    /**
     * Static accessor used by the anonymous tap listener in bindPlace.
     */
    public static final View.OnClickListener getListener(PlacesAdapter placesAdapter) {
        return placesAdapter.listener;
    }

}
