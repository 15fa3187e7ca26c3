/*
 * Gets a device position from the fused location provider and reports it through a
 * LocationTracker.Callback. Each start method first asks for the cached last location and, only
 * when there is none, checks the location settings before subscribing locationCallback to fresh
 * updates. Cached fixes go to onLocationFallback, fresh fixes to onLocationChanged2, and settings
 * failures to onLocationUnavailable. locationClient is replaced on every start call, so
 * stopLocationUpdates detaches only from the client of the latest call.
 * requestLocationWithFallback can also schedule a LocationTracker LocationManager lookup 20
 * seconds later, which stopLocationUpdates cancels or stops.
 */
package com.ixmevo.eyesup.utils

import android.app.Activity
import android.content.IntentSender
import android.location.Location
import android.os.Handler
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.ixmevo.eyesup.base.BaseActivity

class LocationHelper(private val callback: LocationTracker.Callback) {
    var locationClient: FusedLocationProviderClient? = null
    /**
     * Set once the high-accuracy path begins and never cleared in this class, so later calls on
     * the same instance that find no cached fix return without subscribing again.
     */
    var requesting = false

    var lastLocation: Location? = null
    private var fallbackHandler: Handler? = null
    /**
     * Kept so stopLocationUpdates can reach the tracker started by the delayed fallback.
     */
    private var fallbackTracker: LocationTracker? = null

    /**
     * Both request paths subscribe this same object, which is what lets removeLocationUpdates
     * detach it later.
     */
    var locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult?) {
            // Only the newest fix in a batch is used; a null or empty result reports nothing.
            val location = result?.locations?.lastOrNull()

            location?.apply {
                lastLocation = this
                callback.onLocationChanged2(this.latitude, this.longitude)
            }
        }
    }

    /**
     * Asks for at most two fixes, after which the provider stops delivering to this request.
     */
    private fun createHighAccuracyRequest(): LocationRequest {
        // 100 = high accuracy priority
        return LocationRequest.create()
                .setInterval(10000L)
                .setFastestInterval(5000L)
                .setNumUpdates(2)
                .setPriority(100)
    }

    /**
     * Asks for a single fix at balanced priority, with a 50 metre minimum displacement.
     */
    private fun createBalancedRequest(): LocationRequest {
        // 102 = balanced power accuracy priority
        return LocationRequest.create()
                .setNumUpdates(1)
                .setInterval(10000L)
                .setFastestInterval(5000L)
                .setSmallestDisplacement(50f)
                .setPriority(102)
    }

    /**
     * Cache-first lookup with no delayed fallback; used by LocationTracker.requestLocation.
     */
    fun startLocationUpdates(activity: Activity) {
        locationClient = FusedLocationProviderClient(activity)

        locationClient?.lastLocation?.addOnSuccessListener(object : OnSuccessListener<Location> {
            override fun onSuccess(location: Location?) {
                if (location != null) {
                    lastLocation = location
                    callback.onLocationFallback(location.latitude, location.longitude)
                } else {
                    // The settings check runs against the same request that is later subscribed,
                    // so updates are only requested once settings are known to satisfy it.
                    val locationRequest = createBalancedRequest()
                    val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
                    val client = LocationServices.getSettingsClient(activity)
                    val task = client.checkLocationSettings(builder.build())
                    task.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
                        override fun onSuccess(response: LocationSettingsResponse?) {
                            locationClient?.requestLocationUpdates(locationRequest, locationCallback, null)
                        }
                    })
                    task.addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(exception: Exception) {
                            if (exception is ResolvableApiException) {
                                try {
                                    // Shows the system dialog for changing settings; its outcome
                                    // goes to the activity under request code 11111, not back to
                                    // this class.
                                    exception.startResolutionForResult(activity, 11111)
                                } catch (sendEx: IntentSender.SendIntentException) {
                                    //absorb
                                }
                            }

                            // Reached on every settings failure, including after a resolution
                            // dialog was shown.
                            callback.onLocationUnavailable()
                        }
                    })
                }
            }
        })
    }

    /**
     * showGPSProviderDialog only controls the delayed LocationManager fallback, not any dialog
     * shown here.
     */
    fun requestLocationWithFallback(activity: Activity, showGPSProviderDialog: Boolean) {
        locationClient = FusedLocationProviderClient(activity)

        locationClient?.lastLocation?.addOnSuccessListener(object : OnSuccessListener<Location> {
            override fun onSuccess(location: Location?) {
                if (location != null) {
                    lastLocation = location
                    callback.onLocationFallback(location.latitude, location.longitude)
                } else {
                    if (requesting) return
                    requesting = true

                    val locationRequest = createHighAccuracyRequest()
                    val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
                    val client = LocationServices.getSettingsClient(activity)
                    val task = client.checkLocationSettings(builder.build())
                    task.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
                        override fun onSuccess(response: LocationSettingsResponse?) {
                            locationClient?.requestLocationUpdates(locationRequest, locationCallback, null)
                        }
                    })
                    task.addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(exception: Exception) {
                            if (exception is ResolvableApiException) {
                                try {
                                    // The companion flag is shared with
                                    // LocationTracker.checkPermissions, so once either has
                                    // prompted, this resolution dialog is skipped for the rest of
                                    // the process.
                                    if (!LocationTracker.permissionRequested) {
                                        exception.startResolutionForResult(activity, 11111)
                                        LocationTracker.permissionRequested = true
                                    }
                                } catch (sendEx: IntentSender.SendIntentException) {
                                    //absorb
                                }
                            }

                            callback.onLocationUnavailable()
                        }
                    })
                }
            }
        })

        // The timer is scheduled whatever the fused lookup returns; even after a cached fix was
        // reported, the LocationManager lookup still runs 20 s later unless stopLocationUpdates is
        // called first.
        if (showGPSProviderDialog) {
            fallbackHandler = Handler()
            fallbackHandler?.postDelayed({
                val loGPS = LocationTracker(callback)
                fallbackTracker = loGPS
                // activity must be a BaseActivity, or this cast throws when the timer fires.
                loGPS.fallbackToLocationManager(activity as BaseActivity)
            }, 20 * 1000L)
        }
    }

    /**
     * Removes this helper's fused callback from the current client, cancels a pending fallback
     * and stops the fallback tracker's LocationManager updates.
     */
    fun stopLocationUpdates() {
        locationClient?.removeLocationUpdates(locationCallback)
        fallbackHandler?.removeCallbacksAndMessages(null)
        fallbackTracker?.stopLocation()
    }
}
