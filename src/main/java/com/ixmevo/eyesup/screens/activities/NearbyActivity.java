/*
 * Shows nearby users in a three-column grid filtered by gender, while NearbyPresenter2 handles
 * location permission and location updates and calls back through NearbyView. The gender comes
 * from the launch intent and later from a bottom-sheet filter; each change from the sheet sets it
 * on the presenter and then asks for location again. Location is requested again in onStart and
 * stopped in onStop, and permission results are forwarded to the presenter. setSteps plays a
 * Lottie animation, and showEmpty hides it, which showNearbyUsers does once results are set.
 * EventBus events switch a connected or disconnected banner on the coordinator layout.
 */
package com.ixmevo.eyesup.screens.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.NearbyAdapter;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.customviews.EyesUpGridLayoutManager;
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView;
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.models.data.User;
import com.ixmevo.eyesup.presenters.NearbyPresenter2;
import com.ixmevo.eyesup.screens.views.NearbyView;
import com.ixmevo.eyesup.utils.MediaUtils;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;

import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class NearbyActivity extends BaseActivity implements AlertDialogFragment.ButtonListener, NearbyView {
    public static final NearbyActivityCompanion Companion = new NearbyActivityCompanion(null);
    /**
     * Intent extra key for the gender position; Companion.start writes it and onCreate reads it
     * back.
     */
    private static String EXTRA_GENDER_KEY = "arg_extra_gender";
    private NearbyPresenter2 presenter;
    private NearbyAdapter adapter;
    private HashMap viewCache;

    /**
     * Gets the tapped index from the sheet built in showFilterDialog and uses it directly as the
     * gender. Example: tapping the second item sets gender 1 and then retries location, so the
     * list is fetched again for that filter. The presenter is looked up at click time and
     * null-checked each time.
     */
    private final BottomMenuFragment.ItemClickListener filterListener = new BottomMenuFragment.ItemClickListener() {
        @Override
        public void onItemClick(int index) {
            NearbyPresenter2 presenter = getPresenter(NearbyActivity.this);

            if (presenter != null) {
                presenter.setGender(index);
            }

            presenter = getPresenter(NearbyActivity.this);

            if (presenter != null) {
                presenter.retryLocation((BaseActivity) NearbyActivity.this);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_nearby);
        // initViews runs before the presenter exists; the click and refresh listeners it installs
        // reach the presenter only when they fire, through getPresenter with a null check.
        this.initViews();
        this.presenter = new NearbyPresenter2((NearbyView) this, this.getLifecycle());

        NearbyPresenter2 presenter = this.presenter;

        // Gender defaults to 0 when the extra is missing, and showContent is called only after the
        // gender is set.
        presenter.setGender(this.getIntent().getIntExtra(EXTRA_GENDER_KEY, 0));

        presenter = this.presenter;

        presenter.showContent();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NearbyPresenter2 presenter = this.presenter;

        if (presenter != null) {
            // Forwards every permission result, including request code 300 from
            // showLocationPermissionRationale, and leaves it to the presenter to act on a grant or
            // a denial.
            presenter.onRequestPermissionsResult((BaseActivity) this, requestCode, permissions, grantResults);
        }

    }

    @Override
    public void onPositiveClick(String tag) {
        // Only showTitle's dialog registers this activity as its listener, so a positive click
        // there hands off to MediaUtils.openAppSettings.
        MediaUtils.openAppSettings((Context) this);
    }

    @Override
    public void onNegativeClick(String tag) {
    }

    /**
     * Starts the animation and makes its container visible.
     */
    @Override
    public void setSteps(int count) {
        ((LottieAnimationView) this.findCachedViewById(R.id.animationView)).playAnimation();
        LinearLayout layout = (LinearLayout) this.findCachedViewById(R.id.layoutAnimation);
        ViewUtilsKt.show((View) layout);
    }

    /**
     * Reverses setSteps by stopping the animation and hiding its container.
     */
    @Override
    public void showEmpty() {
        ((LottieAnimationView) this.findCachedViewById(R.id.animationView)).cancelAnimation();
        LinearLayout layout = (LinearLayout) this.findCachedViewById(R.id.layoutAnimation);
        ViewUtilsKt.hide((View) layout);
    }

    @Override
    public void showTitle(int resId) {
        try {
            if (this.isActivityActive()) {
                // Two-button dialog whose message is resId, with go-to-settings and cancel labels;
                // it is skipped when the activity is not active, and exceptions are printed and
                // dropped.
                AlertDialogFragment dialog = AlertDialogFragment.newInstanceWithLabels(resId, 1, R.string.go_to_settings, R.string.cancel_, "", true);
                dialog.show(this.getSupportFragmentManager(), "error");
                dialog.setListener((AlertDialogFragment.ButtonListener) this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the toolbar icons, a three-column grid for the results, the filter and back buttons,
     * and the swipe layout.
     */
    @Override
    public void initViews() {
        this.setToolbarLeftIcon(R.drawable.back_icon_selector);
        this.setStep(R.drawable.filter_nearby);
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler)).setGridLayoutManager(((EyesUpGridLayoutManager) (new EyesUpGridLayoutManager((Context) this, 3))));
        ((ImageButton) this.findCachedViewById(R.id.toolbarRightButton)).setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                openFilterDialog(NearbyActivity.this);
            }
        }));
        ((ImageButton) this.findCachedViewById(R.id.toolbarLeftButton)).setOnClickListener((View.OnClickListener) (new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                NearbyActivity.this.onBackPressed();
            }
        }));

        SwipeRefreshLayout swipeRefresh;
        // The swipe gesture is switched off right away, so the refresh listener set below, which
        // retries location, can fire only if something enables the layout again.
        swipeRefresh = (SwipeRefreshLayout) this.findCachedViewById(R.id.swipeRefresh);
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(false);
        }

        ((SwipeRefreshLayout) this.findCachedViewById(R.id.swipeRefresh)).setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) (new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                NearbyPresenter2 presenter = getPresenter(NearbyActivity.this);
                if (presenter != null) {
                    presenter.retryLocation((BaseActivity) NearbyActivity.this);
                }

            }
        }));
    }

    @Override
    public void showLocationPermissionRationale() {
        // Skipped when the activity is not active. The OK action asks for coarse and fine location
        // with request code 300, and the answer arrives in onRequestPermissionsResult.
        if (this.isActivityActive()) {
            // duration -2: the snackbar stays until dismissed
            ((Snackbar) Snackbar.make((CoordinatorLayout) this.findCachedViewById(R.id.coordinatorParent), R.string.location_allow, -2).setAction(android.R.string.ok, (View.OnClickListener) (new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    ActivityCompat.requestPermissions((Activity) NearbyActivity.this, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 300);
                }
            }))).show();
        }

    }

    @Override
    public void showLocationEnableRationale() {
        // Same indefinite snackbar pattern, but OK asks the presenter to open settings instead of
        // requesting a permission.
        if (this.isActivityActive()) {
            // duration -2: the snackbar stays until dismissed
            ((Snackbar) Snackbar.make((CoordinatorLayout) this.findCachedViewById(R.id.coordinatorParent), R.string.location_enable, -2).setAction(android.R.string.ok, (View.OnClickListener) (new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    NearbyPresenter2 presenter = getPresenter(NearbyActivity.this);
                    if (presenter != null) {
                        presenter.openAppSettings((BaseActivity) NearbyActivity.this);
                    }

                }
            }))).show();
        }

    }

    @Override
    public void onLocationDenied() {
        // Shows the denial message through BaseActivity's setLevel, which this class does not
        // override, and then closes the screen.
        this.setLevel(R.string.location_denied);
        this.finish();
    }

    @Override
    public void showMaleFilter() {
        // The men and all filters both use colorPrimary and women use female_indicator; the label
        // text and the divider always get the same color.
        TextView filterText = (TextView) this.findCachedViewById(R.id.nearbyFilterText);
        filterText.setText((CharSequence) this.getString(R.string.males_nearby));
        filterText = (TextView) this.findCachedViewById(R.id.nearbyFilterText);
        Context context = (Context) this;
        filterText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        this.findCachedViewById(R.id.nearbyDivider).setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    @Override
    public void showFemaleFilter() {
        TextView filterText = (TextView) this.findCachedViewById(R.id.nearbyFilterText);
        filterText.setText((CharSequence) this.getString(R.string.females_nearby));
        filterText = (TextView) this.findCachedViewById(R.id.nearbyFilterText);
        Context context = (Context) this;
        filterText.setTextColor(ContextCompat.getColor(context, R.color.female_indicator));
        this.findCachedViewById(R.id.nearbyDivider).setBackgroundColor(ContextCompat.getColor(context, R.color.female_indicator));
    }

    @Override
    public void showAllFilter() {
        TextView filterText = (TextView) this.findCachedViewById(R.id.nearbyFilterText);
        filterText.setText((CharSequence) this.getString(R.string.people_nearby));
        filterText = (TextView) this.findCachedViewById(R.id.nearbyFilterText);
        Context context = (Context) this;
        filterText.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        this.findCachedViewById(R.id.nearbyDivider).setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    /**
     * MAIN_ORDERED makes EventBus queue delivery on the main thread, so the banner change never
     * runs inside the poster's own call.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public final void onSocketCompletelyConnected(TelemetryTag event) {
        this.showConnected((CoordinatorLayout) this.findCachedViewById(R.id.coordinatorParent));
    }

    @Subscribe(
            threadMode = ThreadMode.MAIN_ORDERED
    )
    public final void onSocketCompletelyDisconnected(TelemetryFlag event) {
        // Only a disabled flag shows the disconnected banner; an enabled one is ignored here.
        if (!event.isEnabled()) {
            this.showDisconnected((CoordinatorLayout) this.findCachedViewById(R.id.coordinatorParent));
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        NearbyPresenter2 presenter = this.presenter;
        if (presenter != null) {
            // Each start asks the presenter for location again, paired with stopLocation in
            // onStop.
            presenter.retryLocation((BaseActivity) this);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        NearbyPresenter2 presenter = this.presenter;
        if (presenter != null) {
            presenter.stopLocation();
        }

    }

    @Override
    public void showNearbyUsers(List<? extends User> results, Location location) {
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) this.findCachedViewById(R.id.swipeRefresh);
        // Stops the refresh indicator, then builds a new adapter from the results and the location
        // passed with them, replacing the old adapter instead of updating it.
        swipeRefresh.setRefreshing(false);
        this.adapter = new NearbyAdapter((Context) this, results, location, this.getGlideRequestManager());
        ((EyesUpRecyclerView) this.findCachedViewById(R.id.recycler)).setAdapter((RecyclerView.Adapter) this.adapter);
        this.showEmpty();
    }

    @Override
    public View findCachedViewById(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(viewId);
        // On a miss it calls findViewById and stores the result; a stored null reads back as a
        // miss, so that id is looked up again on the next call.
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }

    /**
     * Static bridge that lets the toolbar click listener reach the private showFilterDialog.
     */
    public static final void openFilterDialog(NearbyActivity activity) {
        activity.showFilterDialog();
    }

    /**
     * Returns the field as it is, so it is null until onCreate assigns it; every caller in this
     * class null-checks it.
     */
    public static final NearbyPresenter2 getPresenter(NearbyActivity activity) {
        return activity.presenter;
    }

    private void showFilterDialog() {
        try {
            if (this.isActivityActive()) {
                // The index the sheet reports is the position in this array, which filterListener
                // passes straight to setGender.
                BottomMenuFragment fragment = BottomMenuFragment.MenuSheetFactory.newInstance(new int[]{R.string.nearby_filter_men, R.string.nearby_filter_women, R.string.nearby_filter_all}, R.string.nearby_search);
                fragment.setItemClickListener((BottomMenuFragment.ItemClickListener) this.filterListener);
                FragmentManager sfm = this.getSupportFragmentManager();
                fragment.show(sfm, fragment.getTag());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static final class NearbyActivityCompanion {
        private NearbyActivityCompanion() {}

        public NearbyActivityCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /** Gender positions as setGender takes them: 0 men, 1 women, 2 all. */
        public final void start(Context context, int gender) {
            // Starts the screen with the gender under EXTRA_GENDER_KEY, which onCreate reads back
            // with 0 as its default.
            context.startActivity(new Intent(context, NearbyActivity.class).putExtra(EXTRA_GENDER_KEY, gender));
        }
    }
}
