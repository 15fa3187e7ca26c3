/*
 * Drives a PostView for one conversation and its post: it shows a fetched post, a bare photo URL,
 * images parsed from a JSON string, or pages of the conversation's messages, picked in that order
 * by loadInitialData. Message pages come back through the ListChangeListener callbacks, which keep
 * loadedCount as the offset for the next fetch. The EventBus subscribers only receive events
 * between register and unregister, and they keep the view in step with conversation, friend,
 * message and post changes. Almost every callback first checks that the lifecycle is at least
 * CREATED, so nothing reaches the view once it is destroyed. Downloads go through a storage
 * permission check that resumes in onRequestPermissionsResult, and dismiss broadcasts a post
 * flagged to load its full photo.
 */
package com.ixmevo.eyesup.presenters

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.PostImages
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent
import com.ixmevo.eyesup.models.events.ConversationUpdatedEvent
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.events.MessageAddedEvent
import com.ixmevo.eyesup.models.events.MessageDeletedEvent
import com.ixmevo.eyesup.models.events.PostListDeleteEvent
import com.ixmevo.eyesup.models.events.PostListUpdatedEvent
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.repository.MessageFacade
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.views.PostView
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.utils.Dismissible
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.PermissionHelper
import com.ixmevo.eyesup.utils.format.openMainTabClear
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Response

/**
 * conversationId scopes both message fetches and event filtering. postId, photoUrl and images
 * decide what loadInitialData shows. pageSize is used for the first message page only when it is
 * positive.
 */
class PostPresenter2 constructor(val activity: BaseActivity,
                                 val view: PostView,
                                 private val conversationId: String,
                                 private val lifecycle: Lifecycle,
                                 private val photoUrl: String,
                                 private val postId: String?,
                                 val images: String,
                                 private val pageSize: Int,
                                 val loadFullPhoto: Boolean)
    : Callbacks.ListChangeListener<Message>, Dismissible {

    /**
     * Fetch results come back to this presenter through the ListChangeListener methods, and delete
     * results go to messageListener.
     */
    private val messageRepository = MessageFacade()
    private var post : Post? = null
    private var conversation : Conversation? = null
    /**
     * Read once at construction, so a later change of the signed-in user is not seen by this
     * presenter.
     */
    private val currentUserId: String = UserFacade.getCurrentUser()?._id ?: ""
    /**
     * Each fetchPost call replaces this with a new observer for the latest request.
     */
    private var postObserver: io.reactivex.observers.DisposableObserver<Response<SingleResponse<Post>>>? = null
    /**
     * Set only through setPendingPostId. dismiss compares it with postId to decide which post to
     * broadcast.
     */
    private var pendingPostId: String? = null
    /**
     * Holds the last message chosen for download. It is never cleared, so a later permission grant
     * downloads that message.
     */
    private var pendingMessage: Message? = null

    private var loadedCount = 0

    /**
     * Used only by deleteMessage. The returned message is shown with the flag set, and errors are
     * ignored.
     */
    private val messageListener: Callbacks.ResultCallback<Message> = object: Callbacks.ResultCallback<Message> {
        override fun onResult(t: Message?) {
            if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
                return

            t?.let {
                view.showMessageWithFlag(t, true)
            }
        }

        override fun onError2(message: String?) {
        }
    }

    /**
     * The default of 20 applies only when the caller passes nothing. loadInitialData passes the
     * constructor pageSize when it is positive.
     */
    fun loadMessages(pageSize: Int = 20){
        // loadedCount is the offset into the conversation. It changes only in onItemsReplaced,
        // reloadMessages and the add/delete events, so those must stay in step with what the view holds.
        messageRepository.fetchMessages(conversationId, loadedCount, pageSize, this)
    }

    /**
     * Unlike onItemsReplaced, this leaves loadedCount unchanged.
     */
    override fun onItemsAdded(messages: List<Message>?) {
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
            return

        showMessages(messages)
    }

    /**
     * Only a non-null error is shown. showContent follows it so the screen leaves its loading
     * state.
     */
    override fun onError2(message: String?) {
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
            return

        message?.let {
            view.showError(it)
            view.showContent()
        }
    }

    /**
     * The first page (loadedCount 0) goes through showMessages, which may close the view; later
     * pages are appended with the flag. Example: a first page of 20 sets loadedCount to 20, then a
     * page of 5 is appended and loadedCount becomes 25.
     */
    override fun onItemsReplaced(messages: List<Message>?) {
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
            return

        if(loadedCount > 0){
            messages?.let { view.addMessagePhotosWithFlag(it.toCollection(ArrayList())) }
        }else{
            showMessages(messages)
        }
        loadedCount += messages?.size ?: 0
    }

    /**
     * Shows the messages depending on if it is empty or not.
     * If it is empty, the view is finished, otherwise the messages are added to the view
     * @param messages the messages to display
     */
    fun showMessages(messages: List<Message>?) {
        // A null list does nothing at all, not even finish.
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) || messages == null)
            return

        if (messages.isNotEmpty()){
            view.addMessagePhotos(messages.toCollection(ArrayList()))
            view.showContent()
        }else{
            // An empty, non-null list closes the screen, so an empty first page ends it.
            view.finish()
        }
    }

    /**
     * A message with no sender gives false, because currentUserId is never null.
     */
    fun isSentByCurrentUser(message: Message): Boolean{
        return message.sender?._id == currentUserId
    }

    /**
     * Resetting loadedCount to 0 makes the next page start at offset 0 and makes onItemsReplaced
     * treat it as the first page. Messages reload only when postId, photoUrl and images are all
     * empty.
     */
    fun reloadMessages(){
        view.loadedCount = -1
        loadedCount = 0

        loadInitialData()
    }

    /**
     * Messages from other senders are ignored silently. The result arrives through
     * messageListener.
     */
    fun deleteMessage(message: Message){
        if(message.sender?._id == currentUserId){
            messageRepository.deleteMessage(message._id ?: "", messageListener)
        }
    }

    /**
     * Action 0 removes the message, 1 downloads its attachment and 2 hides it. Messages without an
     * id are ignored.
     */
    fun onMessageAction(message: Message?, action: Int) {
        if(message == null || TextUtils.isEmpty(message._id)){
            return
        }
        when(action){
            0 ->{
                view.removeMessage(message)
            }
        1 -> {
                //download message
                pendingMessage = message
                // Without storage permission, the message stays in pendingMessage and view.limit
                // takes 301, the same code that onRequestPermissionsResult handles.
                if(!MediaUtils.hasStoragePermissions(activity)) {
                    view.limit = 301
                }else
                    downloadAttachment(message)
        }
        2 -> {
                view.hideMessage(message)
        }
        }

    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray){
        // Only code 301 is handled; any other request code is ignored.
        when(requestCode){
            301 -> {
                //storage permission
                PermissionHelper.INSTANCE.dispatchPermissionResult(activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                    // Downloads whichever message was last stored by onMessageAction.
                    override fun onAllGranted() {
                        pendingMessage?.let {
                            downloadAttachment(it)
                        }
                    }

                    override fun onShowRationale() {
                        if(lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
                            view.showPermissionRationale(PermissionHelper.INSTANCE.getStorageDeniedMessage())
                    }

                    override fun onPermanentlyDenied() {
                        if(lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
                            view.showPermissionSettings(PermissionHelper.INSTANCE.getStorageSettingsMessage())
                    }
                })
            }
        }
    }

    fun setPendingPostId(pendingPostId: String?) {
        this.pendingPostId = pendingPostId
    }

    fun register(){
        EventBus.getDefault().register(this)
    }

    fun unregister(){
        EventBus.getDefault().unregister(this)
    }

    fun showRemovedMessage(){
        // Needs STARTED, which is stricter than the CREATED check used elsewhere. Nothing is shown
        // while conversation is still null.
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            return

        conversation?.let{
            // Conversations of type 1 get the photo-specific text; every other type gets the
            // general one.
            if(it.type != 1){
                view.showError2(activity.getString(R.string.removed_from_convo))
            }else{
                view.showError2(activity.getString(R.string.removed_from_convo_photo))
            }
        }
    }

    /**
     * Determines if the conversation is gone for the user
     * @return true if the user should no longer be able to access the conversation
     */
    fun isConversationGone(): Boolean{
        //Invalid user or users is removed and presented with message removed
        if(conversation != null && conversation?.isConversationValid(currentUserId) == false){
            return true
        }

        // A type 1 conversation also counts as gone once it is deleted, even if the user is still
        // valid in it.
        if(conversation?.type == 1 && conversation?.isDeleted == true){
            return true
        }

        return false
    }

    /**
     * Shows the message that the current user has been removed from the conversation/photo if the
     * conversation is gone
     * @see [isConversationGone]
     */
    private fun showRemovedIfNeeded(){
        if(isConversationGone()){
            showRemovedMessage()
        }
    }

    /**
     * view.loadedCount is set to -1 before the request, and the response is handled on the main
     * thread.
     */
    @SuppressLint("CheckResult")
    private fun fetchPost() {
        view.loadedCount = -1
        postObserver = object : io.reactivex.observers.DisposableObserver<Response<SingleResponse<Post>>>() {
            override fun onError(e: Throwable) {
                e.printStackTrace()
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    view.showErrorRes(R.string.error_fetching_data)
                }
            }

            override fun onNext(t: Response<SingleResponse<Post>>) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    // A 200 with a usable post shows the images and returns. Any other 200, and
                    // any 400, falls through to setLoading(), while every other code does nothing.
                    when (t.code()) {
                        200 -> {
                            val body = t.body()
                            post = body?.data
                            view.showContent()
                            // When loadFullPhoto is false, the images are shown even if the post
                            // is unavailable. setLoading then receives whether the post is
                            // available.
                            if (post != null && (post?.isAvailableUpdated(currentUserId) != false || !loadFullPhoto)) {

                                //Show the images
                                val currentImages = Gson().fromJson(images, PostImages::class.java) as PostImages
                                view.showPostImages(currentImages)
                                view.setLoading(post?.isAvailableUpdated(currentUserId) == true)
                                return
                            }
                        }
                        400 -> {
                        }
                        else -> return
                    }

                    view.setLoading()
                }
            }

            override fun onComplete() {
            }
        }

        // The empty fallback is never used by loadInitialData, which calls this only when postId
        // is non-empty.
        ServerRepository.getPost(postId ?: "", loadFullPhoto).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(postObserver as io.reactivex.Observer<Response<SingleResponse<Post>>>)
    }

    /**
     * The first non-empty source wins: postId, then photoUrl, then images. Messages load only when
     * all three are empty.
     */
    fun loadInitialData(){
        if(!TextUtils.isEmpty(postId))
            fetchPost()
        else if(!TextUtils.isEmpty(photoUrl)) {
            //Just photo url
            view.showTitle(photoUrl)
        }else if(!TextUtils.isEmpty(images)){
            val currentImages = Gson().fromJson(images, PostImages::class.java) as PostImages
            view.showPostImages(currentImages)
        }else {
            // A pageSize of zero or less falls back to 20.
            loadMessages(if (pageSize > 0) pageSize else 20)
        }
    }

    /**
     * Any exception while building or posting the event is logged and swallowed.
     */
    override fun dismiss() {
        if(lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)){
            try{
                val event: PostListUpdatedEvent
                // When pendingPostId differs from postId, the local copy is looked up; if it is
                // missing, the event carries a null post.
                if (pendingPostId != postId) {
                    val post = ServerRepository.getPostLocal(pendingPostId ?: "")
                    post?.shouldLoadFullPhoto = true
                    event = PostListUpdatedEvent(post)

                } else {
                    // When the post was never fetched or set, no event is posted.
                    val currentPost = post ?: return
                    currentPost.shouldLoadFullPhoto = true
                    event = PostListUpdatedEvent(currentPost)
                }
                EventBus.getDefault().post(event)
            }catch(e: Exception){
                Crashlytics.logException(e)
            }
        }
    }

    /**
     * Attachments with no URL are skipped. Any exception is logged and reported as a fetch error.
     */
    private fun downloadAttachment(message: Message) {
        try{
            if(TextUtils.isEmpty(message.attachmentUrl)) {
                return
            }
            if(lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                val url = message.attachmentUrl!!
                // The file name is the text after the last slash, so "a/b/photo.jpg" gives
                // "photo.jpg". A URL with no slash gives the whole URL, because lastIndexOf
                // returns -1.
                val fileName = url.substring(url.lastIndexOf("/") + 1, url.length)
                val request = DownloadManager.Request(Uri.parse(url))
                request.allowScanningByMediaScanner()
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file is saved in the public Downloads directory, and a notification appears
                // when the download completes.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadManager.enqueue(request)

                // The toast shows only while the activity is active, but the download is already
                // queued either way.
                if (activity.isActivityActive()) {
                    Toast.makeText(activity, String.format(activity.getString(R.string.downloading_file), fileName), Toast.LENGTH_LONG).show()
                }
            }
        }catch (e: Exception){
            Crashlytics.logException(e)
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.showErrorRes(R.string.error_fetching_data)
            }
        }
    }

    fun getPost() : Post? {
        return post
    }

    /**
     * Lets a caller supply a post without fetching it. The next successful fetch overwrites it.
     */
    fun setPost(post: Post?){
        this.post = post
    }

    /**
     * Listens to when the conversationis deleted
     * @param  event the deletion event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationDeletedEvent(event: ConversationDeletedEvent) {
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
            return

        // The stored conversation is replaced by the one in the event before the removal check
        // runs.
        if(event.conversation != null && conversationId == event.conversation?._id){
            conversation = event.conversation
            showRemovedIfNeeded()
        }
    }

    /**
     * Listens to when the conversation is updated
     * @param  event the update event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationUpdatedEvent(event: ConversationUpdatedEvent) {
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
            return

        if(event.conversation != null && conversationId == event.conversation?._id){
            conversation = event.conversation
            showRemovedIfNeeded()
        }
    }

    /**
     * Listens to when the a friend is updated
     * @param  event the update event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFriendUpdateEvent(event: FriendUpdateEvent) {
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
            return

        post?.let{
            // Updates about the current user are ignored. The owner is replaced, when the update
            // is about the owner, before availability is re-checked, so the check sees the new user data.
            if(event.user._id != currentUserId
                    && (event.user._id == it.owner?._id || it.sharedPost?._id == event.user._id)){
                if(event.user._id == it.owner?._id)
                    it.owner = event.user
                // An owner or shared-post user who is no longer available puts the view into
                // loading. Otherwise the unavailable state is cleared with false.
                if(!it.isAvailable(currentUserId)){
                    view.setLoading()
                }else{
                    view.showPostUnavailable(false)
                }
            }
        }
    }

    /**
     * Listens to when a message is added
     * @param  event the update event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageAddedEvent(event: MessageAddedEvent){
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
            return

        // Only messages of type 2 with an attachment are shown and counted, matching the decrement
        // in onMessageDeletedEvent.
        if(event.message.conversationId == conversationId){
            if(event.message.type == 2 && event.message.attachmentUrl != null) {
                view.showMessage(event.message)
                loadedCount++
            }
        }

    }

    /**
     * Listens to when a message is deleted
     * @param  event the deletion event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageDeletedEvent(event: MessageDeletedEvent){
        if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
            return

        // Decrements only for type 2 messages with an attachment, mirroring the increment on add.
        if(event.message.conversationId == conversationId && event.message.type == 2 && event.message.attachmentUrl != null){
            view.updateMessage(event.message)
            loadedCount--
        }
    }

    /**
     * Listens to when a post is deleted
     * @param  event the deletion event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPostListDeleteEvent(event: PostListDeleteEvent){
        // The id is compared before the lifecycle check. An event whose post is null matches only
        // when postId is also null.
        if(event.post?._id == postId){
            if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
                return

            view.setLoading()
        }
    }

    /**
     * Listens to when a post is updated
     * @param  event the update event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPostListUpdatedEvent(event: PostListUpdatedEvent){
        event.post?.let{
            if(!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED))
                return
            // A matching post that is no longer available for the current user puts the view into
            // loading.
            if(it._id == postId && !it.isAvailableUpdated(currentUserId)){
                view.setLoading()
            }
        }
    }

    /**
     * Unlike the other subscribers, this has no lifecycle check. It reruns loadInitialData, so a
     * post or message list is fetched again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag){
        loadInitialData()
        view.hideLoading()
    }
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag){
        // Only a disabled flag shows the empty state; an enabled one does nothing.
        if(!event.isEnabled)
            view.showEmpty()
    }

    /**
     * A positive click returns to the main tab through openMainTabClear, and a negative click does
     * nothing.
     */
    val actionListener : AlertDialogFragment.ButtonListener = object : AlertDialogFragment.ButtonListener {
        override fun onPositiveClick(identifier: String?) {
            openMainTabClear(activity)

        }

        override fun onNegativeClick(identifier: String?) {
        }
    }
}
