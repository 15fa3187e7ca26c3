/*
 * Backs the comments screen of a single post. It loads the post and pages of its top-level
 * comments through the injected repositories, merges them into the comments list, and reports
 * results and screen codes through LiveData fields for a view to observe. setupView must run
 * first, because it creates every LiveData field and performs injection. Network work runs on Rx
 * io threads, and the observer classes handle results on the main thread. Sent comments are shown
 * at once, saved, and kept in failedComments when saving fails. EventBus handlers merge socket,
 * post, friend and comment changes, buffering comment changes until preProcessingComments runs
 * when no observer is active.
 */
package com.ixmevo.eyesup.viewmodels

import android.annotation.SuppressLint
import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher

import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.CommentsAdapter
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.customviews.social.SocialLinkifier
import com.ixmevo.eyesup.customviews.social.MentionUser
import com.ixmevo.eyesup.customviews.social.MentionsEditText
import com.ixmevo.eyesup.events.SyncEvent as AllServersDownEvent
import com.ixmevo.eyesup.events.IndexEvent as LoadMoreSuggestionsEvent
import com.ixmevo.eyesup.events.ResumeEvent as LowMemoryEvent
import com.ixmevo.eyesup.events.NotifFollowEvent as NotificationEvent
import com.ixmevo.eyesup.events.socket.TelemetryTag as SocketConnectedEvent
import com.ixmevo.eyesup.events.socket.TelemetryFlag as SocketDisconnectedEvent
import com.ixmevo.eyesup.livedata.SingleLiveEvent
import com.ixmevo.eyesup.models.ErrorData
import com.ixmevo.eyesup.models.LoadSuggestResults
import com.ixmevo.eyesup.models.data.Comment
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.CommentParentAddedEvent
import com.ixmevo.eyesup.models.events.CommentParentDeletedEvent
import com.ixmevo.eyesup.models.events.CommentParentUpdatedEvent
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.events.PostListDeleteEvent
import com.ixmevo.eyesup.models.events.PostListUpdatedEvent
import com.ixmevo.eyesup.models.events.PostPositionEvent
import com.ixmevo.eyesup.models.repository.request.PostReactionRequest
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.callbacks.CommentParentRepository
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.callbacks.PostRepository
import com.ixmevo.eyesup.callbacks.Callbacks.ListCallback
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.callbacks.Callbacks.ListChangeListener
import com.ixmevo.eyesup.utils.DateUtil
import com.ixmevo.eyesup.utils.DelayedTaskScheduler

import io.reactivex.Observer

import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit

import javax.inject.Inject

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.HttpException
import retrofit2.Response

/**
 * Built by CommentsViewModelFactory from a post id and the showUnavailable flag. showUnavailable
 * goes to fetchPostResponse and also decides in PostObserver whether a post that fails the
 * availability checks ends as unavailable. The class also serves as the text watcher, query-token
 * receiver and mention watcher for the comment input.
 */
class CommentsViewModel(val app: Application, var postId: String, var showUnavailable: Boolean) : AndroidViewModel(app),
        TextWatcher,
        com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver,
        MentionsEditText.MentionWatcher {

    override fun beforeTextChanged(c: CharSequence?, i: Int, i1: Int, i2: Int) {}

    /**
     * Posts true only when the text has non-whitespace content, so blank or spaces-only input
     * keeps sending disabled, and a null sequence counts as empty. postValue delivers
     * asynchronously, even from the main thread.
     */
    override fun onTextChanged(c: CharSequence?, start: Int, before: Int, count: Int) {
        enableSendButton.postValue(!TextUtils.isEmpty(c?.toString()?.trim()))
    }

    override fun afterTextChanged(editable: Editable?) {}

    /********************************************************************************
     *                                                                              *
     *                             [VARIABLES]                                      *
     *                                                                              *
     *******************************************************************************/

    @Inject
    lateinit var postRepo: PostRepository

    @Inject
    lateinit var commentRepo: CommentParentRepository

    /**
     * Current post. It is set from the network in PostObserver, from the repository on fetch
     * error, and by the refresh, tag-removal, mute and post-list paths. It becomes null after
     * errors that make the post unusable.
     */
    lateinit var post: MutableLiveData<Post>
    /**
     * Every comment parent known to this screen, maintained by insertComment and removeOldHashtag.
     * Its size decides whether a page replaces or appends and whether failed comments are shown
     * again. Entries are changed in place, so those changes do not notify observers.
     */
    lateinit var comments: MutableLiveData<MutableList<CommentParent>>
    /**
     * Carries a page that should replace the shown list, which happens only while comments is
     * empty.
     */
    lateinit var replaceComments: MutableLiveData<MutableList<CommentParent>>
    /**
     * Carries pages or buffered comments that should be appended to the shown list.
     */
    lateinit var addComments: MutableLiveData<MutableList<CommentParent>>
    lateinit var comment: MutableLiveData<CommentParent>
    /**
     * Emits a comment whose state changed. Status is set to 0 while sending or resending, to 1
     * after the server answers, and to 2 after a failed save.
     */
    lateinit var updatedComment: MutableLiveData<CommentParent>
    lateinit var removedComment: MutableLiveData<CommentParent>
    lateinit var removedComments: MutableLiveData<MutableList<CommentParent>>
    lateinit var errorData: MutableLiveData<ErrorData>
    /**
     * Screen state codes. This class sets -1, 0, 1, 2, 3, 4 and 8.
     */
    lateinit var state: MutableLiveData<Int>
    /**
     * Set to -1, 0 or 2 by the paging code.
     */
    lateinit var stateComments: MutableLiveData<Int>
    /**
     * Set to 0 at setup and to 1, 2, 3 or 5 by the page results, the failed-save path and
     * preProcessingComments.
     */
    lateinit var scrollState: MutableLiveData<Int>
    lateinit var errorMessage: MutableLiveData<String>
    lateinit var isNetworkConnected: MutableLiveData<Boolean>
    lateinit var isReconnecting: MutableLiveData<Boolean>
    lateinit var isPostDeleted: MutableLiveData<Boolean>
    lateinit var isServerDisconnected: MutableLiveData<Boolean>
    lateinit var suggestionResult: MutableLiveData<com.linkedin.android.spyglass.suggestions.SuggestionsResult>
    lateinit var dismissSuggestion: SingleLiveEvent<Boolean>
    lateinit var updatePhoto: MutableLiveData<Int>
    lateinit var showErrorResource: SingleLiveEvent<Int>
    lateinit var showErrorDialog: SingleLiveEvent<Int>
    lateinit var enableSendButton: SingleLiveEvent<Boolean>
    lateinit var onMentionDeleted: SingleLiveEvent<Unit>
    lateinit var shouldRefetch: MutableLiveData<Boolean>

    /**
     * When true, the next page result or page error posts scrollState 2. Every result clears it.
     */
    var isLoadingInitial: Boolean = false
    /**
     * While true, onNotifEvent stops notifications about this post from reaching lower-priority
     * subscribers.
     */
    var isViewActive: Boolean = false
    /**
     * Stays false until the first page result or error. It is used only to post scrollState 3 on
     * success or 1 on error for that first result.
     */
    var isCommentsLoaded: Boolean = false
    private var isSuggesting: Boolean = false
    private lateinit var newComment: CommentParent
    /**
     * Last requested mute state. mute stores it before the request, and MutedObserver reads it to
     * update the post or to pick the error text.
     */
    var isNotifMutedFlag: Boolean = false
        private set
    /**
     * Set on socket reconnect when nothing is shown or failed comments exist. The next getComments
     * call without pull then requests offset 0 and clears the flag.
     */
    var resetPending: Boolean = false
    /**
     * Start of the next page. It grows by each page's server item count and never by re-shown
     * failed comments.
     */
    var offset: Int = 0
    /**
     * True when the last page held exactly 20 items, so a further page may exist.
     */
    var isFetchingMoreFlag: Boolean = false
    /**
     * Number of items handed to the view by the last page result, counting failed comments
     * re-shown with the first page.
     */
    var offsetPageSize = 20
    /**
     * Offset of the last request, or -1 for none. getComments refuses to request the same offset
     * twice in a row.
     */
    var lastLoadedOffset = -1
    /**
     * Last mention query. onLoadMore reuses it to fetch further suggestion pages.
     */
    private var mentionQuery: com.linkedin.android.spyglass.tokenization.QueryToken? = null
    /**
     * Suggestions gathered across pages, deduplicated by userId. The list is cleared when a page
     * with skip 0 arrives.
     */
    var mentionSuggestions: MutableList<MentionUser> = ArrayList()
    /**
     * True after the post is judged unavailable, either by PostObserver or by an unavailable owner
     * found after a failed save. While true, socket disconnects leave state unchanged.
     */
    var isPostUnavailable: Boolean = false

    private val commentsDebouncer = DelayedTaskScheduler()
    /**
     * getContacts schedules user searches here with a 500 ms delay. delete schedules
     * failed-comment removal on removeDebouncer with the same delay.
     */
    private val suggestionsDebouncer = DelayedTaskScheduler()
    private val removeDebouncer = DelayedTaskScheduler()

    /**
     * Comments whose save failed. They are re-shown with the first page, and reconnecting while
     * any remain sets resetPending. Entries leave through removeAddedComment, or through delete
     * after a later successful save.
     */
    var failedComments: MutableList<CommentParent> = ArrayList()
        private set
    /**
     * Empty string when there is no current user.
     */
    var currentUserId: String = ""
        private set

    /**
     * Buffers for comment changes that arrive while the matching LiveData has no active observer.
     * addedComments also holds buffered updates, which replace an equal buffered entry.
     * preProcessingComments hands both buffers out later.
     */
    private val addedComments: MutableList<CommentParent> = ArrayList()
    private val deletedComments: MutableList<CommentParent> = ArrayList()

    /**
     * One instance each is reused by every refreshPost and removeTag call.
     */
    private val postCallback: PostCallback = PostCallback()
    private val tagRemoveCallback: TagRemoveCallback = TagRemoveCallback()

    /********************************************************************************
     *                                                                              *
     *                             [END VARIABLES]                                  *
     *                                                                              *
     *******************************************************************************/

    fun setupView(isPull: Boolean) {
        // Every LiveData field is created fresh here, so observers attached to earlier instances
        // stop receiving updates, and the view has to observe after each setupView call.
        post = MutableLiveData()
        comments = MutableLiveData()
        replaceComments = MutableLiveData()
        addComments = MutableLiveData()
        comment = MutableLiveData()
        updatedComment = MutableLiveData()
        removedComment = MutableLiveData()
        removedComments = MutableLiveData()

        errorData = MutableLiveData()
        state = MutableLiveData()
        stateComments = MutableLiveData()
        scrollState = MutableLiveData()
        errorMessage = MutableLiveData()

        isNetworkConnected = MutableLiveData()
        isReconnecting = MutableLiveData()
        isPostDeleted = MutableLiveData()
        isServerDisconnected = MutableLiveData()

        suggestionResult = MutableLiveData()
        shouldRefetch = MutableLiveData()
        updatePhoto = MutableLiveData()

        // currentUserId becomes empty when there is no current user.
        val user = ServerRepository.getCurrentUser()

        currentUserId = user?._id ?: ""
        newComment = CommentParent()

        showErrorResource = SingleLiveEvent()
        enableSendButton = SingleLiveEvent()
        onMentionDeleted = SingleLiveEvent()
        showErrorDialog = SingleLiveEvent()
        dismissSuggestion = SingleLiveEvent()

        isLoadingInitial = false
        isViewActive = false
        isCommentsLoaded = false
        isNotifMutedFlag = false
        resetPending = false

        (app as EyesUpApplication).component.inject(this)

        // These calls use setValue, so setupView has to run on the main thread. Injection happens
        // just above, so the repositories are unusable before setupView.
        state.setValue(-1)
        scrollState.setValue(0)
        errorMessage.setValue("")
        state.setValue(-1)
        shouldRefetch.setValue(false)

        // When isPull is false, the caller has to call setData itself to start loading.
        if (isPull) setData()
    }

    /**
     * Fetches the post on an io thread and handles the response in PostObserver on the main
     * thread. PostObserver may then continue with getComments.
     */
    @SuppressLint("CheckResult")
    fun setData() {
        postRepo.fetchPostResponse(postId, showUnavailable).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(PostObserver())
    }

    /**
     * Requests one page of 20 comment parents. Example: with offset 40 and resetPending true, a
     * call with isPull false requests offset 0 and clears the flag, while isPull true requests 40
     * and keeps the reset pending.
     */
    @SuppressLint("CheckResult")
    fun getComments(isPull: Boolean) {
        var requestOffset = 0
        // A pending reset reloads from the first page once
        if (resetPending && !isPull) {
            resetPending = false
        } else {
            requestOffset = offset
        }

        // Repeats are blocked by offset alone. Example: two calls made before the first page at 0
        // returns both resolve to offset 0, so the second only posts stateComments -1.
        if (lastLoadedOffset != requestOffset) {
            commentRepo.fetchCommentParents(postId, requestOffset, 20, isPull).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(CommentsObserver())
        } else {
            stateComments.setValue(-1)
        }

        // Recorded when the request is made, not when it succeeds. Within this class, only
        // onSocketCompletelyConnected sets it back to -1.
        lastLoadedOffset = requestOffset
    }

    fun mute(isMute: Boolean) {
        // The flag is stored before the request so MutedObserver can apply it or word the error.
        // With no post loaded, only the flag changes.
        isNotifMutedFlag = isMute

        val post_ = post.value

        if (post_ != null) {

            postRepo.updateNotificationsMuted(post_, isMute).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(MutedObserver())
        }

    }

    fun isPostAvailable(): Boolean {
        // Both checks must be true, so a null post gives false.
        return post.value?.isPostOnlyAvailableUpdated(currentUserId) == true && post.value?.isValid() == true
    }

    fun removeTag() {
        // Does nothing without a loaded post. The result goes to TagRemoveCallback.
        val post_ = post.value

        if (post_ != null) ServerRepository.removeTagFromPost(post_, tagRemoveCallback)
    }

    fun refreshPost() {
        // Does nothing without a loaded post. The result goes to PostCallback.
        val post_ = post.value

        if (post_ != null) ServerRepository.refreshPost(post_._id, postCallback)
    }

    fun showPendingComments() {
        // PostObserver calls this once the post is shown. dismissPendingComments reverses it with
        // unwatchPost.
        commentRepo.watchPost(postId)
    }

    fun dismissPendingComments() {
        commentRepo.unwatchPost(postId)
    }

    fun subscribeEventBus() {
        // The check prevents a second registration, because EventBus throws when the same
        // subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    fun unSubscribeEventBus() {
        EventBus.getDefault().unregister(this)
    }

    override fun onQueryReceived(queryToken: com.linkedin.android.spyglass.tokenization.QueryToken): List<String> {
        val qList: MutableList<String> = ArrayList()
        val token = queryToken.tokenString

        if (!TextUtils.isEmpty(token) && token.length > 1) {
            if (token.contains("@")) {
                isSuggesting = true
                val mentionedContacts =
                        ArrayList<User>(newComment.unmanagedMentionedUsers ?: emptyList<User>())

                getContacts(queryToken, mentionedContacts)
                return qList
            }
        }

        // With isSuggesting false, a search still waiting or in flight posts no suggestion
        // results.
        if (!TextUtils.isEmpty(token) && token == "@") {
            isSuggesting = false
            dismissSuggestion.clear()
        }

        return qList
    }

    fun send(message: String, mUserTextAndSpans: String?) {
        // A fresh newComment replaces the sent one, so mentions collected for this comment do not
        // carry over into the next.
        setPost(message, mUserTextAndSpans)

        newComment = CommentParent()
    }

    private fun setPost(mUserText: String?, mUserTextAndSpans: String?) {
        val timestamp = DateUtil.formatUtc(Date())
        // The id is a random UUID joined with "___" to the UTC creation time.
        // onCommentParentAddedEvent splits on "___" to restore createdAt. _id and localId start
        // equal, and a successful save replaces only _id with the server id.
        val commentId = UUID.randomUUID().toString() + "___" + timestamp

        newComment.run {
            _id = commentId
            localId = commentId
            postId = this@CommentsViewModel.postId
            message = mUserText
            messageClean = mUserTextAndSpans
            userId = currentUserId
            isDeleted = false
            user = ServerRepository.getCurrentUser()
            status = 0
            isLiked = false
            createdAt = timestamp
            unmanagedHashTags = (if (mUserText != null) SocialLinkifier.extractMatches(SocialLinkifier.hashTagPattern(), mUserText) else null) as ArrayList<String>
        }

        // The comment is shown and merged with status 0 before it is saved, so it appears before
        // the server answers.
        comment.postValue(newComment)
        insertComment(newComment)
        createComment(newComment)
    }

    private fun getContacts(query: com.linkedin.android.spyglass.tokenization.QueryToken, mentionedUsers: ArrayList<User>, skip: Int = 0) {
        // Runs after a 500 ms delay and re-checks isSuggesting when it starts. skip is the page
        // offset from onLoadMore. With skip 0, an empty result for the query is posted first so
        // old suggestions disappear, and the page that follows replaces mentionSuggestions instead
        // of extending it.
        mentionQuery = query

        suggestionsDebouncer.schedule(this, Runnable {
            if (isSuggesting) {

                if (skip == 0) {

                    suggestionResult.postValue(LoadSuggestResults(query, emptyList()))
                }

                // Errors and onItemsAdded only ask the view to dismiss suggestions. Only
                // onItemsReplaced delivers users.
                ServerRepository.findUsers(2, query.keywords, null, skip, object : ListChangeListener<User> {
                    override fun onError2(error: String?) {
                        dismissSuggestion.postValue(true)
                    }

                    override fun onItemsAdded(items: List<User>?) {
                        dismissSuggestion.postValue(true)
                    }

                    override fun onItemsReplaced(items: List<User>?) {

                        val suggestions = ArrayList<MentionUser>()

                        if (items != null) {
                            // Already mentioned users are dropped by User equality.
                            val filteredItems = items.filter { !mentionedUsers.contains(it) }

                            filteredItems.forEach {
                                suggestions.add(MentionUser(it._id, it.firstName
                                        ?: "", it.lastName, it.profilePhotoUrl,
                                        it.username, it.isAvailable, it.isVerified))
                            }
                        }

                        if (skip == 0) mentionSuggestions.clear()

                        mentionSuggestions.addAll(suggestions)

                        // Deduplication keeps the first entry for each userId. Example: page one
                        // with ids a and b, then page two with b and c, gives a, b, c. The result
                        // is a new list assigned to mentionSuggestions.
                        mentionSuggestions = mentionSuggestions.distinctBy { it.userId }.toMutableList()

                        if (isSuggesting) {
                            suggestionResult.postValue(com.linkedin.android.spyglass.suggestions.SuggestionsResult(query, mentionSuggestions))
                        }
                    }

                })
            }
        }, 500L, TimeUnit.MILLISECONDS)
    }


    class CommentsViewModelFactory(private val app: Application,
                                   private val postId: String,
                                   private val showUnavailable: Boolean) : ViewModelProvider.NewInstanceFactory() {
        /**
         * Every requested class receives a CommentsViewModel through an unchecked cast. The
         * factory exists because the constructor needs arguments.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CommentsViewModel(app, postId, showUnavailable) as T
        }
    }

    /********************************************************************************
     *                                                                              *
     *                             [OBSERVERS]                                      *
     *                                                                              *
     *******************************************************************************/

    inner class PostObserver : Observer<Response<SingleResponse<Post>>> {
        override fun onComplete() {

        }

        override fun onSubscribe(disposable: io.reactivex.disposables.Disposable) {}

        /**
         * Falls back to the repository's stored post. A stored post whose owner id is null or
         * non-empty continues to load comments. A stored post with an empty owner id, or no stored
         * post, clears post and ends in state 3.
         */
        override fun onError(e: Throwable) {
            e.printStackTrace()

            post.setValue(postRepo.getPost(postId))
            if (post.value != null) {
                val ownerId = post.value?.owner?._id
                if (ownerId == null || ownerId.isNotEmpty()) {
                    getComments(false)
                    return
                }
                post.setValue(null)
            }

            state.setValue(3)
        }

        /**
         * Only 200 and 400 can reach the unavailable path, and any other code leaves state
         * unchanged. For 200, a post that passes isPostOnlyAvailableUpdated and has either isValid
         * or non-empty text is shown. Otherwise, with showUnavailable false, it is still shown
         * with an empty comment list. With showUnavailable true, it ends in state 1.
         */
        override fun onNext(response: Response<SingleResponse<Post>>) {
            when (response.code()) {
                200 -> {
                    post.setValue(response.body()?.data)

                    if (post.value?.isPostOnlyAvailableUpdated(currentUserId) == true && (post.value?.isValid() == true || !post.value?.text.isNullOrEmpty())) {
                        isPostUnavailable = false

                        state.setValue(0)

                        stateComments.setValue(0)

                        // Comments are fetched only while none are listed, so a later post reload
                        // does not request pages already shown.
                        if ((comments.value?.size ?: 0) <= 0) getComments(false)

                        showPendingComments()
                        return
                    }

                    if (!showUnavailable) {
                        isPostUnavailable = false
                        replaceComments.postValue(ArrayList())
                        state.setValue(0)
                        stateComments.setValue(0)
                        showPendingComments()
                        return
                    }
                }
                400 -> {
                }
                else -> return
            }

            isPostUnavailable = true
            state.setValue(1)
        }
    }

    /**
     * Handles one page request: onNext merges the page, then onComplete or onError settles state,
     * stateComments and scrollState. After the first result, only a set isLoadingInitial posts a
     * scroll state.
     */
    inner class CommentsObserver : Observer<List<CommentParent>> {
        override fun onComplete() {
            state.setValue(0)

            stateComments.setValue(0)

            if (isLoadingInitial) {

                scrollState.postValue(2)

            } else if (!isCommentsLoaded) {

                scrollState.postValue(3)

            }

            isLoadingInitial = false

            isCommentsLoaded = true
        }

        override fun onSubscribe(disposable: io.reactivex.disposables.Disposable) {}

        /**
         * A loaded post that still passes isAvailableUpdated keeps state 0. Otherwise, post is
         * cleared and state becomes 3.
         */
        override fun onError(e: Throwable) {
            e.printStackTrace()

            state.setValue(if (post.value != null) {
                if (post.value!!.isAvailableUpdated(currentUserId)) 0 else {
                    post.setValue(null)
                    3
                }
            } else {
                post.setValue(null)
                3
            })

            if (isLoadingInitial) {

                scrollState.postValue(2)

            } else if (!isCommentsLoaded) {

                scrollState.postValue(1)

            }

            isLoadingInitial = false
            isCommentsLoaded = true
            stateComments.setValue(2)
        }

        override fun onNext(t: List<CommentParent>) {

            // Example: a page of 20 gives true, and a page of 7 gives false.
            isFetchingMoreFlag = t.size == 20

            // comments is read before insertComment below adds this page, so the first page still
            // finds the list empty and replaces it.
            if ((comments.value?.size ?: 0) > 0) {
                addComments.postValue(t.toMutableList())
            } else {
                replaceComments.postValue(t.toMutableList())
            }

            // Failed comments are shown again together with the first page
            if (failedComments.size > 0 && (comments.value?.size ?: 0) == 0) {
                addComments.postValue(failedComments)
                // Example: a first page of 20 with 2 failed comments gives offset 20 and
                // offsetPageSize 22. A later page of 20 gives offset 40 and offsetPageSize 20.
                offset += t.size
                offsetPageSize = t.size + failedComments.size
            } else {
                offset += t.size
                offsetPageSize = t.size
            }

            // Each item replaces an equal listed entry or is appended.
            t.forEach {
                insertComment(it)
            }
        }

    }

    private class CommentObserver : io.reactivex.observers.DisposableObserver<SingleResponse<Comment>>() {
        override fun onComplete() {

        }

        override fun onError(e: Throwable) {
            e.printStackTrace()
        }

        override fun onNext(t: SingleResponse<Comment>) {
            val addedComment = t.data
        }
    }

    /**
     * A deleted post sets state 4 and broadcasts PostListDeleteEvent. While subscribed,
     * onPostListDeleteEvent in this same instance also receives it and posts isPostDeleted when
     * the ids match. Any other result, null included, replaces post.
     */
    private inner class PostCallback : ResultCallback<Post> {
        override fun onResult(p: Post?) {
            if (p != null && p.isDeleted == true) {
                state.setValue(4)
                EventBus.getDefault().post(PostListDeleteEvent(p))
            } else {
                post.setValue(p)
            }
        }

        /**
         * Falls back to the generic resource text when the message is null or empty.
         */
        override fun onError2(message: String?) {
            if (!TextUtils.isEmpty(message)) errorMessage.setValue(message) else
                errorMessage.setValue(app.getString(R.string.errorMessageSomethingWentWrong))
        }
    }

    /**
     * Handles results the same way as PostCallback. On error, it shows a dialog with a fixed
     * message resource instead of setting errorMessage.
     */
    private inner class TagRemoveCallback : ResultCallback<Post> {
        override fun onResult(p: Post?) {
            if (p != null && p.isDeleted == true) {
                state.setValue(4)
                EventBus.getDefault().post(PostListDeleteEvent(p))
            } else {
                post.setValue(p)
            }
        }

        override fun onError2(message: String?) {
            showErrorDialog.setValue(R.string.error_remove_tag_message)
        }
    }

    /**
     * Builds a new observer per request, because a DisposableObserver can be subscribed only once.
     * Each returned comment is merged into comments.
     */
    private fun commentParentObserver(): io.reactivex.observers.DisposableObserver<SingleResponse<CommentParent>> {
        return object : io.reactivex.observers.DisposableObserver<SingleResponse<CommentParent>>() {
            override fun onComplete() {}

            override fun onNext(t: SingleResponse<CommentParent>) {
                insertComment(t.data)
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Applies only 200 responses with data. The data is emitted on updatedComment while observed,
     * and otherwise buffered in addedComments, where it replaces an equal entry. It is merged into
     * comments either way.
     */
    private fun commentUpdateObserver(): Observer<Response<SingleResponse<CommentParent>>> {
        return object : Observer<Response<SingleResponse<CommentParent>>> {
            override fun onComplete() {}

            override fun onSubscribe(disposable: io.reactivex.disposables.Disposable) {}

            override fun onError(e: Throwable) {
                e.printStackTrace()
            }

            override fun onNext(t: Response<SingleResponse<CommentParent>>) {
                if (t.code() == 200) {
                    val data = t.body()?.data

                    if (data != null) {
                        if (updatedComment.hasActiveObservers()) {
                            updatedComment.postValue(data)
                        } else {
                            val index = addedComments.indexOf(data)
                            if (index > -1) addedComments[index] = data else addedComments.add(data)
                        }

                        insertComment(data)
                    }
                }
            }
        }
    }

    /**
     * item is either a CommentParent or a Comment. A CommentParent is removed from the view or
     * buffered, and leaving comments lowers commentsCount. For a Comment with a commentId, that id
     * is fetched again so the fresh copy replaces the listed one. Null or other types change
     * nothing. Completion reloads the post, and an error sets state 2.
     */
    private fun deleteObserver(item: Any?): io.reactivex.observers.DisposableObserver<BaseResponse> {
        return object : io.reactivex.observers.DisposableObserver<BaseResponse>() {
            override fun onComplete() {
                setData()
            }

            override fun onNext(t: BaseResponse) {
                if (item != null) {
                    if (item is CommentParent) {
                        if (removedComment.hasActiveObservers()) removedComment.postValue(item)
                        else deletedComments.add(item)

                        removeOldHashtag(item)
                    } else if (item is Comment && !TextUtils.isEmpty(item.commentId)) {
                        commentRepo.fetchCommentParentWithResponse(item.commentId!!).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(commentUpdateObserver())
                    }
                }
            }

            override fun onError(e: Throwable) {
                state.setValue(2)
            }
        }
    }

    /**
     * Observer for the mute/unmute notifications request
     */
    private inner class MutedObserver : io.reactivex.observers.DisposableObserver<BaseResponse>() {

        /**
         * Broadcasts the post once the request ends. While subscribed, this instance also receives
         * it in onPostListUpdatedEvent.
         */
        override fun onComplete() {
            EventBus.getDefault().post(PostListUpdatedEvent(post.value))
        }

        /**
         * Writes the requested flag into the current post and sets it again so observers see the
         * change.
         */
        override fun onNext(t: BaseResponse) {
            val p = post.value

            if (p != null) {
                p.notificationsMuted = isNotifMutedFlag
            }

            post.setValue(p)
        }

        /**
         * The error text matches the direction of the failed request.
         */
        override fun onError(e: Throwable) {
            val message = if (isNotifMutedFlag) R.string.error_post_notifications_mute else R.string.error_post_notifications_unmute
            showErrorResource.setValue(message)
        }
    }

    /******************************************************************************
     *                                                                              *
     *                             [END OBSERVERS]                                  *
     *                                                                              *
     *******************************************************************************/

    fun b() {

    }

    /**
     * refresh only rewinds offset to 0, and the request is still subject to getComments'
     * same-offset check. While state is 1, no request is made and stateComments gets -1.
     */
    fun onLoadComments(refresh: Boolean) {
        if (refresh) offset = 0

        if (state.value != 1) getComments(true) else stateComments.setValue(-1)
    }

    /**
     * Adds each userId once, so mentioning the same user twice in the text records one entry.
     */
    override fun onMentionAdded(mention: com.linkedin.android.spyglass.mentions.Mentionable, text: String, start: Int, end: Int) {
        val m = mention as MentionUser
        val users = newComment.mentionUsers

        val isExists = users.any { it._id == m.userId }

        if (!isExists)
            newComment.mentionUsers.add(User(m.userId, m.firstName, m.lastName))
    }

    override fun onMentionDeleted(mention: com.linkedin.android.spyglass.mentions.Mentionable, text: String, start: Int, end: Int) {
        val m = mention as MentionUser
        val users = newComment.mentionUsers

        val isExists = users.any { it._id == m.userId }

        // Removes an entry equal to a User built from the mention's id and names.
        if (isExists)
            newComment.mentionUsers.remove(User(m.userId, m.firstName, m.lastName))

        onMentionDeleted.clear()
    }

    override fun onMentionPartiallyDeleted(mention: com.linkedin.android.spyglass.mentions.Mentionable, text: String, start: Int, end: Int) {

    }

    /**
     * Removes the comment from the view and from failedComments. It also leaves comments, which
     * lowers commentsCount, when it was listed there.
     */
    fun removeAddedComment(commentParentEvent: CommentParent?) {
        removedComment.postValue(commentParentEvent)
        removeOldHashtag(commentParentEvent)
        failedComments.remove(commentParentEvent)
    }

    /**
     * Sends the post's current isLiked value with no callback, so the outcome is not handled here.
     */
    fun checkLike(item: Post) {
        val likeRequest = PostReactionRequest(item._id, item.isLiked)

        ServerRepository.reactToPost(likeRequest, null)
    }

    /**
     * Sends the comment's like state (POST comments/{id}/reactions); the answered comment
     * replaces the listed one.
     */
    @SuppressLint("CheckResult")
    fun likeComment(commentId: String, isLiked: Boolean) {
        commentRepo.likeCommentParent(commentId, isLiked).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(commentParentObserver())
    }

    @SuppressLint("CheckResult")
    fun getComment(commentId: String?, isParent: Boolean?) {
        // Null or empty ids are ignored, and a null isParent counts as true.
        if (!TextUtils.isEmpty(commentId)) {
            commentRepo.getCommentParent(commentId!!, isParent ?: true)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeWith(commentParentObserver())
        }
    }

    fun refreshComment(itemId: String, isParent: Boolean?) {
        requestComment(itemId, isParent ?: true)
    }

    @SuppressLint("CheckResult")
    private fun requestComment(id: String, isParent: Boolean) {
        commentRepo.getComment(id, isParent).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(CommentObserver())
    }

    @SuppressLint("CheckResult")
    fun onCommentAction(itemId: String, item: Any?, action: Int, isChecked: Boolean) {
        // Only action 1 with a non-empty id starts a removal. Other actions and isChecked have no
        // effect here.
        if (action == 1 && !TextUtils.isEmpty(itemId)) {
            commentRepo.removeCommentParent(itemId).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeWith(deleteObserver(item))
        }
    }

    /**
     * Always clears a pending reset. With no post, isEnabled false and the post not unavailable,
     * state becomes 3. Otherwise state becomes 0 unless the post is unavailable.
     * isNetworkConnected becomes false only when isEnabled is false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: SocketDisconnectedEvent) {
        resetPending = false

        if (post.value == null && !event.isEnabled && !isPostUnavailable) {
            state.setValue(3)
        } else if (!isPostUnavailable) {
            state.setValue(0)
        }

        if (!event.isEnabled) isNetworkConnected.postValue(false)
    }

    /**
     * Marks a reset when nothing is listed or failed comments exist, then reloads the post.
     * setData only starts an async request, so lastLoadedOffset is back at -1 before PostObserver
     * can call getComments(false), which then requests offset 0 if the reset is pending.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: SocketConnectedEvent) {
        if ((comments.value?.size ?: 0) == 0 || failedComments.size > 0) {

            resetPending = true

        }

        isNetworkConnected.postValue(true)

        state.setValue(-1)

        setData()

        lastLoadedOffset = -1
    }

    /**
     * Priority 1 runs this before default-priority subscribers. Cancelling delivery needs the
     * posting thread, which is the default mode here, and it stops matching notifications from
     * reaching those subscribers while the view is active.
     */
    @Subscribe(priority = 1)
    fun onNotifEvent(event: NotificationEvent) {
        if (event.payload?.collectionId == postId
                || event.payload?.groupId == postId) {
            if (isViewActive) EventBus.getDefault().cancelEventDelivery(event)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPostListDeleteEvent(event: PostListDeleteEvent) {
        val deletedPost = event.post

        if (deletedPost != null && deletedPost._id == postId) {
            isPostDeleted.postValue(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPostListUpdatedEvent(event: PostListUpdatedEvent) {

            homeListUpdatedEvent(event.post)

    }

    /**
     * Only updates for this post apply. With no post loaded, an update whose updatedAt is null is
     * skipped, while one with a time is posted. When a post is loaded, a different updatedAt is
     * always posted.
     */
    private fun homeListUpdatedEvent(post_: Post?) {
        if (post_ != null && post_._id == postId) {
            // Same update time: skipped when there is no post yet or the like state differs
            if (post.value?.updatedAt == post_.updatedAt) {
                val current = post.value
                if (current == null || current.isLiked != post_.isLiked) return
            }
            post.postValue(post_)
        }
    }

    /**
     * Only events marked as coming from comments, for this post and carrying a position, reach
     * updatePhoto.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPostPositionEvent(event: PostPositionEvent) {
        if (event.post != null && event.position != null && event.post != null
                && postId == event.post?._id && event.isFromComment) {
            updatePhoto.postValue(event.position)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFriendUpdateEvent(event: FriendUpdateEvent) {
        // The visibility check applies only to the post's own owner. A blocked owner then sets
        // state 8 without reloading, while any other change to the owner or to the shared post's
        // owner reloads the post.
        val user = event.user

        if (post.value?.owner?._id == user._id) {
            // A non-public post is only visible while the owner is an available friend
            if (post.value?.isPublic == false) {
                if (user.isFriend && user.isAvailable) {
                    isPostDeleted.postValue(false)
                } else {
                    isPostDeleted.postValue(true)
                }
            }
        }

        if (post.value?.owner?._id == user._id && user.isBlocked) {
            // Override if it's blocked
            state.setValue(8)
        } else {
            // Reload the post when its owner or the shared post's owner changed
            if (post.value?.owner?._id == user._id || post.value?.sharedPost?.owner?._id == user._id) {
                setData()
            }
        }
    }

    /**
     * Fetches the next suggestion page of the last query, using the event's index as skip and
     * again excluding mentioned users. Nothing happens before any query.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoadMore(event: LoadMoreSuggestionsEvent) {
        val query = mentionQuery

        if (query != null) {
            val mentionedContacts =
                    ArrayList<User>(newComment.unmanagedMentionedUsers ?: emptyList<User>())

            getContacts(query, mentionedContacts, event.index)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEyesUpOnLowMemory(event: LowMemoryEvent) {
        shouldRefetch.postValue(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAllServersDownEvent(event: AllServersDownEvent) {
        isServerDisconnected.postValue(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentParentAddedEvent(eventParent: CommentParentAddedEvent) {
        val addedComment = eventParent.comment

        // Only comments for this post apply. Example: for the current user, a local id "x___t"
        // gives createdAt "t", while ids without "___" keep their createdAt.
        if (addedComment != null && postId == addedComment.postId) {
            if (addedComment.user?._id == currentUserId) {
                // The local id carries the creation time after "___"
                val parts = addedComment.localId?.split("___")

                if ((parts?.size ?: 0) >= 2) {
                    addedComment.createdAt = parts?.last()
                }
            }

            // setValue delivers at once. Without an active observer, the comment is buffered for
            // preProcessingComments. It is merged into comments in both cases.
            if (comment.hasActiveObservers()) comment.setValue(addedComment)
            else addedComments.add(addedComment)

            insertComment(addedComment)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentParentDeletedEvent(eventParent: CommentParentDeletedEvent) {
        // A matching comment is emitted or buffered, and leaving comments lowers the post's
        // commentsCount.
        val deletedComment = eventParent.comment

        if (deletedComment != null && postId == deletedComment.postId) {
            if (removedComment.hasActiveObservers()) removedComment.postValue(deletedComment)
            else deletedComments.add(deletedComment)

            removeOldHashtag(deletedComment)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentParentUpdatedEvent(eventParent: CommentParentUpdatedEvent) {
        val updatedComment_ = eventParent.comment

        if (updatedComment_ != null && postId == updatedComment_.postId) {
            if (updatedComment.hasActiveObservers()) updatedComment.postValue(updatedComment_)
            else {
                val index = addedComments.indexOf(updatedComment_)
                if (index > -1) addedComments[index] = updatedComment_ else addedComments.add(updatedComment_)
            }

            insertComment(updatedComment_)
        }
    }

    /**
     * Hands buffered changes to the view. Added and updated comments go through addComments and
     * deletions through removedComments. Entries are removed by identity, so entries buffered
     * after the snapshot, even equal ones, stay for the next call. A second call within 500 ms
     * hands out the same entries again.
     */
    fun preProcessingComments() {
        if (addedComments.isNotEmpty()) {
            val handedOutAdded = ArrayList(addedComments)
            addComments.postValue(handedOutAdded)

            // The handed-out entries are dropped from the list on the main thread 500 ms after
            // being handed to addComments, not at once.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        addedComments.removeAll { a -> handedOutAdded.any { it === a } }
                    }
                }
            }, 500)
        }


        if (deletedComments.isNotEmpty()) {
            val handedOutDeleted = ArrayList(deletedComments)
            removedComments.postValue(handedOutDeleted)

            Timer().schedule(object : TimerTask() {
                override fun run() {
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        deletedComments.removeAll { d -> handedOutDeleted.any { it === d } }
                    }
                }
            }, 500)


        }

        // The timers have not fired yet, so this check still sees the entries just handed out, and
        // scrollState 5 follows whenever anything was pending.
        if (addedComments.isNotEmpty() || deletedComments.isNotEmpty())
            scrollState.postValue(5)
    }

    /**
     * Creates the list on first use. A comment equal to a listed entry replaces it in place, and
     * any other comment is appended. Null is ignored. Changes after creation do not notify
     * observers of comments.
     */
    private fun insertComment(comment_: CommentParent?) {
        if (comments.value == null) comments.setValue(ArrayList())

        comment_?.let {
            val index = comments.value?.indexOf(it) ?: -1
            if (index > -1) {
                comments.value?.set(index, it)
            } else {
                comments.value?.add(it)
            }
        }
    }

    /**
     * Only a listed comment lowers the post's commentsCount and leaves comments. Null or unlisted
     * comments change nothing.
     */
    private fun removeOldHashtag(comment: CommentParent?) {
        comment?.let {
            val index = comments.value?.indexOf(it) ?: -1
            if (index > -1) {
                adjustHashtagsCount()
                comments.value?.removeAt(index)
            }
        }
    }

    /**
     * Adjust the number of comments
     */
    private fun adjustHashtagsCount() {
        // Never goes below zero, and a count of 0 or null is left as is. Example: 5 becomes 4. The
        // post is changed in place without notifying its observers.
        val count = post.value?.commentsCount

        if (count != null && count > 0)
            post.value?.commentsCount = count - 1
    }

    /**
     * Saves a comment and settles its status. On any error, doOnError marks it 2, emits and merges
     * it, and adds it to failedComments, and then the observer's onError posts scrollState 3. On
     * success, the local object gets status 1 and the server id, and the server's copy is merged.
     */
    @SuppressLint("CheckResult")
    private fun createComment(comment_: CommentParent) {
        commentRepo.saveCommentParent(comment_).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnError(object : io.reactivex.functions.Consumer<Throwable> {
                    override fun accept(e: Throwable) {
                        // Applies only when the exception message is exactly this text. It fetches
                        // the post owner and marks the post unavailable with state 1 when the
                        // owner is not available. It also posts isPostDeleted when the error
                        // body's message contains the post_is_deleted text. Exceptions here are
                        // logged, and the failure handling below still runs.
                        if (e.message == "HTTP 400 Bad Request") {

                            try {

                                val userCallback = object : ResultCallback<User> {
                                    override fun onResult(user: User?) {
                                        ModelCache.saveUserWithDelay(user, false)

                                        if (!user?.isAvailable!!) {
                                            isPostUnavailable = true
                                            state.setValue(1)
                                        }
                                    }

                                    override fun onError2(message: String?) {
                                    }

                                }

                                ServerRepository.fetchUserById(post.value?.owner?._id!!, userCallback)

                                if (e is HttpException) {
                                    val errorBody = e.response()?.errorBody()?.string()
                                    val errorModel = ServerManager.requestApi(errorBody)
                                    val message = errorModel?.message ?: ""

                                    if (message.contains(app.getString(R.string.post_is_deleted))) {
                                        isPostDeleted.postValue(true)
                                    }

                                }


                            } catch (crashException: Exception) {
                                Crashlytics.logException(crashException)
                            }


                        }

                        comment_.status = 2
                        updatedComment.postValue(comment_)
                        insertComment(comment_)
                        failedComments.add(comment_)

                    }

                }).subscribeWith(object : io.reactivex.observers.DisposableObserver<CommentParent>() {
                    override fun onComplete() {
                    }

                    override fun onNext(commentParent: CommentParent) {
                        comment_.status = 1
                        comment_._id = commentParent._id
                        updatedComment.postValue(comment_)
                        insertComment(commentParent)

                        // With failed comments pending, entries sharing the returned comment's
                        // localId are scheduled for removal.
                        if (failedComments.size > 0) delete(commentParent)
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                        scrollState.postValue(3)
                    }

                })

    }

    /**
     * Retries only comments whose status is not 1. It resets the status to 0, shows and merges the
     * comment, and saves it again.
     */
    fun update(item: CommentParent) {
        if (item.status != 1) {
            item.status = 0
            updatedComment.postValue(item)
            insertComment(item)

            createComment(item)
        }
    }

    /**
     * Removal runs 500 ms later and drops every entry with the item's localId.
     */
    fun delete(item: CommentParent) {
        removeDebouncer.schedule(this, Runnable {
            failedComments.removeAll { item.localId == it.localId }
        }, 500L, TimeUnit.MILLISECONDS)
    }

}
