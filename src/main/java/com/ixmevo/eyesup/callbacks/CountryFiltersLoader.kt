/*
 * Loads the country filter list with the same cache-fallback flow as the country code loader, and
 * saves it through saveCountryFilters. A failed request or an HTTP error shows the cached filters
 * if there are any. A successful response with data replaces both the cache and the listener's
 * items.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.CountryFilter
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CountryFiltersLoader(private val listener: Callbacks.ListChangeListener<CountryFilter>) {

    fun loadCountryFilters(receiver: AnkoAsyncContext<ServerRepository>) {
        // Read before the request so both callbacks can use it without touching the cache again.
        val cached: List<CountryFilter> = ModelCache.instance.getCountryFilters()
        receiver.uiThread {
            ServerManager.apiService
                    .getFilters().enqueue(object : Callback<ListResponse<CountryFilter>> {
                override fun onFailure(call: Call<ListResponse<CountryFilter>>?,
                                       t: Throwable?) {
                    // A transport failure with no cached filters ends in onError2(null), because
                    // no server message exists to pass on.
                    if (cached.isNotEmpty()) {
                        listener.onItemsReplaced(cached)
                    } else {
                        listener.onError2(null)
                    }
                }

                override fun onResponse(call: Call<ListResponse<CountryFilter>>?,
                               response: Response<ListResponse<CountryFilter>>?) {
                    if (response != null && response.isSuccessful) {
                        // The return stops a successful delivery from also reaching the
                        // onError2(null) call at the end.
                        response.body()?.data?.run {
                            ModelCache.instance.saveCountryFilters(this)
                            listener.onItemsReplaced(this)
                            return
                        }
                    } else {
                        if (cached.isNotEmpty()) {
                            listener.onItemsReplaced(cached)
                            return
                        }
                        ServerManager.instance
                                .requestApi(
                                        response?.errorBody()?.string())?.let {
                            listener.onError2(it.message)
                            return
                        }
                    }
                    // Reached by a successful response with a null body or null data, or by an
                    // error that requestApi returns null for.
                    listener.onError2(null)
                }

            })
        }
    }
}
