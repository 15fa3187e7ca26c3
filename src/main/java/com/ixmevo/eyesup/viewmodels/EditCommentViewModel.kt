/*
 * Backs the screen that edits an existing comment and handles @mention suggestions while the user
 * types. loadComment fetches the comment over the network and falls back to a cached copy. The
 * fetched comment is kept in commentParent, and the mention callbacks add users to or remove them
 * from its mentionUsers list. postComment writes the edited text, mention ids and hashtags back
 * through commentRepo. Typing goes through the TextWatcher and QueryTokenReceiver callbacks into
 * debounced user searches, and the EventBus IndexEvent asks for later pages of the same query.
 * Results, errors and button state are published as LiveData or single events.
 */
package com.ixmevo.eyesup.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import com.linkedin.android.spyglass.mentions.Mentionable
import com.linkedin.android.spyglass.suggestions.SuggestionsResult
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.CommentParentRepository
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.social.Mention
import com.ixmevo.eyesup.customviews.social.MentionsEditText
import com.ixmevo.eyesup.customviews.social.SocialLinkifier
import com.ixmevo.eyesup.events.IndexEvent
import com.ixmevo.eyesup.livedata.SingleLiveEvent
import com.ixmevo.eyesup.models.LoadSuggestResults
import com.ixmevo.eyesup.models.data.CommentParent
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.request.PostCommentEditRequest
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import org.greenrobot.eventbus.ThreadMode
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import retrofit2.Response
import java.util.concurrent.TimeUnit

class EditCommentViewModel(app : Application) : AndroidViewModel(app),
        TextWatcher, QueryTokenReceiver, MentionsEditText.MentionListener{
    private var mentionActive: Boolean = false
    /**
     * Set by injection in init; it must be set before loadComment or postComment runs.
     */
    lateinit var commentRepo : CommentParentRepository
    val commentParentLiveData = MutableLiveData<CommentParent>()
    val errorMessage = SingleLiveEvent<String>()
    val commentDeletedEvent = SingleLiveEvent<String>()
    val updateSuccessEvent = SingleLiveEvent<String>()
    /**
     * Holds the comment id from loadComment, not the message body; the fetch error path uses it as
     * the cache key.
     */
    var messageText = ""
        private set

    val suggestResults = MutableLiveData<SuggestionsResult>()
    val mentionTokenEvent = SingleLiveEvent<Boolean>()
    var mentionSuggestions : MutableList<Mention> = ArrayList()

    /**
     * Null until a fetch succeeds or the cache answers; the mention callbacks and submitComment do
     * nothing to it while it is null.
     */
    var commentParent : CommentParent? = null
    private var queryToken : QueryToken? = null

    val saveEnabled = SingleLiveEvent<Boolean>()
    val loadingState = SingleLiveEvent<Boolean>()
    private val suggestionHandler = DelayedTaskScheduler()
    private val debounceHandler = DelayedTaskScheduler()
    init {
        (app as EyesUpApplication).component.inject(this)
    }

    // Debounced user search for the current mention query, paged by index
    private fun fetchSuggestions(queryToken: QueryToken, index : Int = 0) {
        // Stored so that onLoadMore can request further pages of the most recent query.
        this@EditCommentViewModel.queryToken = queryToken
        debounceHandler.schedule(this, Runnable {
            // Checked again when the delayed task runs, so a search queued before a bare "@" was
            // typed is dropped.
            if (mentionActive) {
                // A first-page search first posts an empty result for the token, which clears the
                // suggestions already shown.
                if (index == 0)suggestResults.postValue(LoadSuggestResults(queryToken, emptyList()))
                val key = queryToken.keywords
                ServerRepository.findUsers(2, key, null, index, object :
                    Callbacks.ListChangeListener<User> {
                    override fun onItemsReplaced(result: List<User>?) {
                        val users : MutableList<Mention> = ArrayList()
                        val mentionUsers  = commentParent?.mentionUsers?: ArrayList()

                        // Users already mentioned in the comment are left out of the suggestions.
                        result?.filter { !mentionUsers.contains(it)  }?.forEach {
                            users.add(Mention(it._id , it.firstName?: "", it.lastName, it.profilePhotoUrl, it.username, it.isAvailable, it.isVerified))
                        }
                        // Page 0 replaces the list and later pages append to it. distinctBy keeps
                        // the first entry for each id. For example, page 0 gives A,B and page 1
                        // gives B,C, so the merged list A,B,B,C becomes A,B,C.
                        if (index == 0) mentionSuggestions.clear()
                        mentionSuggestions.addAll(users)
                        mentionSuggestions =  mentionSuggestions.distinctBy {
                            it.id
                        }.toMutableList()
                        if (mentionActive) suggestResults.postValue(SuggestionsResult(queryToken, mentionSuggestions))
                    }

                    override fun onItemsAdded(items: List<User>) {
                        loadingState.postValue(true)
                    }

                    // A null error is ignored, so neither the message nor the loading state is
                    // posted.
                    override fun onError2(error: String?) {
                        error?.let {
                            errorMessage.setValue(error)
                            loadingState.postValue(true)
                        }
                    }

                })
            }
        }, 500, TimeUnit.MILLISECONDS)
    }
    override fun onQueryReceived(queryToken: QueryToken): List<String> {
        val data :MutableList<String> = ArrayList()
        val queryString = queryToken.tokenString
        if (!TextUtils.isEmpty(queryString) && queryString.length > 1) {
            if (queryString.contains("@")) {
                mentionActive  = true
                fetchSuggestions(queryToken)
            }
        } else if (!TextUtils.isEmpty(queryString) && queryString == "@") {
            mentionActive  = false
            mentionTokenEvent.postValue(true)
        }

        return data
    }

    override fun onMentionAdded(mention: Mentionable, text: String, start: Int, end: Int) {
        mention as Mention
        commentParent?.apply {
            mentionUsers?.let {
                // The check compares against a User built from only the mention id, so the match
                // rests on how User defines equality. The check stops the same user from being
                // added twice.
                if (!it.contains(User(mention.id))) {
                    it.add(User(mention.id))
                }
            }
        }
    }

    override fun onMentionDeleted(mention: Mentionable, text: String, start: Int, end: Int) {
        mention as Mention
        commentParent?.apply {
            mentionUsers?.let {
                if (it.contains(User(mention.id))) {
                    it.remove(User(mention.id))
                }
            }
        }
    }

    /**
     * Partial deletions leave mentionUsers unchanged; only onMentionDeleted removes a user.
     */
    override fun onMentionPartiallyDeleted(mention: Mentionable, text: String, start: Int, end: Int) {
    }

    fun postComment(message : String?, messageClean : String?) {
        // Empty or null text is rejected with a message, so submitComment always receives
        // non-empty text.
        if (TextUtils.isEmpty(message)) {
            errorMessage.setValue(getApplication<EyesUpApplication>().getString(R.string.error_message_empty_comment))
        } else {
            this.submitComment(message, messageClean)
        }
    }

    private fun submitComment(message: String?, messageClean: String?) {
        commentParent?.message = message
        commentParent?.messageClean = messageClean
        // Only the ids of the mentioned users are sent in the request.
        val users = ArrayList<String>()
        commentParent?.mentionUsers?.forEach {
            users.add(it._id!!)
        }
        // Hashtags are pulled out of the raw message with SocialLinkifier and stored on the
        // comment before the request is built.
        commentParent?.unmanagedHashTags = message?.let { SocialLinkifier.extractMatches(SocialLinkifier.hashtagPattern, it) } as ArrayList<String>
        val commentRequest = PostCommentEditRequest(commentParent?.message, commentParent?.messageClean, users, commentParent?.unmanagedHashTags)
        // A missing comment id is sent as an empty string. The request runs on the io scheduler
        // and reports back on the main thread.
        commentRepo.editComment(commentParent?._id ?: "", commentRequest)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(createUpdateCallback())
    }

    fun loadComment(commentId: String?) {
        if (!TextUtils.isEmpty(commentId)) {
            messageText = commentId!!
            commentRepo.fetchCommentParentWithResponse(commentId).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(createFetchCallback())
        }
    }
    private fun createFetchCallback(): io.reactivex.observers.DisposableObserver<Response<SingleResponse<CommentParent>>> {
        return object : io.reactivex.observers.DisposableObserver<Response<SingleResponse<CommentParent>>>() {
            override fun onComplete() {
            }

            override fun onNext(response: Response<SingleResponse<CommentParent>>) {
                when {
                    // Any status other than 200 counts as a deleted comment, even if a body is
                    // present.
                    response.code() != 200 -> commentDeletedEvent.setValue(getApplication<EyesUpApplication>().getString(R.string.empty_comment_deleted_title))
                    else -> {
                        val data = response.body()?.data
                        commentParent = data
                        commentParentLiveData.postValue(commentParent)
                    }
                }
            }

            override fun onError(t: Throwable) {
                // On a network failure, the comment cached under messageText is shown. If nothing
                // is cached, the comment is reported as deleted.
                commentParent = commentRepo.getCachedCommentParent(messageText)
                commentParent?.let {
                    commentParentLiveData.postValue(commentParent)
                }?: run {
                    commentDeletedEvent.setValue(getApplication<EyesUpApplication>().getString(R.string.empty_comment_deleted_title))

                }
                t.printStackTrace()
            }

        }
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        val mesageText = p0?.toString()
        onMessageChanged(mesageText)
    }

    fun onMessageChanged(messageText : String?) {
        // Save is enabled only when the text is non-empty and differs from the loaded message. For
        // example, if "hi" was loaded, typing "hi" disables Save and typing "hi!" enables it.
        val enable = !TextUtils.isEmpty(messageText) && messageText != commentParentLiveData.value?.message
        saveEnabled.postValue(enable)
    }

    override fun afterTextChanged(p0: Editable?) {

    }


    private fun createUpdateCallback(): io.reactivex.observers.DisposableObserver<BaseResponse> {
        return object : io.reactivex.observers.DisposableObserver<BaseResponse>() {
            override fun onComplete() {
                // Success is announced when the stream completes, not in onNext.
                updateSuccessEvent.setValue(getApplication<EyesUpApplication>().getString(R.string.comment_update_success))
            }

            override fun onNext(t: BaseResponse) {

            }

            override fun onError(t: Throwable) {
                t.printStackTrace()
                when {
                    // A failure whose message mentions HTTP 400 is treated as a deleted comment.
                    // Every other failure shows a generic edit error.
                    t.message != null && t.message!!.contains("HTTP 400") -> commentDeletedEvent.setValue(getApplication<EyesUpApplication>().getString(R.string.empty_comment_deleted_title))
                    else -> errorMessage.setValue(getApplication<EyesUpApplication>().getString(R.string.error_unable_to_edit_comment))
                }
            }
        }
    }

    fun registerEventBus() {
        EventBus.getDefault().run {
            // The isRegistered check lets this be called repeatedly without registering the same
            // subscriber twice.
            if (!isRegistered(this@EditCommentViewModel))  {
                register(this@EditCommentViewModel)
            }
        }
    }

    fun unregisterEventBus() {
        EventBus.getDefault().run {
            // Unlike registerEventBus, this unregisters without first checking isRegistered.
            unregister(this@EditCommentViewModel)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoadMore(event : IndexEvent) {
        // Nothing happens until fetchSuggestions has stored a query token. After that, the event's
        // index is used as the page, and any non-zero index appends to the current suggestions.
        queryToken?.apply {
            fetchSuggestions(this, event.index)
        }
    }
}
