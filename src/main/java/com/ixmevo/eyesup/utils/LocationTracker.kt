/*
 * Decides how a screen gets its location: it checks the fine location permission and whether
 * location services are on, then uses LocationHelper when Play services are available or the
 * platform LocationManager otherwise. Every result, permission outcome and provider change is
 * reported through the nested Callback. The LocationManager path reads cached fixes from the GPS
 * and network providers, keeps the better one, and registers a listener that delivers one fresh
 * fix before unregistering; after 20 s with no fix it reports the location unavailable. The
 * companion flag permissionRequested is shared by all instances and by LocationHelper to limit
 * repeated prompts. Permission results must be forwarded to onRequestPermissionsResult.
 */
package com.ixmevo.eyesup.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.showToast

class LocationTracker(private val callback: Callback) {
    /**
     * Assigned only in fallbackToLocationManager; getLocationFromProvider dereferences it with !!,
     * so it may only run from there.
     */
    private var locationManager: LocationManager? = null
    /**
     * startLocation always creates a new helper, while requestLocation reuses an existing one.
     */
    private var locationHelper: LocationHelper? = null
    /**
     * Best fix from the LocationManager path, either cached or delivered by the listener.
     */
    var lastLocation: Location? = null
        private set

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            location?.apply {
                // New fixes are merged with the previous best rather than replacing it, so an
                // older, more accurate fix can be reported again.
                lastLocation = chooseBetterLocation(this, lastLocation)
                callback.onLocationChanged2(lastLocation!!.latitude, lastLocation!!.longitude)
                // One-shot: removeUpdates detaches the listener from every provider, so only the
                // first fresh fix from GPS or network is delivered.
                stopLocationUpdates()
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        }

        override fun onProviderEnabled(provider: String) {
            callback.onLocationEnabledChanged(true)
        }

        override fun onProviderDisabled(provider: String) {
            callback.onLocationEnabledChanged(false)
        }
    }

    /**
     * Example: a new fix 2 minutes newer with accuracy 30 m against 20 m gives accuracyDelta 10,
     * so it is less accurate but within 200 and wins only if both share a provider; a fix more
     * than 3 minutes newer wins whatever its accuracy.
     */
    private fun chooseBetterLocation(newLocation: Location, previousLocation: Location?): Location {
        if (previousLocation == null) return newLocation

        val msThreeMinutes = 1000 * 60 * 3
        val timeDelta = newLocation.time - previousLocation.time
        val isSignificantlyNewer = timeDelta > msThreeMinutes
        val isSignificantlyOlder = timeDelta < -msThreeMinutes
        val isNewer = timeDelta > 0

        if (isSignificantlyNewer) {
            return newLocation
        } else if (isSignificantlyOlder) {
            return previousLocation
        }

        // Truncated to Int, so a difference under 1 m counts as equal accuracy, and a newer fix
        // then wins through the second branch.
        val accuracyDelta = (newLocation.accuracy - previousLocation.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 200

        val isFromSameProvider = providersEqual(newLocation.provider, previousLocation.provider)

        if (isMoreAccurate) {
            return newLocation
        } else if (isNewer && !isLessAccurate) {
            return newLocation
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return newLocation
        }

        return previousLocation
    }

    /**
     * Registers the listener for updates every 3 minutes or 10 metres and returns the provider's
     * cached fix at once, which may be null; the permission is checked through MediaUtils, which
     * the lint check cannot see.
     */
    @SuppressLint("MissingPermission")
    private fun getLocationFromProvider(activity: BaseActivity,
                                        provider: String): Location? {

        if (MediaUtils.hasLocationPermission(activity)) {
            val minTime = 1000 * 60 * 3L
            locationManager!!.requestLocationUpdates(
                    provider, minTime, 10f,
                    locationListener)

            return locationManager!!
                    .getLastKnownLocation(provider)
        } else {
            return null
        }
    }

    private fun providersEqual(p1: String?, p2: String?): Boolean {
        // Two null providers count as equal.
        return if (p1 == null) { p2 == null } else { p1 == p2 }
    }

    /**
     * Returns true only when ACCESS_FINE_LOCATION is granted. Otherwise it prompts only on the
     * first call of the process, or when either flag is set, and returns false.
     */
    fun checkPermissions(activityView: Activity,
                         requestPermission: Boolean = false,
                         toastMessage: Boolean = false): Boolean {

        val state = ContextCompat.checkSelfPermission(activityView, Manifest.permission.ACCESS_FINE_LOCATION)
        if (state != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested || requestPermission || toastMessage) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activityView, Manifest.permission.ACCESS_FINE_LOCATION))
                    // When a rationale is due, the callback handles it instead of a system prompt.
                    callback.onPermissionDenied()
                else {
                    // activityView must be a BaseActivity, or this cast throws.
                    if ((activityView as BaseActivity).isActivityActive() && toastMessage) {
                        val message = activityView
                                .getString(R.string.access_loaction_services)

                        ViewUtils.showToast(activityView, message, false)
                    }

                    // Request code 300 is the one onRequestPermissionsResult handles.
                    ActivityCompat.requestPermissions(activityView,
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION),
                            300)
                }

                // Set whether the callback or the system prompt was used, which suppresses later
                // default calls.
                permissionRequested = true
            }
        } else {
            return true
        }

        return false
    }

    /**
     * showPermissionRequestIfDenied also enables LocationHelper's 20 s LocationManager fallback.
     */
    fun startLocation(activityView: BaseActivity,
                      showPermissionRequestIfDenied: Boolean = false,
                      toastMessage: Boolean = false) {

        if (checkPermissions(activityView, showPermissionRequestIfDenied, toastMessage)
                && isLocationEnabled(activityView)) {

            if (MediaUtils.isPlayServicesAvailable(activityView)) {
                locationHelper = LocationHelper(callback)
                locationHelper?.requestLocationWithFallback(activityView,
                        showPermissionRequestIfDenied)
            } else {
                fallbackToLocationManager(activityView)
            }
        }
    }

    /**
     * Reports disabled services through the callback as well as the return value.
     */
    fun isLocationEnabled(activityView: BaseActivity): Boolean {
        if (!MediaUtils.isLocationEnabled(activityView)) {
            callback.onLocationServicesDisabled()
            return false
        }
        return true
    }

    /**
     * Detaches only the LocationManager listener; stopLocation also stops the helper.
     */
    fun stopLocationUpdates() {
        locationManager?.removeUpdates(locationListener)
    }

    /**
     * Cache-first path with no delayed fallback; with default flags it prompts only if no prompt
     * has happened yet in the process.
     */
    fun requestLocation(activityView: BaseActivity) {
        if (checkPermissions(activityView) && isLocationEnabled(activityView)) {
            if (MediaUtils.isPlayServicesAvailable(activityView)) {
                if (locationHelper == null) {
                    locationHelper = LocationHelper(callback)
                }
                locationHelper?.startLocationUpdates(activityView)
            } else {
                fallbackToLocationManager(activityView)
            }
        }
    }

    fun stopLocation() {
        locationManager?.removeUpdates(locationListener)
        locationHelper?.stopLocationUpdates()
    }

    fun fallbackToLocationManager(activityView: BaseActivity) {
        locationManager = activityView
                .getSystemService(Context.LOCATION_SERVICE) as LocationManager

        var networkLocation: Location? = null
        var gpsLocation: Location? = null

        if (locationManager!!
                .isProviderEnabled(LocationManager.GPS_PROVIDER))
            gpsLocation = getLocationFromProvider(activityView, LocationManager.GPS_PROVIDER)

        // The network provider is queried only when the device lists it.
        if (locationManager!!.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            if (locationManager!!
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                networkLocation = getLocationFromProvider(activityView, LocationManager.NETWORK_PROVIDER)
        }

        // The GPS fix is passed as the new one, so for example a network fix 4 minutes newer still
        // wins.
        if (gpsLocation != null && networkLocation != null) {
            lastLocation = chooseBetterLocation(gpsLocation,
                    networkLocation)
        } else if (gpsLocation != null) {
            // Stores a copy of the GPS fix rather than the returned object.
            lastLocation = Location(gpsLocation)
        } else if (networkLocation != null) {
            lastLocation = networkLocation
        }

        // Reports a cached fix immediately; fresh fixes arrive later through onLocationChanged2.
        lastLocation?.apply {
            callback.onLocationFallback(this.latitude, this.longitude)
        }

        // After 20 s, if neither a cached nor a listener fix exists, reports unavailable and stops
        // both location paths.
        Handler().postDelayed({
            if (lastLocation == null) {
                callback.onLocationUnavailable()
                stopLocation()
            }
        }, 20 * 1000L)
    }

    fun onRequestPermissionsResult(activity: BaseActivity, requestCode: Int,
                                   permissions: Array<String>, grantResults: IntArray) {
        // Other request codes are ignored.
        when (requestCode) {
            300 -> {
                PermissionHelper.INSTANCE.dispatchPermissionResult(activity, permissions, grantResults,
                    object : PermissionHelper.PermissionCallback {
                        override fun onAllGranted() {
                            // A full grant is reported through onPermissionNeeded with the
                            // activity, so the caller can start location again.
                            callback.onPermissionNeeded(activity)
                        }

                        override fun onShowRationale() {
                            callback.onPermissionRationale()
                        }

                        override fun onPermanentlyDenied() {
                            callback.onPermissionPermanentlyDenied()
                        }
                    })
            }
        }
    }

    interface Callback {
        fun onLocationUnavailable()

        fun onLocationChanged2(latitude: Double, longitude: Double)

        fun onPermissionNeeded(activity: BaseActivity)

        fun onLocationEnabledChanged(enabled: Boolean)

        fun onLocationFallback(lat: Double, lng: Double)

        fun onPermissionDenied()

        fun onPermissionRationale()

        fun onPermissionPermanentlyDenied()

        fun onLocationServicesDisabled()
    }

    companion object {
        /**
         * Process-wide flag set by checkPermissions and by LocationHelper's resolution dialog.
         */
        var permissionRequested = false
    }
}
