/*
 * Drives a people list screen through several numbered modes: mode 11 loads users near the
 * device's location with gender, friend and online filters, mode 5 loads suggested users, and
 * modes 0 and 1 load a user list through the repository with this presenter as the change
 * listener. In mode 11, a location fix from the LocationTracker callback leads to refreshLocation,
 * which sends nearby settings with the coordinates. The settings response then sets locationReady
 * and, if a load was waiting, calls switchMode to fetch the page. Page results come back through
 * listener objects that move offset, replace or append rows in the view, and enable load-more only
 * for full pages of 20, while EventBus events trigger refreshes or row updates according to mode.
 */
package com.ixmevo.eyesup.presenters

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.location.Location
import android.os.SystemClock
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.view.View
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.events.CancelEvent
import com.ixmevo.eyesup.events.LoadEvent
import com.ixmevo.eyesup.events.ResumeEvent
import com.ixmevo.eyesup.events.SaveEvent
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.events.FriendsOnlineCountEvent
import com.ixmevo.eyesup.models.repository.data.NearbySettings
import com.ixmevo.eyesup.models.repository.data.SuggestedUser
import com.ixmevo.eyesup.models.repository.request.NearbyRequest
import com.ixmevo.eyesup.models.repository.request.NearbySettingsRequest
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.network.ServerManager2
import com.ixmevo.eyesup.network.NetworkUtils.hasNetworkConnection
import com.ixmevo.eyesup.connectivity.NamespaceSocket
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.repository.SocialFacade
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.activities.CallActivity
import com.ixmevo.eyesup.screens.activities.settings.EditProfileActivity
import com.ixmevo.eyesup.screens.views.UserPickerView
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.LocationTracker
import com.ixmevo.eyesup.utils.PermissionHelper
import com.ixmevo.eyesup.utils.format.openActivityClearingTask
import com.ixmevo.eyesup.utils.format.startAudioCall
import com.ixmevo.eyesup.utils.format.startOutgoingCall
import com.ixmevo.eyesup.utils.MediaUtils.hasCameraAudioPermissions
import com.ixmevo.eyesup.utils.MediaUtils.requestCameraAudioPermissions
import com.ixmevo.eyesup.utils.MediaUtils.requestLocationPermission
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.telephonyManager

/**
 * Implements the recycler's refresh, pull, empty and scroll hooks, the list-change callbacks and
 * the call listener. changeMode(11) must run before the location methods are used, since it is the
 * only place the LocationTracker is created; until then those calls do nothing, and
 * checkLocationPermission throws.
 */
open class NearbyPresenter(open val view: UserPickerView, open val lifecycle: Lifecycle, private val activity: BaseActivity, private val fragment: Fragment?):
    EyesUpRecyclerView.RefreshEventListener,
    EyesUpRecyclerView.PullEventListener,
    EyesUpRecyclerView.OnEmptyListener, EyesUpRecyclerView.OnVerticalScrollListener,
    Callbacks.ListChangeListener<User>, View.OnClickListener, CallActivity.CallListener {

    /**
     * Time in elapsedRealtime milliseconds of the last location refresh or filter tap.
     * refreshLocation and onClick both ignore calls within 500 ms of it, so one guard covers both.
     */
    var lastRefreshTime: Long = 0
    /**
     * Stamp read and written only by allowAction's one-second guard.
     */
    var lastActionTime: Long = 0
    /**
     * Together with loadedCount, gates onItemsReplaced: a replaced result is applied only once
     * loadedCount reaches totalCount, or while appending is set.
     */
    var totalCount: Int = 0
    private var loadedCount: Int = 0
    /**
     * Set from outside through setAppending and cleared once a replaced page has been applied.
     */
    private var appending: Boolean = false
    /**
     * Set when a nearby page request is sent and cleared by either outcome in nearbyListener.
     */
    var requestInFlight: Boolean = false
    var settingsInFlight: Boolean = false
    private var friendsCount: Int = 0
    /**
     * Set when a socket disconnect event arrives in mode 0, so the next refresh-active-list event
     * reloads even when offset is past the first page.
     */
    private var refreshPending: Boolean = false
    /**
     * True once any fix or fallback coordinates are stored in location; refreshLocation sends
     * settings only when it is set.
     */
    private var hasLocation: Boolean = false
    /**
     * Records that switchMode(11) found location not ready, so the settings response must start
     * the page load itself.
     */
    private var fetchAfterLocation: Boolean = false
    /**
     * Last settings request sent. An equal request is not sent again, and an error clears it so
     * the next attempt resends it.
     */
    private var lastRequest: NearbySettingsRequest? = null
    /**
     * Kept across the camera and audio permission prompt; directCall chooses whether onUnblock or
     * onMenuClick runs for this user once permission is granted.
     */
    private lateinit var selectedUser: User
    private var directCall: Boolean = false
    var nearbyUsers: List<User>? = null
    var friendUsers: List<User>? = null
    var offset: Int = 0
    var currentUserId: String = ""
        private set
    var filterType: Int = -1
        private set
    var currentUser: User? = null
        private set
    var canLoadMore: Boolean = true
    /**
     * Selects the data source: 11 for nearby by location, 5 for suggested users, 0 and 1 for the
     * repository user list. It is -1 until a mode is chosen, and switchMode does nothing for that
     * value.
     */
    var mode: Int = -1
    /**
     * Chooses the onEmptyAction branch. The default 5 has no branch of its own and falls through
     * to the plain refresh.
     */
    private var emptyAction: Int = 5
    /**
     * Posts the ongoing-call error 300 ms later on the call paths.
     */
    private val delayedExecutor: DelayedTaskScheduler = DelayedTaskScheduler()
    private var locationReady: Boolean = false
    private var filterEnabled: Boolean = false
    private var hiddenMode: Boolean = false
    var isLowMemory: Boolean = false
    private var onlineOnly: Boolean = false
    private var refreshOnFilter: Boolean = true
    /**
     * Single mutable holder for the latest coordinates; the provider string is only a label.
     */
    val location: Location = Location("LocationUtils")

    /**
     * Set by a pull load and cleared by either outcome in nearbyListener; while it is set, filter
     * taps are ignored.
     */
    private var inactive: Boolean = false

    /**
     * One-shot page index saved by restoreState in mode 11 and used up by the next loadNearbyPage.
     */
    private var resumeOffset: Int = 0
    /**
     * When true, a replaced page is appended and adds to offset; when false, it replaces the list
     * and offset becomes the page size.
     */
    private var appendMode = true

    /**
     * Created only by changeMode(11), so the null-safe location calls are no-ops before that.
     */
    var locationHelper: LocationTracker? = null
        private set

    val repository = SocialFacade()

    /**
     * Receives the user returned by updateFriendStatus. It steps offset back by one and refreshes
     * that user's row when the result is non-null.
     */
    private val friendActionListener: Callbacks.ResultCallback<User>
            = object : Callbacks.ResultCallback<User> {
        override fun onResult(user: User?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                --offset

                val result = user

                if (result != null)
                    view.onUserUpdated(result)
            }
        }

        override fun onError2(error: String) {
            //no implementation
        }
    }

    /**
     * Handles suggested-user pages for mode 5. Each result is unwrapped to its user, and when a
     * suggesting user exists, that user's first and last name are set as the mutual name.
     */
    private val nearbyUsersListener: Callbacks.PagedListCallback<SuggestedUser>
            = object : Callbacks.PagedListCallback<SuggestedUser> {
        override fun onAppended(result: List<SuggestedUser>?, totalCount: Int) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                friendUsers = result?.map {
                    if (it.suggestedBy != null)
                        it.suggestedUser.setMutualName("${it.suggestedBy!!.firstName} ${it.suggestedBy!!.lastName}")
                    it.suggestedUser
                }
                // A non-zero offset and a non-zero totalCount mean a later page, which is appended
                // and moves offset on. Otherwise the list is replaced and offset restarts at the
                // page size, for example 20 after a first page of 20.
                if (offset != 0 && totalCount != 0) {
                    val users = friendUsers

                    if (users != null) {
                        view.onUsersLoaded(users)
                        offset += result?.size ?: 0

                    }
                } else {
                    offset = result?.size ?: 0
                    view.showUsers(friendUsers, true, -1)
                }

                val canLoadMore = this@NearbyPresenter.canLoadMore
                val listSize = result?.size ?: 0
                // Load-more stays on only for a page of at least 20 and only while canLoadMore
                // allows it; a null result counts as size 0.
                val shouldEnableLoadMore = if (canLoadMore && listSize >= 20)
                    true
                else
                    false
                view.setLoadingMoreEnabled(shouldEnableLoadMore)
                view.stopLoading()
            }
        }

        override fun onSuccess(result: List<SuggestedUser>, totalCount: Int) {}

        override fun onError(error: String?, noInternet: Int) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
                view.onLoadError(true, "")
        }
    }

    /**
     * Turns LocationTracker events into view states: empty state 1 when location is off or denied,
     * and 6 when no fix is available.
     */
    private val locationListener = object : LocationTracker.Callback {
        override fun onPermissionNeeded(activityView: BaseActivity) {
            // The Boolean returned by isLocationEnabled is not used; the call itself is the only
            // effect.
            locationHelper?.isLocationEnabled(activity)
        }

        override fun onPermissionRationale() {
            view.showError(activity.getString(R.string.location_denied))
        }

        override fun onPermissionDenied() {
            // Request code 300 routes the answer back through the location branch of
            // handlePermissionResult.
            ActivityCompat.requestPermissions(activity as Activity,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION),
                    300)

            view.showEmptyState(1, false)
        }

        override fun onPermissionPermanentlyDenied() {
            view.showTitle(R.string.enable_location_access_in_settings)
        }

        override fun onLocationServicesDisabled() {
            view.showEmptyState(1, false)
        }

        override fun onLocationUnavailable() {
            view.showEmptyState(6, false)
        }

        override fun onLocationEnabledChanged(enabled: Boolean) {
            if (enabled) {
                view.startLoading()
            } else {
                view.showEmptyState(1, false)
            }
        }

        // Fix and fallback are handled the same way. Each stores the coordinates, sets
        // hasLocation, and keeps refreshing until the settings response sets locationReady; after
        // that, new fixes only update location.
        override fun onLocationChanged2(latitude: Double, longitude: Double) {
            location.latitude = latitude
            location.longitude = longitude
            hasLocation = true
            if (!locationReady) {
                refreshLocation()
            }
        }

        override fun onLocationFallback(latitude: Double, longitude: Double) {
            location.latitude = latitude
            location.longitude = longitude
            hasLocation = true
            if (!locationReady) {
                refreshLocation()
            }
        }
    }

    /**
     * Handles the nearby pages that loadNearbyPage requests for mode 11.
     */
    private val nearbyListener = object : Callbacks.PageRangeCallback<User> {

        override fun onSuccess(result: List<User>?, totalCount: Int, loadedCount: Int) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                nearbyUsers = result

                // The friends filter (4) is also applied here, keeping only users marked as
                // friends.
                if (filterType == 4) {
                    nearbyUsers = result?.filter { it.isFriend }
                }

                // A totalCount of 0 is taken as a fresh list that replaces the rows. Any other
                // value appends the page and adds its size to offset, so offset 20 plus a page of
                // 15 gives 35.
                if (totalCount == 0) {
                    view.showUsers(nearbyUsers, true, loadedCount)
                    offset = nearbyUsers?.size ?: 0
                } else {
                    nearbyUsers?.let {
                        view.onUsersLoaded(it)
                        offset += nearbyUsers?.size ?: 0
                    }
                }

                // Fewer than 20 rows, or none, marks the last page, so load-more is turned off.
                if (result != null && result.isEmpty() ||
                        (result?.size ?: 0) < 20) {
                    view.setLoadingMoreEnabled(false)
                } else {
                    view.setLoadingMoreEnabled(true)
                }

                view.stopLoading()
                requestInFlight = false
            }
            // inactive is cleared even when the screen is gone, so filter taps are not left
            // blocked.
            inactive = false
        }

        override fun onError(error: String?, loadedCount: Int, totalCount: Int) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (!hasNetworkConnection(EyesUpApplication.appContext))
                    view.showEmptyState(0, false)
                else
                    view.onLoadError(true, "")
            }
            inactive = false
            requestInFlight = false
        }
    }

    /**
     * Shared by fetchNearbySettings and updateNearbySettings. In a typical mode 11 start, the
     * first loadNearbyAt finds no retrieved flag and fetches settings. This result stores them,
     * sets the flag and calls loadNearbyAt with the fix. The response to that update finds
     * nearby_location set, sets locationReady and, if switchMode was waiting, loads page 0.
     */
    private val settingsListener = object : Callbacks.ResultCallback<NearbySettings> {
        override fun onResult(settings: NearbySettings?) {
            if (settings != null) {
                PreferenceStore.putFloat(EyesUpApplication.appContext, "nearby_distance", settings.maxDistance)
                PreferenceStore.putBoolean(EyesUpApplication.appContext, "nearby_visible", settings.isVisible)

                // Runs once while the stored flag is unset; later responses skip this block.
                if(!PreferenceStore.getBoolean(EyesUpApplication.appContext, "nearby_retrieved", false)) {
                    PreferenceStore.putBoolean(EyesUpApplication.appContext, "nearby_retrieved", true)
                    view.startLoading()
                    if (hasLocation)
                        loadNearbyAt(location.longitude, location.latitude)
                }

                // loadNearbyAt sets nearby_location before it sends an update, so every response
                // after the first update passes this check.
                if (PreferenceStore.getBoolean(EyesUpApplication.appContext, "nearby_location", false)) {
                    locationReady = true
                    view.startLoading()
                    if (fetchAfterLocation)
                        switchMode(mode, 0)
                }

                if (hiddenMode) {
                    hiddenMode = false
                    view.startLoading()
                    // Visible again: the list waits for the phone's fix to be sent (not the 0, 0 above),
                    // and the view reads the stored flag and resolves the nearby state.
                    locationReady = false
                    view.reloadNearby()
                }
            }
            settingsInFlight = false
        }

        // A failed fetch or update clears lastRequest, so the next loadNearbyAt sends the same
        // request again.
        override fun onError2(error: String) {
            view.stopLoading()
            if (!hasNetworkConnection(EyesUpApplication.appContext))
                view.showEmptyState(0, false)
            else
                view.onLoadError(true, "")
            lastRequest = null
            settingsInFlight = false
        }
    }

    /**
     * currentUserId stays empty when there is no current user; a current user must have a non-null
     * _id here.
     */
    init {
        val user: User? = UserFacade.getCurrentUser()

        if (user != null) {
            currentUserId = user._id!!
            currentUser = user
        }
    }

    /**
     * Starts an audio call only when the device is online, the calls socket is connected, no VoIP
     * call is active or ringing, the telephony call state is neither 1 nor 2, and the current call
     * tag is not the ongoing one. A busy line shows the ongoing-call error after 300 ms. Being
     * offline or having a disconnected socket falls through to the offline error.
     */
    private fun onMenuClick(user: User) {
        if (hasNetworkConnection(activity as Context)) {
            val socket: NamespaceSocket? = SocketManager.callsChannel
            if (socket?.state == NamespaceSocket.ConnectionState.CONNECTED) {
                if (!VoipService.CallStateHolder.isCallActive() && !VoipService.CallStateHolder.isRinging() &&
                        (activity as Context).telephonyManager.callState != 2 &&
                        (activity as Context).telephonyManager.callState != 1 &&
                        VoipService.CallStateHolder.getCurrentTag() != "com.ixmevo.eyesup.call.ongoing") {
                    startAudioCall(activity as Context, user)
                    return
                } else {
                    delayedExecutor.schedule(Void::class.java, Runnable {
                        view.showError(activity.getString(R.string.error_ongoing_call))
                    }, 300, TimeUnit.MILLISECONDS)
                    return
                }
            }
        }
        view.showError(activity.getString(R.string.error_offline_call))
    }

    /**
     * Marks the presenter inactive so filter taps are ignored until nearbyListener responds, then
     * reloads the current mode from page 0.
     */
    override fun onPullLoad() {
        inactive = true
        switchMode(mode, 0)
    }

    /**
     * Uses the same checks and errors as onMenuClick, but starts the call through
     * startOutgoingCall.
     */
    private fun onUnblock(user: User) {
        if (hasNetworkConnection(activity as Context)) {
            val socket: NamespaceSocket? = SocketManager.callsChannel
            if (socket?.state == NamespaceSocket.ConnectionState.CONNECTED) {
                if (!VoipService.CallStateHolder.isCallActive() && !VoipService.CallStateHolder.isRinging() &&
                        (activity as Context).telephonyManager.callState != 2 &&
                        (activity as Context).telephonyManager.callState != 1 &&
                        VoipService.CallStateHolder.getCurrentTag() != "com.ixmevo.eyesup.call.ongoing") {
                    startOutgoingCall(activity as Context, user)
                    return
                } else {
                    delayedExecutor.schedule(Void::class.java, Runnable {
                        view.showError(activity.getString(R.string.error_ongoing_call))
                    }, 300, TimeUnit.MILLISECONDS)
                    return
                }
            }
        }
        view.showError(activity.getString(R.string.error_offline_call))
    }

    /**
     * Dims the previous filter's button and highlights the one for filterType, so filterType must
     * already hold the new value.
     */
    private fun updateFilterButtons(prevType: Int) {
        view.updateFilterButton(prevType, R.drawable.shape_round_nearby_light, ResourcesCompat.getColor(activity.resources, R.color.neraby_dark_gray, null))
        view.updateFilterButton(filterType, R.drawable.shape_round_nearby_purple, ResourcesCompat.getColor(activity.resources, R.color.white, null))
    }

    override fun onReachBottom() {}

    override fun onReachTop() {
        view.setRefreshEnabled(true)
    }

    /**
     * Only mode 11 reacts to scrolling; in both directions, updateFilterButton is called with -2
     * and zero drawable and color.
     */
    override fun onScrolledUp(dy: Int) {
        if (mode == 11) {
            view.setRefreshEnabled(true)
            view.updateFilterButton(-2, 0, 0)
        }
    }

    override fun onScrolledDown(dy: Int) {
        if (mode == 11) {
            // Pull-to-refresh is turned off only when a downward scroll event exceeds 60. It is
            // turned back on at the top or on any upward scroll.
            if (dy > 60) {
                view.setRefreshEnabled(false)
            }

            view.updateFilterButton(-2, 0, 0)
        }
    }

    /**
     * In mode 11, reload goes through restartLocation, and the location callback then triggers
     * refreshLocation only until locationReady, so the view then resolves the nearby state again
     * (a first page). Other modes reload directly from offset 0.
     */
    override fun onRefresh2() {
        offset = 0
        view.clearUsers()
        ServerRepository.refreshing = false
        if (mode == 11) {
            view.startLoading()
            restartLocation()
            view.reloadNearby()
        } else {
            switchMode(mode, 0)
        }
    }

    override fun onError2(error: String?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            view.onLoadError(true, error ?: "")
        }
    }

    /**
     * Replaces the rows with the new list and resets offset to its size, so the next page starts
     * after it.
     */
    override fun onItemsAdded(result: List<User>?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            nearbyUsers = result
            view.showUsers(nearbyUsers, false, -1)

            if(result != null && result.isEmpty() ||
                    (result?.size ?: 0) < 20) {
                view.setLoadingMoreEnabled(false)
            } else {
                view.setLoadingMoreEnabled(true)
            }

            offset = result?.size ?: 0
        }
    }

    /**
     * Results are dropped until loadedCount reaches totalCount, unless appending is set; with
     * loadedCount 10 of a totalCount of 30, a result is ignored.
     */
    override fun onItemsReplaced(result: List<User>?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {

            if (loadedCount >= totalCount || appending) {

                nearbyUsers = result

                if (offset != 0 && appendMode) {
                    nearbyUsers?.let {
                        view.onUsersLoaded(it)
                    }
                } else {
                    view.showUsers(nearbyUsers, true, -1)
                }

                // With appendMode false, the result must be non-null, since its size is read with
                // !!.
                offset = if (appendMode) offset + (result?.size ?: 0) else result?.size!!

                if (result != null && result.isEmpty() ||
                        (result?.size ?: 0) < 20) {
                    view.setLoadingMoreEnabled(false)
                } else {
                    view.setLoadingMoreEnabled(true)
                }

                view.stopLoading()
                appending = false
            }
        }
    }

    /**
     * Remembers the user for a possible permission round trip. If camera and audio permissions are
     * already held, the audio call starts at once; otherwise request 313 is made through the
     * fragment when one was given, or else through the activity.
     */
    override fun onUserLoaded(user: User) {
        selectedUser = user
        directCall = false

        if (hasCameraAudioPermissions(activity))
            onMenuClick(user)
        else if (fragment != null)
            requestCameraAudioPermissions(fragment, 313)
        else
            requestCameraAudioPermissions(activity, 313)
    }

    /**
     * Follows the same flow as onUserLoaded but sets directCall, so a granted 313 starts onUnblock
     * instead.
     */
    override fun onUserChanged(user: User) {
        selectedUser = user
        directCall = true

        if (hasCameraAudioPermissions(activity))
            onUnblock(user)
        else if (fragment != null)
            requestCameraAudioPermissions(fragment, 313)
        else
            requestCameraAudioPermissions(activity, 313)
    }

    /**
     * Case 0 refreshes only when online and ServerManager reports CHECKED. Case 2 turns visibility
     * back on by storing the visible flag and sending settings with 0, 0 coordinates; the settings
     * response then clears hiddenMode and reloads.
     */
    override fun onEmptyAction() {
        when (emptyAction) {
            0 -> {
                EyesUpApplication.analytics?.logEvent("Nearby_No_Internet_Tap_Button", null)
                if (hasNetworkConnection(activity as Context) && ServerManager.state == ServerManager2.CheckState.CHECKED)
                    onRefresh2()
            }
            1 -> {
                EyesUpApplication.analytics?.logEvent("Nearby_Location_Tap_Button", null)
                requestLocationPermission(activity)
            }
            2 -> {
                EyesUpApplication.analytics?.logEvent("Nearby_Hidden_Tap_Button", null)
                hiddenMode = true
                PreferenceStore.putBoolean(EyesUpApplication.appContext, "nearby_visible", true)
                loadNearbyAt(0.0,0.0)
                view.clearUsers()
            }
            3 -> {
                EyesUpApplication.analytics?.logEvent("Nearby_Gender_Tap_Button", null)
                openActivityClearingTask(activity as Context, EditProfileActivity::class.java)
            }
            6 -> {
                EyesUpApplication.analytics?.logEvent("Nearby_Main_Refresh", null)
                onRefresh2()
            }
            else -> {
                EyesUpApplication.analytics?.logEvent("Nearby_Empty_Tap_Button", null)
                onRefresh2()
            }
        }
    }

    /**
     * Clears the rows and restarts mode 11 from page 0; filter taps use this to reload.
     */
    private fun resetAndReload() {
        view.clearUsers()
        offset = 0
        switchMode(11, 0)
    }

    /**
     * Restarts updates when location is enabled and otherwise only stops them; without a
     * locationHelper, nothing happens.
     */
    private fun restartLocation() {
        if (locationHelper?.isLocationEnabled(activity) == true) {
            locationHelper?.let {
                it.stopLocation()
                it.requestLocation(activity)
            }
        } else {
            locationHelper?.stopLocation()
        }
    }

    fun isFilterEnabled() = filterEnabled

    fun isHiddenMode() = hiddenMode

    fun isLocationReady() = locationReady

    /**
     * Uses the same logic as restartLocation, for callers outside the presenter.
     */
    fun requestLocationUpdates() {
        if (locationHelper?.isLocationEnabled(activity) == true) {
            locationHelper?.let {
                it.stopLocation()
                it.requestLocation(activity)
            }
        } else {
            locationHelper?.stopLocation()
        }
    }

    fun stopLocationUpdates() {
        locationHelper?.stopLocation()
    }

    /**
     * Limited to one call per 500 ms. With a stored fix, it sends settings with it, longitude
     * first as loadNearbyAt expects. Without a fix, it asks for updates and shows empty state 6
     * until one arrives. The stamp is taken after this work.
     */
    fun refreshLocation() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastRefreshTime < 500) return

        location.latitude
        location.longitude

        if (hasLocation) {
            loadNearbyAt(location.longitude, location.latitude)
        } else {
            requestLocationUpdates()
            view.showEmptyState(6, false)
        }

        lastRefreshTime = SystemClock.elapsedRealtime()
    }

    /**
     * Returns true if enough time has passed since the last action (debounce guard).
     * Uses SystemClock.elapsedRealtime() which is immune to system clock changes.
     */
    fun allowAction(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastActionTime < 1000) return false
        lastActionTime = SystemClock.elapsedRealtime()
        return true
    }

    /**
     * Returns 1 when location is off or permission is missing, in both cases setting
     * LocationTracker.permissionRequested, and 5 when permission is held. A null locationHelper
     * reaches the !! branch, so call this only after changeMode(11).
     */
    fun checkLocationPermission(): Int? {
        if (locationHelper?.isLocationEnabled(activity) == false) {
            LocationTracker.permissionRequested = true
            return 1
        } else {
            return if (locationHelper!!.checkPermissions(activity as Activity)) {
                5
            } else {
                LocationTracker.permissionRequested = true
                1
            }
        }
    }

    /**
     * Skips registration when already registered; any exception thrown while registering is
     * ignored.
     */
    fun registerEventBus() {
        try {
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this)
        } catch (error: Exception) {
            //no implementation
        }
    }

    /**
     * Unlike registerEventBus, this has no isRegistered check.
     */
    fun unregisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Fetches the stored nearby settings with settingsListener, whose response sets
     * nearby_retrieved.
     */
    fun unregisterSettingsListener() {
        ServerRepository.fetchNearbySettings(settingsListener)
    }

    /**
     * Passes both the field offset and the argument offset to fetchSuggestedUsers; the results
     * arrive in nearbyUsersListener.
     */
    fun loadUsersPage(userId: String, offset: Int) {
        repository.fetchSuggestedUsers(userId, this.offset, offset, nearbyUsersListener)
    }

    /**
     * friendsCount is updated and shown only when it moves to or from zero: stored 0 and current 3
     * updates the message, but stored 3 and current 5 does not. Pages of 20 are then requested
     * from offset, with this presenter as the listener and the flag true only in mode 0.
     */
    fun loadNearbyUsers(userId: String) {
        ServerRepository.refreshing = false
        val user: User? = ServerRepository.getCurrentUser()
        val count: Int = user?.friendsCount ?: 0
        if (count != friendsCount && (friendsCount == 0 || count == 0)) {
            friendsCount = count
            view.showEmptyMessage(friendsCount)
        }
        repository.fetchUsersWithFlag(
                userId, offset, 20, this, mode == 0
        )
    }

    /**
     * Without nearby_retrieved, it only fetches the settings. With it, it sends the stored
     * distance (100 if unset) and visibility (true if unset) with the coordinates and sets
     * nearby_location. The request is skipped when it equals the last one sent.
     */
    fun loadNearbyAt(longitude: Double, latitude: Double) {
        if (PreferenceStore.getBoolean(EyesUpApplication.appContext, "nearby_retrieved", false)) {
            val distance: Float = PreferenceStore.getFloat(EyesUpApplication.appContext, "nearby_distance", 100f)

            val request = NearbySettingsRequest(
                distance,
                latitude,
                longitude,
                PreferenceStore.getBoolean(EyesUpApplication.appContext, "nearby_visible", true)
            )

            PreferenceStore.putBoolean(EyesUpApplication.appContext, "nearby_location", true)
            if (lastRequest == null || lastRequest != request) {
                ServerRepository.updateNearbySettings(request, settingsListener)
                lastRequest = request
            }
        } else {
            unregisterSettingsListener()
        }
    }

    /**
     * In mode 11, the page loads only when locationReady and filterEnabled are both set; with
     * location ready but filters disabled, nothing is requested. Modes not listed here, such as
     * -1, only store the mode.
     */
    fun switchMode(newMode: Int, offset: Int) {
        mode = newMode
        when (newMode) {
            5 -> loadUsersPage(currentUserId, offset)
            11 -> if (locationReady && filterEnabled) {
                fetchAfterLocation = false
                loadNearbyPage(filterType, offset)
            } else if (!locationReady) {
                // Wait for the location before loading the nearby list
                fetchAfterLocation = true
                refreshLocation()
            }
            0, 1 -> loadNearbyUsers(currentUserId)
        }
    }

    /**
     * filterSize carries the filter type, and both -1 and 4 count as all. The friends flag reads
     * the field filterType instead, giving 0 for friends and -1 otherwise. A pending resumeOffset,
     * for example 40 saved by restoreState, is used once as the page index and then reset to 0.
     */
    fun loadNearbyPage(filterSize: Int, offset: Int) {
        val isAll = filterSize == -1 || filterSize == 4
        val isFriends = if (filterType == 4) 0 else -1
        val pageIndex: Int = if (resumeOffset != 0) {
            val off = resumeOffset
            resumeOffset = 0
            off
        } else {
            offset
        }

        requestInFlight = true
        val request = NearbyRequest(filterSize, isAll, isFriends, onlineOnly)
        repository.fetchNearbyUsers(this.offset, pageIndex, request, nearbyListener)
    }

    /**
     * Resets paging and the location and filter gates, so the new mode waits again for settings
     * and for filters to be enabled. Mode 11 also gets a fresh LocationTracker.
     */
    open fun changeMode(newMode: Int) {
        if (newMode == 11)
            locationHelper = LocationTracker(locationListener)
        mode = newMode
        offset = 0
        locationReady = false
        filterEnabled = false
        view.clearViews()
    }

    fun setEmptyAction(action: Int) {
        emptyAction = action
    }

    fun setLocationReady(locationReady: Boolean) {
        this.locationReady = locationReady
    }

    fun setFilterEnabled(action: Boolean) {
        filterEnabled = action
    }

    fun setHiddenMode(action: Boolean) {
        hiddenMode = action
    }

    /**
     * Posts FriendsOnlineCountEvent only when full is true; otherwise the count is dropped.
     */
    fun postOnlineCount(count: Int, full: Boolean) {
        if (full)
            EventBus.getDefault().post(FriendsOnlineCountEvent(count))
    }

    /**
     * Reloads from a cleared list while keeping the position. Modes other than 11 pass the old
     * offset to switchMode right away. Mode 11 only shows loading and stores the offset in
     * resumeOffset for the next loadNearbyPage.
     */
    fun restoreState() {
        val currentOffset = offset
        offset = 0
        resumeOffset = 0
        view.clearUsers()
        ServerRepository.refreshing = false
        if (mode == 11) {
            view.startLoading()
            resumeOffset = currentOffset
        } else {
            switchMode(mode, currentOffset)
        }
    }

    fun setResumeOffset(resumeOffset: Int) {
        this.resumeOffset = resumeOffset
    }

    fun setAppending(isAppending: Boolean) {
        this.appending = isAppending
    }

    fun setLoadedCount(loadedCount: Int) {
        this.loadedCount = loadedCount
    }

    fun getLoadedCount() = loadedCount

    fun setHasLocation(hasLocation: Boolean) {
        this.hasLocation = hasLocation
    }

    fun setInactive(inactive: Boolean) {
        this.inactive = inactive
    }

    fun isOnlineOnly() = onlineOnly

    fun setFriendsCount(count: Int) {
        this.friendsCount = count
    }

    fun setAppendMode(appendMode: Boolean) {
        this.appendMode = appendMode
    }

    /**
     * The returned user is delivered to friendActionListener.
     */
    fun updateFriendStatus(userId: String, isFriend: Boolean) {
        repository.fetchUserByFlag(userId, isFriend, friendActionListener)
    }

    /**
     * Routes permission results by request code. Code 313 is the camera and audio prompt, whose
     * grant starts the call chosen by directCall for selectedUser. Code 300 is the location prompt
     * sent from onPermissionDenied. Other codes are ignored.
     */
    fun handlePermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            313 -> PermissionHelper.INSTANCE.dispatchPermissionResult(activity as Activity,
                    permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    if (directCall) {
                        onUnblock(selectedUser)
                    } else
                        onMenuClick(selectedUser)
                }

                override fun onShowRationale() {
                }

                override fun onPermanentlyDenied() {
                    val text = PermissionHelper.INSTANCE.getCameraAudioMessage(permissions, grantResults)
                    view.showError(activity.getString(text))
                }
            })

            300 -> PermissionHelper.INSTANCE.dispatchPermissionResult(activity as Activity,
                    permissions, grantResults, object : PermissionHelper.PermissionCallback {
                // A granted location permission goes through onPermissionNeeded, which calls
                // isLocationEnabled.
                override fun onAllGranted() {
                    locationListener.onPermissionNeeded(activity)

                }

                override fun onShowRationale() {
                    locationListener.onPermissionRationale()
                }

                override fun onPermanentlyDenied() {
                    view.showError(activity.getString(PermissionHelper.INSTANCE.getLocationAccessMessage()))
                }
            })
        }
    }

    /**
     * Taps within 500 ms of the last refresh, using the same stamp as refreshLocation, are
     * ignored, as are taps during a pull load. Filters act only once locationReady and
     * filterEnabled are both set, although load-more is enabled before that gate is checked.
     */
    override fun onClick(v: View?) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastRefreshTime < 500) return
        if (inactive) return
        refreshOnFilter = true
        view.setLoadingMoreEnabled(true)
        if (locationReady && filterEnabled) {

            val oldFilter = filterType
            when (v!!.id) {
                R.id.nearbyFilterAll -> {
                    filterType = -1
                    updateFilterButtons(oldFilter)
                }
                R.id.nearbyFilterMen -> {
                    EyesUpApplication.analytics?.logEvent("Nearby_Main_Tap_Men", null)
                    filterType = 0
                    updateFilterButtons(oldFilter)
                }
                R.id.nearbyFilterWomen -> {
                    EyesUpApplication.analytics?.logEvent("Nearby_Main_Tap_Women", null)
                    filterType = 1
                    updateFilterButtons(oldFilter)
                }
                R.id.nearbyFilterNeutral -> {
                    EyesUpApplication.analytics?.logEvent("Nearby_Main_Tap_Neutral", null)
                    filterType = 2
                    updateFilterButtons(oldFilter)
                }
                R.id.nearbyFilterFriends -> {
                    EyesUpApplication.analytics?.logEvent("Nearby_Main_Tap_Friends", null)
                    filterType = 4
                    updateFilterButtons(oldFilter)
                }
                // Turning online-only on reloads through the check below. Turning it off reloads
                // here and clears refreshOnFilter, so the check below does not reload a second
                // time.
                R.id.nearbyFilterOnline -> {
                    EyesUpApplication.analytics?.logEvent("Nearby_Main_Tap_Online", null)
                    onlineOnly = true
                    view.updateFilterButton(5, 0, 0)
                }
                R.id.nearbyFilterOnlineSelect -> {
                    EyesUpApplication.analytics?.logEvent("Nearby_Main_Tap_Online", null)
                    onlineOnly = false
                    view.updateFilterButton(5, 0, 0)
                    refreshOnFilter = false
                    resetAndReload()
                }
            }
            lastRefreshTime = SystemClock.elapsedRealtime()

            // onlineOnly short-circuits this check, so with online-only on, every filter tap
            // reloads without asking the view; otherwise the view's onFilterSelected decides. For
            // example, with onlineOnly true, a tap on Men sets filterType 0 and reloads at once.
            if (onlineOnly ||
                    (refreshOnFilter && view.onFilterSelected(filterType))) {
                resetAndReload()
            }
        }
    }

    /**
     * Only sets isLowMemory; nothing in this class clears it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEyesUpOnLowMemory(event: ResumeEvent) {
        isLowMemory = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRedirectScreen(event: SaveEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
            view.setRedirecting(false)
    }

    /**
     * Only records a pending refresh in mode 0; the refresh itself waits for a CancelEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    open fun onSocketDisconnected(event: TelemetryFlag) {
        val lastMode = mode
        if (mode == 0)
            refreshPending = true
    }

    /**
     * Refreshes mode 0 when the list is still at its start or a disconnect was recorded; the
     * pending flag is cleared before the refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    open fun onRefreshActiveListEvent(event: CancelEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (mode == 0
                    && (offset == 0 || refreshPending)) {
                refreshPending = false
                onRefresh2()
            }
        }
    }

    /**
     * Refreshes the list only in mode 5.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    open fun onRefreshSuggestionsListEvent(event: LoadEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) &&
                mode == 5) {
            onRefresh2()
        }
    }

    /**
     * Modes 0 and 1 add a friend who is online and active and remove anyone else. Mode 11
     * removes blocked users. Modes 2, 3, 5, 6 and 9 add the user without a lifecycle check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    open fun onFriendUpdateEvent(event: FriendUpdateEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) &&
                (mode == 0 || mode == 1)) {
            val user: User = event.user
            // Events about the current user are dropped.
            if (user._id == currentUserId) return
            if (user.isFriend && user.isOnline && user.isActive) {
                view.onUserAdded(user)
            } else {
                view.onUserUpdated(user)
            }
        } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && mode == 11) {
            val user: User = event.user
            // Blocked users are updated in place rather than added, and this check comes before
            // the current-user check.
            if (user.isBlocked || user.isBlocker || user.isBlockOrDeactivated) {
                view.onUserUpdated(user)
                return
            }
            if (user._id == currentUserId) return
            view.onUserAdded(user)
        } else if (mode == 2 || mode == 3 || mode == 5 || mode == 9 || mode == 6) {
            view.onUserAdded(event.user)
        }
    }

    companion object {

        private val TAG = NearbyPresenter::class.java.simpleName
    }
}
