package com.ixmevo.eyesup.viewmodels

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.models.repository.data.NearbySettings
import com.ixmevo.eyesup.models.repository.request.NearbySettingsRequest
import com.ixmevo.eyesup.preferences.PreferenceStore

/**
 * Nearby settings: the search distance in kilometres and whether the user is visible to others.
 * Done (setServerVisible) closes the screen when nothing changed, otherwise asks whether to save;
 * this view model is that dialog's listener. A failed load or save emits serverDistance, which the
 * screen shows as an error.
 */
class NearbySettingsViewModel : ViewModel(), AlertDialogFragment.ButtonListener {
    val distance = MutableLiveData<Float>()
    val visible = MutableLiveData<Boolean>()
    /** Emits the stored distance when the server did not answer. */
    val serverDistance = MutableLiveData<Float>()
    /** Any value closes the screen. */
    val serverVisibility = MutableLiveData<Boolean>()
    /** Any value asks whether to save the changes. */
    val errorFlag = MutableLiveData<Boolean>()
    val changed = MutableLiveData<Boolean>()
    val submitting = MutableLiveData<Boolean>()
    private var loaded: NearbySettings? = null

    fun loadSettings() {
        val context = EyesUpApplication.appContext
        distance.value = PreferenceStore.getFloat(context, "nearby_distance", 100f)
        visible.value = PreferenceStore.getBoolean(context, "nearby_visible", true)
        changed.value = false
        ServerRepository.fetchNearbySettings(object : ResultCallback<NearbySettings> {
            override fun onResult(result: NearbySettings?) {
                if (result == null) {
                    serverDistance.value = distance.value
                    return
                }
                loaded = result
                distance.value = result.maxDistance
                visible.value = result.isVisible
                changed.value = false
            }

            override fun onError2(message: String?) {
                serverDistance.value = distance.value
            }
        })
    }

    fun setDistance(value: Float) {
        if (distance.value != value) {
            distance.value = value
            updateChanged()
        }
    }

    fun setVisible(value: Boolean) {
        if (visible.value != value) {
            visible.value = value
            updateChanged()
        }
    }

    private fun updateChanged() {
        val settings = loaded
        changed.value = settings == null || settings.maxDistance != distance.value || settings.isVisible != visible.value
    }

    /**
     * Done: closes the screen, or first asks to save when something changed.
     */
    fun setServerVisible(done: Boolean) {
        if (changed.value == true) errorFlag.value = done else serverVisibility.value = done
    }

    override fun onPositiveClick(tag: String?) {
        save()
    }

    override fun onNegativeClick(tag: String?) {
        serverVisibility.value = false
    }

    private fun save() {
        val user = ServerRepository.getCurrentUser()
        val request = NearbySettingsRequest(distance.value ?: 0f, user?.lat ?: 0.0, user?.lng ?: 0.0, visible.value ?: true)
        submitting.value = true
        ServerRepository.updateNearbySettings(request, object : ResultCallback<NearbySettings> {
            override fun onResult(result: NearbySettings?) {
                submitting.value = false
                if (result == null) {
                    serverDistance.value = request.maxDistance
                    return
                }
                val context = EyesUpApplication.appContext
                PreferenceStore.putFloat(context, "nearby_distance", result.maxDistance)
                PreferenceStore.putBoolean(context, "nearby_visible", result.isVisible)
                // The nearby list reloads with the new distance when it is shown again.
                PreferenceStore.putBoolean(context, "nearby_distance_changed", true)
                loaded = result
                changed.value = false
                serverVisibility.value = true
            }

            override fun onError2(message: String?) {
                submitting.value = false
                serverDistance.value = request.maxDistance
            }
        })
    }
}
