package com.ixmevo.eyesup.viewmodels

import android.arch.lifecycle.ViewModel
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response

/**
 * Deactivates the signed-in account: the server marks the user inactive; the screen logs out on a
 * successful response.
 */
class DeactivateViewModel : ViewModel() {
    fun deactivate(): Deferred<Response<BaseResponse>> = ServerRepository.updateActivityAsync(false)
}
