/*
 * Routes discover-screen requests to ServerRepository.INSTANCE. It keeps the retrofit Call
 * returned by the latest posts request and by the latest discover-feed request, so a newer fetch
 * cancels the older one and cancelCalls can stop both. Both handles are read and replaced only
 * while holding lock, which makes each cancel-then-replace step atomic between threads. The other
 * methods just forward their arguments, except savePost, which writes to ModelCache instead of the
 * server.
 */
package com.ixmevo.eyesup.repository;

import com.ixmevo.eyesup.cache.ModelCache;
import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.models.data.CountryFilter;
import com.ixmevo.eyesup.models.data.DiscoverFeed;
import com.ixmevo.eyesup.models.data.Post;
import com.ixmevo.eyesup.models.repository.response.ListResponse;

import kotlin.jvm.internal.Intrinsics;

public final class DiscoverFacade {
    /**
     * Private monitor guarding postsCall and discoverCall; no outside code can synchronize on it
     * and block these methods.
     */
    private final Object lock = new Object();
    /**
     * Handle of the latest posts request. It is null before the first fetchPosts and after
     * cancelCalls.
     */
    private retrofit2.Call<ListResponse<Post>> postsCall;
    /**
     * volatile so that every reader sees the latest discover call.
     */
    private volatile retrofit2.Call<ListResponse<DiscoverFeed>> discoverCall;

    /**
     * Cancels any pending posts and discover requests and clears both handles, so a later fetch
     * finds nothing to cancel. A second call in a row finds both handles null and does nothing.
     */
    public final void cancelCalls() {
        synchronized(lock) {
            retrofit2.Call call = this.postsCall;
            if (call != null) {
                call.cancel();
            }

            call = (retrofit2.Call)null;
            this.postsCall = call;
            call = this.discoverCall;
            if (call != null) {
                call.cancel();
            }

            this.discoverCall = (retrofit2.Call)null;
        }
    }

    public final void fetchPosts(int page, int limit, String conversationId, int type, int mode, Callbacks.ListChangeListener<Post> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        synchronized(lock) {
            // Cancel the in-flight request before starting a new one
            retrofit2.Call call = this.postsCall;
            if (call != null) {
                call.cancel();
            }

            // The new Call is stored inside the same lock that cancelled the old one. With two
            // threads fetching at once, the second cancels the first's request and only the last
            // one stays live.
            this.postsCall = ServerRepository.INSTANCE.fetchPosts(page, limit, conversationId, type, mode, callback);
        }
    }

    public final void fetchCountryFilters(Callbacks.ListChangeListener<CountryFilter> callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        ServerRepository.INSTANCE.fetchCountryFilters(callback);
    }

    public final void savePost(Post post) {
        Intrinsics.checkParameterIsNotNull(post, "post");
        // Only the local cache is updated; no request is sent to the server.
        ModelCache cache = ModelCache.instance;
        cache.savePost(post);
    }

    public final void deletePost(Post post, Callbacks.ResultCallback<Post> callback) {
        Intrinsics.checkParameterIsNotNull(post, "post");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        // Only the post's id is sent. A Post result comes back through the callback.
        ServerRepository.INSTANCE.deletePost(post.get_id(), callback);
    }

    public final void setPostFlag(Post post, boolean flag, Callbacks.ResultCallback<Boolean> callback) {
        Intrinsics.checkParameterIsNotNull(post, "post");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        ServerRepository.INSTANCE.updatePostFlag(post, flag, callback);
    }

    public final void fetchDiscoverFeed(String type, int page, int limit, int offset, long seed, Callbacks.ReplyCallback<DiscoverFeed> callback) {
        // The check reports a null type under the name "filter", so that name appears in the
        // thrown exception.
        Intrinsics.checkParameterIsNotNull(type, "filter");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        synchronized(lock) {
            // Cancel the in-flight request before starting a new one
            retrofit2.Call call = this.discoverCall;
            if (call != null) {
                call.cancel();
            }

            // page, limit, offset and seed are forwarded exactly as given. The Call that comes
            // back becomes the one the next fetchDiscoverFeed or cancelCalls will cancel.
            this.discoverCall = ServerRepository.INSTANCE.fetchDiscoverFeed(type, page, limit, offset, seed, callback);
        }
    }

    public final void fetchPostById(String postId, Callbacks.ResultCallback<Post> callback) {
        Intrinsics.checkParameterIsNotNull(postId, "postId");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        ServerRepository.INSTANCE.refreshPost(postId, callback);
    }
}
