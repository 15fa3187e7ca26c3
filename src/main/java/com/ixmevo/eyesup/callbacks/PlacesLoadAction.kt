/*
 * Runs inside doAsync: it reads search suggestions from ModelCache on the background thread, then
 * hands them to the listener's onSuccess on the UI thread.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.SearchSuggestion
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class PlacesLoadAction(

	private val listener: Callbacks.ListCallback<SearchSuggestion>

): (AnkoAsyncContext<ServerRepository>) -> Unit {

	override fun invoke(receiver: AnkoAsyncContext<ServerRepository>) {

		val b = ModelCache.getSearchSuggestions()

		receiver.uiThread {

			listener.onSuccess(b)
		}
	}
}
