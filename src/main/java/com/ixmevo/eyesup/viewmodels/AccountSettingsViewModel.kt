package com.ixmevo.eyesup.viewmodels

import android.arch.lifecycle.ViewModel
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.models.data.User

/**
 * Backs the account settings screen: the signed-in user whose blocked list and phone it opens.
 */
class AccountSettingsViewModel : ViewModel() {
    /** Read on each call, so a user saved since the screen opened is the one returned. */
    val user: User?
        get() = ServerRepository.getCurrentUser()
}
