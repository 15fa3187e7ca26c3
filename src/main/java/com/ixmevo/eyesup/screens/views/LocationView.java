/*
 * Declares the view callbacks for a list of places: showing or clearing places, and toggling
 * loading, progress and the empty state.
 */
package com.ixmevo.eyesup.screens.views;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.Place;

import java.util.ArrayList;

/**
 * Contract for the nearby places screen (NearbyPlacesActivity), built on BaseView.
 */
public abstract interface LocationView extends BaseView  {

    public abstract void showPlaces(ArrayList<Place> places);

    public abstract void clearPlaces();

    public abstract void setLoading(boolean loading);

    public abstract void showProgress();

    public abstract void hideProgress();

    /**
     * Undone by hideEmpty.
     */
    public abstract void showEmpty4();

    public abstract void hideEmpty();
}
