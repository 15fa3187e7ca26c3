/*
 * Routes the app's server traffic and related cache updates through one singleton. Each method
 * builds a Retrofit call on ServerManager's services, or on ServerManager2 for health and host
 * checks, and either returns an RxJava Observable or enqueues the call and turns the answer into a
 * callback. Successful bodies are unwrapped from their data field, failed HTTP answers pass the
 * message parsed by ServerManager.requestApi, and network failures pass null. Several writes
 * change ModelCache before the request is sent. Outgoing messages are tracked as PendingJob
 * entries in pendingMessages and have their deliveryStatus saved at each step.
 */
package com.ixmevo.eyesup.callbacks

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.webkit.URLUtil
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.ixmevo.eyesup.cache.DataCache
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.callbacks.Callbacks.CompletionCallback
import com.ixmevo.eyesup.callbacks.Callbacks.ListChangeListener
import com.ixmevo.eyesup.callbacks.Callbacks.ListCallback
import com.ixmevo.eyesup.callbacks.Callbacks.PageRangeCallback
import com.ixmevo.eyesup.callbacks.Callbacks.PagedListCallback
import com.ixmevo.eyesup.callbacks.Callbacks.ReplyCallback
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.models.Place
import com.ixmevo.eyesup.models.SearchHashtag
import com.ixmevo.eyesup.models.ServerHealth
import com.ixmevo.eyesup.models.ServerHost
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.CountryCode
import com.ixmevo.eyesup.models.data.CountryFilter
import com.ixmevo.eyesup.models.data.Device
import com.ixmevo.eyesup.models.data.DiscoverFeed
import com.ixmevo.eyesup.models.data.GroupInvitation
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.Notification
import com.ixmevo.eyesup.models.data.Photo
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.SearchSuggestion
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.ConversationUpdatedEvent
import com.ixmevo.eyesup.models.events.LocalMessagesUpdatedEvent
import com.ixmevo.eyesup.models.events.TokenRefreshFailEvent
import com.ixmevo.eyesup.models.repository.data.Announcement
import com.ixmevo.eyesup.models.repository.data.NearbySettings
import com.ixmevo.eyesup.models.repository.data.NotifsCount
import com.ixmevo.eyesup.models.repository.data.PasswordCheck
import com.ixmevo.eyesup.models.repository.data.Sharer
import com.ixmevo.eyesup.models.repository.data.SuggestedUser
import com.ixmevo.eyesup.models.repository.request.ChangePasswordRequest
import com.ixmevo.eyesup.models.repository.request.ConversationAddRequest
import com.ixmevo.eyesup.models.repository.request.ConversationEditRequest
import com.ixmevo.eyesup.models.repository.request.ConversationRequest
import com.ixmevo.eyesup.models.repository.request.ForgotPasswordRequest
import com.ixmevo.eyesup.models.repository.request.LoginRequest
import com.ixmevo.eyesup.models.repository.request.MessageRequest
import com.ixmevo.eyesup.models.repository.request.NearbyRequest
import com.ixmevo.eyesup.models.repository.request.NearbySettingsRequest
import com.ixmevo.eyesup.models.repository.request.PhotoPositionChangeRequest
import com.ixmevo.eyesup.models.repository.request.PostCommentRequest
import com.ixmevo.eyesup.models.repository.request.PostEditRequest
import com.ixmevo.eyesup.models.repository.request.PostFriendRequest
import com.ixmevo.eyesup.models.repository.request.PostReactionRequest
import com.ixmevo.eyesup.models.repository.request.PostRequest
import com.ixmevo.eyesup.models.repository.request.RenewTokenRequest
import com.ixmevo.eyesup.models.repository.request.ScreenshotRequest
import com.ixmevo.eyesup.models.repository.request.SignupRequest
import com.ixmevo.eyesup.models.repository.request.UpdateUser
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.network.ServerManager2
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.retry.ResponseRetrier
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.utils.DateUtil
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.ProgressRequestBody
import io.reactivex.Observable
import kotlinx.coroutines.Deferred
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Being a Kotlin object, every field below is process-wide state shared by all callers and threads
 * that use this repository.
 */
object ServerRepository {
    var refreshing: Boolean = false
    /**
     * Holds the latest post-creation call from createPost or createPostWithMedia so that
     * cancelRequest can cancel it; each new post replaces it, so only the most recent one can be
     * cancelled.
     */
    private var pendingCall: Call<BaseResponse>? = null
    private val TAG = ServerRepository::class.java.simpleName
    /**
     * These are one-permit semaphores. Each is acquired by only one method, so it serializes
     * concurrent callers of that method but does not order calls across different methods.
     */
    private val messageLock = Semaphore(1)
    /**
     * Held for a whole resendPendingMessages pass, so two passes never restamp and merge the same
     * messages at the same time.
     */
    private val resendLock = Semaphore(1)
    /**
     * Held by fetchMessages only while the call is enqueued, not until the answer arrives.
     */
    private val fetchMessagesLock = Semaphore(1)
    /**
     * Taken by getLatestHealth around its read of the cached health records.
     */
    private val healthLock = Semaphore(1)
    /**
     * Taken by getServerHealths around its read and sort.
     */
    private val healthReadLock = Semaphore(1)
    /**
     * Taken by fetchHosts while the hosts Observable is assembled; the request itself runs later,
     * when the Observable is subscribed.
     */
    private val hostsLock = Semaphore(1)
    /**
     * Taken by loadHosts while its Observable is assembled.
     */
    private val hostsCheckLock = Semaphore(1)
    /**
     * Taken by measureServerHealth while its ping Observable is assembled, not while the ping
     * runs.
     */
    private val healthCheckLock = Semaphore(1)
    /**
     * Taken by checkServerHealth while its ping Observable is assembled.
     */
    private val healthRecordLock = Semaphore(1)
    /**
     * Taken by pingServer while its Observable is assembled.
     */
    private val healthPingLock = Semaphore(1)
    /**
     * Taken by getServerHosts while the cached hosts are copied into a new list.
     */
    private val hostsListLock = Semaphore(1)
    /**
     * Taken by setCurrentHealth for the whole read, flag and replace step on the cached health
     * records.
     */
    private val healthUpdateLock = Semaphore(1)
    /**
     * Messages whose upload is in flight. sendMessage and postMessage add a job, and the answer
     * callbacks, cancelMessage and cancelConversationMessages remove it. Matching uses PendingJob
     * equality.
     */
    val pendingMessages = ArrayList<PendingJob>()
    /**
     * Shared Gson instance. The setter is private, so only this object can replace it.
     */
    var gson = Gson()
        private set
    /**
     * Set true at the start of every fetchNearbyUsers call and cleared when an answer holds no
     * users, so that after a call it tells whether the last page came back empty.
     */
    var nearbyEnabled: Boolean = true
    /**
     * Set true by each loadUserFriends call and cleared only after a refresh of the current user's
     * own friends returns.
     */
    var searching: Boolean = true

    private val noopProgressListener = object : ProgressRequestBody.ProgressListener {
        override fun onError() {
        }

        override fun onProgress(count: Int, total: Int,
                                percent: Int, writtenSinceLastNotify: Int) {
        }

        override fun onFinished() {
        }
    }

    /**
     * Wraps a file as a multipart form field. The Uri's string form is passed straight to File, so
     * the part reads from whatever path that string names. The MIME type comes from MediaUtils,
     * and the part's file name is the file's base name, trimmed.
     */
    private fun createFilePart(context: Context, name: String, uri: Uri): MultipartBody.Part {
        val file = File(uri.toString())
        val requestFile = RequestBody.create(MediaType.parse(MediaUtils.getMimeType(context, uri)), file)
        return MultipartBody.Part.createFormData(name, file.name.trim(), requestFile)
    }

    /**
     * Removes a job by equality. The contains check makes removing a job that is not listed a
     * no-op, for example when both an answer callback and a cancel method remove the same job.
     */
    fun removePending(job: PendingJob) {
        if (pendingMessages.contains(job)) {
            pendingMessages.remove(job)
        }
    }

    /**
     * Adds a job only once, so a second job equal to a listed one is not queued twice.
     */
    private fun addPending(job: PendingJob) {
        if (!pendingMessages.contains(job)) {
            pendingMessages.add(job)
        }
    }

    @Synchronized
    fun mergeMessage(localMessage: Message, apiMessage: Message): Message {
        try {
            messageLock.acquire()
            apiMessage.localCreatedAt = localMessage.localCreatedAt
            ModelCache.saveMessage(apiMessage)
        } finally {
            messageLock.release()
        }
        return apiMessage
    }

    /**
     * Searches related users with the trimmed text, 20 per page. concatMap unwraps each response
     * into its data list, so one list is emitted per response.
     */
    fun searchUsers(type: Int, text: String, nextId: String?, excludeId: String?, page: Int): Observable<List<User>> {
        return ServerManager.apiService.searchRelatedUsers(type, text.trim(), nextId, excludeId, page, 20)
                .concatMap { result -> Observable.just(result.data) }
    }

    /**
     * Appends each mentioned user's id to comment.mentionUserIds in place before the request is
     * built, so calling this twice on the same comment adds the ids again, unless that collection
     * drops duplicates. Every mentioned user must have an _id, because the !! throws otherwise.
     */
    fun postComment(comment: CommentParent): Observable<SingleResponse<CommentParent>> {
        val mentionUserIds = comment.mentionUserIds
        for (user in comment.mentionUsers) {
            mentionUserIds.add(user._id!!)
        }
        val request = PostCommentRequest(comment.postId, comment.message, comment.messageClean, comment.localId,
                mentionUserIds, comment.unmanagedHashTags)
        return ServerManager.apiService.createComment(request)
    }

    /**
     * Reverse-geocodes a point. fromIterable emits each Place of the answer on its own rather than
     * as one list.
     */
    fun fetchPlace(lat: Double?, lng: Double?): Observable<Place> {
        return ServerManager.apiService.reverseGeoCode(lat, lng)
                .concatMap { result -> Observable.fromIterable(result.data) }
    }

    /**
     * One page of 20 sharers of a post, emitted as a single list per response.
     */
    fun fetchSharers(postId: String, page: Int): Observable<List<Sharer>> {
        return ServerManager.apiService.getSharers(postId, page, 20)
                .concatMap { result -> Observable.just(result.data) }
    }

    /**
     * A null refresh is treated as true. doAfterNext caches the post only after downstream has
     * received the response, and only when the body carries data, so an error answer leaves the
     * cache untouched.
     */
    fun getPost(postId: String, refresh: Boolean? = true): Observable<Response<SingleResponse<Post>>> {
        return ServerManager.apiService.getPost(postId, refresh ?: true)
                .doAfterNext { response -> response.body()?.data?.let { it1 -> ModelCache.savePost(it1) } }
    }

    /**
     * Searches places near the given point and, like fetchPlace, emits each result separately.
     */
    fun searchPlace(text: String, lat: Double?, lng: Double?): Observable<Place> {
        return ServerManager.apiService.searchPlaces(text, lat, lng)
                .concatMap { result -> Observable.fromIterable(result.data) }
    }

    /**
     * The lock covers only building the Observable. The ping runs on subscribe, after the lock is
     * released. startTime is taken at build time, so any wait before subscribing counts against
     * the timeout. Example: with timeout 3000 ms, an answer arriving 1200 ms after the build marks
     * the health current, one at 3500 ms marks it not current, and a null timeout always marks it
     * current.
     */
    @Throws(InterruptedException::class)
    fun measureServerHealth(base: String, timeout: Long?): Observable<Response<ServerHealth>> {
        val observable: Observable<Response<ServerHealth>>
        try {
            healthCheckLock.acquire()
            val startTime = System.currentTimeMillis()
            // The path is made by appending "health" to base, so a base ending in "/api/" targets
            // "/api/health". The current time is sent as the second argument.
            observable = ServerManager2.api.pingServerLatency(base + "health", System.currentTimeMillis())
                    .doOnNext { response ->
                        val health = response.body()
                        if (health != null) {
                            // Unlike checkServerHealth, the stored time here is when the answer
                            // arrived, not when the request was built.
                            health.retrievedTime = System.currentTimeMillis()
                            health.isCurrent = timeout == null || System.currentTimeMillis() - startTime <= timeout
                            ModelCache.saveServerHealth(health)
                        }
                    }
                    .doOnError {
                        // Any error, including a timeout or a failed connection, still records a
                        // placeholder health entry for this base, stamped with the current time,
                        // so the host appears in the cached list.
                        ModelCache.saveServerHealth(ServerHealth(base, "", null, System.currentTimeMillis(), null, false, "", null))
                    }
        } finally {
            healthCheckLock.release()
        }
        return observable
    }

    /**
     * Sends the token with the request for url + "hosts" and unwraps the answer to its host list.
     * An exception while building the call becomes an error Observable instead of being thrown,
     * unlike in loadHosts.
     */
    fun fetchHosts(url: String, token: String): Observable<List<ServerHost>> {
        var observable: Observable<List<ServerHost>>
        try {
            hostsLock.acquire()
            observable = ServerManager2.api.getServerHosts(url + "hosts", token)
                    .concatMap { result -> Observable.just(result.data) }
        } catch (e: Exception) {
            observable = Observable.error(e)
        } finally {
            hostsLock.release()
        }
        return observable
    }

    /**
     * Searches the sharers of one post with the trimmed text, 20 per page.
     */
    fun searchSharers(text: String, postId: String, page: Int): Observable<List<Sharer>> {
        return ServerManager.apiService.searchSharers(6, text.trim(), postId, page, 20)
                .concatMap { result -> Observable.just(result.data) }
    }

    /**
     * The friends flag picks the endpoint, friends list or followers list. Both answers are
     * unwrapped to the same list type.
     */
    fun fetchUsers(id: String, friends: Boolean, page: Int): Observable<List<User>> {
        return (if (friends) ServerManager.apiService.getFriendsList(id, page)
        else ServerManager.apiService.getFollowersList(id, page))
                .concatMap { result -> Observable.just(result.data) }
    }

    /**
     * Suspends until the service's Deferred completes. await rethrows any failure of the request,
     * so callers must catch network errors themselves.
     */
    suspend fun changePassword(request: ChangePasswordRequest?): Response<BaseResponse> {
        return ServerManager.apiService.changePassword(request).await()
    }

    /**
     * Turns a string into a form-data part. Null or empty gives null, so Retrofit leaves the field
     * out of the request. force keeps an empty value as an empty part. Example: ("", false) gives
     * null, while ("", true) sends the field with no text.
     */
    fun toRequestBody(value: String?, force: Boolean = false): RequestBody? {
        return if (force || !TextUtils.isEmpty(value)) RequestBody.create(MultipartBody.FORM, value) else null
    }

    /**
     * A limit of 0 picks a default. For source 1 the first page (offset 0) asks for 42 and later
     * pages for 21. Any other source asks for 20. Example: source 1, offset 42, limit 0 gives 21.
     * The call is returned so the caller can cancel it.
     */
    fun fetchPosts(type: Int, offset: Int, userId: String?, source: Int, limit: Int, callback: ListChangeListener<Post>): Call<ListResponse<Post>> {
        var pageSize = limit
        if (source == 1) {
            if (pageSize == 0) {
                pageSize = if (offset > 0) 21 else 42
            }
        } else if (pageSize == 0) {
            pageSize = 20
        }
        // Type 0 reads friends' posts and type 1 discover posts. Type 2 reads the given user's
        // posts, and any other type reads that user's tagged posts; only these last two use
        // userId.
        val call = when (type) {
            0 -> ServerManager.apiService.getFriendPosts(offset, pageSize)
            1 -> ServerManager.apiService.getDiscoverPosts(offset, pageSize)
            2 -> ServerManager.apiService.getUserPosts(userId, offset, pageSize)
            else -> ServerManager.apiService.getTaggedPosts(userId, offset, pageSize)
        }
        // PostLoader enqueues the call on the UI thread, so the callback runs there.
        doAsync(task = PostLoader(type, userId ?: "", offset, callback, call))
        return call
    }

    /**
     * A limit of 0 gives 42 items on the first page and 21 after. The call is returned for
     * cancelling, while DiscoverFeedLoader runs it on an Anko background thread with the filter,
     * type and offset it needs to deliver the answer.
     */
    fun fetchDiscoverFeed(filter: String, type: Int, offset: Int, limit: Int, since: Long,
                          callback: ReplyCallback<DiscoverFeed>): Call<ListResponse<DiscoverFeed>> {
        var pageSize = limit
        if (pageSize == 0) {
            pageSize = if (offset > 0) 21 else 42
        }
        // the API expects seconds
        val sinceSeconds = (since / 1000).toInt()
        // since is sent only for type 1 and only when it is at least one second. For example,
        // since = 999 ms becomes 0 seconds, so the call without since is used.
        val call = if (type == 1 && sinceSeconds > 0) {
            ServerManager.apiService.getDiscoverFeed(filter, type, offset, pageSize, sinceSeconds)
        } else {
            ServerManager.apiService.getDiscoverFeed(filter, type, offset, pageSize)
        }
        doAsync(task = DiscoverFeedLoader(filter, type, offset, callback, call))
        return call
    }

    /**
     * Always asks for 20 conversations. ConversationListCallback2 receives type and offset so it
     * can place the page it gets.
     */
    fun fetchConversations(type: Int, offset: Int, callback: PagedListCallback<Conversation>, refresh: Boolean) {
        ServerManager.apiService.getConversations(type, offset, 20).enqueue(ConversationListCallback2(type, offset, callback))
    }

    /**
     * Runs the request synchronously on an Anko background thread. Any exception, including a
     * failed connection, reaches onError2(null) on the main thread. A non-2xx answer has no body,
     * so it arrives at onItemsReplaced as a null list instead of as an error.
     */
    fun fetchNotifications(offset: Int, limit: Int, callback: ListChangeListener<Notification>) {
        val pageSize = if (limit == 0) 20 else limit
        doAsync {
            try {
                val items = ServerManager.apiService.getNotifications(offset, pageSize).execute().body()?.data
                uiThread { callback.onItemsReplaced(items) }
            } catch (e: Exception) {
                uiThread { callback.onError2(null) }
            }
        }
    }

    /**
     * A limit of 0 gives 48 users on the first page and 24 after. The callback gets back the
     * offset and the gender of the request, so it can match each answer to the request that
     * produced it.
     */
    fun fetchNearbyUsers(offset: Int, limit: Int, request: NearbyRequest, callback: PageRangeCallback<User>) {
        nearbyEnabled = true
        var pageSize = limit
        if (pageSize == 0) {
            pageSize = if (offset > 0) 24 else 48
        }
        var onlineOnly = request.onlineOnly
        ServerManager.apiService.getNearbyUsers(offset, pageSize, request).enqueue(object : Callback<ListResponse<User>> {
            override fun onResponse(call: Call<ListResponse<User>>, response: Response<ListResponse<User>>) {
                val users = response.body()?.data
                // A null or empty answer clears nearbyEnabled, but only the first time after it
                // was set. The answer is still delivered unchanged.
                if (nearbyEnabled && users.isNullOrEmpty()) {
                    nearbyEnabled = false
                    onlineOnly = false
                }
                callback.onSuccess(users, offset, request.gender)
            }

            override fun onFailure(call: Call<ListResponse<User>>, t: Throwable) {
                // A network failure reports the same offset and gender with no message.
                callback.onError(null, offset, request.gender)
            }
        })
    }

    /**
     * Searches with the trimmed text, 20 per page. count defaults to 0 and is handed back only to
     * a paged listener.
     */
    fun findUsers(type: Int, text: String, nextId: String?, page: Int, callback: ListChangeListener<User>, count: Int? = 0) {
        ServerManager.apiService.searchUsers(type, text.trim(), nextId, page, 20).enqueue(object : Callback<ListResponse<User>> {
            override fun onResponse(call: Call<ListResponse<User>>, response: Response<ListResponse<User>>) {
                // A paged listener gets the number of the search it asked with, to drop older answers.
                if (response.isSuccessful) (callback as? Callbacks.PagedListChangeListener<User>)?.onItemsPaged(response.body()?.data, count) ?: callback.onItemsReplaced(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<ListResponse<User>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * When photoUrl is set, only the image's bounds are decoded, so the file is never loaded into
     * memory. If the bounds are not positive, for example because the file is not an image, no
     * photo part is built and the request carries only the local id.
     */
    fun uploadPhoto(context: Context, photo: Photo, callback: ListChangeListener<Photo>, callbackProgress: ProgressRequestBody.ProgressListener) {
        var photoPart: MultipartBody.Part? = null
        if (!TextUtils.isEmpty(photo.photoUrl)) {
            val file = File(photo.photoUrl)
            // only the image size is read here
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options)
            val outWidth = options.outWidth
            val outHeight = options.outHeight
            if (outWidth > 0 && outHeight > 0) {
                // The part's file name carries the decoded size, so a 1080 by 720 image is sent as
                // "1080x720.jpg". ProgressRequestBody reports this single file as item 1 of 1.
                photoPart = MultipartBody.Part.createFormData("photo", "${outWidth}x$outHeight.jpg",
                        ProgressRequestBody(file, 1, 1, 0, callbackProgress))
            }
        }
        // Uses uploadPictureService rather than the general apiService. The local id goes along as
        // its own form field.
        val call = ServerManager.uploadPictureService.uploadPhoto(photoPart, toRequestBody(photo.localId))
        val photoCallback = object : Callback<ListResponse<Photo>> {
            override fun onResponse(call: Call<ListResponse<Photo>>, response: Response<ListResponse<Photo>>) {
                if (response.isSuccessful) callback.onItemsReplaced(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<ListResponse<Photo>>, t: Throwable) {
                callback.onError2(null)
            }
        }
        call!!.enqueue(photoCallback)
    }

    /**
     * The group image is sent as a file part when one is set. Each participant id becomes its own
     * form part, and empty ids are skipped by toRequestBody. Unlike createConversation, this
     * request also sends the local id.
     */
    fun addConversation(context: Context, request: ConversationAddRequest, callback: ResultCallback<Conversation>) {
        var imagePart: MultipartBody.Part? = null
        if (request.groupPreviewImage != null && !TextUtils.isEmpty(request.groupPreviewImage)) {
            imagePart = createFilePart(context, "groupPreviewImage", Uri.parse(request.groupPreviewImage))
        }
        val participants = ArrayList<RequestBody>()
        val participantIds = request.participants
        if (participantIds != null) {
            for (participant in participantIds) {
                val body = toRequestBody(participant)
                if (body != null) {
                    participants.add(body)
                }
            }
        }
        ServerManager.apiService.createConversationWithLocalId(request.type, participants, imagePart, toRequestBody(request.groupName),
                toRequestBody(request.localId)).enqueue(object : Callback<SingleResponse<Conversation>> {
            override fun onResponse(call: Call<SingleResponse<Conversation>>, response: Response<SingleResponse<Conversation>>) {
                val conversation = response.body()?.data
                // Only a body that carries data is cached. An HTTP error answer reaches onResult
                // as null, not onError2, which is reserved for network failures.
                if (conversation != null) {
                    ModelCache.saveConversation(conversation)
                }
                callback.onResult(conversation)
            }

            override fun onFailure(call: Call<SingleResponse<Conversation>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * Builds the same image and participant parts as addConversation, but sends no local id. Any
     * HTTP answer goes through onResult, with a null conversation when the body is empty.
     */
    fun createConversation(context: Context, request: ConversationRequest, callback: ResultCallback<Conversation>) {
        var imagePart: MultipartBody.Part? = null
        if (request.groupPreviewImage != null && !TextUtils.isEmpty(request.groupPreviewImage)) {
            imagePart = createFilePart(context, "groupPreviewImage", Uri.parse(request.groupPreviewImage))
        }
        val participants = ArrayList<RequestBody>()
        val participantIds = request.participants
        if (participantIds != null) {
            for (participant in participantIds) {
                val body = toRequestBody(participant)
                if (body != null) {
                    participants.add(body)
                }
            }
        }
        ServerManager.apiService.createGroupConversation(request.type, participants, imagePart, toRequestBody(request.groupName))
                .enqueue(object : Callback<SingleResponse<Conversation>> {
                    override fun onResponse(call: Call<SingleResponse<Conversation>>, response: Response<SingleResponse<Conversation>>) {
                        val conversation = response.body()?.data
                        if (conversation != null) {
                            ModelCache.saveConversation(conversation)
                        }
                        callback.onResult(conversation)
                    }

                    override fun onFailure(call: Call<SingleResponse<Conversation>>, t: Throwable) {
                        callback.onError2(null)
                    }
                })
    }

    /**
     * Tagged, mentioned and hashtag lists each become one form part per entry, and an empty list
     * is sent as no field at all. Every entry must be a non-empty string, because toRequestBody
     * returns null for an empty one and the !! then throws.
     */
    fun createPost(context: Context, request: PostRequest, callback: CompletionCallback) {
        var taggedUsers: ArrayList<RequestBody>? = null
        if (request.taggedUserIds != null && !request.taggedUserIds!!.isEmpty()) {
            taggedUsers = request.taggedUserIds!!.mapTo(ArrayList()) { toRequestBody(it)!! }
        }
        var mentionUsers: ArrayList<RequestBody>? = null
        if (request.mentionUserIds != null && !request.mentionUserIds!!.isEmpty()) {
            mentionUsers = request.mentionUserIds!!.mapTo(ArrayList()) { toRequestBody(it)!! }
        }
        var hashTags: ArrayList<RequestBody>? = null
        if (request.hashTags != null && !request.hashTags!!.isEmpty()) {
            hashTags = request.hashTags!!.mapTo(ArrayList()) { toRequestBody(it)!! }
        }
        // The three null arguments are the images, video and thumbnail parts, which
        // createPostWithMedia fills in. Text fields are trimmed first, so text made only of spaces
        // is dropped from the request.
        pendingCall = ServerManager.apiService.createPost(toRequestBody(request.localId), request.type, request.isPublic,
                toRequestBody(request.location), toRequestBody(request.text?.trim()),
                toRequestBody(request.textClean?.trim()), null, null, null, taggedUsers,
                toRequestBody(request.sharedLink), toRequestBody(request.sharedUserId),
                toRequestBody(request.sharedPostId), mentionUsers, hashTags, request.lat, request.lng)
        val postCallback = object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback.onComplete() else callback.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onError(null)
            }
        }
        // Without a network connection the callback gets onError(null) at once and nothing is
        // sent. pendingCall still holds the new, unsent call.
        if (NetworkUtils.hasNetworkConnection(context)) {
            pendingCall!!.enqueue(postCallback)
        } else {
            callback.onError(null)
        }
    }

    /**
     * Builds the media parts for a post, each wrapped in ProgressRequestBody so callbackProgress
     * can report upload progress. A video is sent with a progress flag of 1 and images with 0. A
     * thumbnail is attached only when a video is present.
     */
    fun createPostWithMedia(context: Context, request: PostRequest, callback: CompletionCallback,
                            callbackProgress: ProgressRequestBody.ProgressListener) {
        var thumbnailPart: MultipartBody.Part? = null
        val videoPart: MultipartBody.Part?
        if (!TextUtils.isEmpty(request.video)) {
            val file = File(request.video)
            videoPart = MultipartBody.Part.createFormData("video", file.name,
                    ProgressRequestBody(file, 1, 1, 1, callbackProgress))
            // A thumbnail set without a video is ignored, because this check is inside the video
            // branch.
            if (!TextUtils.isEmpty(request.videoThumbnail)) {
                thumbnailPart = createFilePart(context, "videoThumbnail", Uri.parse(request.videoThumbnail))
            }
        } else {
            videoPart = null
        }
        var taggedUsers: ArrayList<RequestBody>? = null
        if (request.taggedUserIds != null && !request.taggedUserIds!!.isEmpty()) {
            taggedUsers = request.taggedUserIds!!.mapTo(ArrayList()) { toRequestBody(it)!! }
        }
        var mentionUsers: ArrayList<RequestBody>? = null
        if (request.mentionUserIds != null && !request.mentionUserIds!!.isEmpty()) {
            mentionUsers = request.mentionUserIds!!.mapTo(ArrayList()) { toRequestBody(it)!! }
        }
        var hashTags: ArrayList<RequestBody>? = null
        if (request.hashTags != null && !request.hashTags!!.isEmpty()) {
            hashTags = ArrayList()
            // An empty hashtag makes the !! throw. It is caught here, so the hashtags mapped
            // before it are still sent and the rest are dropped.
            try {
                request.hashTags!!.mapTo(hashTags) { toRequestBody(it)!! }
            } catch (e: Exception) {
                // the post is still sent when a hashtag can't be added
            }
        }
        var images = ArrayList<MultipartBody.Part>()
        if (request.images != null && !request.images!!.isEmpty()) {
            // index counts every path, including files whose bounds can't be read, so progress
            // reports keep their position against the full count. Example: with 3 paths where the
            // second is not an image, parts 1 and 3 are built and each reports a total of 3.
            var index = 1
            for (path in request.images!!) {
                val file = File(path)
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(file.absolutePath, options)
                val outWidth = options.outWidth
                val outHeight = options.outHeight
                if (outWidth > 0 && outHeight > 0) {
                    images.add(MultipartBody.Part.createFormData("images", "${outWidth}x$outHeight.jpg",
                            ProgressRequestBody(file, index, request.images!!.size, 0, callbackProgress)))
                }
                index++
            }
        }
        // At most the first 4 decodable images are sent. For example, 6 valid paths produce 6
        // parts, and the last 2 are dropped here after being built.
        if (images.size > 4) {
            images = images.take(4) as ArrayList<MultipartBody.Part>
        }
        if (images == null && (videoPart == null || thumbnailPart == null)) {
            callback.onError(null)
        } else {
            // Uses uploadService instead of apiService and replaces pendingCall, so cancelRequest
            // now targets this upload.
            pendingCall = ServerManager.uploadService.createPost(toRequestBody(request.localId), request.type,
                    request.isPublic, toRequestBody(request.location), toRequestBody(request.text?.trim()),
                    toRequestBody(request.textClean?.trim()), images, videoPart, thumbnailPart, taggedUsers,
                    toRequestBody(request.sharedLink), toRequestBody(request.sharedUserId),
                    toRequestBody(request.sharedPostId), mentionUsers, hashTags, request.lat, request.lng)
            val postCallback = object : Callback<BaseResponse> {
                override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                    if (response.isSuccessful) callback.onComplete() else callback.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
                }

                override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                    callback.onError(null)
                }
            }
            pendingCall!!.enqueue(postCallback)
        }
    }

    fun updateUser(context: Context, request: UpdateUser, callback: ResultCallback<User>) {
        // A null or non-positive birthdate is left out. A positive one is sent as the decimal
        // string of its number; 0, for example, gives null and the field is dropped.
        var birthdate: String? = null
        if (request.birthdate != null && request.birthdate!! > 0L) {
            birthdate = request.birthdate.toString()
        }
        // about is forced, so an empty about is still sent while other empty fields are dropped,
        // except with a photo, which goes as a file part with no about.
        val photoUpdate = request.profilePhotoUrl != null || request.coverPhotoUrl != null
        // type is always sent, because its string form is never empty. The profile and cover
        // photos become file parts only when their URLs are set.
        ServerManager.uploadService.updateProfile(toRequestBody(request.firstName), toRequestBody(request.lastName),
                toRequestBody(request.username), toRequestBody(request.email), toRequestBody(request.gender),
                toRequestBody(request.country), toRequestBody(birthdate), toRequestBody(request.type.toString()),
                toRequestBody(request.about, !photoUpdate), toRequestBody(request.phone),
                request.profilePhotoUrl?.let { createFilePart(context, "profilePhoto", Uri.parse(it)) },
                request.coverPhotoUrl?.let { createFilePart(context, "coverPhoto", Uri.parse(it)) })
                .enqueue(object : Callback<SingleResponse<User>> {
                    override fun onResponse(call: Call<SingleResponse<User>>, response: Response<SingleResponse<User>>) {
                        if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
                    }

                    override fun onFailure(call: Call<SingleResponse<User>>, t: Throwable) {
                        callback.onError2(null)
                    }
                })
    }

    /**
     * Restamps every cached message of the conversation whose status is neither 0 nor 1, in order
     * of local creation time, then merges them into the cache and posts LocalMessagesUpdatedEvent.
     * Any exception is logged to Crashlytics, and the lock is released in every case.
     */
    fun resendPendingMessages(context: Context, conversationId: String) {
        try {
            resendLock.acquire()
            val messages = ModelCache.getConversationMessages(conversationId)
                    .filter { !(it.deliveryStatus == 1 || it.deliveryStatus == 0) }
                    .sortedBy { it.localCreatedAt }
            if (!messages.isEmpty()) {
                var lastTime = 0L
                // This preference is read once for the whole pass. Only when it is set do messages
                // with status -1 become 2.
                val fromTerminate = PreferenceStore.getBoolean(context, "key_messages_from_terminate", false)
                val updated = messages.map { message ->
                    // keep the new timestamps strictly increasing
                    val timeInMillis = Calendar.getInstance().timeInMillis
                    // Gives strictly increasing timestamps even when the clock doesn't move.
                    // Example: three messages stamped in the same millisecond T get T, T+5 and
                    // T+10.
                    if (lastTime >= timeInMillis) {
                        lastTime += 5L
                    } else {
                        lastTime = timeInMillis
                    }
                    // createdAt and localCreatedAt both receive the new UTC time, so the old
                    // creation times are replaced.
                    val date = DateUtil.formatUtc(Date(lastTime))
                    message.createdAt = date
                    message.localCreatedAt = date
                    if (fromTerminate && message.deliveryStatus == -1) {
                        message.deliveryStatus = 2
                    }
                    message
                }
                // The flag is cleared only while a connection exists, so a pass made offline
                // leaves it set for the next pass.
                if (fromTerminate && NetworkUtils.hasNetworkConnection(context)) {
                    PreferenceStore.putBoolean(context, "key_messages_from_terminate", false)
                }
                ModelCache.mergeMessages(updated)
                EventBus.getDefault().post(LocalMessagesUpdatedEvent(updated))
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        } finally {
            resendLock.release()
        }
    }

    @Synchronized
    fun sendMessage(context: Context, conversationId: String, message: Message, callback: ResultCallback<Message>) {
        try {
            var attachmentPart: MultipartBody.Part? = null
            var thumbnailPart: MultipartBody.Part? = null
            var attachmentUrl: String? = ""
            var thumbnailUrl: String? = ""
            // An attachment that exists as a file is uploaded as a part. If it is not a file but a
            // valid URL, it is sent as attachmentUrl instead. Otherwise both stay empty, and
            // toRequestBody drops the empty URL.
            if (!TextUtils.isEmpty(message.attachmentUrl)) {
                val file = File(message.attachmentUrl)
                if (file.exists()) {
                    attachmentPart = createFilePart(context, "attachment", Uri.parse(message.attachmentUrl))
                } else if (URLUtil.isValidUrl(message.attachmentUrl) && !file.exists()) {
                    attachmentUrl = message.attachmentUrl
                }
            }
            // The thumbnail follows the same file-then-URL rule as the attachment.
            if (!TextUtils.isEmpty(message.thumbnailUrl)) {
                val file = File(message.thumbnailUrl)
                if (file.exists()) {
                    thumbnailPart = createFilePart(context, "thumbnail", Uri.parse(message.thumbnailUrl))
                } else if (URLUtil.isValidUrl(message.thumbnailUrl) && !file.exists()) {
                    thumbnailUrl = message.thumbnailUrl
                }
            }
            var contactId: String? = null
            if (message.contact != null) {
                contactId = message.contact?._id
            }
            message.deliveryStatus = -1
            ModelCache.saveMessage(message)
            var mentions: ArrayList<RequestBody>? = null
            // Each mentioned user's id becomes its own part, and a user without an id makes the !!
            // throw. That exception is caught below and marks the message with status 2.
            if (!message.mentionUsers.isEmpty()) {
                mentions = message.mentionUsers.mapTo(ArrayList()) { toRequestBody(it._id)!! }
            }
            val call = ServerManager.uploadService.sendMessage(conversationId, message.isSecret, message.type,
                    toRequestBody(message.text), toRequestBody(message.textClean), attachmentPart,
                    toRequestBody(contactId), thumbnailPart, message.audioDuration, message.videoDuration,
                    toRequestBody(attachmentUrl), toRequestBody(thumbnailUrl), toRequestBody(message._id),
                    toRequestBody(message.postId), mentions, message.width, message.height,
                    toRequestBody(message.richLinkTitle), toRequestBody(message.richLinkImageUrl),
                    toRequestBody(message.richLinkFinalUrl), toRequestBody(message.richLinkDescription))
            // The job holds the call, local id and conversation, so cancelMessage and
            // cancelConversationMessages can find it. The message's localId must not be null.
            val pendingJob = PendingJob(call, message.localId!!, conversationId, message)
            addPending(pendingJob)
            // An empty conversation id skips the request and falls through to the status-2 path at
            // the end.
            if (conversationId != "") {
                // A type 2 message with neither an attachment part nor an attachment URL is marked
                // 2 without any request.
                if (message.type == 2 && attachmentPart == null && attachmentUrl == "") {
                    message.deliveryStatus = 2
                    ModelCache.saveMessage(message)
                    callback.onResult(message)
                    return
                }
                // a video message needs its file and its thumbnail
                if (message.type != 3 || (attachmentPart != null || attachmentUrl != "") && thumbnailPart != null) {
                    val messageCallback = object : Callback<SingleResponse<Message>> {
                        override fun onResponse(call: Call<SingleResponse<Message>>, response: Response<SingleResponse<Message>>) {
                            removePending(pendingJob)
                            val apiMessage = response.body()?.data
                            if (apiMessage != null) {
                                // When the answer has a body, the server's copy, carrying the
                                // local creation time, replaces the message through mergeMessage.
                                callback.onResult(mergeMessage(message, apiMessage))
                            } else {
                                message.deliveryStatus = 2
                                ModelCache.saveMessage(message)
                                callback.onResult(message)
                            }
                        }

                        override fun onFailure(call: Call<SingleResponse<Message>>, t: Throwable) {
                            removePending(pendingJob)
                            message.deliveryStatus = 2
                            ModelCache.saveMessage(message)
                            callback.onResult(message)
                        }
                    }
                    // The callback is stored on the job before sending. ResponseRetrier receives
                    // the message along with the call and the answer handler.
                    pendingJob.callback = callback
                    ResponseRetrier.enqueueWithRetry(call, messageCallback, message)
                    return
                }
                message.deliveryStatus = 2
                ModelCache.saveMessage(message)
                callback.onResult(message)
                return
            }
            message.deliveryStatus = 2
            ModelCache.saveMessage(message)
            callback.onResult(message)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            message.deliveryStatus = 2
            ModelCache.saveMessage(message)
            callback.onResult(message)
        }
    }

    /**
     * The name and image are sent as a file part and a form field. Participants to add and to
     * remove each go as one part per id, and every id must be non-empty for the !! to hold.
     */
    fun editConversation(context: Context, conversationId: String, request: ConversationEditRequest,
                         callback: ResultCallback<Conversation>) {
        var imagePart: MultipartBody.Part? = null
        if (request.groupPreviewImage != null && !TextUtils.isEmpty(request.groupPreviewImage)) {
            imagePart = createFilePart(context, "groupPreviewImage", Uri.parse(request.groupPreviewImage))
        }
        var addParticipants: ArrayList<RequestBody>? = null
        if (request.addParticipants != null && !request.addParticipants!!.isEmpty()) {
            addParticipants = request.addParticipants!!.mapTo(ArrayList()) { toRequestBody(it)!! }
        }
        var kickParticipants: ArrayList<RequestBody>? = null
        if (request.kickParticipants != null && !request.kickParticipants!!.isEmpty()) {
            kickParticipants = request.kickParticipants!!.mapTo(ArrayList()) { toRequestBody(it)!! }
        }
        // The cached conversation is updated and ConversationUpdatedEvent is posted before the
        // request is sent. A non-empty name or image overwrites the cached value. A network
        // failure does not undo this local change.
        val conversation = ModelCache.getConversationById(conversationId)
        if (conversation != null) {
            if (!TextUtils.isEmpty(request.groupName)) {
                conversation.groupName = request.groupName
            }
            if (!TextUtils.isEmpty(request.groupPreviewImage)) {
                conversation.groupPreviewImageUrl = request.groupPreviewImage
            }
            ModelCache.saveConversation(conversation)
            EventBus.getDefault().post(ConversationUpdatedEvent(conversation, false))
        }
        ServerManager.uploadService.editConversation(conversationId, imagePart, toRequestBody(request.groupName),
                addParticipants, kickParticipants).enqueue(object : Callback<SingleResponse<Conversation>> {
            // A body with data replaces the cached conversation. An empty body still reaches
            // onResult, as null.
            override fun onResponse(call: Call<SingleResponse<Conversation>>, response: Response<SingleResponse<Conversation>>) {
                val updated = response.body()?.data
                if (updated != null) {
                    ModelCache.saveConversation(updated)
                }
                callback.onResult(updated)
            }

            override fun onFailure(call: Call<SingleResponse<Conversation>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * Builds a new local message with a fresh random id and reports it through onResult before the
     * request is sent. onResult is called a second time when the answer arrives, or when the
     * request fails. Unlike sendMessage, this uses apiService directly, with no ResponseRetrier.
     */
    fun postMessage(context: Context, conversationId: String, request: MessageRequest, callback: ResultCallback<Message>) {
        var thumbnailPart: MultipartBody.Part? = null
        var attachmentUrl = request.attachmentUrl
        var thumbnailUrl = request.thumbnailUrl
        val attachmentPart: MultipartBody.Part?
        if (!TextUtils.isEmpty(request.attachment)) {
            val file = File(request.attachment)
            if (file.exists()) {
                attachmentPart = createFilePart(context, "attachment", Uri.parse(request.attachment))
            } else {
                if (URLUtil.isValidUrl(request.attachment) && !file.exists()) {
                    attachmentUrl = request.attachment
                }
                attachmentPart = null
            }
        } else {
            attachmentPart = null
        }
        if (!TextUtils.isEmpty(request.thumbnail)) {
            val file = File(request.thumbnail)
            if (file.exists()) {
                thumbnailPart = createFilePart(context, "thumbnail", Uri.parse(request.thumbnail))
            } else if (URLUtil.isValidUrl(request.thumbnail) && !file.exists()) {
                thumbnailUrl = request.thumbnail
            }
        }
        val localId = UUID.randomUUID().toString()
        // The random id fills two of the constructor's parameters. The status starts at -1, and
        // the local creation time is the current UTC time.
        val message = Message(localId, request.type, request.audioDuration, null, request.isSecret,
                request.attachment, request.contact, UserFacade.getCurrentUser(), request.text, request.textClean,
                request.thumbnail, false, request.post, conversationId, localId, request.senderId, -1,
                request.postId, null, 0, ArrayList(), request.width, request.height,
                null, 0L, 0L, "", null, false, false, DateUtil.formatUtc(Date()), null, null, null, null, 0, null)
        message.createdAt = DateUtil.formatUtc(Date())
        // The unchecked cast requires mentionUsers to be an ArrayList or null; any other list type
        // throws here.
        message.unmanagedMentionedUsers = request.mentionUsers as ArrayList<User>?
        message.richLinkTitle = request.richLinkTitle
        message.richLinkImageUrl = request.richLinkImageUrl
        message.richLinkFinalUrl = request.richLinkFinalUrl
        message.richLinkDescription = request.richLinkDescription
        var mentions: ArrayList<RequestBody>? = null
        if (request.mentionUserIds != null && !request.mentionUserIds!!.isEmpty()) {
            mentions = request.mentionUserIds!!.mapTo(ArrayList()) { toRequestBody(it)!! }
        }
        // This first onResult gets the local message before anything is sent or cached.
        callback.onResult(message)
        val call = ServerManager.apiService.sendMessage(conversationId, request.isSecret, request.type,
                toRequestBody(request.text), toRequestBody(request.textClean), attachmentPart,
                toRequestBody(request.contactId), thumbnailPart, request.audioDuration, request.videoDuration,
                toRequestBody(attachmentUrl), toRequestBody(thumbnailUrl), toRequestBody(localId),
                toRequestBody(request.postId), mentions, request.width, request.height,
                toRequestBody(message.richLinkTitle), toRequestBody(message.richLinkImageUrl),
                toRequestBody(message.richLinkFinalUrl), toRequestBody(message.richLinkDescription))
        val pendingJob = PendingJob(call, localId, conversationId, message)
        addPending(pendingJob)
        // When the request succeeds, the server's copy is merged and cached. An empty body or a
        // network failure saves the local message as 2, and in both cases the job is removed
        // before the callback runs.
        call.enqueue(object : Callback<SingleResponse<Message>> {
            override fun onResponse(call: Call<SingleResponse<Message>>, response: Response<SingleResponse<Message>>) {
                removePending(pendingJob)
                val apiMessage = response.body()?.data
                if (apiMessage != null) {
                    callback.onResult(mergeMessage(message, apiMessage))
                } else {
                    message.deliveryStatus = 2
                    ModelCache.saveMessage(message)
                    callback.onResult(message)
                }
            }

            override fun onFailure(call: Call<SingleResponse<Message>>, t: Throwable) {
                removePending(pendingJob)
                message.deliveryStatus = 2
                ModelCache.saveMessage(message)
                callback.onResult(message)
            }
        })
    }

    fun fetchConversationsLocal(callback: ListChangeListener<Conversation>) {
        // The cache is read on a doAsync worker; the callback runs on the main thread.
        doAsync {
            // This reads only what ModelCache considers valid; no request is made.
            val conversations = ModelCache.getValidConversations()
            uiThread { callback.onItemsReplaced(conversations) }
        }
    }

    fun fetchSearchSuggestions(callback: ListCallback<SearchSuggestion>) {
        // PlacesLoadAction runs on an Anko background thread with the callback.
        doAsync(task = PlacesLoadAction(callback))
    }

    fun logout(callback: CompletionCallback?) {
        // Local data is cleared before the request is sent, and the callback gets the server's answer.
        ModelCache.clearCache()
        // Local data is already gone by now, so a failed logout request does not bring it back.
        ServerManager.apiService.logout().enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback?.onComplete() else callback?.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback?.onError(null)
            }
        })
    }

    fun fetchDevice(callback: ResultCallback<Device>) {
        // Calls the easyLogin endpoint and passes the Device from the answer to the callback.
        ServerManager.apiService.easyLogin().enqueue(object : Callback<SingleResponse<Device>> {
            override fun onResponse(call: Call<SingleResponse<Device>>, response: Response<SingleResponse<Device>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<Device>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * Marks exactly the cached records equal to health as current and clears the flag on all
     * others, then writes the whole list back. If none is equal, every record ends up not current.
     * Exceptions are printed and the lock is still released.
     */
    fun setCurrentHealth(health: ServerHealth) {
        try {
            healthUpdateLock.acquire()
            val healths = ModelCache.getServerHealths()
            for (serverHealth in healths) {
                serverHealth.isCurrent = serverHealth == health
            }
            ModelCache.replaceServerHealths(healths)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            healthUpdateLock.release()
        }
    }

    fun markNotification(notification: Notification, read: Boolean) {
        // The request is sent and its result ignored. A notification without an id is sent as "".
        ServerManager.apiService.markNotificationRead(notification._id ?: "", read).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            }
        })
    }

    fun updatePhotoPosition(photo: Photo, callback: CompletionCallback) {
        // Sends the photo's current position field to the server. The cached photo is not changed
        // here.
        ServerManager.apiService.changePhotoPosition(photo._id, PhotoPositionChangeRequest(photo.position))
                .enqueue(object : Callback<BaseResponse> {
                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        if (response.isSuccessful) callback.onComplete() else callback.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
                    }

                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        callback.onError(null)
                    }
                })
    }

    fun savePost(post: Post?) {
        if (post != null) {
            // A null post is ignored. Saving goes through ModelCache's delayed save, passing
            // false.
            ModelCache.savePostWithDelay(post, false)
        }
    }

    /**
     * Removes the current user from the post's tag list by equality and caches the post before the
     * request. Any HTTP answer, even an error, reports the changed post. A network failure reports
     * onError2 but leaves the local change in place.
     */
    fun removeTagFromPost(post: Post, callback: ResultCallback<Post>) {
        if (post.taggedUsers.contains(getCurrentUser())) {
            post.taggedUsers.remove(getCurrentUser())
        }
        ModelCache.savePost(post)
        ServerManager.apiService.removePostTag(post._id).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                callback.onResult(post)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * Any HTTP answer reports the requested value. A network failure reports its negation, which
     * is the value before the toggle.
     */
    fun updatePostFlag(post: Post, checked: Boolean, callback: ResultCallback<Boolean>) {
        ServerManager.apiService.mutePost(post._id, checked).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                callback.onResult(checked)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onResult(!checked)
            }
        })
    }

    /**
     * Ids that are blank after trimming are ignored. createdAt is set to Date().toString() before
     * saving.
     */
    fun saveSearch(query: SearchSuggestion) {
        if (!TextUtils.isEmpty(query._id?.trim())) {
            query.createdAt = Date().toString()
            // An id whose first untrimmed character is '#' is stored without it as type 1.
            // Example: "#cats" becomes "cats" with type 1, a lone "#" is dropped, and " #cats"
            // with a leading space is saved unchanged.
            if (query._id!![0] == '#') {
                if (query._id!!.length <= 1) {
                    return
                }
                query._id = query._id!!.trim().substringAfter('#')
                query.type = 1
            }
            ModelCache.saveSearchSuggestion(query)
        }
    }

    /**
     * Calls the unfollow endpoint for the pair. When optimistic, the flags are changed locally and
     * the other user is reported at once, so the callback runs twice: once now and once with the
     * answer.
     */
    fun updateFriendship(userA: User, userB: User, optimistic: Boolean, callback: ResultCallback<User>) {
        if (optimistic) {
            // If the current user is userA, their own follow flag is cleared. Otherwise userB's
            // is. userA.isFriend is cleared either way.
            if (getCurrentUser()?._id == userA._id) {
                userA.isFollowing = false
            } else {
                userB.isFollowing = false
            }
            userA.isFriend = false
            callback.onResult(if (getCurrentUser()?._id == userA._id) userB else userA)
        }
        ServerManager.apiService.unfollowUser(userA._id ?: "", userB._id ?: "").enqueue(object : Callback<SingleResponse<User>> {
            override fun onResponse(call: Call<SingleResponse<User>>, response: Response<SingleResponse<User>>) {
                // When the body carries no user, the same fallback as the optimistic step is
                // reported: userB when the current user is userA, otherwise userA.
                callback.onResult(response.body()?.data ?: if (getCurrentUser()?._id == userA._id) userB else userA)
            }

            override fun onFailure(call: Call<SingleResponse<User>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    fun updateFollow(user: User, checked: Boolean, callback: ResultCallback<User>) {
        // user._id must not be null, because the !! throws before any request is sent.
        ServerManager.apiService.blockUser(user._id!!, checked).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                // isBlocked changes only on a 2xx response. Any HTTP answer still returns the
                // user, and only a network failure gives null.
                if (response.isSuccessful) {
                    user.isBlocked = checked
                }
                callback.onResult(user)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    fun forgotPassword(body: ForgotPasswordRequest, callback: CompletionCallback) {
        // Calls the forgot-password endpoint with the given request body. Success reports
        // completion, an error answer reports the message parsed from its error body, and a
        // network failure reports null.
        ServerManager.apiService.forgotPassword(body).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback.onComplete() else callback.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onError(null)
            }
        })
    }

    fun login(request: LoginRequest, callback: ResultCallback<Device>) {
        // The Device from a successful login is passed to the callback. This method does not save
        // it.
        ServerManager.apiService.login(request).enqueue(object : Callback<SingleResponse<Device>> {
            override fun onResponse(call: Call<SingleResponse<Device>>, response: Response<SingleResponse<Device>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<Device>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    fun updateNearbySettings(request: NearbySettingsRequest, callback: ResultCallback<NearbySettings>) {
        // Calls the nearby-settings update endpoint with the request. A successful answer passes
        // the returned NearbySettings to the callback, an error answer passes the parsed message,
        // and a network failure passes null.
        ServerManager.apiService.updateNearbySettings(request).enqueue(object : Callback<SingleResponse<NearbySettings>> {
            override fun onResponse(call: Call<SingleResponse<NearbySettings>>, response: Response<SingleResponse<NearbySettings>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<NearbySettings>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * Updates the cached post before the request is sent. likersCount changes only when the liked
     * state actually flips. Example: a cached post not yet liked, with 10 likers, shows 11 once
     * liked. A network failure then restores 10 and sets isLiked back to false.
     */
    fun reactToPost(body: PostReactionRequest, callback: CompletionCallback?) {
        var post = ModelCache.getPostById(body.postId)
        var countChanged = false
        // A post that is not cached changes nothing locally; only the request is sent.
        if (post != null) {
            if (post.isLiked != body.isLike) {
                if (body.isLike) ++post.likersCount else --post.likersCount
                countChanged = true
            }
            post.isLiked = body.isLike
            ModelCache.savePost(post)
        }
        ServerManager.apiService.reactToPost(body).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                // An HTTP error answer reports the message but does not undo the local change.
                // Only onFailure below rolls it back.
                if (response.isSuccessful) callback?.onComplete() else callback?.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                // post is a var captured by the callback, so it is copied to a val before its
                // fields are changed.
                val cached = post
                if (cached != null) {
                    if (countChanged) {
                        if (body.isLike) --cached.likersCount else ++cached.likersCount
                    }
                    cached.isLiked = !body.isLike
                    ModelCache.savePost(cached)
                    post = cached
                }
                callback?.onError(null)
            }
        })
    }

    fun signup(request: SignupRequest, callback: ResultCallback<Device>) {
        // The Device from a successful signup is passed to the callback without being saved here.
        ServerManager.apiService.signUp(request).enqueue(object : Callback<SingleResponse<Device>> {
            override fun onResponse(call: Call<SingleResponse<Device>>, response: Response<SingleResponse<Device>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<Device>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    fun fetchSuggestedUsers(id: String, page: Int, resultsPerPage: Int, callback: PagedListCallback<SuggestedUser>) {
        // A limit of exactly 0 becomes 20. SuggestedUsersCallback receives the page so it can
        // place the result.
        val results = if (resultsPerPage == 0) 20 else resultsPerPage
        ServerManager.apiService.getSuggestedUsers(id, page, results).enqueue(SuggestedUsersCallback(callback, page))
    }

    fun fetchFollowers(userId: String, page: Int, resultsPerPage: Int, callback: ListChangeListener<User>) {
        // Any limit of 0 or less becomes 20, so a negative value is never sent.
        val results = if (resultsPerPage <= 0) 20 else resultsPerPage
        ServerManager.apiService.getFollowers(userId, page, results).enqueue(object : Callback<ListResponse<User>> {
            override fun onResponse(call: Call<ListResponse<User>>, response: Response<ListResponse<User>>) {
                if (response.isSuccessful) callback.onItemsReplaced(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<ListResponse<User>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * Runs the request synchronously on an Anko background thread and always asks for exactly
     * resultsPerPage, with no default. Any exception reports onError2(null) on the main thread,
     * while a non-2xx answer arrives as a null list.
     */
    fun loadUserFriends(userId: String, page: Int, resultsPerPage: Int, callback: ListChangeListener<User>, refresh: Boolean?) {
        searching = true
        val isMe = isCurrentUser(userId)
        doAsync {
            try {
                val users = ServerManager.apiService.getFriends(userId, page, resultsPerPage).execute().body()?.data
                // searching is cleared only when the list is the current user's own and refresh is
                // true.
                if (searching && isMe && refresh == true) {
                    searching = false
                }
                uiThread { callback.onItemsReplaced(users) }
            } catch (e: Exception) {
                uiThread { callback.onError2(null) }
            }
        }
    }

    fun searchConversations(query: String, page: Int, limit: Int, callback: ListChangeListener<Conversation>, count: Int? = 0) {
        // Searches with the trimmed query and sends the current user's id, or "" when no device is
        // cached.
        ServerManager.apiService.searchConversations(9, query.trim(), page, getCurrentUser()?._id ?: "", limit)
                .enqueue(object : Callback<ListResponse<Conversation>> {
                    override fun onResponse(call: Call<ListResponse<Conversation>>, response: Response<ListResponse<Conversation>>) {
                        if (response.isSuccessful) callback.onItemsReplaced(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
                    }

                    override fun onFailure(call: Call<ListResponse<Conversation>>, t: Throwable) {
                        callback.onError2(null)
                    }
                })
    }

    /**
     * An answer with data is merged into the message cache before the listener sees it.
     */
    fun fetchMessages(conversationId: String, page: Int, limit: Int, callback: ListChangeListener<Message>, lastId: String?) {
        try {
            fetchMessagesLock.acquire()
            ServerManager.apiService.getConversationMessages(conversationId, page, limit).enqueue(object : Callback<ListResponse<Message>> {
                override fun onResponse(call: Call<ListResponse<Message>>, response: Response<ListResponse<Message>>) {
                    val messages = response.body()?.data
                    if (messages != null) {
                        ModelCache.mergeMessages(messages)
                    }
                    callback.onItemsReplaced(messages)
                }

                override fun onFailure(call: Call<ListResponse<Message>>, t: Throwable) {
                    callback.onError2(null)
                }
            })
        } catch (e: Exception) {
            Crashlytics.logException(e)
        } finally {
            fetchMessagesLock.release()
        }
    }

    fun searchHashtags(text: String, page: Int, callback: ListCallback<SearchHashtag>) {
        // Searches hashtags with the trimmed text, 20 per page. HashtagSearchCallback hands the
        // results on to the callback.
        ServerManager.apiService.searchHashtags(11, text.trim(), page, 20).enqueue(HashtagSearchCallback(callback))
    }

    fun requestPhoneCode(phone: String, type: Int, callback: CompletionCallback) {
        // Asks the server to send a verification code to the phone number for the given type. The
        // callback only learns whether the request was accepted.
        ServerManager.apiService.sendVerificationCode(phone, type).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback.onComplete() else callback.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onError(null)
            }
        })
    }

    fun readConversation(id: String, callback: CompletionCallback?) {
        // Marks the conversation as read on the server. The callback may be null, in which case
        // the result is dropped.
        ServerManager.apiService.readConversation(id).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback?.onComplete() else callback?.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback?.onError(null)
            }
        })
    }

    /**
     * The default local id is a new random id on every call, so a caller that sends the same
     * screenshot report again must pass the earlier id to keep it.
     */
    fun notifyScreenshot(conversationId: String, callback: CompletionCallback, localId: String = UUID.randomUUID().toString()) {
        ServerManager.apiService.reportScreenshot(conversationId, ScreenshotRequest(localId)).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback.onComplete() else callback.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onError(null)
            }
        })
    }

    fun fetchConversation(id: String, callback: ResultCallback<Conversation>) {
        // This call is used only in the immediate branch. The delayed branch builds a fresh call
        // when it fires.
        val call = ServerManager.apiService.getConversation(id)
        val delayed = !ServerManager.baseUrl.contains("sea", true)
        val conversationCallback = object : Callback<SingleResponse<Conversation>> {
            override fun onResponse(call: Call<SingleResponse<Conversation>>, response: Response<SingleResponse<Conversation>>) {
                val conversation = response.body()?.data
                if (conversation != null) {
                    ModelCache.saveConversation(conversation)
                }
                callback.onResult(conversation)
            }

            override fun onFailure(call: Call<SingleResponse<Conversation>>, t: Throwable) {
                callback.onError2(null)
            }
        }
        // unless the base URL contains "sea", the fetch waits two seconds
        if (delayed) {
            // Handler() binds to the calling thread's Looper, so this must be called on a thread
            // that has one, such as the main thread.
            Handler().postDelayed({
                ServerManager.apiService.getConversation(id).enqueue(conversationCallback)
            }, 2000L)
        } else {
            call.enqueue(conversationCallback)
        }
    }

    /**
     * An empty or null id does nothing, and the callback is never called. With a local message,
     * the call goes through ResponseRetrier and the answer is merged into that message. Without
     * one, the server's message, or null, is passed straight on.
     */
    fun fetchMessage(id: String?, callback: ResultCallback<Message>, message: Message? = null, pendingJob: PendingJob? = null) {
        if (!TextUtils.isEmpty(id)) {
            val call = ServerManager.apiService.getMessage(id!!)
            val messageCallback = object : Callback<SingleResponse<Message>> {
                override fun onResponse(call: Call<SingleResponse<Message>>, response: Response<SingleResponse<Message>>) {
                    // The pending job is removed only when an answer arrives. A network failure
                    // leaves it listed.
                    if (pendingJob != null) {
                        removePending(pendingJob)
                    }
                    val apiMessage = response.body()?.data
                    if (apiMessage != null && message != null) {
                        callback.onResult(mergeMessage(message, apiMessage))
                    } else {
                        callback.onResult(apiMessage)
                    }
                }

                override fun onFailure(call: Call<SingleResponse<Message>>, t: Throwable) {
                    // A network failure returns the local message that was passed in, which is
                    // null when none was given.
                    callback.onResult(message)
                }
            }
            if (message != null) {
                ResponseRetrier.enqueueWithRetry(call, messageCallback, message)
            } else {
                call.enqueue(messageCallback)
            }
        }
    }

    fun fetchPostLikers(postId: String, callback: ResultCallback<List<User>>?, key: String?) {
        // Fetches all likers of the post in one request, with no paging. A null callback drops the
        // result.
        ServerManager.apiService.getPostLikers(postId).enqueue(object : Callback<ListResponse<User>> {
            override fun onResponse(call: Call<ListResponse<User>>, response: Response<ListResponse<User>>) {
                if (response.isSuccessful) callback?.onResult(response.body()?.data) else callback?.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<ListResponse<User>>, t: Throwable) {
                callback?.onError2(null)
            }
        })
    }

    /**
     * Creates and caches a message without sending it, then reports it at once. The status starts
     * at -1, and createdAt is copied from the local creation time, so the two match exactly.
     */
    fun saveLocalMessage(conversationId: String, request: MessageRequest, callback: ResultCallback<Message>) {
        val localId = UUID.randomUUID().toString()
        val message = Message(localId, request.type, request.audioDuration, request.videoDuration, request.isSecret,
                request.attachment, request.contact, UserFacade.getCurrentUser(), request.text, request.textClean,
                request.thumbnail, false, request.post, conversationId, localId, request.senderId, -1,
                request.postId, null, 0, ArrayList(), request.width, request.height,
                null, 0L, 0L, "", null, false, false, DateUtil.formatUtc(Date()), null, null, null, null, 0, null)
        message.createdAt = message.localCreatedAt
        // Same unchecked cast as in postMessage, so mentionUsers must be an ArrayList or null.
        message.unmanagedMentionedUsers = request.mentionUsers as ArrayList<User>?
        ModelCache.saveMessage(message)
        callback.onResult(message)
    }

    fun editPost(postId: String, request: PostEditRequest, callback: CompletionCallback) {
        // Sends the edit request for the post. The cached post is not changed here, so callers
        // refresh it themselves if they need to.
        ServerManager.apiService.editPost(postId, request).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback.onComplete() else callback.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onError(null)
            }
        })
    }

    fun sendReport(report: String, connectivity: String, callback: CompletionCallback) {
        // Sends the report text with the connectivity description. Success or the parsed error
        // message reaches the callback.
        ServerManager.apiService.reportUserBody(report, connectivity).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback.onComplete() else callback.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onError(null)
            }
        })
    }

    /**
     * An empty oldPhone checks a verification code for the phone. Otherwise the code is used to
     * change oldPhone to phone. Both endpoints return a string, which is passed to onResult.
     */
    fun verifyPhone(oldPhone: String, phone: String, code: String, type: Int, callback: ResultCallback<String>) {
        (if (TextUtils.isEmpty(oldPhone)) ServerManager.apiService.checkVerificationCode(phone, code, type)
        else ServerManager.apiService.changePhone(oldPhone, phone, code, type))
                .enqueue(object : Callback<SingleResponse<String>> {
                    override fun onResponse(call: Call<SingleResponse<String>>, response: Response<SingleResponse<String>>) {
                        if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
                    }

                    override fun onFailure(call: Call<SingleResponse<String>>, t: Throwable) {
                        callback.onError2(null)
                    }
                })
    }

    /**
     * Removes from the cache those messages of the conversation that are in the list by local id
     * and have status 2 or -1. Example: for a list with local ids a and b, where cached a has
     * status 2 and b has status 0, only a is removed.
     */
    fun removeSentMessages(conversationId: String, list: List<Message>?) {
        if (list != null) {
            val localIds = list.map { it.localId }.toTypedArray()
            val messages = ModelCache.getConversationMessages(conversationId)
                    .filter { (it.deliveryStatus == 2 || it.deliveryStatus == -1) && localIds.contains(it.localId) }
                    .sortedBy { it.localCreatedAt }
            val sentIds = ArrayList<String>()
            if (!messages.isEmpty()) {
                for (message in messages) {
                    // The match is looked up in the list again, so the id removed is the one the
                    // caller passed.
                    val sent = list.firstOrNull { it.localId == message.localId }
                    if (sent != null) {
                        sentIds.add(sent.localId ?: "")
                    }
                }
                if (!sentIds.isEmpty()) {
                    ModelCache.removeDeletedMessages(conversationId, sentIds)
                }
            }
        }
    }

    fun postFriendRequest(id: String, isChecked: Boolean, callback: ResultCallback<String>) {
        // Any HTTP answer, even an error, reports the id. Only a network failure reports onError2.
        ServerManager.apiService.sendFriendRequest(PostFriendRequest(id, isChecked)).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                callback.onResult(id)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * Changes the given objects in place to status 2 and merges them into the cache.
     */
    fun markMessagesFailed(messages: List<Message>) {
        val updated = messages.map {
            it.deliveryStatus = 2
            it
        }
        ModelCache.mergeMessages(updated)
    }

    fun syncContacts(phone: List<String>, callback: ListChangeListener<User>?) {
        // Sends the phone numbers and passes the matching users to the listener. A null listener
        // drops the result.
        ServerManager.apiService.getSuggestedContacts(phone).enqueue(object : Callback<ListResponse<User>> {
            override fun onResponse(call: Call<ListResponse<User>>, response: Response<ListResponse<User>>) {
                if (response.isSuccessful) callback?.onItemsReplaced(response.body()?.data) else callback?.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<ListResponse<User>>, t: Throwable) {
                callback?.onError2(null)
            }
        })
    }

    /**
     * Returns false when no device or user is cached, because a null id never equals the non-null
     * id.
     */
    fun isCurrentUser(id: String): Boolean {
        return getCurrentUser()?._id.equals(id)
    }

    /**
     * Unlike measureServerHealth, the stored time is when the Observable was built, and isCurrent
     * is left as the server sent it. Any exception while building records a placeholder for base
     * and returns an error Observable.
     */
    fun checkServerHealth(base: String): Observable<Response<ServerHealth>> {
        val observable: Observable<Response<ServerHealth>>
        try {
            healthRecordLock.acquire()
            val startTime = System.currentTimeMillis()
            observable = ServerManager2.api.pingServerLatency(base + "health", System.currentTimeMillis())
                    .doOnNext { response ->
                        val health = response.body()
                        if (health != null) {
                            health.retrievedTime = startTime
                            ModelCache.saveServerHealth(health)
                        }
                    }
                    .doOnError {
                        ModelCache.saveServerHealth(ServerHealth(base, "", null, System.currentTimeMillis(), null, false, "", null))
                    }
        } catch (e: Exception) {
            ModelCache.saveServerHealth(ServerHealth(base, "", null, System.currentTimeMillis(), null, false, "", null))
            return Observable.error(e)
        } finally {
            healthRecordLock.release()
        }
        return observable
    }

    /**
     * Unlike fetchHosts, an exception while building is thrown to the caller instead of being
     * wrapped in an error Observable.
     */
    fun loadHosts(url: String, token: String): Observable<List<ServerHost>> {
        val observable: Observable<List<ServerHost>>
        try {
            hostsCheckLock.acquire()
            observable = ServerManager2.api.getServerHosts(url + "hosts", token)
                    .concatMap { result -> Observable.just(result.data) }
        } finally {
            hostsCheckLock.release()
        }
        return observable
    }

    fun updateActivityAsync(active: Boolean): Deferred<Response<BaseResponse>> {
        // Returns the service's Deferred so the caller decides when to await the answer.
        return ServerManager.apiService.updateActivity(active)
    }

    fun fetchCurrentUser(callback: ResultCallback<User>): Call<SingleResponse<User>> {
        // The call is returned so the caller can cancel it. A cancelled call still ends in
        // onError2(null) through onFailure.
        val call = ServerManager.apiService.getCurrentUser()
        call.enqueue(object : Callback<SingleResponse<User>> {
            override fun onResponse(call: Call<SingleResponse<User>>, response: Response<SingleResponse<User>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<User>>, t: Throwable) {
                callback.onError2(null)
            }
        })
        return call
    }

    fun fetchCountryCodes(callback: ListChangeListener<CountryCode>) {
        doAsync {
            // CountryCodesLoader runs on an Anko background thread and receives that thread's
            // context.
            CountryCodesLoader(callback).loadCountryCodes(this)
        }
    }

    fun fetchFollowing(userId: String, page: Int, resultsPerPage: Int, callback: ListChangeListener<User>) {
        // Any limit of 0 or less becomes 40 here, not 20 as in the other user lists.
        val results = if (resultsPerPage <= 0) 40 else resultsPerPage
        ServerManager.apiService.getFollowing(userId, page, results).enqueue(object : Callback<ListResponse<User>> {
            override fun onResponse(call: Call<ListResponse<User>>, response: Response<ListResponse<User>>) {
                if (response.isSuccessful) callback.onItemsReplaced(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<ListResponse<User>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    fun searchPosts(text: String, page: Int, callback: ListCallback<Post>) {
        // The first page (page 0) asks for 42 posts and later pages for 21, matching the discover
        // feed's sizes.
        val limit = if (page > 0) 21 else 42
        ServerManager.apiService.searchPosts(12, text.trim(), page, limit).enqueue(PostListCallback(callback))
    }

    fun deleteConversation(id: String, callback: CompletionCallback?) {
        // The conversation is deleted from the cache first, so a failed request does not bring it
        // back.
        ModelCache.deleteConversation(id)
        ServerManager.apiService.deleteConversation(id).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback?.onComplete() else callback?.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback?.onError(null)
            }
        })
    }

    fun deleteMessage(id: String, callback: ResultCallback<Message>) {
        // hideMessage looks the id up as a local id, so the message is hidden at once only when
        // this id matches a cached message's localId.
        hideMessage(id)
        ServerManager.apiService.deleteMessage(id).enqueue(object : Callback<SingleResponse<Message>> {
            override fun onResponse(call: Call<SingleResponse<Message>>, response: Response<SingleResponse<Message>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<Message>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    fun removeMember(convoId: String, memberId: String, callback: CompletionCallback) {
        // Calls the cancel-invitation endpoint with the conversation and member ids.
        ServerManager.apiService.cancelInvitation(convoId, memberId).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback.onComplete() else callback.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onError(null)
            }
        })
    }

    fun setFollowing(userId: String, following: Boolean, callback: ResultCallback<User>) {
        // Success passes the user returned by the server to the callback. Nothing is cached here.
        ServerManager.apiService.followUser(userId, following).enqueue(object : Callback<SingleResponse<User>> {
            override fun onResponse(call: Call<SingleResponse<User>>, response: Response<SingleResponse<User>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<User>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * A server id wins when both ids are given. With neither, the lookup runs on an empty local
     * id.
     */
    fun getMessage(localId: String? = null, id: String? = null): Message? {
        return if (id != null) ModelCache.getMessageById(id) else ModelCache.getMessageByLocalId(localId ?: "")
    }

    /**
     * Saves the server's health exactly as received, with no retrieval time or current flag set.
     * Errors are only printed, and nothing is recorded for a failed ping.
     */
    fun pingServer(base: String): Observable<Response<ServerHealth>> {
        var observable: Observable<Response<ServerHealth>>
        try {
            healthPingLock.acquire()
            observable = ServerManager2.api.pingServerLatency(base + "health", System.currentTimeMillis())
                    .doOnNext { response -> response.body()?.let { ModelCache.saveServerHealth(it) } }
                    .doOnError { it.printStackTrace() }
        } catch (e: Exception) {
            observable = Observable.error(e)
        } finally {
            healthPingLock.release()
        }
        return observable
    }

    /**
     * Never reports an error. An empty body, an error answer or a network failure all fall back to
     * the cached user, which may be null.
     */
    fun fetchUserById(id: String, callback: ResultCallback<User>): Call<SingleResponse<User>> {
        val call = ServerManager.apiService.getUser(id)
        call.enqueue(object : Callback<SingleResponse<User>> {
            override fun onResponse(call: Call<SingleResponse<User>>, response: Response<SingleResponse<User>>) {
                callback.onResult(response.body()?.data ?: getUserLocal(id))
            }

            override fun onFailure(call: Call<SingleResponse<User>>, t: Throwable) {
                callback.onResult(getUserLocal(id))
            }
        })
        return call
    }

    fun fetchCountryFilters(callback: ListChangeListener<CountryFilter>) {
        doAsync {
            // CountryFiltersLoader runs on an Anko background thread and receives that thread's
            // context.
            CountryFiltersLoader(callback).loadCountryFilters(this)
        }
    }

    fun fetchNotifCounts(callback: ResultCallback<NotifsCount>) {
        // The counts come from the server on every call; none are cached here.
        ServerManager.apiService.getNotifsCount().enqueue(object : Callback<SingleResponse<NotifsCount>> {
            override fun onResponse(call: Call<SingleResponse<NotifsCount>>, response: Response<SingleResponse<NotifsCount>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<NotifsCount>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    fun fetchFriends(userId: String, page: Int, resultsPerPage: Int, callback: ListChangeListener<User>) {
        // Any limit of 0 or less becomes 20.
        val results = if (resultsPerPage <= 0) 20 else resultsPerPage
        ServerManager.apiService.getFriends(userId, page, results).enqueue(object : Callback<ListResponse<User>> {
            override fun onResponse(call: Call<ListResponse<User>>, response: Response<ListResponse<User>>) {
                if (response.isSuccessful) callback.onItemsReplaced(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<ListResponse<User>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    fun searchMessages(text: String, page: Int, callback: ListCallback<Message>) {
        // Searches messages with the trimmed text, 20 per page, through MessageListCallback2.
        ServerManager.apiService.searchMessages(4, text.trim(), page, 20).enqueue(MessageListCallback2(callback))
    }

    fun deletePhoto(photoId: String, callback: CompletionCallback) {
        // Deletes the photo on the server only. The callback reports success or the parsed error.
        ServerManager.apiService.deletePhoto(photoId).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback.onComplete() else callback.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onError(null)
            }
        })
    }

    /**
     * Like updatePostFlag, any HTTP answer reports checked and a network failure reports the
     * previous value.
     */
    fun setConversationMuted(convoId: String, checked: Boolean, callback: ResultCallback<Boolean>) {
        ServerManager.apiService.muteConversation(convoId, checked).enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                callback.onResult(checked)
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback.onResult(!checked)
            }
        })
    }

    fun updateActivity(active: Boolean) {
        // The Deferred starts the request; its answer is not read.
        ServerManager.apiService.updateActivity(active)
    }

    fun getCurrentDevice(): Device? {
        // Reads only the cache; no request is made.
        return ModelCache.getCurrentDevice()
    }

    fun fetchNearbySettings(callback: ResultCallback<NearbySettings>) {
        // Success passes the stored nearby settings to the callback.
        ServerManager.apiService.getNearbySettings().enqueue(object : Callback<SingleResponse<NearbySettings>> {
            override fun onResponse(call: Call<SingleResponse<NearbySettings>>, response: Response<SingleResponse<NearbySettings>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<NearbySettings>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * If several jobs share the local id, the last one listed is cancelled. Cancelling a call that
     * was enqueued directly, as in postMessage, makes Retrofit call its onFailure, which saves the
     * message with status 2.
     */
    fun cancelMessage(id: String) {
        var job: PendingJob? = null
        for (pending in pendingMessages) {
            if (pending.localId == id) {
                job = pending
            }
        }
        if (job != null) {
            job.call?.cancel()
            removePending(job)
        }
    }

    fun fetchMessagesAround(id: String, before: Int, after: Int, callback: ListChangeListener<Message>) {
        // Asks for up to before messages before the given id and after messages after it, and
        // replaces the listener's items with the answer.
        ServerManager.apiService.getMessagesFrom(id, before, after).enqueue(object : Callback<ListResponse<Message>> {
            override fun onResponse(call: Call<ListResponse<Message>>, response: Response<ListResponse<Message>>) {
                if (response.isSuccessful) callback.onItemsReplaced(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<ListResponse<Message>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    fun deletePost(postId: String, callback: ResultCallback<Post>) {
        // The post is removed from the cache first, before the server answers.
        ModelCache.deletePost(postId)
        ServerManager.apiService.deletePost(postId).enqueue(object : Callback<SingleResponse<Post>> {
            override fun onResponse(call: Call<SingleResponse<Post>>, response: Response<SingleResponse<Post>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<Post>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * Calls the accept-invite endpoint with the checked flag and reports the conversation from the
     * answer. Nothing is cached.
     */
    fun updateConversationPrivacy(convoId: String, checked: Boolean, callback: ResultCallback<Conversation>) {
        ServerManager.apiService.acceptConversationInvite(convoId, checked).enqueue(object : Callback<SingleResponse<Conversation>> {
            override fun onResponse(call: Call<SingleResponse<Conversation>>, response: Response<SingleResponse<Conversation>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<Conversation>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * Null when no device is cached, which many methods above treat as having no current user.
     */
    fun getCurrentUser(): User? {
        val device = getCurrentDevice()
        return device?.user
    }

    fun fetchAnnouncements(callback: ResultCallback<Announcement>?) {
        // Asks for one announcement from offset 0 and reports the first, or null if there is none.
        // An HTTP error answer also reports null through onResult.
        ServerManager.apiService.getUpdates(0, 1).enqueue(object : Callback<ListResponse<Announcement>> {
            override fun onResponse(call: Call<ListResponse<Announcement>>, response: Response<ListResponse<Announcement>>) {
                callback?.onResult(response.body()?.data?.firstOrNull())
            }

            override fun onFailure(call: Call<ListResponse<Announcement>>, t: Throwable) {
                callback?.onError2(null)
            }
        })
    }

    fun cancelConversationMessages(conversationId: String) {
        // filter copies the matching jobs first, so removing them from pendingMessages inside the
        // loop does not disturb the iteration.
        val jobs = pendingMessages.filter { it.conversationId == conversationId }
        for (job in jobs) {
            job.call?.cancel()
            removePending(job)
        }
    }

    fun fetchBlockedUsers(id: String, page: Int, limit: Int, callback: ListChangeListener<User>) {
        ServerManager.apiService.getBlockedUsers(id, page, limit).enqueue(object : Callback<ListResponse<User>> {
            override fun onResponse(call: Call<ListResponse<User>>, response: Response<ListResponse<User>>) {
                if (response.isSuccessful) callback.onItemsReplaced(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<ListResponse<User>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    fun findCountryCode(id: String, callback: ResultCallback<CountryCode>) {
        // The lookup and its callback are handled entirely by ModelCache.
        ModelCache.findCountryCode(id, callback)
    }

    /**
     * Looks the id up first as a local id, then as a server id. Messages with status other than 0
     * or 1 are dropped from DataCache entirely; status 0 or 1 only sets isDeleted. Returns the
     * server id when the match was made by server id, and null otherwise.
     */
    fun removeMessage(id: String): String? {
        val message = ModelCache.getMessageByLocalId(id)
        if (message != null) {
            if (message.deliveryStatus != 0 && message.deliveryStatus != 1) {
                DataCache.putItems(Message::class.java,
                        DataCache.getItems(Message::class.java).filter { (it as Message).localId != id } as List<Message>)
            } else {
                message.isDeleted = true
                ModelCache.saveMessage(message)
            }
            return null
        }
        val messageById = ModelCache.getMessageById(id)
        if (messageById != null) {
            if (messageById.deliveryStatus != 0 && messageById.deliveryStatus != 1) {
                DataCache.putItems(Message::class.java,
                        DataCache.getItems(Message::class.java).filter { (it as Message)._id != id } as List<Message>)
            } else {
                messageById.isDeleted = true
                ModelCache.saveMessage(messageById)
            }
            return messageById._id
        }
        return null
    }

    fun clearCache() {
        // Unlike logout, this also clears the saved search suggestions.
        ModelCache.clearCache()
        ModelCache.clearSearchSuggestions()
    }

    fun checkPassword(password: String, callback: ResultCallback<PasswordCheck>) {
        // Sends the password to the server and reports the resulting PasswordCheck.
        ServerManager.apiService.checkPassword(password).enqueue(object : Callback<SingleResponse<PasswordCheck>> {
            override fun onResponse(call: Call<SingleResponse<PasswordCheck>>, response: Response<SingleResponse<PasswordCheck>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<PasswordCheck>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    /**
     * Keeps only records marked current and returns the one retrieved last. Returns null if it is
     * a day old or more. Example: retrieved 25 hours ago gives 1 whole day, so null; 23 hours
     * gives 0 days, so it is returned. A missing retrieval time counts as epoch, so that record is
     * never used.
     */
    fun getLatestHealth(): ServerHealth? {
        var health: ServerHealth?
        try {
            healthLock.acquire()
            val healths = ModelCache.getServerHealths()
                    .filter { it.isCurrent == true }
                    .sortedWith(compareBy({ it.isCurrent }, { it.retrievedTime }))
                    .toMutableList()
            health = null
            if (!healths.isEmpty()) {
                val latest = healths.last()
                // a health older than a day is not used
                val age = System.currentTimeMillis() - (latest.retrievedTime ?: 0L)
                health = if (TimeUnit.MILLISECONDS.toDays(age) >= 1L) null else latest
            }
        } catch (e: Exception) {
            // Any failure, including an interrupted acquire, returns null. finally still releases
            // the permit.
            return null
        } finally {
            healthLock.release()
        }
        return health
    }

    /**
     * Handles the local-id half of removeMessage only, with the same status rule, and returns
     * nothing.
     */
    fun hideMessage(id: String) {
        val message = ModelCache.getMessageByLocalId(id)
        if (message != null) {
            if (message.deliveryStatus != 0 && message.deliveryStatus != 1) {
                DataCache.putItems(Message::class.java, DataCache.getItems(Message::class.java).filter {
                    val cached = (it as Message)
                    cached.localId != id
                } as List<Message>)
            } else {
                message.isDeleted = true
                ModelCache.saveMessage(message)
            }
        }
    }

    fun fetchGroupMembers(id: String, callback: ResultCallback<List<User>>) {
        // The members come back wrapped in a single response as one list.
        ServerManager.apiService.getConversationMembers(id).enqueue(object : Callback<SingleResponse<List<User>>> {
            override fun onResponse(call: Call<SingleResponse<List<User>>>, response: Response<SingleResponse<List<User>>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<List<User>>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    @Synchronized
    fun clearMessages() {
        ModelCache.clearMessages()
    }

    fun deleteConversationLocal(id: String) {
        // Removes the conversation from the cache only; no request is made.
        ModelCache.deleteConversation(id)
    }

    fun fetchInvitations(id: String, callback: ResultCallback<List<GroupInvitation>>) {
        // Lists the group's pending invitations from the server.
        ServerManager.apiService.getPendingInvitations(id).enqueue(object : Callback<SingleResponse<List<GroupInvitation>>> {
            override fun onResponse(call: Call<SingleResponse<List<GroupInvitation>>>, response: Response<SingleResponse<List<GroupInvitation>>>) {
                if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            override fun onFailure(call: Call<SingleResponse<List<GroupInvitation>>>, t: Throwable) {
                callback.onError2(null)
            }
        })
    }

    fun getUserLocal(id: String): User? {
        return ModelCache.getUserById(id)
    }

    /**
     * Returns a new list sorted with non-current records before current ones, then by retrieval
     * time, oldest first, with a null time sorted first. Example: a current record comes after
     * every non-current one regardless of its time.
     */
    fun getServerHealths(): List<ServerHealth> {
        try {
            healthReadLock.acquire()
            return ModelCache.getServerHealths()
                    .sortedWith(compareBy({ it.isCurrent }, { it.retrievedTime }))
                    .toMutableList()
        } finally {
            healthReadLock.release()
        }
    }

    fun getPostLocal(objectId: String): Post? {
        return ModelCache.getPostById(objectId)
    }

    /**
     * Returns a mutable copy, so callers can change it without touching the cache's list.
     */
    fun getServerHosts(): List<ServerHost> {
        try {
            hostsListLock.acquire()
            return ModelCache.getServerHosts().toMutableList()
        } finally {
            hostsListLock.release()
        }
    }

    /**
     * Runs the request synchronously, so it blocks the calling thread, and Android rejects network
     * calls on the main thread. With no cached token it returns null without a request. A body
     * with no device posts TokenRefreshFailEvent. A non-2xx answer has no body and returns null
     * with no event.
     */
    @Throws(IOException::class)
    fun renewToken(): String? {
        val accessToken = getCurrentDevice()?.accessToken
        var newToken: String? = null
        if (!TextUtils.isEmpty(accessToken)) {
            val response = ServerManager.apiService.renewToken(RenewTokenRequest(accessToken!!)).execute().body()
            if (response != null) {
                val device = response.data
                if (device != null) {
                    // The new device is saved before its token is returned, so later reads from
                    // the cache see the renewed token.
                    UserFacade.INSTANCE.saveDevice(device)
                    newToken = device.accessToken
                } else {
                    EventBus.getDefault().post(TokenRefreshFailEvent())
                }
            }
        }
        return newToken
    }

    /**
     * Registers the push token with the OS version and device model. Answers are ignored, and an
     * empty token sends nothing.
     */
    fun registerDevice(refreshedToken: String?) {
        try {
            if (!TextUtils.isEmpty(refreshedToken)) {
                val androidVersion = Build.VERSION.RELEASE
                val deviceModel = Build.MODEL
                ServerManager.apiService.registerPushDevice(refreshedToken!!, "", "android", androidVersion, deviceModel)
                        .enqueue(object : Callback<BaseResponse> {
                            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                            }

                            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                            }
                        })
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Returns cached messages still at status -1, the status sendMessage saves before sending,
     * ordered by local creation time.
     */
    fun getFailedMessages(): List<Message> {
        return DataCache.getItems(Message::class.java)
                .filter { (it as Message).deliveryStatus == -1 }
                .sortedBy { (it as Message).localCreatedAt } as List<Message>
    }

    fun updatePushToken(refreshedToken: String) {
        // Calls the unregister endpoint with the token and ignores the answer.
        ServerManager.apiService.unregisterPushDevice(refreshedToken, "").enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
            }

            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
            }
        })
    }

    fun cancelRequest() {
        // Cancels only the latest post call held in pendingCall; earlier ones are no longer
        // referenced.
        pendingCall?.cancel()
    }

    fun clearServerData() {
        // Clearing is entirely handled by ModelCache.
        ModelCache.clearServerData()
    }

    /**
     * Fetches the post again; the answered post (cached by getPost) or the server's error message
     * reaches the callback on the main thread.
     */
    fun refreshPost(postId: String, callback: ResultCallback<Post>) {
        // subscribeOn moves the request, and getPost's caching, onto the io scheduler. The
        // Disposable is not kept, so the caller cannot stop the callback once started.
        getPost(postId, true).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (response.isSuccessful) callback.onResult(response.body()?.data) else callback.onError2(ServerManager.requestApi(response.errorBody()?.string())?.message)
                }, { callback.onError2(null) })
    }

    /** Sends the "report a problem" text with the connection description. */
    fun reportConnectivity(report: String, connection: String, callback: CompletionCallback) =
            enqueueCompletion(ServerManager.apiService.reportUserBody(report, connection), callback)

    /** Removes the current user's profile photo (type 0) or cover photo (type 1). */
    fun fetchById(type: Int, callback: CompletionCallback) = enqueueCompletion(ServerManager.apiService.removePhoto(type), callback)

    /** Tells the server the notifications were seen, which resets the unread count; the result is ignored. */
    fun markNotificationsSeen(seen: Boolean) = enqueueCompletion(ServerManager.apiService.markNotificationsSeen(seen), null)

    /**
     * A null callback is allowed; the result is then dropped.
     */
    fun clearAllNotifications(callback: CompletionCallback?) = enqueueCompletion(ServerManager.apiService.clearAllNotifications(), callback)

    /** Runs a call whose answer is only success, or the server's error message. */
    private fun enqueueCompletion(call: Call<BaseResponse>, callback: CompletionCallback?) {
        call.enqueue(object : Callback<BaseResponse> {
            override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                if (response.isSuccessful) callback?.onComplete() else callback?.onError(ServerManager.requestApi(response.errorBody()?.string())?.message)
            }

            // A null callback lets callers that ignore the answer, such as markNotificationsSeen,
            // use this too.
            override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                callback?.onError(null)
            }
        })
    }

    /** Blocks or unblocks the user; BlockUserCallback marks and caches the user on success. */
    fun blockUser(user: User, blocked: Boolean, callback: ResultCallback<User>) =
            ServerManager.apiService.blockUser(user._id ?: "", blocked).enqueue(BlockUserCallback(user, blocked, callback))

    /** The likers of a comment (isComment) or of a post, one page of 20 from page. */
    fun fetchLikers(id: String, isComment: Boolean, page: Int): Observable<List<User>> =
            (if (isComment) ServerManager.apiService.getCommentLikers(id, page, 20) else ServerManager.apiService.getLikers(id, page, 20))
                    .concatMap { result -> Observable.just(result.data ?: emptyList()) }

    /** Friends of the current user who are not in the group yet, a page at a time. */
    fun fetchInvitableMembers(conversationId: String, page: Int, limit: Int, callback: ListChangeListener<User>) =
            ServerManager.apiService.getInvitableMembers(conversationId, page, limit).enqueue(UserListCallback(callback))

    /** The photo and video messages of a conversation, newest first (its shared photos). */
    fun fetchMessagesNext(conversationId: String, page: Int, limit: Int, callback: ListChangeListener<Message>) =
            ServerManager.apiService.getConversationPhotos(conversationId, page, limit).enqueue(MessageListCallback3(callback, page, conversationId))
}
