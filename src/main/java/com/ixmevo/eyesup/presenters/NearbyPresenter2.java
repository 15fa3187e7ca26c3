/*
 * Presenter for a nearby-users screen. LocationTracker reports location fixes, fallback positions
 * and permission outcomes back through the Callback methods here. Each position becomes a
 * NearByGenderRequest carrying the current gender filter, which is sent to NearbyGenderFacade, and
 * the result or error is passed to NearbyView. Most callbacks touch the view only while the
 * lifecycle is at least CREATED. setGender changes only the filter stored for the next position;
 * retryLocation and onPermissionNeeded restart tracking, and stopLocation ends it.
 */
package com.ixmevo.eyesup.presenters;

import android.arch.lifecycle.Lifecycle;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.repository.NearbyGenderFacade;
import com.ixmevo.eyesup.repository.api.NearbyUserService;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.models.repository.request.NearByGenderRequest;
import com.ixmevo.eyesup.screens.views.NearbyView;
import com.ixmevo.eyesup.utils.LocationTracker;
import com.ixmevo.eyesup.utils.MediaUtils;

import java.util.List;

public class NearbyPresenter2 implements LocationTracker.Callback {
    private NearbyView view;
    /**
     * Null until setGender is called, then one of "male", "female" or "all"; it is read when each
     * position arrives, not when it is set.
     */
    private String gender;
    private LocationTracker locationUtils;
    private NearbyUserService repository;
    private Lifecycle lifecycle;

    public NearbyPresenter2(NearbyView view, Lifecycle lifecycle) {
        this.view = view;
        repository = new NearbyGenderFacade();
        // The tracker is given this presenter as its callback, so every location and permission
        // event comes back through the overrides below.
        locationUtils = new LocationTracker(this);
        this.lifecycle = lifecycle;
    }

    @Override
    public void onLocationUnavailable() {
        // Events can arrive after the screen has gone below CREATED; this guard, repeated in most
        // callbacks, then drops the view update.
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            view.setLevel(R.string.error_location);
        }
    }

    @Override
    public void onLocationChanged2(double latitude, double longitude) {
        // only "female" and "male" are sent; any other choice searches all genders
        NearByGenderRequest nearByGenderRequest = new NearByGenderRequest(
                "female".equals(gender) || "male".equals(gender) ? gender : null,
                latitude, longitude);
        repository.searchNearbyUsers(nearByGenderRequest, new Callbacks.ListCallback<User>() {
            @Override
            public void onSuccess(List<? extends User> result) {
                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    // The list is shown together with the tracker's last known location rather
                    // than the coordinates that were searched.
                    view.showNearbyUsers(result, locationUtils.getLastLocation());
                }
            }

            @Override
            public void onError(String message) {
                if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    // On failure the list is emptied before the error message is set, so no stale
                    // results stay on screen.
                    view.showEmpty();
                    view.setLevel(R.string.error_nearby);
                }
            }
        });
    }

    @Override
    public void onPermissionNeeded(BaseActivity activityView) {
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            locationUtils.startLocation(activityView, true, true);
        }
    }

    @Override
    public void onPermissionDenied() {
        if(lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            view.onLocationDenied();
        }
    }

    @Override
    public void onPermissionRationale() {
        if(lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            view.showLocationPermissionRationale();
        }
    }

    @Override
    public void onPermissionPermanentlyDenied() {
        if(lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            view.showTitle(R.string.enable_location_access_in_settings);
        }
    }

    @Override
    public void onLocationServicesDisabled() {
        // Unlike the neighbouring callbacks, this one runs whatever the lifecycle state is.
        view.showLocationEnableRationale();
    }

    @Override
    public void onLocationEnabledChanged(boolean enabled) {

    }

    /**
     * A fallback position is searched like any other.
     */
    @Override
    public void onLocationFallback(double latitude, double longitude) {
        onLocationChanged2(latitude, longitude);
    }

    public void onRequestPermissionsResult(BaseActivity activityView, int requestCode, String[] permissions,
                                      int[] grantResults) {
        // Permission results go to the tracker, which made the request; its outcome reaches this
        // presenter through the callbacks above.
        locationUtils.onRequestPermissionsResult(activityView, requestCode,
                permissions, grantResults);
    }
    public void setGender(int position) {
        // Positions 0, 1 and 2 map to male, female and all; any other position leaves both the
        // stored gender and the shown filter unchanged. Position 2 stores "all", which
        // onLocationChanged2 sends as null.
        switch (position) {
            case 0:
                gender = "male";
                view.showMaleFilter();
                break;
            case 1:
                gender = "female";
                view.showFemaleFilter();
                break;
            case 2:
                gender = "all";
                view.showAllFilter();
                break;
        }
    }

    public void retryLocation(BaseActivity activityView) {
        view.setSteps(-1);
        locationUtils.startLocation(activityView, true, true);
    }

    public void openAppSettings(BaseActivity activityView) {
        MediaUtils.openLocationSettings(activityView);
    }

    public void showContent() {
        view.showEmpty();
    }

    public void stopLocation() {
        locationUtils.stopLocation();
    }
}
