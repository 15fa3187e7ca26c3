/*
 * Loads and pages one type of conversation into a list view and keeps that list in step with
 * repository results, bus events and the bottom-sheet menu. Paging runs through fetchConversations
 * with this presenter as the callback, so onAppended, onSuccess and onError receive the pages.
 * offset counts items fetched from the server, and events move it up or down so that the next pull
 * starts at the right place. bindConversation must run before a menu click, because the menu and
 * muteCallback act on the conversation it selects. Bus handlers only receive events between
 * registerBus and unregisterBus.
 */
package com.ixmevo.eyesup.presenters

import android.arch.lifecycle.Lifecycle
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.cache.DataCache
import com.ixmevo.eyesup.callbacks.Callbacks.CompletionCallback
import com.ixmevo.eyesup.callbacks.Callbacks.PagedListCallback
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.events.ConversationSelectedEvent
import com.ixmevo.eyesup.events.PositionEvent
import com.ixmevo.eyesup.events.ResumeEvent
import com.ixmevo.eyesup.events.SaveEvent
import com.ixmevo.eyesup.events.TextEvent
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent
import com.ixmevo.eyesup.models.events.ConversationUpdatedEvent
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.repository.data.NotifsCount
import com.ixmevo.eyesup.repository.ConversationFacade
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.views.ConversationListView
import com.ixmevo.eyesup.utils.VideoCompressor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConversationListPresenter(private val view: ConversationListView, val conversationType: Int, private val lifecycle: Lifecycle) : EyesUpRecyclerView.PullEventListener, PagedListCallback<Conversation> {
    private var isLoading: Boolean = false
    var offset: Int = 0
    private val repository: ConversationFacade = ConversationFacade()
    /**
     * Menu index of the mute/unmute item; index 1 is leave.
     */
    private var selectedIndex = 0
    private var selectedConversation: Conversation? = null
    private val leaveActionIndex = 1
    var lowMemory = false
    val userId: String?
    private val menuListener = object : BottomMenuFragment.ItemClickListener {
        // For type 2, any item opens the delete dialog. For other types, index 0 toggles mute and
        // index 1 opens the delete dialog. Nothing happens if no conversation was bound.
        override fun onItemClick(index: Int) {
            if (conversationType == 2) {
                selectedConversation?.let { selectedConversation ->
                    view.showDeleteDialog(selectedConversation)
                }
            } else {
                if (index == selectedIndex) {
                    selectedConversation?.let { selectedConversation ->
                        repository.setConversationMuted(selectedConversation._id ?: "", !(selectedConversation.isMuted ?: false), muteCallback)
                    }
                } else if (index == leaveActionIndex) {
                    selectedConversation?.let { selectedConversation ->
                        view.showDeleteDialog(selectedConversation)
                    }
                }
            }
        }
    }
    val muteCallback: ResultCallback<Boolean> = object : ResultCallback<Boolean> {
        // A null result is stored as not muted.
        override fun onResult(isMuted: Boolean?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                selectedConversation?.isMuted = isMuted ?: false
                selectedConversation?.let { selectedConversation ->
                    view.updateConversation(selectedConversation)
                }
            }
        }

        override fun onError2(errorMessage: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                // At this point isMuted still holds the value from before the request. A muted
                // conversation therefore means unmuting failed.
                view.setLevel(if (selectedConversation?.isMuted == true) {
                    R.string.error_notifications_unmute
                } else {
                    R.string.error_notifications_mute
                })
            }
        }
    }
    private val notifsCallback = object : ResultCallback<NotifsCount> {
        override fun onError2(errorMessage: String?) {
            errorMessage?.let {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    view.showError(errorMessage)
                }
            }
        }

        override fun onResult(result: NotifsCount?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                result?.let {
                    // Count results reach other screens only through the default bus.
                    EventBus.getDefault().post(result)
                }
            }
        }
    }

    init {
        val user = UserFacade.getCurrentUser()
        userId = user?._id
    }

    override fun onPullLoad() {
        // Continues from the current offset, which onAppended moves forward.
        repository.fetchConversations(conversationType, offset, this, true)
    }

    fun bindConversation(conversation: Conversation) {
        selectedConversation = conversation
        var resId: Int? = null
        // Type 2 gets no mute label, and its menu only deletes.
        if (conversationType != 2) {
            resId = if (conversation.isMuted) {
                R.string.unmute
            } else {
                R.string.mute
            }
        }
        view.showMessageOptions(menuListener, resId)
    }

    /**
     * Sends a pin flag for the conversation. On failure, true is treated as a failed accept and
     * false as a failed ignore, and each reverts its own flag on the conversation. On success,
     * only the conversation passed in gets hideInviteButtons set, while the view is updated with
     * the returned copy.
     */
    fun setConversationMuted(conversation: Conversation, isPinned: Boolean) {
        repository.setConversationPinned(conversation._id ?: "", isPinned, object : ResultCallback<Conversation> {
            override fun onError2(errorMessage: String?) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    if (isPinned) {
                        conversation.hideInviteButtons = false
                        view.setLevel(R.string.accept_invite_error)
                    } else {
                        conversation.isDeleted = false
                        view.setLevel(R.string.ignore_invite_error)
                    }
                }
            }

            override fun onResult(result: Conversation?) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    result?.let {
                        conversation.hideInviteButtons = true
                        view.updateConversation(result)
                    }
                }
            }
        })
    }

    override fun onError(errorMessage: String?, requestCode: Int) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            view.hideLoading()
            view.setLoadMoreEnabled(false)
            view.showErrorOrEmpty()
        }
    }

    override fun onSuccess(data: List<Conversation>?, requestCode: Int) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            data?.let { conversations ->
                view.hideLoading()
                view.setLoadMoreEnabled(false)
                // Only a first page replaces the list here. offset is left unchanged, and later
                // pages are ignored.
                if (offset == 0) {
                    view.showConversationList(conversations, false)
                }
            }
        }
    }

    fun leaveConversation(conversation: Conversation) {
        // Pending video compression and queued messages for the conversation are cancelled first,
        // and any exception is swallowed so the leave request still goes out.
        try {
            conversation._id?.let {
                VideoCompressor.getInstance()?.cancelConversation(it)
                ServerRepository.cancelConversationMessages(it)
            }
        } catch (ignored: Exception) {
        }

        repository.leaveConversation(conversation._id ?: "", object : CompletionCallback {
            override fun onError(errorMessage: String?) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    // Puts back the conversation that was already removed below.
                    view.addOrUpdateConversation(conversation)
                    errorMessage?.let { view.showError(it) }
                }
            }

            override fun onComplete() {
                EventBus.getDefault().post(TextEvent(conversation._id))
            }
        })
        // Runs before the server answers, so the list changes right away.
        view.notifyConversationChanged(conversation)
    }

    override fun onAppended(data: List<Conversation>?, requestCode: Int) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            // Keeps only conversations that are valid and not passed for the current user. offset
            // still counts every raw item.
            data?.let { list ->
                var list = list.filter { conversation ->
                    conversation.isConversationValid(userId ?: "") && conversation.conversationNotPassed(userId ?: "")
                }
                // The offset counts every fetched item, including the filtered-out ones
                offset = if (offset == 0 || requestCode == 0) data.size else offset + data.size
                // If a page yields nothing after filtering, the next page is fetched at once with
                // the advanced offset. Loading is left showing. Example: offset 20, 10 raw items,
                // all filtered out gives offset 30 and a new pull from 30.
                if (list.isEmpty() && data.isNotEmpty()) {
                    onPullLoad()
                    return@let
                }
                // offset has already been updated, so it is 0 here only for an empty page.
                // Otherwise requestCode 0 replaces the list and any other code appends.
                if (offset == 0 || requestCode == 0) {
                    view.showConversationList(list, true)
                } else {
                    view.showConversations(list)
                }
                isLoading = false
                // An empty raw page stops further paging.
                view.setLoadMoreEnabled(data.isNotEmpty())
                view.hideLoading()
            }
        }
    }

    fun refresh(isForce: Boolean) {
        // Always starts from offset 0, while offset itself is reset by the resulting page.
        repository.fetchConversations(conversationType, 0, this, isForce)
        view.showLoading()
        if (conversationType == 0) {
            // Passing false still fetches counts, because the type is 0.
            subscribeUpdates(false)
        }
    }

    fun setListPosition(listPosition: Int) {
        view.openCreateScreen(listPosition)
    }

    fun subscribeUpdates(isForce: Boolean) {
        if (conversationType == 0 || isForce) {
            UserFacade.INSTANCE.fetchNotifsCount(notifsCallback)
        }
    }

    fun stopRefreshing() {
        view.updateViewState(false)
    }

    fun registerBus() {
        // The check prevents registering twice, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationDeletedEvent(event: ConversationDeletedEvent) {
        val conversation = event.conversation
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && conversation != null) {
            conversation.type?.let { type ->
                if (type == conversationType) {
                    // Keeps the next page from skipping an item now that one is gone.
                    offset--
                    view.notifyConversationChanged(conversation)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationLocalEvent(event: PositionEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val conversations = DataCache.getItems(Conversation::class.java) as List<Conversation>
            if (conversations.isNotEmpty()) {
                // distinctBy keeps the first cached entry for each _id.
                val uniqueConversations = conversations.distinctBy { conversation -> conversation._id }

                view.hideLoading()
                view.setLoadMoreEnabled(false)

                // The offset uses the unique count of this type in the cache, taken before
                // filtering by validity and deletion.
                offset = uniqueConversations.count { conversation -> conversation.type == conversationType }
                // Example: 5 cached items with one duplicate leave 4 unique ones. If 3 have this
                // type, offset is 3. If one of those is deleted, 2 are shown. A null isDeleted is
                // also excluded.
                val filteredcConversations = uniqueConversations.filter { conversation ->
                    val userId = ServerRepository.getCurrentUser()?._id ?: ""
                    conversation.isConversationValid(userId) && conversation.conversationNotPassed(userId) && conversation.isDeleted == false && conversation.type == conversationType
                }
                view.showConversations(filteredcConversations)

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onConversationRefreshed(event: ConversationSelectedEvent) {
        // Unlike the other handlers, this one runs without a lifecycle check.
        event.conversation?.let { conversation ->
            view.notifyConversationChanged(conversation)
        }

        view.refreshAdapter()

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationUpdatedEvent(event: ConversationUpdatedEvent) {
        val conversation = event.conversation
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && conversation != null) {
            conversation.type?.let { type ->
                if (type == conversationType) {
                    // This throws if there was no current user at construction. Invalid
                    // conversations are sent to notifyConversationChanged, the same call used for
                    // deletions.
                    if (!conversation.isConversationValid(userId!!)) {
                        view.notifyConversationChanged(conversation)
                        return@let
                    }
                    // This throws if isDeleted is null. Only new, undeleted conversations raise
                    // offset by one.
                    if (event.isNew && !conversation.isDeleted!!) {
                        offset++
                        view.addOrUpdateConversation(conversation)
                    } else {
                        view.updateConversation(conversation)
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEyesUpOnLowMemory(event: ResumeEvent) {
        // The flag is only set here and is not cleared in this class.
        lowMemory = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFriendUpdateEvent(event: FriendUpdateEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val user = event.user
            view.onUserUpdated(user)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRedirectScreen(event: SaveEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            view.resetVisibleLoaded()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        // A TelemetryTag event triggers a reload through the view.
        view.fetchConversations()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        // A TelemetryFlag event shows the error-or-empty state.
        view.showErrorOrEmpty()
    }
}
