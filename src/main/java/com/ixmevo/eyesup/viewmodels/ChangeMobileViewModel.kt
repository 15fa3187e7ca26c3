package com.ixmevo.eyesup.viewmodels

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.content.Context
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.callbacks.ServerRepository

/**
 * Shows the signed-in user's phone number. The server changes the number when VerifyMobileActivity
 * checks the code (verification type 2); updatePhone then stores the verified number with the
 * current user and shows it.
 */
class ChangeMobileViewModel : ViewModel() {
    private val phone = MutableLiveData<String>().apply { value = ServerRepository.getCurrentUser()?.phone ?: "" }

    fun observePhone(): LiveData<String> = phone

    fun updatePhone(mobile: String, context: Context) {
        val user = ServerRepository.getCurrentUser()
        if (user != null) {
            user.phone = mobile
            ModelCache.saveCurrentUser(user)
        }
        phone.value = mobile
    }
}
