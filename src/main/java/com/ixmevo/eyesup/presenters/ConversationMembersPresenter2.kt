/*
 * Drives a group conversation's member screen by fetching the conversation, then its members, then
 * its pending invitations, with each fetch started from the previous one's success callback, and
 * handing sorted lists to the GroupView. Membership edits go through GroupFacade, and a removal
 * aimed at the current user's own id deletes the conversation instead. EventBus subscribers
 * refresh or flag the screen when the same conversation is updated or deleted elsewhere, so
 * registerBus and unregisterBus must bracket the presenter's active period. Most callbacks check
 * the Lifecycle state before touching the view, and clicks on the add control stay blocked until
 * an invitations response has arrived.
 */
package com.ixmevo.eyesup.presenters

import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.GroupInvitation
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent
import com.ixmevo.eyesup.models.events.ConversationUpdatedEvent
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.repository.request.ConversationEditRequest
import com.ixmevo.eyesup.repository.GroupFacade
import com.ixmevo.eyesup.screens.views.GroupView
import com.ixmevo.eyesup.utils.format.openMainTabClear
import com.ixmevo.eyesup.utils.format.openPhoto
import java.lang.reflect.Type
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the click listener for the screen's views; context, view and conversationId are open
 * so subclasses may override them.
 */
open class ConversationMembersPresenter2(open val context: Context,
                                          open val view: GroupView,
                                          open val conversationId: String,
                                          private val lifecycle: Lifecycle) : View.OnClickListener {

    private val repository = GroupFacade()
    var conversation: Conversation? = null
    /**
     * True while a removal started by removeOrLeave is in flight; it makes
     * onConversationUpdatedEvent skip its refresh. Both edit responses clear it, and so does
     * loadConversation.
     */
    private var pendingEdit = false

    private var lastClickTime: Long = 0L
    /**
     * Starts false and is never set back to false, so once any invitations response arrives the
     * click gate stays open on this count.
     */
    private var invitationsLoaded: Boolean = false
    private val gson = Gson()
    /**
     * The anonymous TypeToken subclass keeps the element type; a raw ArrayList class would make
     * Gson build maps instead of User objects.
     */
    private val userListType: Type = object : TypeToken<ArrayList<User>>() {}.type
    private val youLabel: String
    var currentUserId = ""
        private set
    /**
     * The positive button calls openMainTabClear, and the negative button does nothing.
     */
    val menuListener: AlertDialogFragment.ButtonListener

    private val removeMemberCallback: Callbacks.CompletionCallback
    private val conversationCallback: Callbacks.ResultCallback<Conversation>
    /**
     * Shows the members loaded from the server.
     */
    private val membersCallback: Callbacks.ResultCallback<List<User>>
    /**
     * Shows the invitations loaded from the server.
     */
    private val invitationsCallback: Callbacks.ResultCallback<List<GroupInvitation>>

    init {
        // Requires a signed-in user with a non-null id; either !! throws during construction
        // otherwise.
        currentUserId = ServerRepository.getCurrentUser()!!._id!!
        youLabel = context.getString(R.string.you)
        // Used only by removeMember. On success it refetches just the invitations, not the
        // members.
        removeMemberCallback = object : Callbacks.CompletionCallback {
            override fun onComplete() {
                loadInvitations()
            }

            override fun onError(error: String?) {
                // Touches the view only while the owner is CREATED or later, not DESTROYED,
                // because responses can arrive after the screen is gone.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    view.setLevel(R.string.remove_invite_error)
                }
            }
        }
        // First link of the load chain. It stores the fetched conversation, even if null, and
        // fetches members without a lifecycle check.
        conversationCallback = object : Callbacks.ResultCallback<Conversation> {
            override fun onResult(result: Conversation?) {
                this@ConversationMembersPresenter2.conversation = result
                loadMembers()
            }

            override fun onError2(error: String?) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    view.setLevel(-1)
                }
            }
        }
        membersCallback = object : Callbacks.ResultCallback<List<User>> {
            override fun onError2(error: String?) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    view.setLevel(-1)
                }
            }

            override fun onResult(result: List<User>?) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    showSortedMembers(result)
                    // Chains the invitations fetch after the members are shown; if the lifecycle
                    // check fails, the chain stops here.
                    loadInvitations()
                }
            }
        }
        invitationsCallback = object : Callbacks.ResultCallback<List<GroupInvitation>> {
            override fun onResult(result: List<GroupInvitation>?) {
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    invitationsLoaded = true
                    // A null result still opens the click gate but leaves the shown invitations
                    // unchanged.
                    if (result != null) {
                        val sortedResult = result.sortedWith(InvitationMemberComparator())
                        view.showInvitations(sortedResult)
                    }
                }
            }

            override fun onError2(error: String?) {
                // A failed invitations load still unlocks clicks and shows the load error.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    invitationsLoaded = true
                    view.setLevel(-1)
                }
            }
        }
        menuListener = object : AlertDialogFragment.ButtonListener {
            override fun onPositiveClick(tag: String?) {
                openMainTabClear(context)
            }

            override fun onNegativeClick(tag: String?) {}
        }
    }

    /**
     * Sends one edit request with an optional photo, title, ids to add and ids to remove. On
     * success it stores the returned conversation and reloads members, which in turn reloads
     * invitations.
     */
    private fun updateConversation(photo: String?, title: String?,
                                   add: ArrayList<String>?, remove: ArrayList<String>?) {
        val request = ConversationEditRequest(add, remove, photo, title)
        repository.editConversation(context, conversationId, request,
                object : Callbacks.ResultCallback<Conversation> {
                    override fun onResult(result: Conversation?) {
                        pendingEdit = false
                        conversation = result
                        loadMembers()
                    }

                    override fun onError2(error: String?) {
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                            pendingEdit = false
                            // Only removal failures get a message, and only for the first id in
                            // remove.
                            if (remove != null && !remove.isEmpty()) {
                                val pattern = context.getString(R.string.error_remove_member)

                                var found = -1
                                if (conversation != null && conversation?.members != null) {
                                    // Builds a probe User from the id and relies on indexOf, and
                                    // so on User's equals, to match a stored member. If nothing
                                    // matches, found stays -1 and no error is shown.
                                    found = conversation?.members!!.indexOf(User(remove[0]))
                                }
                                if (found > -1) {
                                    val userRemove = conversation?.members!![found]
                                    // The member's first name fills the pattern; a null firstName
                                    // is formatted as the text "null".
                                    val name = String.format(pattern, userRemove?.firstName)
                                    view.showError(name)
                                }
                            }
                        }
                    }
                })
    }

    /**
     * A null list is ignored. compareValues orders by firstName, so users with a null firstName
     * come first.
     */
    private fun showSortedMembers(members: List<User>?) {
        if (members != null) {
            val sortedUsers = members.sortedWith(UserNameComparator())
            view.showUsers(sortedUsers)
        }
    }

    /**
     * Only request code 3 is handled. Other codes, a null Intent, missing extras or an empty JSON
     * string do nothing.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            3 -> {
                var members = ArrayList<String>()
                val extras = data?.getExtras()
                if (extras != null) {
                    val friendJson = extras.getString("extras_return_selected_friends")
                    if (!TextUtils.isEmpty(friendJson)) {
                        val friends = gson.fromJson<ArrayList<User>>(friendJson, userListType)
                        for (user in friends) {
                            // A user without an _id throws here.
                            members.add(user._id!!)
                        }
                        // Runs even when the parsed list is empty, which sends an empty add list.
                        updateConversation(null, null, members, null)
                    }
                }
            }
        }
    }

    /**
     * Uses a separate repository call from updateConversation and does not set pendingEdit.
     */
    fun removeMember(memberId: String) {
        repository.removeGroupMember(conversationId, memberId, removeMemberCallback)
    }

    /**
     * Passing the current user's own id means leaving, which is done by deleting the conversation.
     * Any other id sets pendingEdit before the edit request starts, so update events are ignored
     * until the response arrives.
     */
    fun removeOrLeave(id: String) {
        if (currentUserId == id) {
            deleteConversation()
        } else {
            val remove = ArrayList<String>()
            remove.add(id)
            pendingEdit = true
            updateConversation(null, null, null, remove)
        }
    }

    /**
     * Starts the conversation, members, invitations chain and clears pendingEdit at once, without
     * waiting for the fetch.
     */
    fun loadConversation() {
        repository.fetchGroup(conversationId, conversationCallback)
        pendingEdit = false
    }

    fun registerBus() {
        EventBus.getDefault().register(this)
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    private fun loadMembers() {
        repository.fetchGroupMembers(conversationId, membersCallback)
    }

    private fun loadInvitations() {
        repository.fetchGroupInvitations(conversationId, invitationsCallback)
    }

    fun showRemovedNotice() {
        // Needs STARTED, which is stricter than the CREATED check elsewhere. The isDeleted!!
        // throws if the stored conversation has no isDeleted value.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            if (conversation != null && conversation!!.isDeleted!!) {
                view.showLink(context.getString(R.string.removed_from_convo_group))
            }
        }
    }

    fun isConversationDeleted(): Boolean {
        return conversation != null && conversation!!.isDeleted!!
    }

    private fun deleteConversation() {
        // Removes the conversation locally, then deletes the group on the server.
        ServerRepository.deleteConversationLocal(conversationId)
        repository.deleteGroup(conversationId, null)
        // If this presenter is registered, its own onConversationDeletedEvent also receives this
        // event. When the ids match, it stores the event's conversation and may show the removed
        // notice.
        EventBus.getDefault().post(ConversationDeletedEvent(conversation))
        view.clearSelection()
    }

    /**
     * Reading this has a side effect: a true result records the time. For example, a pass at 5000
     * ms sets lastClickTime, a read at 5600 ms gives 600 < 1000 and returns false, and a read at
     * 6100 ms passes. Rejected reads do not move lastClickTime.
     */
    val isClickAllowed: Boolean
        get() {
            // Ignores clicks within a second of the last one and until invitations have loaded.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return false
            }
            // invitationsLoaded is set once an invitations response, success or error, has
            // arrived.
            if (!invitationsLoaded) {
                return false
            }
            lastClickTime = SystemClock.elapsedRealtime()
            return true
        }

    /**
     * Dispatches on the view id, and only the add container goes through isClickAllowed. The tag
     * casts expect a Message or a String and throw ClassCastException for any other tag type.
     */
    override fun onClick(v: View?) {
        val viewId = v?.id
        val tag = v?.tag
        when (viewId) {
            R.id.toolbarLeftButton -> view.onBackPressed()
            R.id.groupChatAddContainer -> {
                if (!isClickAllowed) {
                    return
                }
                val members = view.selectedUsers
                // With 50 or more selected users the limit message is shown. With 49 the selection
                // is serialized to JSON and passed to showTitle.
                if (members.size >= 50) {
                    view.showCount(R.string.group_members_limit_message)
                } else {
                    val json = gson.toJson(members)
                    view.showTitle(json)
                }
            }
            R.id.imageViewContainer -> if (tag != null) {
                val message = tag as Message
                // Opens the photo for the message's id, with 0 as the last argument.
                openPhoto(context, conversationId, message._id, 0)
            }
            R.id.msgMemberContainer -> if (tag != null) {
                view.showSubtitle(tag as String)
            }
            R.id.chatMemberMenu -> if (tag != null) {
                view.showMessage(tag as String)
            }
            R.id.removeButton -> if (tag != null) {
                view.showHint(tag as String)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationDeletedEvent(event: ConversationDeletedEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            // Ignores events for other conversations or with a null conversation, and replaces the
            // stored conversation with the event's copy.
            if (event.conversation != null && conversationId == event.conversation!!._id) {
                conversation = event.conversation!!
                showRemovedNotice()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationUpdatedEvent(event: ConversationUpdatedEvent) {
        val conversation: Conversation? = event.conversation
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            // Skipped while pendingEdit is true. Members are redrawn straight from the event's
            // conversation without a fetch, invitations are refetched, and the event's
            // conversation is not stored in the field.
            if (conversation?._id != null && conversationId == conversation!!._id && !pendingEdit) {
                loadInvitations()
                showSortedMembers(conversation!!.members)
            }
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it. There
     * is no lifecycle check here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFriendUpdateEvent(event: FriendUpdateEvent) {
        view.showUser(event.user)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        view.showEmpty7()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        // Only a disabled flag shows progress; an enabled one is ignored.
        if (!event.isEnabled) {
            view.showProgress()
        }
    }

    private class InvitationMemberComparator<T> : Comparator<T> {

        override fun compare(o1: T, o2: T): Int {
            // Casts both arguments to GroupInvitation, so this comparator may only sort
            // GroupInvitation lists. It orders by the member's first name, and a null member or
            // name sorts first.
            return compareValues((o1 as GroupInvitation).member?.firstName, (o2 as GroupInvitation).member?.firstName)
        }
    }

    private class UserNameComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            // Casts both arguments to User and orders by firstName, with nulls first. Passing any
            // other element type throws ClassCastException.
            return compareValues((o1 as User).firstName, (o2 as User).firstName)
        }
    }

}
