package com.ixmevo.eyesup.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent
import com.ixmevo.eyesup.models.events.MessageDeletedEvent
import com.ixmevo.eyesup.models.events.PostListDeleteEvent
import com.ixmevo.eyesup.service.VoipService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * State of the video player screen for a post video (postId) or a conversation video
 * (conversationId, messageId). status: 0 plays; 1 the post or message was deleted; 6 the user left
 * the conversation. soundOn carries the socket state (true connected, false disconnected), playing
 * turns true when the post could not be fetched, and callStatus mutes playback during a call.
 */
class ExoPlayerViewModel(app: Application,
                         val postId: String?,
                         val conversationId: String?,
                         val messageId: String?,
                         val otherUserId: String?) : AndroidViewModel(app) {
    val status = MutableLiveData<Int>()
    val soundOn = MutableLiveData<Boolean>()
    val playing = MutableLiveData<Boolean>()
    val callStatus = MutableLiveData<Boolean>()
    /** Set once the screen has shown a disconnected socket, so it is not shown again. */
    var socketConnected = false
    val isSocketConnected: Boolean
        get() = socketConnected
    private val disposables = CompositeDisposable()

    /**
     * Fetches the post again: a deleted or missing post stops the video (status 1), a failed
     * request is reported through playing.
     */
    fun loadPost() {
        val id = postId ?: return
        disposables.add(ServerRepository.getPost(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val post = response.body()?.data
                    when {
                        response.code() == 404 || (response.isSuccessful && (post == null || post.isDeleted == true)) -> status.value = 1
                        response.isSuccessful -> status.value = 0
                        else -> playing.value = true
                    }
                }, { error ->
                    error.printStackTrace()
                    playing.value = true
                }))
    }

    fun registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        callStatus.value = VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.ongoing"
    }

    fun unregisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        soundOn.value = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        if (!event.isEnabled) soundOn.value = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onPostDeleted(event: PostListDeleteEvent) {
        if (postId != null && event.post?._id == postId) status.value = 1
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageDeleted(event: MessageDeletedEvent) {
        if (messageId != null && event.message?._id == messageId) status.value = 1
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onConversationDeleted(event: ConversationDeletedEvent) {
        if (conversationId != null && event.conversation?._id == conversationId) status.value = 6
    }

    override fun onCleared() {
        disposables.clear()
    }

    class ExoPlayerViewModelFactory(private val app: Application,
                                    private val postId: String?,
                                    private val conversationId: String?,
                                    private val messageId: String?,
                                    private val otherUserId: String?) : ViewModelProvider.NewInstanceFactory() {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ExoPlayerViewModel(app, postId, conversationId, messageId, otherUserId) as T
    }
}
