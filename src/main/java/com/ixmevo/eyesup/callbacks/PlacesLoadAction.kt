package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Reads search suggestions off the main thread and hands them to the listener on the UI thread.
 */
class PlacesLoadAction(

	private val listener: Callbacks.PlacesCallback

): (AnkoAsyncContext<ServerRepository>) -> Unit {

	override fun invoke(receiver: AnkoAsyncContext<ServerRepository>) {

		val b = ModelCache.getSearchSuggestions()

		receiver.uiThread {

			listener.onSuccess(b)
		}
	}
}
