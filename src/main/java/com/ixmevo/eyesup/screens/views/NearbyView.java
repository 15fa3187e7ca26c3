/*
 * Declares the view callbacks for a people-nearby screen: showing nearby users, asking about or
 * reporting location permission and settings, and switching gender filters.
 */
package com.ixmevo.eyesup.screens.views;

import android.location.Location;

import com.ixmevo.eyesup.base.BaseView;
import com.ixmevo.eyesup.models.data.User;

import java.util.List;

/**
 * Contract for the people-nearby screen (NearbyActivity), built on BaseView.
 */
public abstract interface NearbyView extends BaseView  {

    public abstract void initViews();

    /**
     * Results come with the Location they were found for, and may be any subtype of User.
     */
    public abstract void showNearbyUsers(List<? extends User> results, Location location);

    public abstract void showLocationPermissionRationale();

    public abstract void showLocationEnableRationale();

    public abstract void onLocationDenied();

    public abstract void showMaleFilter();

    public abstract void showFemaleFilter();

    public abstract void showAllFilter();
}
