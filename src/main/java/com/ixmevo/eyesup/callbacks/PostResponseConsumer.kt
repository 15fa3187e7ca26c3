/*
 * Saves the post carried by a Retrofit response into ModelCache as a side effect; a response with
 * no body or no data saves nothing.
 */
package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import io.reactivex.functions.Consumer
import retrofit2.Response

object PostResponseConsumer: Consumer<Response<SingleResponse<Post>>> {

	override fun accept(response: Response<SingleResponse<Post>>) {

		response.body()?.data?.let { ModelCache.savePost(it) }
	}
}
