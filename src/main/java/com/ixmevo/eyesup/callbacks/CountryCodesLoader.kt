/*
 * Fetches the country code list from the server and falls back to a cached copy when the server
 * cannot supply one. The cache is read on the caller's thread, and the request is enqueued from
 * the UI thread. The asynchronous callbacks report the result to the listener as either a
 * replacement list or onError2.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.CountryCode
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CountryCodesLoader(private val listener: Callbacks.ListChangeListener<CountryCode>) {

    fun loadCountryCodes(receiver: AnkoAsyncContext<ServerRepository>) {
        // Snapshot taken once per call; both fallbacks use this list, even if the cache changes
        // before the callback runs.
        val cached = ModelCache.instance.getCountryCodes()
        receiver.uiThread {
            ServerManager.apiService
                    .getCountries().enqueue(object : Callback<ListResponse<CountryCode>> {
                        override fun onFailure(call: Call<ListResponse<CountryCode>>?,
                                               t: Throwable?) {
                            if (cached.isNotEmpty()) {
                                listener.onItemsReplaced(cached)
                            } else {
                                listener.onError2(null)
                            }
                        }

                        override fun onResponse(call: Call<ListResponse<CountryCode>>?,
                                       response: Response<ListResponse<CountryCode>>?) {
                            if (response != null && response.isSuccessful) {
                                // Only a successful response whose body and data are both non-null
                                // is saved and delivered; a null body or null data skips the cache
                                // and reaches onError2(null) below.
                                response.body()?.data?.run {
                                    ModelCache.instance.saveCountryCodes(this)
                                    listener.onItemsReplaced(this)
                                    return
                                }
                            } else {
                                // On an HTTP error, any cached list takes precedence over the
                                // server's error text.
                                if (cached.isNotEmpty()) {
                                    listener.onItemsReplaced(cached)
                                    return
                                }
                                // The raw error body goes to requestApi; only a non-null result
                                // supplies a message for onError2.
                                ServerManager.instance
                                        .requestApi(
                                                response?.errorBody()?.string())?.let {
                                    listener.onError2(it.message)
                                    return
                                }
                            }
                            listener.onError2(null)
                        }

                    })
        }
    }
}
