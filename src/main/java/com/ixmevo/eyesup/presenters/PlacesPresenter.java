/*
 * Presenter for a place picker that lists places near the current position or places matching
 * typed text. Both kinds of request go through ServerRepository streams that run on the IO
 * scheduler and are observed on the main thread. Only one request is live at a time, because the
 * previous placesObserver is disposed first. Positions come from a lazily created LocationTracker.
 * start registers on EventBus and begins tracking, and socket connect events later repeat the
 * pending search or nearby fetch. The observer fills the shared places list, searchText decides
 * which results are shown, and latitude and longitude are reused by text searches.
 */
package com.ixmevo.eyesup.presenters;

import android.arch.lifecycle.Lifecycle;
import android.text.TextUtils;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.models.Place;
import com.ixmevo.eyesup.screens.views.LocationView;
import com.ixmevo.eyesup.utils.LocationTracker;

import java.util.ArrayList;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class PlacesPresenter implements LocationTracker.Callback {

    private final Lazy<LocationTracker> locationUtils$delegate;
    /**
     * Boxed so they can stay null until the first fix or fallback; a text search made before that
     * passes nulls to searchPlace.
     */
    private Double latitude;
    private Double longitude;
    private LocationView view;
    /**
     * Filled one Place at a time by the observer's onNext and emptied before each new nearby fetch
     * or search.
     */
    private ArrayList<Place> places;
    /**
     * An empty string means nearby mode and any other text means search mode; onComplete and
     * onSocketCompletelyConnected branch on it.
     */
    private String searchText;
    private final BaseActivity activityView;
    private Lifecycle lifecycle;
    /**
     * Starts as the value passed to the constructor and is replaced by the first nearby result's
     * display name when a nearby fetch completes.
     */
    private String location;
    private DisposableObserver<Place> placesObserver;

    public PlacesPresenter(BaseActivity activityView, LocationView view, String location, Lifecycle lifecycle) {
        this.activityView = activityView;
        this.lifecycle = lifecycle;
        this.view = view;
        this.location = location;
        this.places = new ArrayList();
        this.searchText = "";
        // LocationTracker is created on the first getLocationUtils call, not in the constructor.
        this.locationUtils$delegate = LazyKt.lazy(new Function0<LocationTracker>() {
            @Override
            public LocationTracker invoke() {
                return new LocationTracker(PlacesPresenter.this);
            }
        });
    }

    /**
     * refresh is true for text searches and false for nearby fetches; onComplete uses it to decide
     * whether the results still apply.
     */
    private final DisposableObserver<Place> createPlacesObserver(final boolean refresh) {
        final Object observer = new DisposableObserver<Place>() {
            @Override
            public void onNext(Place t) {
                if (PlacesPresenter.this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    PlacesPresenter.this.getPlaces().add(t);
                }

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (PlacesPresenter.this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    if(view != null) {
                        view.setLevel(R.string.error_fetching_data);
                    }
                    if(view != null) {
                        view.setLoading(false);
                    }
                }

            }

            @Override
            public void onComplete() {
                if (PlacesPresenter.this.lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    // only show results that still match the current search state
                    // The nearest place of the position's reverse geocoding names the current location.
                    if (!refresh && !PlacesPresenter.this.getPlaces().isEmpty()) location = PlacesPresenter.this.getPlaces().get(0).getDisplay_name();
                    // For example, if a nearby fetch (refresh false) completes after the user has
                    // typed "cafe", searchText is non-empty, so the places are not shown. A search
                    // (refresh true) that completes after the text was cleared is also not shown.
                    // Loading is cleared in either case.
                    if (refresh && PlacesPresenter.this.getSearchText().length() > 0 || !refresh && PlacesPresenter.this.getSearchText().length() == 0) {
                        if(view != null) {
                            view.showPlaces(PlacesPresenter.this.getPlaces());
                        }
                    }

                    if(view != null) {
                        view.setLoading(false);
                    }
                }

            }
        };
        return (DisposableObserver) observer;
    }

    private final void fetchNearbyPlaces() {
        // Disposing the old observer stops its onNext from adding places from an older request to
        // the list.
        if (this.placesObserver != null) this.placesObserver.dispose();
        this.placesObserver = ServerRepository.INSTANCE
                .fetchPlace(this.latitude, this.longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(this.createPlacesObserver(false));
    }

    @Override
    public void onLocationUnavailable() {
        if(view != null) {
            view.setLevel(R.string.error_location);
        }
    }

    @Override
    public void onLocationChanged2(double latitude, double longitude) {
        // The list is cleared before the fetch so the new nearby results do not append to the
        // previous ones.
        this.places.clear();
        this.latitude = latitude;
        this.longitude = longitude;
        this.fetchNearbyPlaces();
    }

    @Override
    public void onPermissionNeeded(BaseActivity activityView) {
    }

    public final void searchPlaces(String text) {
        // Text equal to the current search does nothing; TextUtils.equals also treats two nulls as
        // equal.
        if (!TextUtils.equals(this.searchText, text)) {
            if(view != null) {
                view.showProgress();
            }

            if(view != null) {
                view.setSteps(0);
            }

            this.searchText = text;
            this.places.clear();
            // The old list object, which earlier showPlaces calls handed to the view, is emptied
            // first and then replaced by a fresh one.
            this.places = new ArrayList();
            if (this.placesObserver != null) this.placesObserver.dispose();
            // The search is centred on the last known coordinates, which are null if no fix or
            // fallback has arrived yet.
            this.placesObserver = ServerRepository.INSTANCE
                    .searchPlace(text, this.latitude, this.longitude)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(this.createPlacesObserver(true));
        }

    }

    @Override
    public void onPermissionDenied() {
    }

    @Override
    public void onPermissionRationale() {
    }

    @Override
    public void onPermissionPermanentlyDenied() {
    }

    @Override
    public void onLocationServicesDisabled() {
    }

    @Override
    public void onLocationEnabledChanged(boolean enabled) {
    }

    @Override
    public void onLocationFallback(double latitude, double longitude) {
        // A fallback position is handled exactly like a real fix: it replaces the stored
        // coordinates and restarts the nearby fetch.
        this.places.clear();
        this.latitude = latitude;
        this.longitude = longitude;
        this.fetchNearbyPlaces();
    }

    /**
     * The activity argument is not used; tracking starts with the activityView given to the
     * constructor. Because register is called here, calling start again without unregister makes
     * EventBus throw for a double registration.
     */
    public final void start(BaseActivity activity) {
        if(view != null) {
            view.showEmpty4();
        }
        this.register();
        this.clearCache();
    }

    public final ArrayList<Place> getPlaces() {
        return this.places;
    }

    public final String getSearchText() {
        return this.searchText;
    }

    public final String getLocation() {
        return this.location;
    }

    public final Double getLatitude() {
        return this.latitude;
    }

    public final Double getLongitude() {
        return this.longitude;
    }

    public final LocationTracker getLocationUtils() {
        return this.locationUtils$delegate.getValue();
    }

    /**
     * Returns to nearby mode and restarts tracking; the next fix or fallback then triggers
     * fetchNearbyPlaces through the callbacks.
     */
    public final void clearCache() {
        this.searchText = "";
        if(view != null) {
            view.showProgress();
        }

        if(activityView != null) {
            // Without an activity no tracking starts, so the progress shown above stays until some
            // other event hides it.
            this.getLocationUtils().startLocation(this.activityView, true, false);
        }

    }

    public void stopLocation() {
        this.getLocationUtils().stopLocation();
    }

    public final void register() {
        // greenrobot EventBus throws if this instance is already registered, so each register must
        // be matched by unregister before the next one.
        EventBus.getDefault().register(this);
    }

    public final void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        if(view != null) {
            view.hideProgress();
        }

        // On reconnect, nearby mode reloads from location; otherwise the pending search is
        // repeated. searchText is blanked first because searchPlaces ignores text equal to the
        // current search, so without that step the repeat would do nothing.
        if (this.searchText.length() == 0) {
            this.clearCache();
        } else {
            String text = this.searchText;
            this.searchText = "";
            this.searchPlaces(text);
        }

    }

    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        // Places are cleared only when the event reports the flag as disabled; an enabled event
        // changes nothing.
        if (!event.isEnabled()) {
            if(view != null) {
                view.clearPlaces();
            }

        }

    }

}
