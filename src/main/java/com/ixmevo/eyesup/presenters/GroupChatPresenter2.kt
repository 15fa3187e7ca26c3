/*
 * Runs a group chat screen. It loads the group and its messages in pages through GroupFacade and
 * passes the results to MessageView. It also handles clicks, the notification switch, dialog
 * input, activity and permission results, and EventBus events. The fields conversation,
 * messageOffset, muteInProgress and photoPath are shared by these paths, and async results are
 * ignored once the lifecycle drops below CREATED. refresh() loads data and then registers for
 * events; unregisterEventBus must be called before it can register again.
 */
package com.ixmevo.eyesup.presenters

import android.arch.lifecycle.Lifecycle
import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.callbacks.Callbacks.ListChangeListener
import com.ixmevo.eyesup.callbacks.Callbacks.ResultCallback
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView.PullEventListener
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.TextFieldDialogFragment.ValueListener
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent
import com.ixmevo.eyesup.models.events.ConversationUpdatedEvent
import com.ixmevo.eyesup.models.events.MessageAddedEvent
import com.ixmevo.eyesup.models.events.MessageDeletedEvent
import com.ixmevo.eyesup.models.events.MessageUpdatedEvent
import com.ixmevo.eyesup.models.repository.request.ConversationEditRequest
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.repository.GroupFacade
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.activities.PostActivity
import com.ixmevo.eyesup.screens.views.MessageView
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.PermissionHelper
import com.ixmevo.eyesup.utils.format.openMainTabClear
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.lang.reflect.Type

/**
 * A single object serves as the listener for buttons, the notification switch, pull-to-load and
 * the text-field dialog. Each async callback reads lifecycle before it touches view.
 */
class GroupChatPresenter2(private val activity: BaseActivity, private val view: MessageView, private val conversationId: String, private val lifecycle: Lifecycle) : View.OnClickListener, CompoundButton.OnCheckedChangeListener, PullEventListener, ValueListener {
    /**
     * Used by loadConversation for the group fetch. A result is stored and shown through
     * bindConversation, and an error is reported with view.setLevel(-1).
     */
    private val conversationCallback : ResultCallback<Conversation> = object : ResultCallback<Conversation> {
        override fun onResult(conversation: Conversation?) {
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
            bindConversation(conversation)
        }

        override fun onError2(s: String?) {
            if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
            view.setLevel(-1)
        }
    }

    /**
     * Gets both the first page and later pages of messages. onItemsAdded replaces what is shown,
     * while onItemsReplaced picks set or append from messageOffset.
     */
    private val messagesCallback: ListChangeListener<Message> = object : ListChangeListener<Message> {
            override fun onItemsAdded(list: List<Message>?) {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
                if (list.isNullOrEmpty()) return
                view.setMessages(list)
                view.setTyping(false)
                view.showKeyboard()
            }

            override fun onItemsReplaced(list: List<Message>?) {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
                if (list.isNullOrEmpty()) {
                    view.resetScroll()
                    view.setTyping(false)
                } else {
                    // An offset of 0 means this is the first page since loadConversation reset it,
                    // so the page replaces the list. For example, after a first page of 20 the
                    // offset is 20, and the next pull asks from 20 and appends.
                    if (messageOffset == 0) view.setMessages(list) else view.appendMessages(list)
                    messageOffset += list.size
                    // A full page of 20, the size that both loadConversation and onPullLoad
                    // request, means more may follow. A page of 7 means the end was reached, so
                    // setTyping gets false.
                    val canLoadMore = list.size >= 20
                    view.setTyping(canLoadMore)
                }
                view.showKeyboard()
            }

            override fun onError2(s: String?) {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
                view.setLevel(-1)
            }
        }
    /**
     * Gson needs this generic type to rebuild ArrayList<User> from the friends JSON in request 3
     * of onActivityResult.
     */
    private val userListType: Type = object : TypeToken<ArrayList<User>>() {}.type
    /**
     * Handed out by getNotificationSwitchListener. Only the positive button acts, calling
     * openMainTabClear.
     */
    private val openSettingsListener = object : AlertDialogFragment.ButtonListener {
        override fun onPositiveClick(param: String?) {
            openMainTabClear(activity)
        }

        override fun onNegativeClick(param: String?) {}
    }
    /**
     * Handed out by getRetryListener. Only the positive button acts, running deleteConversation.
     */
    private val retryListener = object : AlertDialogFragment.ButtonListener {
        override fun onPositiveClick(param: String?) {
            deleteConversation()
        }

        override fun onNegativeClick(param: String?) {}
    }
    private val conversationService = GroupFacade()
    private val gson = Gson()
    /**
     * The last known group, set by bindConversation and by the conversation events. It stays null
     * until the first fetch or event arrives.
     */
    private var conversation: Conversation? = null
    /**
     * The number of messages loaded so far. It is the offset for the next page fetch and is passed
     * on when an image is opened, and loadConversation resets it to 0.
     */
    private var messageOffset = 0
    /**
     * Read once when the presenter is built, so a later change of the signed-in user is not seen
     * here.
     */
    private val currentUserId = UserFacade.getCurrentUser()?._id ?: ""
    /**
     * Stops overlapping mute requests. It is set before updateMuteState runs and cleared on each
     * of its exits and in both network callbacks.
     */
    private var muteInProgress = false
    /**
     * The path of a camera capture, set by startCall and used when request 401 returns. The owner
     * can read and restore it through getPhotoPath and setPhotoPath.
     */
    private var photoPath: String? = null

    /**
     * Only the notification switch is handled, and other buttons return inside the when. It also
     * returns when the switch already matches conversation.isMuted or while a mute request is
     * still running.
     */
    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
        if (button == null) return
        when (button.id) {
            R.id.notificationSwitch -> if (conversation?.isMuted == isChecked || muteInProgress) return
            else -> return
        }
        // The flag and setSending(false) are set before the request, and updateMuteState clears
        // the flag again when it finishes.
        muteInProgress = true
        view.setSending(false)
        updateMuteState(button.isChecked)
    }

    /**
     * Stores the group and passes its name, preview image and mute state to the view. It is
     * reached from the fetch callback, from edit results and from showOrLeave.
     */
    private fun bindConversation(conv: Conversation?) {
        conversation = conv
        view.showDialog(conv?.groupName, conv?.groupPreviewImageUrl)
        view.setLoadingMore2(conversation!!.isMuted)
    }

    /**
     * Sends one edit request that carries whichever of name, photo, added ids or removed ids is
     * non-null. Each caller here passes only one of them.
     */
    private fun editConversation(name: String?, photo: String?, addedIds: ArrayList<String>?, removedIds: ArrayList<String>?) {
        var photo = photo
        // The photo path is replaced by the result of compressImage at 1080f before it goes into
        // the request.
        if (photo != null) photo = MediaUtils.compressImage(activity, photo, 1080f)
        val request = ConversationEditRequest(addedIds, removedIds, photo, name)
        conversationService.editConversation(activity, conversationId, request, object : ResultCallback<Conversation> {
            override fun onResult(conversation: Conversation?) {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
                bindConversation(conversation)
            }

            override fun onError2(s: String?) {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
                // Only failed member removals produce a message. Failed renames, photo changes and
                // additions end here silently.
                if (removedIds.isNullOrEmpty()) return
                var error: String = activity.getString(R.string.error_remove_member)
                // Looks up the first removed id among the current members through
                // User(removedIds[0]), so the match depends on User equality. An index of -1 shows
                // no message.
                val index: Int = when {
                    conversation?.members != null -> conversation?.members!!.indexOf(User(removedIds[0]))
                    else -> -1
                }
                if (index > -1) {
                    // error_remove_member is used as a format string, with the member's first name
                    // filled in.
                    error = String.format(error, conversation?.members!![index]?.firstName)
                    view.showError(error)
                }
            }
        })
    }
 
    /**
     * The network is skipped when the state already matches. A missing conversation or id aborts
     * and calls setSending(true).
     */
    private fun updateMuteState(mute: Boolean) {
        if (conversation != null && conversation!!.isMuted == mute) {
            muteInProgress = false
            return
        }
        if (conversation == null || conversation!!._id == null) {
            muteInProgress = false
            view.setSending(true)
            return
        }
        conversationService.setGroupFlag(conversation!!._id!!, mute, object : ResultCallback<Boolean> {
            override fun onResult(result: Boolean?) {
                // The result is the muted state the server returns. It is written to the cached
                // conversation and the view only while the lifecycle is at least CREATED, but the
                // flag reset and setSending(true) run either way, so a later toggle can proceed.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && result != null) {
                    val muted = result
                    if (conversation != null) conversation!!.isMuted = muted
                    view.setLoadingMore2(muted)
                }
                muteInProgress = false
                view.setSending(true)
            }

            override fun onError2(s: String?) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    // The error text depends on whether the request was to mute or unmute, and it
                    // is shown only when there is no network connection. view.setEnabled(!mute)
                    // runs on any error.
                    if (!NetworkUtils.hasNetworkConnection(activity.applicationContext)) view.setLevel(if (mute) R.string.error_notifications_mute else R.string.error_notifications_unmute)
                    view.setEnabled(!mute)
                }
                muteInProgress = false
                view.setSending(true)
            }
        })
    }

    fun onEditDetailsOption(position: Int) {
        when (position) {
            0 -> view.showAvatar(conversation?.groupName)
            1 -> view.hideEmptyState()
        }
    }

    /**
     * Used after a conversation update: a group marked isDeleted shows the removal notice, and any
     * other group is bound again.
     */
    private fun showOrLeave() {
        if (conversation?.isDeleted == true) notifyRemovedFromGroup() else bindConversation(conversation)
    }

    /**
     * Deletes locally first and then on the server with no callback, then posts
     * ConversationDeletedEvent with the cached group. While registered, this presenter's own
     * onConversationDeletedEvent also receives that event if the ids match.
     */
    private fun deleteConversation() {

        ServerRepository.deleteConversationLocal(conversationId)
        conversationService.deleteGroup(conversationId,null)
        EventBus.getDefault().post(ConversationDeletedEvent(conversation))
        view.clearSelection()
    }

    /**
     * The parameter hides the MessageView field, so the screen is reached through this.view. Rows
     * keep their data in tag: a String user id for member rows and a Message for images. A null
     * tag does nothing.
     */
    override fun onClick(view: View?) {
        if (view == null) return
        when (view.id) {
            R.id.toolbarLeftButton -> this.view.onBackPressed()
            R.id.toolbarRightTextButton -> this.view.showEmptyState()

            R.id.leaveGroupText -> this.view.clearInput()
            R.id.membersContainer -> this.view.hideKeyboard()

            R.id.msgMemberContainer -> {
                if (view.tag != null) {
                    val userId = view.tag as String
                    this.view.showSubtitle(userId)
                }
            }
            R.id.chatMemberMenu -> if (view.tag != null) {
                val userId = view.tag as String
                this.view.showMessage(userId)
            }
            R.id.imageViewContainer -> if (view.tag != null) {
                val message: Message = view.tag as Message
                // The current messageOffset goes along with the message id and the conversation
                // id.
                this.view.showNotification(message._id!!, this.conversationId, this.messageOffset)
            }
        }
    }

    /**
     * Loads before registering. EventBus rejects registering the same subscriber twice, so
     * unregisterEventBus must run before refresh is called again.
     */
    fun refresh() {
        view.hideLoading()
        loadConversation()
        registerEventBus()
    }

    /**
     * Asks for the next 20 messages starting at messageOffset, so each page continues from the
     * last one.
     */
    override fun onPullLoad() {
        conversationService.fetchGroupMessages(conversationId, messageOffset, 20, messagesCallback)
    }

    /**
     * Results that are not RESULT_OK are ignored. 401 is the camera capture started by startCall,
     * 400 is picked media, 3 is selected friends and 507 carries a member count.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            401 -> {
                if (!TextUtils.isEmpty(photoPath)) {
                    MediaUtils.scanMediaFile(activity, photoPath)
                    view.showName(photoPath!!)
                    editConversation(null, photoPath, null, null)
                }
                // Cleared after every OK 401 result, whether or not the path was used.
                photoPath = ""
            }

            400 -> if (data != null) {
                // A missing or wrongly typed extra gives an empty list, so nothing is sent.
                val images: ArrayList<Media> = data.extras?.getSerializable(PostActivity.returnSelectedFilesKey) as? ArrayList<Media> ?: ArrayList()
                // only the first picked image becomes the group photo
                val media = images.firstOrNull()
                if (media != null) {
                    view.showName(media.path!!)
                    editConversation(null, media.path, null, null)
                }
            }
            3 -> if (data != null) {
                val extras = data.extras
                // The friends arrive as a JSON list of User, and only their ids are sent as
                // members to add.
                val jsonString: String? = extras?.getString("extras_return_selected_friends")
                if (!TextUtils.isEmpty(jsonString)) {
                    val users: ArrayList<User> = gson.fromJson(jsonString, userListType)
                    val members = users.map { it._id!! } as ArrayList<String>

                    editConversation(null, null, members, null)
                }
            }

            507 -> if (data != null) {
                // Null extras skip the call. A missing key still gives 0 from Bundle.getInt, and
                // that 0 is passed to removeMessage.
                val totalConversationMembers = data.extras?.getInt("total_group_chat_members")
                totalConversationMembers?.let { this.view.removeMessage(it) }
            }
        }
    }

    /**
     * True only when the group is loaded, isConversationValid(currentUserId) is false and
     * isDeleted is true.
     */
    fun isConversationGone(): Boolean {
        return conversation != null && !conversation!!.isConversationValid(currentUserId)
                && conversation?.isDeleted == true
    }

    /**
     * Options 0 and 1 map to scroll positions 0 and 1. Any other option returns without scrolling.
     */
    fun setMuteOption(option: Int) {
        var position = -1
        when (option) {
            0 -> position = 0
            1 -> position = 1
        }
        if (position == -1) return
        view.scrollTo(position)
    }

    /**
     * An empty name is refused with enter_group_name, and any other value is sent as a rename.
     */
    override fun onValueConfirmed(value: String) {
        if (TextUtils.isEmpty(value)) view.setLevel(R.string.enter_group_name) else editConversation(value, null, null, null)
    }

    /**
     * Needs STARTED, which is stricter than the CREATED check elsewhere, so the removal notice
     * waits until the screen is started.
     */
    fun notifyRemovedFromGroup() {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
        if (conversation != null && conversation!!.isDeleted!!) view.showLink(activity.getString(R.string.removed_from_convo_group))
    }

    /**
     * Code 301 is for storage and 302 for camera and storage. A grant leads to scrollToBottom or
     * startCall, a rationale case to setLevel and a permanent denial to showTitle.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            301 -> PermissionHelper.INSTANCE.dispatchPermissionResult(activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    view.scrollToBottom()
                }

                override fun onShowRationale() {
                    view.setLevel(PermissionHelper.INSTANCE.getStorageDeniedMessage())
                }

                override fun onPermanentlyDenied() {
                    view.showTitle(PermissionHelper.INSTANCE.getAlbumAccessMessage())
                }
            })
            302 -> PermissionHelper.INSTANCE.dispatchPermissionResult(activity, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    startCall()
                }

                override fun onShowRationale() {
                    view.setLevel(PermissionHelper.INSTANCE.getCameraStorageMessage(permissions, grantResults))
                }

                override fun onPermanentlyDenied() {
                    view.showTitle(PermissionHelper.INSTANCE.getCameraAccessMessage())
                }
            })
        }
    }

    /**
     * Does not open the camera while VoipService reports an ongoing call. Otherwise it keeps the
     * path captureImage returns for request code 401.
     */
    private fun startCall() {

        if (!VoipService.CallStateHolder.isCallOngoing()) photoPath = MediaUtils.captureImage(activity, null, 401) else view.setLevel(R.string.callOngoingError)
    }

    /**
     * With storage permission this acts as a granted 301 result would. Without it, showRefreshing
     * is called.
     */
    private fun openCameraOrGallery() {
        if (MediaUtils.hasStoragePermissions(activity))
            view.scrollToBottom()
        else
            view.showRefreshing()
    }

    /**
     * With camera and storage permission this goes straight to startCall, as a granted 302 result
     * does. Without it, hideRefreshing is called.
     */
    private fun checkStoragePermission() {
        if (MediaUtils.hasCameraStoragePermissions(activity))
            startCall()
        else
            view.hideRefreshing()
    }

    fun onGroupPhotoOption(position: Int) {
        when (position) {
            0 -> openCameraOrGallery()
            1 -> checkStoragePermission()
        }
    }

    /**
     * Resets the offset first, so the first page returned replaces the list in onItemsReplaced.
     * The group and message requests are independent, and their results may arrive in either
     * order.
     */
    fun loadConversation() {
        messageOffset = 0
        conversationService.fetchGroup(conversationId, conversationCallback)
        conversationService.fetchGroupMessages(conversationId, 0, 20, messagesCallback)
    }

    fun registerEventBus() {
        EventBus.getDefault().register(this)
    }

    fun unregisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread. A TelemetryTag event reloads the group and
     * its first page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        view.showEmpty7()
        loadConversation()
    }

    /**
     * Only a TelemetryFlag with isEnabled false calls showProgress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        if (!event.isEnabled) view.showProgress()
    }

    /**
     * Events for other conversations are dropped. Added messages go to updateMessage, while
     * updated and deleted ones below both go to addMessage.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageAddedEvent(event: MessageAddedEvent) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
        if (event.message.conversationId != conversationId) return
        view.updateMessage(event.message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageUpdatedEvent(event: MessageUpdatedEvent) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
        if (event.message.conversationId != conversationId) return
        view.addMessage(event.message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageDeletedEvent(event: MessageDeletedEvent) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
        if (event.message.conversationId != conversationId) return
        view.addMessage(event.message)
    }

    /**
     * After the cached group is replaced and showOrLeave runs, the member count goes to
     * removeMessage, the same call request 507 makes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationUpdatedEvent(event: ConversationUpdatedEvent) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
        if (event.conversation == null || conversationId != event.conversation._id) return
        conversation = event.conversation
        conversation = event.conversation
        showOrLeave()

        val usersAddedSize = event.conversation.members?.size
        usersAddedSize?.let { this.view.removeMessage(it) }
    }

    /**
     * The event's group replaces the cached one, so notifyRemovedFromGroup reads its isDeleted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationDeletedEvent(event: ConversationDeletedEvent) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
        if (event.conversation == null || conversationId != event.conversation._id) return
        conversation = event.conversation
        notifyRemovedFromGroup()
    }

    fun getPhotoPath(): String? {
        return photoPath
    }

    fun setPhotoPath(photoPath: String?) {
        this.photoPath = photoPath
    }

    /**
     * Removing yourself only calls clearInput. Any other id is sent as a one-item removal list,
     * which lets editConversation name that member if the request fails.
     */
    fun removeMemberById(memberId: String) {
        if (currentUserId == memberId) view.clearInput() else {
            val members = ArrayList<String>()
            members.add(memberId)
            editConversation(null, null, null, members)
        }
    }

    /**
     * Gives dialogs the listener that opens settings.
     */
    fun getNotificationSwitchListener(): AlertDialogFragment.ButtonListener {
        return openSettingsListener
    }

    /**
     * Gives dialogs the listener that deletes the conversation on retry.
     */
    fun getRetryListener(): AlertDialogFragment.ButtonListener {
        return retryListener
    }

    /**
     * Expose the activity and view this presenter was built with.
     */
    fun getActivity(): BaseActivity {
        return activity
    }

    fun getView(): MessageView {
        return view
    }


}
