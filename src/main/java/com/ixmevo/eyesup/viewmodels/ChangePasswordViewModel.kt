/*
 * Checks a new password against its confirmation and asks the server to change it.
 * validatePasswords posts a code to matchResult for the UI to observe, and changePassword suspends
 * until the server replies, reporting only success or failure. scope pairs the main dispatcher
 * with PasswordExceptionHandler, so a failed coroutine launched in it clears navigationEvent
 * instead of leaving a pending navigation.
 */
package com.ixmevo.eyesup.viewmodels

import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.MutableLiveData
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.livedata.SingleLiveEvent
import com.ixmevo.eyesup.models.repository.request.ChangePasswordRequest
import com.ixmevo.eyesup.utils.StringHelper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ChangePasswordViewModel : ViewModel(){
    val matchResult = MutableLiveData<Int>()
    val navigationEvent = SingleLiveEvent<Unit>()
    private val tag = "ChangePasswordViewModel"

    /**
     * The result is true exactly when the HTTP response is successful; the response body is never
     * read.
     */
    suspend fun changePassword(password : String, confirmPassword : String) : Boolean {
        val request = ChangePasswordRequest(password, confirmPassword)
        val response = ServerRepository.changePassword(request)
        return if (response.isSuccessful) {
            true
        } else {
            false
        }

    }

    fun validatePasswords(pass: String, confirm: String) : Boolean {
        val error = StringHelper.getPasswordError(pass, confirm)
        // StringHelper returns -1 for an acceptable pair. A positive code is posted as is. A zero
        // code still fails, but it posts -1 like the success path, so observers see the same value
        // for 0 and for a valid pair.
        if (error > -1) {
            if (error > 0) {
                matchResult.postValue(error)
            } else {
                matchResult.postValue(-1)
            }
            return false
        } else {
            matchResult.postValue(-1)
            return true
        }
    }

    // Main-thread context whose failures reset the navigation event
    val scope = Dispatchers.Main + PasswordExceptionHandler(this)

    class PasswordExceptionHandler(private val model: ChangePasswordViewModel) :
            AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Every exception type is handled the same way, and nothing is logged or rethrown
            // here.
            model.navigationEvent.clear()
        }
    }
}
