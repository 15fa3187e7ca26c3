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
import com.linkedin.android.spyglass.mentions.Mentionable
import com.linkedin.android.spyglass.suggestions.SuggestionsResult
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.adapters.CommentsAdapter
import com.ixmevo.eyesup.customviews.social.Mention
import com.ixmevo.eyesup.customviews.social.MentionsEditText
import com.ixmevo.eyesup.customviews.social.SocialLinkifier
import com.ixmevo.eyesup.events.IndexEvent
import com.ixmevo.eyesup.events.NotifFollowEvent
import com.ixmevo.eyesup.events.ResumeEvent
import com.ixmevo.eyesup.events.SyncEvent
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.livedata.SingleLiveEvent
import com.ixmevo.eyesup.models.ErrorData
import com.ixmevo.eyesup.models.LoadSuggestResults
import com.ixmevo.eyesup.models.data.Comment
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.CommentParentDeletedEvent
import com.ixmevo.eyesup.models.events.CommentParentUpdatedEvent
import com.ixmevo.eyesup.models.events.CommentReplyAddedEvent
import com.ixmevo.eyesup.models.events.CommentReplyDeletedEvent
import com.ixmevo.eyesup.models.events.CommentReplyUpdatedEvent
import com.ixmevo.eyesup.models.events.PostListDeleteEvent
import com.ixmevo.eyesup.models.events.PostListUpdatedEvent
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.CommentParentRepository
import com.ixmevo.eyesup.callbacks.CommentRepository
import com.ixmevo.eyesup.callbacks.PostRepository
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.utils.DateUtil
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Response
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Holds a parent comment thread: the parent, its post, the paged replies, replies waiting to be
 * sent, and mention suggestions. Most results reach the screen through LiveData fields.
 */
class CommentRepliesViewModel(
    private var app: Application,
    var parentId: String,
    var query: String?
): AndroidViewModel(app), TextWatcher, QueryTokenReceiver, CommentsAdapter.LoadMoreListener, MentionsEditText.MentionListener {

    companion object {
        val TAG: String = CommentRepliesViewModel::class.java.simpleName
    }

    private val className = this::class.java.simpleName

    lateinit var post: MutableLiveData<Post>
    lateinit var parentComment: MutableLiveData<CommentParent>

    lateinit var commentReplies: MutableLiveData<MutableList<Comment>>
    lateinit var replaceCommentReplies: MutableLiveData<MutableList<Comment>>
    lateinit var addCommentReplies: MutableLiveData<MutableList<Comment>>

    lateinit var commentReply: MutableLiveData<Comment>
    lateinit var updatedCommentReply: MutableLiveData<Comment>
    lateinit var removedCommentReply: MutableLiveData<Comment>

    lateinit var commentRepo: CommentParentRepository
    lateinit var commentReplyRepo: CommentRepository
    lateinit var newComment: Comment
    lateinit var postRepo: PostRepository

    lateinit var errorData: MutableLiveData<ErrorData>

    lateinit var state: MutableLiveData<Int>
    lateinit var stateReplies: MutableLiveData<Int>
    lateinit var scrollState: MutableLiveData<Int>

    lateinit var errorMessage: MutableLiveData<String>
    lateinit var isNetworkConnected : MutableLiveData<Boolean>
    lateinit var isServerDisconnected: MutableLiveData<Boolean>
    lateinit var isReconnecting: MutableLiveData<Boolean>
    lateinit var isPostDeleted: MutableLiveData<Boolean>

    lateinit var suggestionResult: MutableLiveData<SuggestionsResult>

    lateinit var postId: String
    lateinit var currentUserId: String

    var forwardNotifications = false
    var socketConnected = false
    var hasMore = false
    var parentDeletable = true
        private set

    lateinit var shouldRefetch: MutableLiveData<Boolean>

    lateinit var enableSendButton: SingleLiveEvent<Boolean>
    lateinit var displayTitle: SingleLiveEvent<Boolean>
    lateinit var onMentionDeleted: SingleLiveEvent<Unit>
    lateinit var updateLastCommentReply: SingleLiveEvent<Unit>
    lateinit var deleteCommentParent: SingleLiveEvent<Unit>
    lateinit var dismissSuggestion: SingleLiveEvent<Boolean>

    private val pendingHandler = DelayedTaskScheduler()
    private val suggestionDebouncer = DelayedTaskScheduler()
    private val removalDebouncer = DelayedTaskScheduler()
    private val updateTimer = Timer()

    val pendingComments = mutableListOf<Comment>()

    private var queryToken: QueryToken? = null

    var sending = false
    var initialLoad = true

    val mentionSuggestions = mutableListOf<Mention>()

    //Creates and initializes all lateinit LiveData fields
    fun initialize(withParent: Boolean){
        // initialize must run before any other member is used, since reading a lateinit field
        // early throws.
        post = MutableLiveData()
        parentComment = MutableLiveData()

        commentReplies = MutableLiveData()
        replaceCommentReplies = MutableLiveData()
        addCommentReplies = MutableLiveData()

        commentReply = MutableLiveData()
        updatedCommentReply = MutableLiveData()
        removedCommentReply = MutableLiveData()

        errorData = MutableLiveData()

        state = MutableLiveData()
        stateReplies = MutableLiveData()
        scrollState = MutableLiveData()

        errorMessage = MutableLiveData()
        isNetworkConnected = MutableLiveData()
        isPostDeleted = MutableLiveData()

        suggestionResult = MutableLiveData()

        shouldRefetch = MutableLiveData()

        isServerDisconnected = MutableLiveData()
        isReconnecting = MutableLiveData()

        // When no user is signed in, this is empty, so no reply author matches it.
        currentUserId = ServerRepository.getCurrentUser()?.get_id() ?: ""
        newComment = Comment()
        postId = ""
        socketConnected = false

        enableSendButton = SingleLiveEvent()
        displayTitle = SingleLiveEvent()
        onMentionDeleted = SingleLiveEvent()
        dismissSuggestion = SingleLiveEvent()
        updateLastCommentReply = SingleLiveEvent()
        deleteCommentParent = SingleLiveEvent()

        //Inject necessary repository
        (app as EyesUpApplication).component.inject(this)

        //Set defaults
        state.value = -1
        scrollState.value = 0
        errorMessage.value = ""
        shouldRefetch.value = false

        //Starts data fetching sequence
        if(withParent){
            loadParent()
        }
    }

    //Observer for the call fetching a single queried reply
    private fun createCommentObserver(): Observer<Response<SingleResponse<Comment>>> =
        object: Observer<Response<SingleResponse<Comment>>>{
            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(response: Response<SingleResponse<Comment>>) {
                when(response.code()) {
                    200 -> {
                        val data = response.body()?.data
                        if(data != null) {

                            val count = (parentComment.value?.commentsCount ?: 0) - (data.index ?: 0)

                            // At least 20 replies are requested from offset 0, so a page is never
                            // short. A count of 35 fetches 35, and a count of 5 fetches 20.
                            loadReplies(
                                false,
                                0,
                                if(count < 20) 20 else count
                            )

                            return
                        }
                    }

                    400 -> {

                    }

                    else -> {
                        if(parentComment.value == null) {
                            // An error on the whole screen (state) is used only while no parent is
                            // shown; otherwise only the replies section (stateReplies) gets it.
                            state.value = 2
                        }else {
                            stateReplies.value = 2
                        }
                        return
                    }
                }

                // A 400 reply, or a 200 with no data, ends here with state 1.
                state.postValue(1)
            }

            override fun onError(error: Throwable) {
                error.printStackTrace()
                if(parentComment.value == null) {
                    state.value = 2
                }else {
                    stateReplies.value = 2
                }
            }

            override fun onComplete() {

            }
        }

    //Callback object signaling the result status of refetching the current post
    private fun createPostObserver(): DisposableObserver<Response<SingleResponse<Post>>> =
        object: DisposableObserver<Response<SingleResponse<Post>>>() {

            override fun onError(error: Throwable) {
                error.printStackTrace()

                // Replies are still loaded when the post request fails.
                loadMoreReplies()
                //Something went horribly wrong
                state.postValue(2)
            }

            override fun onNext(response: Response<SingleResponse<Post>>) {
                when(response.code()) {
                    200 -> {

                        val body = response.body()
                        post.value = body?.data

                        //Ensure that all comment replies will be displayed
                        if((commentReplies.value?.size ?: 0) <= 20) {
                            loadMoreReplies()
                        }
                        displayTitle.postValue(true)
                    }

                    //400: the post may not be visible or may no longer exist
                    400 -> {
                        initialLoad = true

                        if(response.errorBody() != null) {

                            val errorBody = response.errorBody()?.string()

                            val postNotFound = errorBody?.contains("Post not found")

                            // "Post not found" in the error body clears initialLoad; any other 400
                            // body leaves it true. The error body is read only once here because
                            // reading consumes it.
                            initialLoad = !postNotFound!!
                        }

                        state.postValue(1)
                    }
                    else -> {
                        displayTitle.postValue(true)
                        loadMoreReplies()

                        //Something went horribly wrong
                        state.postValue(2)
                    }
                }
            }

            override fun onComplete() {

            }
        }

    //Observer for the API call for the parent comment
    private fun createParentObserver(): Observer<Response<SingleResponse<CommentParent>>> =
        object: Observer<Response<SingleResponse<CommentParent>>>{

            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(response: Response<SingleResponse<CommentParent>>) {

                when(response.code()) {
                    200 -> {

                        val comment = response.body()?.data
                        parentComment.value = comment

                        // Stored replies and post comments are cleared only once the server has
                        // returned the parent.
                        clearAllData()
                        loadPost()
                        return
                    }

                    400 -> {
                        displayTitle.postValue(true)
                        state.postValue(1)
                        return
                    }
                    else -> {

                    }
                }

                // For codes other than 200 and 400, the stored parent is used; replies load only
                // if it exists.
                parentComment.value = commentRepo.getCachedCommentParent(parentId)
                if(parentComment.value != null) {
                    state.postValue(0)
                    loadMoreReplies()
                }else{
                    displayTitle.postValue(true)
                    state.postValue(2)
                }
            }

            override fun onError(error: Throwable) {
                error.printStackTrace()

                // On network failure, the stored parent serves as fallback; without it, the screen
                // shows state 2.
                parentComment.value = commentRepo.getCachedCommentParent(parentId)
                if(parentComment.value == null) {
                    state.postValue(2)
                    return
                }

                state.postValue(0)
                loadMoreReplies()
            }

            override fun onComplete() {

            }
        }

    //Observer for the call to fetch the list of replies for the current parent comment
    private fun createRepliesObserver(): Observer<List<Comment>> {

        return object: Observer<List<Comment>> {
            override fun onNext(items: List<Comment>) {

                // A full page of 20, matching the default count of loadReplies, means more replies
                // may exist; any shorter page ends paging.
                hasMore = items.size == 20

                // The size is read before this batch is merged by addReply below. The first page
                // therefore replaces the adapter list and later pages append to it.
                if((commentReplies.value?.size ?: 0) > 0){
                    addCommentReplies.postValue(items.toMutableList())
                }else{

                    replaceCommentReplies.postValue(items.toMutableList())

                    if(!TextUtils.isEmpty(query)){
                        scrollState.postValue(4)
                    }
                }

                if(pendingComments.size > 0 && (commentReplies.value?.size ?: 0) == 0){
                    addCommentReplies.postValue(pendingComments)
                }

                // Merging into commentReplies keeps the offset for the next page in step with what
                // has been received.
                for(comment in items){
                    addReply(comment)
                }

                //Block replying to an empty thread whose author is inactive or blocked
                sending = (commentReplies.value?.size == 0 || commentReplies.value?.size == null) &&
                        (parentComment.value?.user?.isActive == false || parentComment.value?.user?.isBlocked == true)

                if(sending){
                    enableSendButton.postValue(false)
                }
            }

            override fun onError(error: Throwable) {
                error.printStackTrace()
                // State 0 keeps the parent visible when only the replies failed; otherwise state 1
                // is used. stateReplies reports the failure either way.
                state.value = if(parentComment.value != null) 0 else 1
                stateReplies.value = 2
            }

            override fun onSubscribe(d: Disposable) {

            }

            override fun onComplete() {
                state.postValue(0)
                stateReplies.value = 0
            }
        }
    }

    //Observer for a refreshed reply
    private fun createUpdatedCommentObserver(): DisposableObserver<SingleResponse<Comment>> =
        object: DisposableObserver<SingleResponse<Comment>>() {
            override fun onNext(response: SingleResponse<Comment>) {

                updatedCommentReply.postValue(response.data)
                addReply(response.data)
            }

            override fun onError(error: Throwable) {
                error.printStackTrace()
            }

            override fun onComplete() {
            }
        }

    //Observer for a refreshed parent comment
    private fun createParentUpdatedObserver(): DisposableObserver<SingleResponse<CommentParent>> =
        object: DisposableObserver<SingleResponse<CommentParent>>() {
            override fun onNext(response: SingleResponse<CommentParent>) {
                parentComment.postValue(response.data)
            }

            override fun onError(error: Throwable) {
                error.printStackTrace()
            }

            override fun onComplete() {
            }
        }

    //Observer for the delete request of a comment or reply
    private fun createDeleteObserver(item: Any?): DisposableObserver<BaseResponse> =
        object: DisposableObserver<BaseResponse>() {
            override fun onNext(response: BaseResponse) {
                // A deleted parent is announced on the EventBus, and this view model's own
                // onCommentParentDeletedEvent then posts state 7 when the ids match. A deleted
                // reply is removed locally.
                if(item != null) {

                    //Notify subscribers that the parent comment was deleted
                    if(item is CommentParent) {

                        val parentEvent = CommentParentDeletedEvent(item)
                        EventBus.getDefault().post(parentEvent)

                    }else if(item is Comment) {

                        removedCommentReply.postValue(item)

                        updateLastCommentReply.clear()
                        removeFromReplies(item)
                    }
                }

            }

            override fun onError(error: Throwable) {

                //Signal user that request to server failed
                state.value = 2
            }

            override fun onComplete() {
                // This also runs after a reply deletion, so updateLastCommentReply fires twice in
                // that case.
                updateLastCommentReply.clear()
                if(!parentDeletable){
                    deleteCommentParent.clear()
                }
            }
        }

    //Searches users matching the query token for mention suggestions, delayed by 500ms
    private fun searchMentions(queryToken: QueryToken, relevantUsers: ArrayList<User>, page: Int = 0) {

        this.queryToken = queryToken
        suggestionDebouncer.schedule(this, Runnable {
            // The first page clears the shown suggestions before the search result arrives.
            if(page == 0) {
                suggestionResult.postValue(LoadSuggestResults(queryToken, listOf()))
            }

            val name = queryToken.keywords

            ServerRepository.findUsers(2, name, null, page, object: Callbacks.ListChangeListener<User> {
                override fun onError2(error: String?) {
                    dismissSuggestion.postValue(true)
                }

                override fun onItemsReplaced(users: List<User>?) {

                    val choices = mutableListOf<Mention>()

                    if(users != null) {
                        //Skip users that are already mentioned
                        val newUsers = users.filter { !relevantUsers.contains(it) }

                        for(choice in newUsers){
                            choices.add(Mention(choice.get_id(), choice.firstName ?: "", choice.lastName, choice.profilePhotoUrl, choice.username, choice.isAvailable, choice.isVerified))
                        }
                    }

                    // Page 0 replaces the suggestions and later pages append; the same list
                    // instance is posted each time.
                    if(page == 0) {
                        mentionSuggestions.clear()
                    }

                    mentionSuggestions.addAll(choices)

                    suggestionResult.postValue(SuggestionsResult(queryToken, mentionSuggestions))
                }

                override fun onItemsAdded(users: List<User>?) {
                    dismissSuggestion.postValue(true)
                }
            })
        }, 500, TimeUnit.MILLISECONDS)
    }

    //Finds out the index of the reply, if it exists, by comparing the supplied id's to the list's contents
    private fun findReplyIndex(id: String?, localId: String?): Int {

        var index = -1

        if(commentReplies.value != null && !TextUtils.isEmpty(id)) {
            for (i in 0 until commentReplies.value!!.size) {

                val contId = commentReplies.value!![i].get_id()
                val contLocalId = commentReplies.value!![i].localId

                // Ids are matched crosswise, so an entry keyed by its locally generated id is
                // still found when the other copy carries that id only as localId or only as _id.
                // An empty id returns -1 even when localId would match.
                if (contId == id || contLocalId == localId || contId == localId || contLocalId == id) {
                    index = i
                    break
                }
            }
        }

        return index
    }

    //Handles the addition of the new comment (reply) to the feed and sends the request to post it
    private fun submitNewComment(message: String?, messageClean: String?){

        //Generate the unique ID
        val now = DateUtil.formatUtc(Date())
        // The "___" separator is relied on by onCommentReplyAddedEvent, which splits localId on it
        // and takes the last part as createdAt. A UUID contains only hex digits and hyphens, so
        // the split yields exactly two parts.
        val uniqueId = "${UUID.randomUUID()}___$now"

        //Set the generated properties of the sent comment
        newComment.set_id(uniqueId)
        newComment.localId = uniqueId
        newComment.parentId = parentComment.value?.get_id() ?: parentId
        newComment.message = message
        newComment.messageClean = messageClean
        newComment.userId = currentUserId
        newComment.isDeleted = false
        newComment.user = ServerRepository.getCurrentUser()
        newComment.status = 0
        newComment.isLiked = false
        newComment.createdAt = now

        //Match hash tags from message and add them to model
        val matches = if(message != null) SocialLinkifier.findMatches(SocialLinkifier.hashTagPattern(), message) else null
        newComment.unmanagedHashTags = matches as ArrayList<String>

        //Set the model to the observer
        commentReply.postValue(newComment)

        scrollState.postValue(3)

        //Add comment to the adapter
        addReply(newComment)

        //Send comment to server
        postComment(newComment)
    }

    //Removes the reply from the displayed list
    private fun removeFromReplies(target: Comment?) {
        if(target != null){
            val id = target.get_id() ?: ""
            val localId = target.localId ?: ""

            val index = findReplyIndex(id, localId)
            if(index > -1) {
                // The list is changed in place without a new value; observers learn of removals
                // through removedCommentReply.
                commentReplies.value?.removeAt(index)
            }
        }
    }

    //Initializes the query in order to fetch the parent comment
    @SuppressLint("CheckResult")
    fun loadParent() {

        //Starts the API call to fetch the parent comment
        commentRepo.fetchCommentParentWithResponse(parentId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(createParentObserver())
    }

    //Initializes the query in order to fetch the post
    @SuppressLint("CheckResult")
    fun loadPost() {

        //Starts the API call to fetch the post
        postRepo.fetchPostResponse(postId, true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(createPostObserver())
    }

    //Fetch more replies to the parent comment
    fun loadMoreReplies() {

        //After a socket reconnect, reload from the start; otherwise continue after the loaded replies
        val limit = if(socketConnected) {
            // The reconnect flag is consumed by this single fetch, so only the first load after a
            // reconnect restarts from offset 0.
            socketConnected = false
            0
        } else{
            commentReplies.value?.size ?: 0
        }

        //Check if in query mode
        if(TextUtils.isEmpty(query)) {
            loadReplies(false, limit)
        }else{
            queryReplies()
        }
    }

    @SuppressLint("CheckResult")
    fun loadReplies(more: Boolean, limit: Int, count: Int = 20){
        //Pending replies are already in the list, so they are not counted in the offset
        val offset = if(pendingComments.size > 0 && limit > 0) limit - pendingComments.size else limit

        commentReplyRepo.fetchComments(parentId, offset, more, count)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(createRepliesObserver())
    }

    //Fetch an individual reply from the server
    @SuppressLint("CheckResult")
    fun queryReplies(){

        if(!TextUtils.isEmpty(query)) {
            commentReplyRepo.fetchReply(query!!)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(createCommentObserver())
        }
    }

    //Clears the stored replies and comments
    fun clearAllData(){
        commentReplyRepo.clearReplies(parentId)
        commentRepo.clearPostComments(postId)
    }

    //Deletes the stored thread
    fun deleteCurrentThread(){
        commentReplyRepo.deleteThread(parentId)
    }

    //Sends a delete request for a comment and handles the result in the delete observer
    @SuppressLint("CheckResult")
    fun deleteItem(itemId: String, item: Any?, type: Int, parentDeletable: Boolean) {

        // This is stored before the request because the delete observer's onComplete reads it to
        // decide whether to signal deleteCommentParent.
        this.parentDeletable = parentDeletable

        // Only type 1 with a non-empty id sends a request; any other type does nothing, apart from
        // storing parentDeletable above.
        if(type == 1 && !TextUtils.isEmpty(itemId)) {
            commentRepo.removeCommentParent(itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(createDeleteObserver(item))
        }
    }

    //Register this detail screen into the Event Bus in order to catch update events
    fun registerEventBus(){

        //Register UI as receiver of Event Bus
        if(!EventBus.getDefault().isRegistered(this)){
            // EventBus throws when a subscriber registers twice, so registration is checked first.
            EventBus.getDefault().register(this)
        }
        commentReplyRepo.likeComment(parentId)
    }

    //Unregister this detail screen from the Event Bus
    fun unregisterEventBus(){

        //Unregister UI as receiver of Event Bus
        EventBus.getDefault().unregister(this)
        commentReplyRepo.unlikeComment(parentId)
    }

    //Sends a reply's like state and updates it in the list
    fun likeReply(commentId: String?, isLiked: Boolean?) {
        if(!TextUtils.isEmpty(commentId)) {
            // A null isLiked is sent as true.
            commentRepo.likeComment(commentId!!, isLiked ?: true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(createUpdatedCommentObserver())
        }
    }

    //Sends the parent comment's like state
    fun likeParent(commentId: String?, isLiked: Boolean?) {
        if(!TextUtils.isEmpty(commentId)) {
            commentRepo.likeCommentParent(commentId!!, isLiked ?: true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(createParentUpdatedObserver())
        }
    }

    //Removes a reply from the list and from the pending replies
    fun removeReply(comment: Comment?) {
        removedCommentReply.postValue(comment)
        removeFromReplies(comment)
        pendingComments.remove(comment)
    }

    //Adds the details of a new comment to the DB and makes a post request to the server
    fun sendReply(message: String, messageClean: String?) {

        submitNewComment(message, messageClean)

        //Create a new container to house new comment
        newComment = Comment()
    }

    //Checks whether mentions should be suggested for the query token
    override fun onQueryReceived(queryToken: QueryToken): MutableList<String> {
        val buckets = mutableListOf<String>()

        //Check if user is currently tagging someone
        val prefix = queryToken.tokenString
        // A token longer than one character that contains '@' starts a search; a bare "@" only
        // dismisses suggestions. The bucket list is always returned empty.
        if(!TextUtils.isEmpty(prefix) && prefix.length > 1) {
            if(prefix.contains("@")) {
                //Launch the tagging callback, fetching all relevant users
                searchMentions(queryToken, (newComment.unmanagedMentionedUsers ?: listOf()) as ArrayList<User>, 0)
                return buckets
            }
        }

        //Only the '@' has been typed
        if(!TextUtils.isEmpty(prefix) && prefix == "@") {
            dismissSuggestion.clear()
        }

        return buckets
    }

    //Called when a mention has been entered by the user
    override fun onMentionAdded(mention: Mentionable, text: String, i: Int, j: Int) {
        val data = mention as Mention

        //Collect data and preprocess the mention information
        val contains = newComment.mentionUsers.any { it.get_id() == data.id }
        if(!contains) {
            //Add user into Collection
            newComment.mentionUsers.add(User(data.id, data.firstName, data.lastName))
        }
    }

    //Called when a mention has been removed by the user
    override fun onMentionDeleted(mention: Mentionable, text: String, i: Int, j: Int) {

        val data = mention as Mention

        //Collect data and preprocess the mention information
        val contains = newComment.mentionUsers.any { it.get_id() == data.id }
        if(contains) {
            //Remove user from Collection
            newComment.mentionUsers.remove(User(data.id, data.firstName, data.lastName))
        }

        // This fires even when the mention was not in the list.
        onMentionDeleted.clear()
    }

    override fun onMentionPartiallyDeleted(mention: Mentionable, text: String, i: Int, j: Int) {
        //Do nothing
    }

    //Add the new comment (reply) to the list of displayed comments
    fun addReply(comment: Comment?) {

        //Ensure list has been created initially
        if(commentReplies.value == null){
            // This uses setValue and mutates the list in place, so it must run on the main thread;
            // every caller here reaches it through the main-thread scheduler or a MAIN subscriber.
            commentReplies.value = mutableListOf()
        }

        if(comment != null){
            val id = comment.get_id() ?: ""
            val localId = comment.localId ?: ""

            val index = findReplyIndex(id, localId)

            if (index > -1) {
                //Replace the reply only if it has been updated
                if (comment.updatedAt != commentReplies.value?.get(index)?.updatedAt) {
                    commentReplies.value?.set(index, comment)
                }
            } else {
                commentReplies.value?.add(comment)
            }
        }
    }

    //Resends a reply unless its status is 1
    fun updateComment(item: Comment) {
        // A reply with status 1 is never resent; anything else is reset to status 0 (sending) and
        // posted again.
        if(item.status != 1) {
            item.status = 0

            //Update UI
            updatedCommentReply.postValue(item)
            addReply(item)

            //Send comment request to server
            postComment(item)
        }
    }

    //Sends the reply to the server
    @SuppressLint("CheckResult")
    private fun postComment(comment: Comment) {

        commentReplyRepo.addComment(comment)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError(Consumer { error ->
                val message = error.message

                if(message != null) {
                    // A 400 reply maps to state 7, the same value posted when the parent is
                    // deleted. It returns early, so the reply is neither marked failed (status 2)
                    // nor kept as pending.
                    if(message.contains("HTTP 400 Bad Request", true)) {
                        val responseDeleted = 7
                        state.postValue(responseDeleted)
                        return@Consumer
                    }
                    comment.status = 2
                    updatedCommentReply.postValue(comment)
                    addReply(comment)
                }else{
                    comment.status = 2
                    updatedCommentReply.postValue(comment)
                    addReply(comment)
                }

                //Keep the failed reply as pending
                pendingComments.add(comment)
            })
            .subscribeWith(object: DisposableObserver<Comment>() {
                override fun onNext(response: Comment) {
                    // The server copy takes the createdAt stamped when the reply was created
                    // locally.
                    response.createdAt = comment.createdAt
                    updatedCommentReply.postValue(response)
                    addReply(response)

                    // Pending entries are matched by localId and removed after a 500 ms delay.
                    if(pendingComments.size > 0) {
                        removePendingComment(response)
                    }
                }

                override fun onError(error: Throwable) {
                    error.printStackTrace()
                }

                override fun onComplete() {
                }
            })
    }

    //Remove a comment_reply from the pending list. Usually done when that comment_reply has already been posted
    fun removePendingComment(comment: Comment){
        removalDebouncer.schedule(this, Runnable {
            pendingComments.removeAll { comment.localId == it.localId }
        },500, TimeUnit.MILLISECONDS)
    }

    //Called when socket has been disconnected
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(message: TelemetryFlag) {

        if(!message.isEnabled) {
            isNetworkConnected.postValue(false)
        }

        this.socketConnected = false
    }

    //Called when socket has been connected again
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(message: TelemetryTag) {

        //Reload replies from the start on the next fetch
        this.socketConnected = true

        isNetworkConnected.postValue(true)
    }

    //Called when server connectivity has been interrupted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAllServersDownEvent(event: SyncEvent) {
        isServerDisconnected.postValue(true)
    }

    //Called when new notification for Post has been generated
    @Subscribe(priority = 1)
    fun onNotifEvent(notif: NotifFollowEvent) {

        // cancelEventDelivery is only allowed from a POSTING-mode subscriber, which this is by
        // default. Priority 1 makes it run before default-priority subscribers, so they never see
        // the notification.
        if(notif.payload?.collectionId == parentId || notif.payload?.groupId == parentId) {

            if(forwardNotifications) {
                //Stop the notification from reaching lower priority subscribers
                EventBus.getDefault().cancelEventDelivery(notif)
            }
        }
    }

    //Called when the app runs low on memory
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEyesUpOnLowMemory(resume: ResumeEvent) {

        //Signal that the post needs to be refetched if it still exists
        shouldRefetch.postValue(true)
    }

    //Called when a comment_reply has been updated
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun oCommentReplyUpdatedEvent(message: CommentReplyUpdatedEvent) {
        val comment = message.comment

        if(comment != null && parentId == comment.commentId){

            //Update the place holder model
            updatedCommentReply.postValue(comment)
            addReply(comment)
        }
    }

    //Called when the parent comment has been deleted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentParentDeletedEvent(message: CommentParentDeletedEvent) {
        val parent = message.comment

        if(parent?.get_id() == parentId) {
            state.postValue(7)
        }
    }

    //Called when the parent comment has been updated
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentParentUpdatedEvent(message: CommentParentUpdatedEvent) {
        val parent = message.comment

        if(parent?.get_id() == parentId) {
            parentComment.postValue(parent)
        }
    }

    //Called when a comment_reply has been added
    //If the comment_reply was created by the current user, then it needs to be shown in the list
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentReplyAddedEvent(message: CommentReplyAddedEvent) {
        val comment = message.comment

        if(comment != null && parentId == comment.commentId) {

            //Comment created by current user. Add it to the end of the list
            val contentUserID = comment.user?.get_id()
            if(contentUserID == currentUserId) {

                //Compute true created_at timestamp for the comment_reply
                val splits = comment.localId?.split("___")
                // A localId of "abc___X" splits into ["abc", "X"], so createdAt becomes "X". Ids
                // without the separator keep the createdAt they arrived with.
                if((splits?.size ?: 0) >= 2){
                    comment.createdAt = splits?.last()
                }

                //Update the UI after 300ms since comment where first added
                val timer = updateTimer
                // Own replies are already shown by submitNewComment, so the UI only gets an update
                // after 300 ms, with no scroll. Other users' replies scroll with state 5.
                timer.schedule(CommentUpdateTask(comment, this), 300)
            }else {
                //Comment created by another device/user. Add it to the end of the list and display comment to user
                commentReply.postValue(comment)
                scrollState.postValue(5)
            }

            addReply(comment)
        }
    }

    //Called when a comment_reply has been deleted by the current user or another
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentReplyDeletedEvent(message: CommentReplyDeletedEvent) {
        val targetComment = message.comment

        if(targetComment != null && parentId == targetComment.commentId) {
            //Update models
            removedCommentReply.postValue(targetComment)
            updateLastCommentReply.clear()
            removeFromReplies(targetComment)
        }
    }

    //Called when a post has been deleted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPostListDeleteEvent(event: PostListDeleteEvent) {
        val deletedPost = event.post

        if(deletedPost != null && deletedPost.get_id() == postId) {
            isPostDeleted.postValue(true)
        }
    }

    //Called when a post has been updated
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPostListUpdatedEvent(event: PostListUpdatedEvent) {
        val updatedPost = event.post

        if(updatedPost != null && updatedPost.get_id() == postId) {
            post.postValue(updatedPost)
        }
    }

    class CommentUpdateTask(val comment: Comment, val model: CommentRepliesViewModel): TimerTask() {
        override fun run() {
            // TimerTask runs on the Timer's own thread, so only postValue may be used here, never
            // setValue.
            model.updatedCommentReply.postValue(comment)
        }
    }

    override fun beforeTextChanged(mention: CharSequence?, p1: Int, p2: Int, p3: Int) {
        //Do nothing
    }

    override fun afterTextChanged(p0: Editable?) {
        //Do nothing
    }

    override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
        // Send is enabled only for text that is not blank after trimming, and only while sending
        // is false.
        enableSendButton.postValue(!TextUtils.isEmpty(s?.trim()) && !sending)
    }

    //Called in order to load more mention suggestions for the last query token
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoadMore(event: IndexEvent) {
        val token = queryToken
        if(token != null) {
            // The event index selects the suggestion page to fetch next.
            searchMentions(token, (newComment.unmanagedMentionedUsers ?: listOf()) as ArrayList<User>, event.index)
        }
    }

    override fun onLoadMore(isQuery: Boolean) {
        // Paging continues after the replies already loaded.
        loadReplies(true, commentReplies.value?.size ?: 0)
    }

    override fun onCleared() {
        updateTimer.cancel()
    }

    //Factory creating the view model with its parent id and query
    class ViewModelFactory(
        private val app: Application,
        private val parentId: String,
        private val query: String?
    ): ViewModelProvider.NewInstanceFactory(){

        override fun <T: ViewModel> create(modelClass: Class<T>): T {

            // The requested class is ignored; this always builds a CommentRepliesViewModel.
            @Suppress("UNCHECKED_CAST")
            return CommentRepliesViewModel(app, parentId, query) as T
        }
    }
}
