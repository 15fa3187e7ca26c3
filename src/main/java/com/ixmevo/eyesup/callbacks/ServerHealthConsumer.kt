package com.ixmevo.eyesup.callbacks

import com.ixmevo.eyesup.models.ServerHealth
import io.reactivex.functions.Consumer
import retrofit2.Response

/**
 * Health success handler; the response is neither stored nor forwarded.
 */
object ServerHealthConsumer : Consumer<Response<ServerHealth?>> {
    override fun accept(response: Response<ServerHealth?>) {
        // The body is read but not used any further
        response.body()
    }
}
