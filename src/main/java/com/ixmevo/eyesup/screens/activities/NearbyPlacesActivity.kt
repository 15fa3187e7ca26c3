/*
 * Lets the user pick a location and hands it back to the calling activity as a result intent.
 * onCreate wires a PlacesAdapter and a PlacesPresenter to the recycler and checks location
 * permissions. Only when that check passes does it start the presenter and listen to the search
 * view; otherwise it finishes with RESULT_CANCELED. LocationView callbacks such as showPlaces,
 * showProgress and setSteps update the recycler state. A tapped list row and a tapped
 * current-location container both end in onPlaceSelected, which fills the result and finishes.
 */
package com.ixmevo.eyesup.screens.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.PlacesAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.EyesUpSearchView
import com.ixmevo.eyesup.customviews.animators.CommentItemAnimator
import com.ixmevo.eyesup.models.Geometry
import com.ixmevo.eyesup.models.Place
import com.ixmevo.eyesup.presenters.PlacesPresenter
import com.ixmevo.eyesup.screens.views.LocationView
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.show
import java.util.concurrent.TimeUnit

class NearbyPlacesActivity : BaseActivity(), View.OnClickListener, EyesUpSearchView.SearchListener, LocationView {

    /**
     * Keys the caller uses to read the result intent. Only currentLocationExtra can be reassigned
     * from outside, and it is exposed to Java as a plain field.
     */
    companion object {
        @JvmField
        var currentLocationExtra = "extra_current_location"
        var latitudeExtra = "extra_location_latitude"
            private set
        var longitudeExtra = "extra_location_longitude"
            private set

    }

    private var presenter: PlacesPresenter? = null
    private var adapter: PlacesAdapter? = null

    /**
     * Relies on each adapter row carrying its Place in the view tag.
     */
    private val placeClickListener = View.OnClickListener {
        val place = it?.tag as Place
        onPlaceSelected(place)
    }


    /**
     * Empties the adapter's list on the UI thread and puts the recycler in view state 1.
     * Exceptions are printed, not rethrown.
     */
    private fun clearPlaces2() {

        runOnUiThread {
            try {
                adapter?.getPlaces()?.replaceAll(arrayListOf())
                findViewById<EyesUpRecyclerView>(R.id.recycler).updateViewState(1, true, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * A null place does nothing. Coordinates are read in [longitude, latitude] order, so [13.4,
     * 52.5] gives latitude 52.5 and longitude 13.4. With an empty list, only the display name is
     * returned.
     */
    private fun onPlaceSelected(place: Place?) {
        place?.let {
            val intent = Intent()
            intent.putExtra(currentLocationExtra, it.display_name)
            if (!it.geometry.coordinates.isEmpty()) {
                intent.putExtra(latitudeExtra, it.geometry.coordinates[1].toDouble())
                intent.putExtra(longitudeExtra, it.geometry.coordinates[0].toDouble())
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }


    /**
     * Replaces the adapter contents in place on the UI thread. The divider is hidden only when
     * results arrive, so an empty result leaves it as it was.
     */
    override fun showPlaces(places: ArrayList<Place>) {

        runOnUiThread {
            try {
                adapter?.getPlaces()?.clear()
                adapter?.getPlaces()?.addAll(places)
                findViewById<EyesUpRecyclerView>(R.id.recycler).updateViewState(3, true, 1)
                if (!places.isEmpty()) {
                    hideEmpty()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


    }

    /**
     * Unlike showPlaces, this touches the recycler directly without runOnUiThread.
     */
    override fun setLoading(loading: Boolean) {
        findViewById<EyesUpRecyclerView>(R.id.recycler).setLoadingMoreEnable(loading)
    }


    /**
     * An empty query does not search; it clears the presenter cache and brings the location
     * divider back.
     */
    override fun onSearchQueryChanged(query: String, typing: Boolean) {
        // Runs the search after a 300 ms delay
        subscriptions.schedule(Void::class.java, Runnable {
            runOnUiThread {
                if (!TextUtils.isEmpty(query)) {
                    presenter?.searchPlaces(query)
                } else {
                    presenter?.clearCache()
                    showLocationDivider()
                }
            }
        }, 300L, TimeUnit.MILLISECONDS)
    }

    /**
     * Submitting does nothing; searches start only from query changes.
     */
    override fun onSearchSubmitted(query: String) {
    }


    override fun setLevel(level: Int) {
        super.setLevel(level)
        findViewById<EyesUpRecyclerView>(R.id.recycler).updateViewState(3, true, 1)
    }

    /**
     * Every step value clears the list; the argument is not used.
     */
    override fun setSteps(step: Int) {
        clearPlaces2()
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.toolbarLeftButton -> onBackPressed()

            // Builds a Place from the presenter's current position, falling back to 0.0
            // coordinates and an empty name when the presenter or its values are null. The
            // Geometry list is [longitude, latitude], so onPlaceSelected reads each value from the
            // right slot.
            R.id.locationContainer -> {
                val latitude: Double = presenter?.getLatitude() ?: 0.0
                val longitude: Double = presenter?.getLongitude() ?: 0.0

                val place = Place(
                        display_name = presenter?.location ?: "",
                        geometry = Geometry(arrayListOf(longitude, latitude), ""))

                onPlaceSelected(place = place)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nearby_places)

        val decor = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)

        ContextCompat.getDrawable(this, R.drawable.shape_list_item_decor)?.let {
            decor.setDrawable(it)
        }

        findViewById<EyesUpRecyclerView>(R.id.recycler).addItemDecoration(decor)

        findViewById<RelativeLayout>(R.id.recyclerContainer).background = null
        findViewById<RelativeLayout>(R.id.recyclerContainer).setPadding(0, 0, 0, 0)

        findViewById<EyesUpRecyclerView>(R.id.recycler).setLinearLayoutManager(EyesUpLinearLayoutManager(this@NearbyPlacesActivity, 1, false))
        findViewById<EyesUpRecyclerView>(R.id.recycler).findViewById<RecyclerView?>(R.id.eyesUpRecycler)?.itemAnimator = CommentItemAnimator()

        adapter = PlacesAdapter(placeClickListener)
        findViewById<EyesUpRecyclerView>(R.id.recycler)?.setAdapter(adapter)
        presenter = PlacesPresenter(this@NearbyPlacesActivity, this@NearbyPlacesActivity, "", lifecycle)

        // A null result, for example with no presenter, throws instead of being treated as a
        // refusal.
        val result = presenter?.getLocationUtils()?.checkPermissions(this@NearbyPlacesActivity, true)
                ?: throw NullPointerException()
        if (result) {
            presenter?.start(this@NearbyPlacesActivity)
            findViewById<SwipeRefreshLayout?>(R.id.swipeRefresh)?.setEnabled(false)

            // The listener is attached only after the permission check passes, so no searches run
            // otherwise.
            findViewById<EyesUpSearchView>(R.id.listSearch).searchListener = this@NearbyPlacesActivity
        } else {

            setResult(Activity.RESULT_CANCELED)
            finish()
        }

    }

    /**
     * Stops location updates and unregisters the presenter once the activity is torn down.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter?.stopLocation()
        presenter?.unregister()
    }

    /**
     * Sets up the title bar. The back button is routed to onClick, which calls onBackPressed.
     */
    override fun showEmpty4() {

        showTitleView()
        setTitleRes(R.string.location)
        setToolbarLeftIcon(R.drawable.back_icon_selector)

        findViewById<ImageButton>(R.id.toolbarLeftButton).setOnClickListener(this)

        with(findViewById<Toolbar>(R.id.toolbar)) {
            background = ContextCompat.getDrawable(this@NearbyPlacesActivity, R.drawable.shape_line_bottom)
        }
        setTitleColor(R.color.black)
    }

    override fun hideEmpty() {
        hide(findViewById<View>(R.id.locationDivider))
    }

    /**
     * Resets the recycler to state 3 and shows the divider; it is called when the query is
     * cleared.
     */
    fun showLocationDivider() {
        findViewById<EyesUpRecyclerView>(R.id.recycler).updateViewState(3, true, 1)

        show(findViewById<View>(R.id.locationDivider))
    }


    /**
     * Hides the divider before switching the recycler to state 2, so the two never show together.
     */
    override fun showProgress() {
        hideEmpty()
        findViewById<EyesUpRecyclerView>(R.id.recycler).updateViewState(2, true, 0)
    }

    override fun hideProgress() {
        showConnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }

    /**
     * Shows the disconnected state on the coordinator layout; the list itself is emptied by
     * clearPlaces2.
     */
    override fun clearPlaces() {
        showDisconnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }

    override fun onClearClicked() {
    }
}
