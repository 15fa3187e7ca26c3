/*
 * Drives a conversation-details screen: it loads one conversation and pages of its photo messages
 * through GroupFacade, picks out the other member, and pushes the results into a ConversationView.
 * Each result arrives on a callback object that checks the lifecycle state before touching the
 * view, so responses that arrive after the screen has gone away are dropped. The fields
 * conversation, otherUser, offset and videoCall are shared. Callbacks, click handlers and EventBus
 * subscribers write them, and bindUserView and refreshConversation read them. The host calls
 * onResume to bind listeners and reload, and must pair registerBus with unregisterBus for the
 * @Subscribe handlers to receive events. Mute changes are sent after a 500 ms delay by
 * MuteNotificationsTask.
 */
package com.ixmevo.eyesup.presenters

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.view.View
import android.widget.CompoundButton
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent
import com.ixmevo.eyesup.models.events.ConversationUpdatedEvent
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.events.MessageAddedEvent
import com.ixmevo.eyesup.models.events.MessageDeletedEvent
import com.ixmevo.eyesup.models.events.MessageUpdatedEvent
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.repository.GroupFacade
import com.ixmevo.eyesup.screens.views.ConversationView
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.PermissionHelper
import com.ixmevo.eyesup.utils.format.openMainTabClear
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.TimeUnit

/**
 * Acts as the click, switch and pull-to-load listener for the view, so every user input on the
 * screen is routed back into this presenter.
 */
class ConversationDetailsPresenter(private val activity: Activity, private val view: ConversationView, private val conversationId: String, private val lifecycle: Lifecycle) : View.OnClickListener, CompoundButton.OnCheckedChangeListener, EyesUpRecyclerView.PullEventListener {
    private var chatRepository: GroupFacade = GroupFacade()

    private var conversation: Conversation? = null
    private var otherUser: User? = null
    /**
     * Count of photo messages loaded so far. Each pull-to-load request starts at this value.
     */
    private var offset = 0
    /**
     * Read once at construction. If no user is signed in it is "", and then every member's id
     * counts as different from it.
     */
    private var currentUserId: String = ServerRepository.getCurrentUser()?.get_id() ?: ""

    /**
     * Remembers which call button was pressed last, so that the permission result starts the
     * matching kind of call.
     */
    private var videoCall: Boolean = false
    private var muteUpdating = false
    private val executor: DelayedTaskScheduler

    /**
     * Only acts while the screen is at least STARTED, which is stricter than the CREATED check the
     * other callbacks use.
     */
    private val followCallback = object : Callbacks.ResultCallback<User> {
        override fun onResult(user: User?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                otherUser = user

                // Copies the fresh follow flags onto the matching member object, so a later
                // bindConversation on the same conversation sees the updated relationship.
                for (groupMember in conversation?.getMembers()!!) {
                    if (otherUser?.get_id() == groupMember.get_id()) {
                        groupMember.setFollowing(otherUser!!.isFollowing())
                        groupMember.setFollower(otherUser!!.isFollower())
                        groupMember.setFriend(otherUser!!.isFriend())

                        bindUserView()
                        break
                    }
                }
            }
        }

        // Picks the message from the flag as it stands now. If the user is shown as following, the
        // failed request was an unfollow.
        override fun onError2(s: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (otherUser != null) {
                    val level = if (otherUser!!.isFollowing())
                        R.string.failed_unfollow
                    else
                        R.string.failed_follow

                    view.setLevel(level)
                }
            }
        }
    }

    private val userCallback = object : Callbacks.ResultCallback<User> {
        // A successful fetch of the other user's details is handed to the view as a completed
        // block. A null user is ignored.
        override fun onResult(user: User?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && user != null) {
                view.onBlockSuccess(user)
            }
        }

        override fun onError2(s: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                val formatString = activity.getString(R.string.error_block_message)
                // If otherUser is null, the name argument is null and String.format fills it in as
                // text.
                val text = String.format(formatString, otherUser?.getFirstName())
                view.showBlockError(text)
            }
        }
    }

    private val messagesCallback = object : Callbacks.ListChangeListener<Message> {
        // A non-empty added batch replaces the photo list and stops paging. Offset returns to 0,
        // so the next reload starts from the first page again.
        override fun onItemsAdded(items: List<Message>?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (items != null && !items.isEmpty()) {
                    offset = 0
                    view.setPhotos(items)
                    view.setPhotosLoadingEnabled(false)
                    view.onPhotosLoadEnded()
                }
            }
        }

        // Pages photos in blocks of 20. With offset 0 and 20 items, the list is set, offset
        // becomes 20 and loading stays enabled. A next page of 7 items is appended, offset becomes
        // 27 and loading is disabled because 7 < 20.
        override fun onItemsReplaced(items: List<Message>?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (items != null && !items.isEmpty()) {
                    if (offset == 0) {
                        view.setPhotos(items)
                    } else {
                        view.appendPhotos(items)
                    }

                    offset += items.size
                    view.setPhotosLoadingEnabled(items.size >= 20)
                } else {
                    // An empty or null page hides the whole photos section, even when earlier
                    // pages were already shown.
                    view.hidePhotosSection()
                    view.setPhotosLoadingEnabled(false)
                }

                view.onPhotosLoadEnded()
            }
        }

        override fun onError2(s: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.setLevel(-1)
            }
        }
    }


    private val conversationCallback = object : Callbacks.ResultCallback<Conversation> {
        override fun onResult(conv: Conversation?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && conv != null) {
                bindConversation(conv)
                // The notification container is hidden only when the conversation type equals 2.
                view.setNotificationContainerHidden(conv.getType() != null && conv.getType() == 2)
            }
        }

        override fun onError2(s: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.setLevel(-1)
            }
        }
    }

    private val textListener = object : AlertDialogFragment.ButtonListener {
        override fun onPositiveClick(tag: String?) {
            // The positive button of the dialog leaves this screen and opens the main tab,
            // clearing what is above it.
            openMainTabClear(activity)
        }

        override fun onNegativeClick(tag: String?) {}
    }

    init {
        executor = DelayedTaskScheduler()
    }

    /**
     * Stores the conversation, syncs the notification switch and binds the first member whose id
     * differs from the current user. If no such member exists, otherUser keeps its previous value
     * and the user view is not redrawn.
     */
    private fun bindConversation(newConversation: Conversation) {
        conversation = newConversation
        view.setNotificationsOn(newConversation.isMuted)
        val otherMembers = newConversation.getMembers() ?: emptyList()
        // Get the other parties
        for (tempUser in otherMembers) {
            if (currentUserId != tempUser.get_id()) {
                otherUser = tempUser
                bindUserView()
                break
            }
        }
    }

    /**
     * Compares the requested state with the stored isMuted. When conversation is null, null ==
     * muted is false, so the else branch runs, but a null id means nothing is scheduled.
     */
    private fun updateMuted(muted: Boolean) {
        val skipUpdate = conversation?.isMuted == muted

        if (skipUpdate) {
            // We were already in the right state.
            muteUpdating = false
        } else {
            val id = conversation?.get_id()

            id?.let {
                // The server request is sent after 500 ms through DelayedTaskScheduler rather than
                // at once.
                executor.schedule(Void::class.java, MuteNotificationsTask(id, this, muted), (500).toLong(), TimeUnit.MILLISECONDS)
            }
        }
    }

    /**
     * Handles only request code 313, and only when a call target is known. The stored videoCall
     * flag decides whether a video or voice call starts once every permission is granted.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 313 && otherUser != null) {
            PermissionHelper.INSTANCE.dispatchPermissionResult(this.activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    if (videoCall) {
                        view.startVideoCall(otherUser!!)
                    } else {
                        view.startVoiceCall(otherUser!!)
                    }
                }

                override fun onShowRationale() {}

                override fun onPermanentlyDenied() {
                    // When a permission is permanently denied, the view shows a message built from
                    // the permissions and their grant results.
                    view.showTitle(PermissionHelper.INSTANCE.getCameraAudioMessage(permissions, grantResults))
                }
            })
        }
    }

    fun onResume() {
        view.bindClickListeners()
        reload()
    }

    /**
     * Resets offset before fetching, so the first page goes through the offset == 0 branch and
     * replaces the photo list instead of appending to it.
     */
    fun reload() {
        offset = 0
        chatRepository.fetchGroup(conversationId, conversationCallback)
        chatRepository.fetchGroupMessages(conversationId, offset, 20, messagesCallback)
    }

    /**
     * The true argument is passed to fetchGroupUser, and the result reaches the view through
     * userCallback as a completed block.
     */
    fun loadUserDetails() {
        otherUser?.let {
            chatRepository.fetchGroupUser(it, true, userCallback)
        }
    }

    /**
     * Shows the removal dialog only while the screen is at least STARTED and the loaded
     * conversation fails the validity check.
     */
    fun showRemoved() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            if (isConversationInvalid) {
                view.showErrorDialog(activity.getString(R.string.removed_from_convo))
            }
        }
    }

    /**
     * Friends see the call buttons and the unfollow state. For anyone else the call buttons are
     * hidden, and the follow or unfollow state follows isFollowing.
     */
    fun bindUserView() {
        otherUser?.let {
            view.showMemberInfo(it.getFullName(), it.getProfilePhotoUrl(), it.isOnlineAndFriend,
                    it.displayUserName, it.isVerified())

            if (it.isFriend) {
                view.showCallButtons()
                view.showUnfollowState()
            } else {
                if (it.isFollowing) {
                    view.showUnfollowState()
                } else {
                    view.showFollowState()
                }

                view.hideCallButtons()
            }
        }
    }

    fun toggleFollow() {
        otherUser?.let {
            // Sends the inverse of the current follow flag. A null id is sent as "", and the
            // outcome arrives in followCallback.
            val newFlag = !it.isFollowing
            ServerRepository.setFollowing(it.get_id()?:"", newFlag, followCallback)
        }
    }

    fun registerBus() {
        EventBus.getDefault().register(this)
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    fun getTextListener(): AlertDialogFragment.ButtonListener {
        return textListener
    }

    /**
     * False while no conversation has loaded, so a screen that is still loading never counts as
     * removed.
     */
    val isConversationInvalid: Boolean
        get() = conversation != null && !conversation!!.isConversationValid(currentUserId)

    fun getActivity(): Activity {
        return activity
    }

    fun getView(): ConversationView {
        return view
    }

    /**
     * An invalid conversation triggers the removal dialog. A valid one is rebound, which
     * re-selects otherUser from the members.
     */
    fun refreshConversation() {
        if (isConversationInvalid) {
            showRemoved()
        } else if (conversation != null) {
            bindConversation(conversation!!)
        }
    }

    /**
     * Requests the next page of 20 starting at the current offset. The reply goes to
     * onItemsReplaced, which appends it because offset is above zero.
     */
    override fun onPullLoad() {
        chatRepository.fetchGroupMessages(conversationId, offset, 20, messagesCallback)
    }

    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        when (button?.id) {
            R.id.notificationSwitch -> {
                // Passes the switch's own checked state to updateMuted, which skips the request if
                // it already matches the stored mute flag.
                updateMuted(button!!.isChecked)
            }

            // Only turning the block switch on asks for confirmation. Turning it off does nothing
            // here.
            R.id.blockSwitch -> {
                if (isChecked && otherUser != null) {
                    view.showBlockConfirmation(otherUser ?: return)
                }
            }
        }

    }

    override fun onClick(clickedView: View?) {
        when (clickedView?.id) {
            R.id.toolbarLeftButton -> view.onBackPressed()

            R.id.detailsContainer -> if (otherUser != null) view.openProfile(otherUser?.get_id()!!)

            R.id.unfollowUserText -> {
                otherUser?.let {
                    // Unfollowing asks for confirmation first, while following is sent straight
                    // away.
                    if (it.isFollowing) {
                        // Ask before unfollowing
                        view.showUnfollowConfirmation(it.getFirstName()!!)
                    } else {
                        toggleFollow()
                    }
                }
            }

            // The tapped photo tile carries its Message in the view tag. The gallery opens at that
            // message's id, with the current offset passed along.
            R.id.imageViewContainer -> if (clickedView!!.tag != null) {
                val mess = clickedView.tag as Message
                view.showPhotoGallery(conversationId, mess.get_id(), offset)
            }

            // Records the call type before asking for permissions, so onRequestPermissionsResult
            // can start the right kind of call later.
            R.id.voiceCallBtn -> {
                videoCall = false
                otherUser?.let {
                    view.ensureVoiceCallPermission(it)
                }
            }

            R.id.videoCallBtn -> {
                videoCall = true
                otherUser?.let {
                    view.ensureVideoCallPermission(it)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationDeletedEvent(deleted: ConversationDeletedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (deleted.getConversation() != null && conversationId == deleted.getConversation()?.get_id()) {
                conversation = deleted.getConversation()
                otherUser = conversation?.getOtherUser(currentUserId)
                refreshConversation()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationUpdatedEvent(updated: ConversationUpdatedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (updated.getConversation() != null && conversationId == updated.getConversation()?.get_id()) {
                // Same replacement path as for a deleted conversation. The notification container
                // is also shown or hidden again based on the updated type.
                conversation = updated.getConversation()
                otherUser = conversation?.getOtherUser(currentUserId)
                refreshConversation()

                view.setNotificationContainerHidden(updated.getConversation()?.getType() != null
                        && updated.getConversation()?.getType() == 2)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFriendUpdateEvent(friendUpdateEvent: FriendUpdateEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            // Only events about the current other user are applied, and only when the conversation
            // type is 0 or 2.
            if (friendUpdateEvent.user.get_id() == otherUser?.get_id()
                    && ((conversation?.getType() != null && conversation?.getType() == 0)
                            || (conversation?.getType() != null && conversation?.getType() == 2))) {
                otherUser = friendUpdateEvent.user
                bindUserView()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageAddedEvent(event: MessageAddedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            // New messages in this conversation are added to the photo list, and the list scrolls
            // to them.
            if (event.getMessage().getConversationId() == conversationId) {
                view.addPhotoAndScroll(event.getMessage())
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageDeletedEvent(event: MessageDeletedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            // Deleted messages go through addPhoto, just as updated ones do below.
            if (event.getMessage().getConversationId() == conversationId) {
                view.addPhoto(event.getMessage())
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageUpdatedEvent(event: MessageUpdatedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (event.getMessage().getConversationId() == conversationId) {
                view.addPhoto(event.getMessage())
            }
        }
    }

    /**
     * Runs on every TelemetryTag event without a lifecycle check. MAIN_ORDERED queues it on the
     * main thread, and it reloads the conversation and its first photo page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(connectedEvent: TelemetryTag) {
        view.displayConnected()
        reload()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(disconnectedEvent: TelemetryFlag) {
        // Shows the disconnected state only when the flag is not enabled.
        if (!disconnectedEvent.isEnabled) {
            view.displayDisconnected()

        }
    }

    /**
     * Holds the presenter itself and reaches into its private fields, so the task works on
     * whatever state the presenter has when the delay ends.
     */
    private class MuteNotificationsTask internal constructor(private val conversationId: String, private val presenter: ConversationDetailsPresenter, private val muted: Boolean) : Runnable {

        override fun run() {
            presenter.chatRepository.setGroupFlag(conversationId, muted, object : Callbacks.ResultCallback<Boolean> {
                // This muted parameter shadows the task's muted field, so the stored and displayed
                // state come from the server's reply. The switch is re-enabled even when the
                // screen is no longer CREATED.
                override fun onResult(muted: Boolean?) {
                    if (presenter.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                        presenter.conversation?.setMuted(muted!!)
                        presenter.view.setNotificationsOn(muted!!)
                    }

                    presenter.muteUpdating = false
                    presenter.view.setNotificationSwitchEnabled(true)
                }

                override fun onError2(s: String?) {
                    if (presenter.lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                        // The specific mute or unmute error is shown only when there is no network
                        // connection. In every other case the switch is silently set back to
                        // !muted.
                        if (!NetworkUtils.hasNetworkConnection(presenter.activity.applicationContext)) {
                            presenter.view.setLevel(if (muted) R.string.error_notifications_mute else R.string.error_notifications_unmute)
                        }
                        // Restore the previous switch state
                        presenter.view.setNotificationsChecked(!muted)
                    }

                    presenter.muteUpdating = false
                    presenter.view.setNotificationSwitchEnabled(true)
                }
            })
        }
    }
}
