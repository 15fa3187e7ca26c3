/*
 * Pages users into a UserListView for choosing conversation members or tagged users, and either
 * returns the choice or adds the chosen users to a conversation. Users come from SocialFacade as a
 * flagged user list, a conversation's users or a search. Before display, each page drops the
 * excluded user, already selected users and unavailable users. searchSequence goes up with each
 * search and loadUsers copies it into appliedSequence, so the list callbacks can reject pages from
 * outdated queries. The EventBus handlers react to conversation deletion, friend updates and
 * socket connection changes, and run only between registerBus and unregisterBus.
 */
package com.ixmevo.eyesup.presenters

import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.text.TextUtils
import android.view.View
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.ConversationDeletedEvent
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.repository.request.ConversationEditRequest
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.repository.GroupFacade
import com.ixmevo.eyesup.repository.SocialFacade
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.views.UserListView
import com.ixmevo.eyesup.utils.format.openMainTabClear
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ConversationMembersPresenter(private val context: Context, private val view: UserListView,
                                   private val lifecycle: Lifecycle, val mode: Int?,
                                   private val standalone: Boolean, private val excludedUserId: String?,
                                   private val filterSelected: Boolean) : View.OnClickListener,
        EyesUpRecyclerView.PullEventListener, EyesUpRecyclerView.RefreshEventListener, EyesUpRecyclerView.OnVerticalScrollListener, Callbacks
        .ListChangeListener<User?> {
    // Users left out of result pages, always in onItemsAdded and only with filterSelected in
    // onItemsReplaced. In the tag listener they also count toward maxMembers.
    var selectedUsers: List<User?> = ArrayList()
    // Compared by _id with the view's selection in checkSelectionChanged to decide whether the
    // done button is enabled.
    var currentMembers = ArrayList<User?>()
    // When empty, onClick returns the selection instead of editing a conversation. loadUsers with
    // filterSelected requires it to be non-null.
    var conversationId: String? = ""
    var maxMembers = 0
    private val conversationService: GroupFacade = GroupFacade()
    private val youLabel: String = context.getString(R.string.you)
    // Construction throws when there is no current user.
    private val userId: String = UserFacade.getCurrentUser()?._id ?: throw NullPointerException()
    private val pageSize = 20
    // Count of raw items paged so far, taken before filtering. Refresh, reconnect and a cleared
    // search reset it to 0 so the next request starts at the first page.
    private var memberOffset = 0
    // Set by a pull load so the next replaced page adds to memberOffset instead of resetting it.
    private var refreshing = false
    private var lastResults: List<User?> = ArrayList()
    private var searchQuery = ""
    // Makes only the first failure set the error level.
    private var firstLoad = true
    private val currentUser: User? = UserFacade.getCurrentUser()
    private val currentUserId: String? = currentUser?._id
    private val userService = SocialFacade()
    private var conversation: Conversation? = null
    // searchSequence as of the last loadUsers. List callbacks are accepted only while it is at
    // least searchSequence.
    private var appliedSequence = 0
    private var searching = false
    // Set by a current search page so onItemsReplaced accepts it even though a search leaves
    // appliedSequence behind searchSequence.
    var pendingRefresh = false
    var searchSequence = 0
    // Each row's tag holds its User. Example: mode 0, maxMembers 10, 3 selectedUsers and 7 users
    // in the view with the tapped user not among them: 3 + 7 is not below 10, so a limit message
    // is shown instead.
    val tagClickListener = View.OnClickListener { v ->
        val user = v.tag as User
        if (view.getSelectedUsers() == null) return@OnClickListener
        val users = view.getSelectedUsers() as ArrayList<User?>
        // Mode 1 skips the limit and the member comparison, and enables the button whenever
        // anything is selected.
        if (mode != 1) {
            if (users.contains(user) || selectedUsers.size + users.size < maxMembers) {
                view.removeContact(user)
            } else if (mode == 0) {
                view.showMessageDialog(
                        String.format(context.getString(R.string.post_tag_users_limit_message),
                                50))
            } else if (mode == 3) {
                view.showMessageDialog(
                        String.format(context.getString(R.string.group_members_limit_message),
                                50))
            }
            // Runs even when the limit blocked the change.
            checkSelectionChanged(users)
        } else {
            view.removeContact(user)
            view.setRightButtonEnabled((view.getSelectedUsers()?.size ?: 0) > 0)
        }
    }

    // Enables the done button only when the selection differs from the current members
    private fun checkSelectionChanged(users: MutableList<User?>) {
        // Lists of different sizes always count as changed. For equal sizes, each selected user
        // must match a member by _id. Example: members [A,B] and selection [A,C] leave C
        // unmatched, so the button is enabled. A selection of [A,A] finds a match every time, so
        // it is disabled. Null entries throw.
        var changed = true
        if (currentMembers.size == users.size) {
            changed = false
            for (otherUser in users) {
                val matches: List<User?> = ArrayList(currentMembers.filter {
                    it!!._id == otherUser!!._id
                })
                if (matches.isEmpty()) {
                    changed = true
                    break
                }
            }
        }
        view.setRightButtonEnabled(changed)
    }

    // A null or empty list just finishes the screen. Otherwise all ids, with "" for null users, go
    // into one edit request.
    private fun addMembers(b: MutableList<User?>?) {
        if (b != null && b.isNotEmpty()) {
            val ids: MutableList<String> = ArrayList()
            for (u in b) {
                ids.add(u?._id ?: "")
            }
            // Disabled while the request runs so it cannot be sent twice. onError2 enables it
            // again.
            view.setRightButtonEnabled(false)
            val request = ConversationEditRequest(ids, null, null, null)
            conversationService.editConversation(context, conversationId ?: "", request,
                    object : Callbacks.ResultCallback<Conversation?> {
                        override fun onResult(`object`: Conversation?) {
                            view.finish()
                        }

                        override fun onError2(message: String?) {
                            view.setRightButtonEnabled(true)
                            // A dialog appears only when the server manager reports no connection.
                            // It names the one user's first name, or the members string for more
                            // than one user.
                            if (!ServerManager.instance.isConnected()) {
                                var string = context.getString(R.string.error_add_members)
                                string = String.format(
                                        string,
                                        if (b.size > 1) context.getString(
                                                R.string.members) else b[0]?.firstName)
                                view.showMessageDialog(string)
                            }
                        }
                    })
        } else {
            view.finish()
        }
    }

    // Shows loading and sets refreshing, then reloads the default list or reruns the current
    // search from the current offset.
    override fun onPullLoad() {
        view.showLoading()
        refreshing = true
        if (searchQuery.isEmpty()) {
            loadUsers()
        } else {
            search(searchQuery)
        }
    }

    override fun onReachTop() {
        view.hideKeyboard()
    }

    // Each call takes a new sequence number and sends it with the request. Example: query "a" gets
    // 4 and "ab" gets 5, so a late page tagged 4 fails 4 >= 5 and is dropped. An explicit null for
    // clear throws.
    fun search(text: String, clear: Boolean? = false) {
        searchSequence++
        if (clear!!) {
            memberOffset = 0
            view.setLoadingMoreEnabled(true)
        }
        searchQuery = text
        // Empty text goes back to the plain list, and loadUsers realigns appliedSequence.
        if (searchQuery.isEmpty()) {
            loadUsers()
        } else {
            searching = true
            userService.fetchUsersPage(
                    7, searchQuery, userId, memberOffset,
                    object : Callbacks.PagedListChangeListener<User?> {
                        // Search failures only change the view on the first load.
                        override fun onError2(message: String?) {
                            if (firstLoad) {
                                view.setLevel(R.string.error_fetching_data)
                            }
                            firstLoad = false
                        }

                        override fun onItemsPaged(items: List<User?>?, pageSequence: Int?) {
                            // Pages of outdated searches are ignored
                            if ((pageSequence ?: 0) >= searchSequence) {
                                // Lets onItemsReplaced pass its sequence check, because
                                // appliedSequence was not advanced by the search.
                                pendingRefresh = true
                                this@ConversationMembersPresenter.onItemsReplaced(items)
                            }
                        }

                        override fun onItemsAdded(items: List<User?>?) {
                            this@ConversationMembersPresenter.onItemsAdded(items)
                        }

                        override fun onItemsReplaced(items: List<User?>?) {
                            this@ConversationMembersPresenter.onItemsReplaced(items)
                        }
                    }, searchSequence)
        }
    }

    // With no network connection this shows the tagged-user error; otherwise only the first
    // failure sets the error level.
    override fun onError2(message: String?) {
        view.hideLoading()
        if (!NetworkUtils.hasNetworkConnection(context)) {
            view.showTaggedUserError()
        } else {
            if (firstLoad) {
                firstLoad = false
                view.setLevel(R.string.error_fetching_data)
            }
        }
    }

    // Ignored after any search newer than the last loadUsers. The offset becomes the raw page
    // size, so filtered-out rows still count toward paging. Selected users are matched by User
    // equality.
    override fun onItemsAdded(items: List<User?>?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (appliedSequence >= searchSequence) {
                val filtered = ArrayList(items?.filter {
                    it?._id != excludedUserId
                })
                for (user in selectedUsers) {
                    filtered.remove(user)
                }

                val finalItems = ArrayList(filtered.filter {
                    it?.isAvailable() == true
                })
                memberOffset = items!!.size
                view.hideLoading()
                view.showContacts(finalItems, searching)
                lastResults = finalItems
            }
        }
    }

    // Accepts a page when no newer search exists or when a current search page set pendingRefresh.
    override fun onItemsReplaced(items: List<User?>?) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if ((appliedSequence >= searchSequence || pendingRefresh)) {
                val filtered = ArrayList(items?.filter {
                    it?._id != excludedUserId
                })
                if (filterSelected) {
                    for (user in selectedUsers) {
                        filtered.remove(user)
                    }
                }

                val finalItems = ArrayList(filtered.filter {
                    it?.isAvailable() == true
                })
                // A pull load adds the raw page size to the offset. Any other page is a first
                // page: it replaces the shown rows and the offset becomes its size. Example: 20
                // raw items with 3 filtered out give offset 20 and 17 rows.
                memberOffset = if (refreshing) {
                    memberOffset + items!!.size
                } else {
                    view.hideLoading()
                    view.setLoadingMoreEnabled(true)
                    view.requestReplace() // a first page replaces the rows shown, as the offset does
                    items!!.size
                }
                refreshing = false
                pendingRefresh = false
                view.showContacts(finalItems, searching)
                // A page under pageSize ends paging. For example, 12 items disables load-more.
                if (items.size < pageSize) {
                    view.setLoadingMoreEnabled(false)
                }
                lastResults = finalItems
            }
        }
    }

    override fun onScrolledUp(dy: Int) {
        view.hideKeyboard()
    }

    override fun onScrolledDown(dy: Int) {
        view.hideKeyboard()
    }

    // False while no conversation is known. True when the conversation is invalid for userId, or
    // when it has type 1 and is deleted.
    fun isConversationRemoved(): Boolean {
        var removed = false
        if (conversation != null) {
            if (conversation != null && !conversation!!.isConversationValid(userId)) {
                removed = true
            }
            if (conversation?.type == 1 && conversation?.isDeleted() == true) {
                removed = true
            }
        }
        return removed
    }

    fun checkRemoved() {
        // The dialog is shown only while the screen is at least STARTED.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            if (isConversationRemoved()) {
                view.showProgressDialog(context.getString(R.string.removed_from_convo_group))
            }
        }
    }

    fun loadUsers() {
        // Makes the list callbacks accept results again and turns off search mode. Late search
        // pages are then dropped unless pendingRefresh is set.
        appliedSequence = searchSequence
        ServerRepository.refreshing = false
        searching = false
        // filterSelected picks the conversation's users, which requires conversationId. Paging
        // always continues from memberOffset, so callers reset it to 0 for a fresh list.
        if (!filterSelected) {
            userService.fetchUsersWithFlag(
                    this.userId, memberOffset, pageSize, this, false)
        } else {
            userService.fetchConversationUsers(
                    conversationId!!, memberOffset, pageSize, this)
        }
    }

    fun updateToolbar() {
        view.initViews()
        // Standalone mode loads nothing and shows the tagged-user error state.
        if (standalone) {
            view.setupDoneMode()
            view.showTaggedUserError()
        } else {
            loadUsers()
            // Modes 0 and 3 start with the button disabled until checkSelectionChanged enables it.
            // Other modes leave the toolbar mode unset.
            when (mode) {
                1 -> view.setupSelectMode()
                0 -> {
                    view.setupDoneMode()
                    view.setRightButtonEnabled(false)
                }
                3 -> {
                    view.setupGroupChatMode()
                    view.setRightButtonEnabled(false)
                }
            }
        }
    }

    fun registerBus() {
        EventBus.getDefault().register(this)
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    // Only the toolbar's right text button acts. It adds members using a copy of the view's
    // selection, which throws if the view returns null.
    override fun onClick(v: View?) {
        if (v?.id == R.id.toolbarRightTextButton) {
            if (TextUtils.isEmpty(conversationId)) {
                view.returnSelectedFriends()
            } else {
                addMembers(ArrayList(view.getSelectedUsers()!!))
            }
        }
    }

    // The positive button opens the main tab with the stack cleared. The negative button does
    // nothing.
    val textListener: AlertDialogFragment.ButtonListener = object : AlertDialogFragment.ButtonListener {
        override fun onPositiveClick(uid: String?) {
            openMainTabClear(context)
        }

        override fun onNegativeClick(uid: String?) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onConversationDeletedEvent(event: ConversationDeletedEvent) {
        val conversation = event.conversation
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            // Only events for this conversation are kept, so isConversationRemoved can check the
            // stored copy.
            if (conversation != null && conversationId == conversation._id) {
                this.conversation = conversation
                checkRemoved()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFriendUpdateEvent(event: FriendUpdateEvent) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val user = event.getUser()
            // The current user is never added to the selection.
            if (user._id != currentUserId) {
                view.addSelectedContact(user)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        // Resets paging and reloads the first page or reruns the search. firstLoad is set
        // afterwards so the next failure shows the error level again.
        memberOffset = 0
        if (searchQuery.isEmpty()) {
            onRefresh2()
        } else {
            search(searchQuery)
        }
        view.onConnectionRestored()
        firstLoad = true
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        view.onConnectionLost()
    }

    // Leaves refreshing unset, so the result replaces the shown rows instead of adding to the
    // offset.
    override fun onRefresh2() {
        view.setLoadingMoreEnabled(true)
        memberOffset = 0
        loadUsers()
    }

    override fun onReachBottom() {
        view.hideKeyboard()
    }
}
