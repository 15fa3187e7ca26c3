/*
 * Shows a user's conversations in a refreshable list and keeps that list in step with presenter
 * callbacks, list clicks and the fragment lifecycle. Subclasses supply setupContent; the presenter
 * pushes full lists, single updates and view-state changes back through the ConversationListView
 * methods. All reloads go through fetchConversations, which runs on the task runner after a 500 ms
 * delay and reads the needsRefresh and needsLoadMore flags at that point, then clears them. The
 * adapter is created in onViewCreated, so adapter-dependent calls do nothing before then, and the
 * presenter's bus is registered in setupRecyclerView and unregistered in onDestroy.
 */
package com.ixmevo.eyesup.screens.chat

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ConversationAdapter
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.animators.CommentItemAnimator
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.events.CountEvent
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.ReadStatus
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.presenters.ConversationListPresenter
import com.ixmevo.eyesup.screens.activities.GroupChatActivity
import com.ixmevo.eyesup.screens.activities.NewConversationActivity
import com.ixmevo.eyesup.screens.activities.messages.GroupChatMembersActivity
import com.ixmevo.eyesup.screens.views.ConversationListView
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.isListScrollable
import com.ixmevo.eyesup.utils.format.openChatConversation
import com.ixmevo.eyesup.utils.format.setMargins2
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.showFragmentMessage
import com.ixmevo.eyesup.utils.format.startActivity
import com.ixmevo.eyesup.viewmodels.ServerHealthViewModel
import kotlinx.android.synthetic.main.fragment_messages_friends_list.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.windowManager
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * Base for the conversation tabs; GroupsFragment and GreetingsFragment are told apart by type
 * checks in onClick.
 */
@JvmSuppressWildcards
abstract class BaseConversationsFragment : BaseFragment(), View.OnClickListener, View.OnLongClickListener, EyesUpRecyclerView.RefreshEventListener, EyesUpRecyclerView.OnVerticalScrollListener, ConversationListView {
    /**
     * Held so that showIgnoreInviteDialog can refuse to open a second confirmation while one is
     * added or resumed.
     */
    private var confirmDialog: AlertDialogFragment? = null
    var adapter: ConversationAdapter? = null
        private set
    var presenter: ConversationListPresenter? = null
    /**
     * Set once the new-message banner's bottom margin has been adjusted, so onStart does it only
     * once per fragment instance.
     */
    private var marginsAdjusted: Boolean = false
    /**
     * needsRefresh and needsLoadMore are passed to the presenter by the next fetch and then reset
     * to false.
     */
    private var needsRefresh: Boolean = false
    private var needsLoadMore: Boolean = false
    /**
     * Set by requestHealthCheck and consumed in onViewCreated, so a request made before the view
     * exists still runs once.
     */
    private var healthCheckPending: Boolean = false
    private val logTag = BaseConversationsFragment::class.java.simpleName

    
    /**
     * True only if some read status belongs to the presenter's user and has hasRead set; a null
     * list gives false.
     */
    private fun hasParticipantRead(readStatuses: List<ReadStatus>?): Boolean = readStatuses?.any { it.participant == presenter?.userId && it.hasRead } ?: false
    private val taskRunner = DelayedTaskScheduler()
    var visibleLoaded = false
    /**
     * Stays true until onViewCreated has attached the adapter, which keeps setUserVisibleHint from
     * fetching too early.
     */
    private var viewNotReady = true

    private fun bindRecyclerListeners() {
        // The presenter itself receives pull events; this fragment only takes the refresh
        // callback.
        recycler?.pullEventListener = presenter as EyesUpRecyclerView.PullEventListener?
        recycler?.refreshEventListener = this
    }

    override fun onReachTop() {
        newMessageTextView.hide()
    }

    /**
     * A list that is scrolled away from the top is returned to the top; otherwise the data is
     * fetched again.
     */
    override fun onVisible() {
        if (!canShowDialogs()) {
            return
        }

        super<BaseFragment>.onVisible()
        if (isListScrollable(this, recycler?.linearLayoutManager)) {
            scrollToTop()
        } else {
            fetchConversations()
        }
    }

    /**
     * Type 1 opens a one-to-one conversation screen, type 2 a group chat; any other value does
     * nothing.
     */
    override fun openCreateScreen(type: Int) {
        when (type) {
            1 -> startActivity(requireActivity(), NewConversationActivity::class.java)
            2 -> startActivity(requireActivity(), GroupChatActivity::class.java)
        }
    }

    fun showOptionsDialog(itemClickListener: BottomMenuFragment.ItemClickListener?) {
        if (!canShowDialogs()) {
            return
        }

        try {
            // Rows are Accept (type 0) and Ignore (type 2); onLongClick maps position 0 to
            // accepting and 1 to ignoring.
            val menuFragment = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.accept, R.string.ignore), R.string.message_options,
                    intArrayOf(0, 2))
            itemClickListener?.let {
                menuFragment.setItemClickListener(it)
            }
            menuFragment.show(childFragmentManager, "message")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun showMessageOptions(itemClickListener: BottomMenuFragment.ItemClickListener,
                                    inviteMessage: Int?) {
        if (!canShowDialogs()) {
            return
        }

        try {
            val strings = arrayListOf<Int>()
            val types = arrayListOf<Int>()

            // With an invite label the rows are [invite, delete] at types [0, 1]; without one
            // there is only [delete], so the caller's position 0 then means delete.
            if (inviteMessage != null) {
                strings.add(inviteMessage)
                types.add(0)
            }

            strings.add(R.string.delete)
            types.add(1)

            val menuFragment = BottomMenuFragment.newInstanceWithNegativeRows(
                    strings.toIntArray(),
                    R.string.message_options,
                    types.toIntArray())

            menuFragment.setItemClickListener(itemClickListener)
            menuFragment.show(childFragmentManager, "message")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    fun showIgnoreInviteDialog(conversation: Conversation) {
        try {
            if (!canShowDialogs()) {
                return
            }
            // A dialog that is still added or resumed, or whose state reads as null, blocks a new
            // one.
            if (confirmDialog != null) {
                if (confirmDialog?.isAdded != false) {
                    return
                }
                if (confirmDialog?.isResumed != false) {
                    return
                }
            }

            confirmDialog = AlertDialogFragment.newTextInstanceWithLabels(getString(R.string.confirm_ignore_invite),
                    2, R.string.ignore, R.string.cancel,
                    GroupChatMembersActivity.getTag(), true)
            confirmDialog?.listener = object : AlertDialogFragment.ButtonListener {
                override fun onPositiveClick(tag: String?) {
                    // Marking it deleted makes addOrUpdateConversation take its remove branch, so
                    // the invite leaves the list before it is unmuted.
                    conversation.setDeleted(true)
                    addOrUpdateConversation(conversation)
                    presenter?.setConversationMuted(conversation, false)
                }

                override fun onNegativeClick(tag: String?) {
                    //no-op
                }
            }
            confirmDialog?.isCancelable = false

            confirmDialog?.show(childFragmentManager, GroupChatMembersActivity.getTag())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onUserUpdated(user: User) {
        activity?.runOnUiThread {
            adapter?.updateMemberInConversations(user)
        }
    }

    override fun showConversations(response: List<Conversation>) {
        // An empty response on an empty list only updates the view state; anything else is
        // appended.
        if (adapter?.itemCount == 0 && response.size == 0) {
            recycler.updateViewState(3, true, 0)
        } else {
            adapter?.addConversations(response)
        }
    }

    override fun showConversationList(conversationList: List<Conversation>, addingData: Boolean) {
        recycler.updateLoadMoreProgress(false)
        adapter?.let {
            // Keeps only conversations that are valid and not passed for the current user, using
            // an empty id when the presenter is missing.
            val conversations = conversationList.filter {
                it.isConversationValid(presenter?.userId ?: "") && it.conversationNotPassed(presenter?.userId
                        ?: "")
            }
            it.replaceConversations(ArrayList(conversations))
        }

        val size = if (adapter?.conversations?.size() == 0) 0 else adapter?.conversations?.size()
        recycler.updateViewState(3, addingData, size ?: 0)
        // After a full replace the list is always shown from its first item.
        recycler.linearLayoutManager?.scrollToPosition(0)
    }

    override fun updateConversation(conversation: Conversation) {
        // An accepted greeting becomes a chat (type 0): it leaves the Greetings list.
        if (conversation.type != presenter?.conversationType) return notifyConversationChanged(conversation)
        // Invalid conversations are ignored here rather than removed.
        if (conversation.isConversationValid(presenter?.userId ?: "")) {
            // Invitations that were already passed are only shown for new group invites without messages
            if (!conversation.conversationNotPassed(presenter?.userId ?: "")
                    && conversation.isInvited != false) {
                // A passed invitation survives only when it has no last message, has an inviter
                // and is a group (type 1).
                if (conversation.lastMessage != null || conversation.inviter == null) {
                    return
                }
                if (conversation.type != 1) {
                    return
                }
            }

            // Insert-or-update, then the view state is recomputed from the new item count.
            adapter?.upsertConversation(conversation)
            recycler.updateViewState(3, false, adapter?.conversations?.size() ?: 0)
        }
    }

    override fun onScrolledDown(dx: Int) {
        //no-op
    }

    override fun onReachBottom() {
        //no-op
    }

    override fun onScrolledUp(dx: Int) {
        //no-op
    }



    override fun addOrUpdateConversation(conversation: Conversation) {
        activity?.runOnUiThread {
            // An isDeleted of null fails the check as well, so such a conversation is removed just
            // like a deleted one.
            if (conversation.isConversationValid(presenter?.userId ?: "")
                    && conversation.conversationNotPassed(presenter?.userId ?: "")
                    && conversation.isDeleted == false) {
                adapter?.upsertConversation(conversation)
                val firstPosition = recycler.linearLayoutManager?.findFirstVisibleItemPosition() ?: 0
                // The banner appears only when the user is scrolled past the first item, did not
                // send the last message and has not read it, e.g. first visible position 4 with an
                // unread incoming message.
                if (firstPosition > 0 &&
                        conversation.lastMessage?.sender?._id != presenter?.userId && !hasParticipantRead(conversation.readStatus)) {
                    newMessageTextView?.show()
                }
            } else {
                adapter?.removeConversation(conversation)
            }

            recycler.updateViewState(3, false, adapter?.conversations?.size() ?: 0)
            // Full redraw after either branch, since an upsert can also move an item.
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * The item animator goes on the inner RecyclerView found by id, while the layout manager and
     * scroll listener are set on the custom wrapper.
     */
    override fun setupRecyclerView(fetchData: Boolean) {
        val layoutManager = EyesUpLinearLayoutManager(activity)
        recycler?.let {
            it.setHasFixedSize(true)
            val recycler = it.findViewById<RecyclerView>(R.id.eyesUpRecycler)
            recycler?.itemAnimator = CommentItemAnimator()
            it.linearLayoutManager = layoutManager
            it.setOnVerticalScrollListener(this)
            // Pairs with unregisterBus in onDestroy.
            presenter?.registerBus()

            if (fetchData) {
                fetchConversations()
            }


            bindRecyclerListeners()
            // Tapping the banner returns to the top and dismisses it.
            newMessageTextView.onClick {
                scrollToTop()
                newMessageTextView.hide()
            }
        }
    }

    override fun showDeleteDialog(conversation: Conversation) {
        try {
            if (!canShowDialogs()) {
                return
            }

            val diagFragment = AlertDialogFragment.newTextInstanceWithLabels(
                    getString(R.string.confirm_delete_conversation),
                    2,
                    R.string.delete, R.string.cancel_, "", true)
            diagFragment.isCancelable = false

            diagFragment.listener = object : AlertDialogFragment.ButtonListener {
                override fun onPositiveClick(tag: String) {
                    presenter?.leaveConversation(conversation)
                    // Also clears the stored preference keyed by the other user's id once the
                    // conversation is left.
                    conversation.otherUser?.let { PreferenceStore.clearPreference(EyesUpApplication.appContext, it._id!!) }
                }

                override fun onNegativeClick(tag: String) {
                    diagFragment.dismiss()
                }
            }
            diagFragment.show(childFragmentManager, "error")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun notifyConversationChanged(conversation: Conversation) {
        val size = adapter?.conversations?.size()
        // Removal happens only when the list already holds items, and it runs on the UI thread.
        if (size!! > 0) {
            activity?.runOnUiThread {
                adapter?.removeConversation(conversation)
                recycler.updateViewState(3, false, adapter?.conversations?.size() ?: 0)
            }
        }
    }

    override fun updateViewState(isRefreshing: Boolean) {
        // Refreshing forces state 8 with zero items; leaving refresh switches to state 3 only from
        // state 8 or 1, so other states stay as they are.
        if (isRefreshing) {
            recycler?.updateViewState(8, false, 0)
        } else if (recycler?.viewState == 8 || recycler?.viewState == 1) {
            recycler?.updateViewState(3, false, adapter?.conversations?.size() ?: 0)
        }
    }

    override fun setLoadMoreEnabled(enabled: Boolean) {
        recycler.loadingMoreEnable = enabled
    }

    /**
     * The level is used as a string resource id and shown as a fragment message.
     */
    override fun setLevel(level: Int) {
        val label = getString(level)
        showFragmentMessage(this, label)
    }

    fun requestHealthCheck() {
        healthCheckPending = true
    }

    override fun fetchConversations() {
        // The refreshing check runs when the task fires, so calls that land within one delay
        // window start at most one refresh; a missing recycler also skips it.
        taskRunner.schedule(Void::class.java, Runnable {
            if (recycler?.isRefreshing != false) {
                return@Runnable
            }

            recycler?.isRefreshing = true
            // Each fetch restarts paging from offset 0.
            presenter?.offset = 0
            presenter?.refresh(needsRefresh)
            presenter?.subscribeUpdates(needsLoadMore)

            needsLoadMore = false
            needsRefresh = false
        }, 500, TimeUnit.MILLISECONDS)
    }

    override fun showLoading() {
        recycler.updateViewState(1, false, adapter?.conversations?.size() ?: 0)
    }

    override fun showErrorOrEmpty() {

        // Checked in order: a requested server recheck shows state 1, the infinite-reconnection
        // preference shows the refreshing state, and only an existing, empty adapter gets state 2.
        if (ServerManager.isRecheckRequested) {
            recycler.updateViewState(1, false, adapter?.conversations?.size() ?: 0)
            return
        }
        if (PreferenceStore.getBoolean(EyesUpApplication.appContext, "show_reconnection_infinite", false)) {
            updateViewState(true)
            return
        } else if (adapter == null) {
            return
        }
        val dataSet = adapter!!.conversations

        // A list that still has items is left as it is, so an error never hides loaded data.
        if (dataSet == null || dataSet.size() != 0) {
            return
        }
        recycler.updateViewState(2, false, dataSet.size())

    }

    override fun hideLoading() {
        recycler.updateLoadMoreProgress(false)
        recycler.setLoadingMore(false)
    }

    override fun onClick(v: View?) {
        // Clicks on views whose tag is not a Conversation are ignored.
        val conversation = v?.tag as Conversation? ?: return

        when {
            v?.id == R.id.container -> {

                conversation.setOpen(true)
                // The boolean is false only in GreetingsFragment; the title is the group name for
                // type 1 and the other user's full name otherwise.
                openChatConversation(requireContext(),
                        conversation._id ?: "",
                        adapter?.onlineStatusHidden,
                        adapter?.listType,
                        this !is GreetingsFragment,
                        conversation.otherUser?.firstName ?: "",
                        if (conversation.type != 1) conversation.otherUser?.fullName else conversation.groupName)


                if (adapter != null) {
                    adapter?.selectedPosition = adapter?.indexOfConversation(conversation)!!
                }
                var count = 0
                val dataSet = adapter?.conversations

                // Counts the leading conversations that are open or already read
                val size = dataSet?.size()!! - 1
                // Example: with three items where the first two are read and the third is not,
                // count stops at 2 and no event is posted; an empty list gives the range 0..-1,
                // count 0 equals size 0, and the event is posted.
                for (i in 0..size) {

                    if (dataSet.get(i).isOpen || dataSet.get(i).checkUserHasRead(adapter?.currentUserId)) {
                        count++
                    } else {
                        break
                    }
                }
                if (dataSet != null && count == dataSet.size()) {
                    // The event carries 1 for groups, 2 for greetings and 0 for any other
                    // subclass.
                    val fragmentType = when (this) {
                        is GroupsFragment -> 1
                        is GreetingsFragment -> 2
                        else -> 0
                    }

                    EventBus.getDefault().post(CountEvent(fragmentType))
                }
            }
            v?.id == R.id.acceptBtn -> {
                // Accepting hides the invite buttons right away and then unmutes through the
                // presenter, the same as the long-press Accept row.
                conversation.hideInviteButtons = true
                presenter?.setConversationMuted(conversation, true)
            }
            v?.id == R.id.ignoreBtn -> {
                showIgnoreInviteDialog(conversation)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_messages_friends_list, container, false)
    }

    override fun onDestroy() {
        // Stops the delayed task runner and detaches the presenter from the bus it joined in
        // setupRecyclerView.
        super.onDestroy()
        taskRunner.shutdown()
        presenter?.unregisterBus()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onLongClick(v: View?): Boolean {
        // Every path returns true, so the long press is always consumed, even without a
        // Conversation tag.
        val conversation = v?.tag as Conversation? ?: return true

        // Conversations that are not invitations get the mute / delete menu through the presenter.
        if (conversation.isInvited != true) {
            presenter?.bindConversation(conversation)
            return true
        }

        showOptionsDialog(object : BottomMenuFragment.ItemClickListener {
            override fun onItemClick(position: Int) {
                when (position) {
                    0 -> {
                        presenter?.setConversationMuted(conversation, true)
                        return
                    }
                    1 -> {
                        showIgnoreInviteDialog(conversation)
                        return
                    }
                }
            }
        })
        return true
    }

    override fun onStart() {
        super.onStart()
        if (!marginsAdjusted) {
            val params = newMessageTextView.layoutParams as RelativeLayout.LayoutParams
            val display = DisplayMetrics()
            requireContext().windowManager.defaultDisplay.getMetrics(display)
            // Only the bottom margin changes, to 12% of screen height; a 2000 px tall display
            // gives 240 px.
            newMessageTextView.setMargins2(params.leftMargin, params.topMargin, params.rightMargin, (display.heightPixels * 0.12).toInt())
            newMessageTextView.invalidate()
            marginsAdjusted = true
        }
        // After the presenter flagged low memory, the list is reloaded from the top and the flag
        // is cleared in every case.
        if (presenter?.lowMemory == true) {
            scrollToTop()
            fetchConversations()
        }
        presenter?.lowMemory = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!ServerManager.isLoggedIn(EyesUpApplication.appContext)) {
            finish()
        }

        // Created before setupContent so subclasses can rely on the adapter being set.
        adapter = ConversationAdapter(requireActivity(), this, this, glideRequestManager)

        recycler.setAdapter(adapter as ConversationAdapter)
        viewNotReady = false
        setupContent()
        if (healthCheckPending) {
            healthCheckPending = false
            // The observer fetches when the endpoint is non-blank and also when it is null, since
            // null != true.
            ViewModelProviders.of(this, ServerHealthViewModel.ServerHealthViewModelFactory(EyesUpApplication.instance!!))
                    .get(ServerHealthViewModel::class.java).apply {
                this.refreshHealth()
                currentEndpoint.observe(this@BaseConversationsFragment, Observer { endpoint ->
                    if (endpoint?.isBlank() != true) {
                        fetchConversations()
                    }
                })
            }
        }
    }

    fun scrollToTop() {
        // Scrolls the inner RecyclerView rather than the wrapper.
        recycler.findViewById<RecyclerView>(R.id.eyesUpRecycler).scrollToPosition(0)
    }

    /**
     * Lets the next visible hint trigger a fetch again.
     */
    override fun resetVisibleLoaded() {
        visibleLoaded = false
    }

    override fun refreshAdapter() {
        adapter?.notifyDataSetChanged()
    }

    abstract fun setupContent()

    override fun setupViews() = setupRecyclerView(true)

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Fetches only on the first time the page becomes visible after the view is ready, and
        // asks the presenter for a full refresh.
        if (isVisibleToUser && !visibleLoaded && !viewNotReady) {
            visibleLoaded = true
            needsRefresh = true
            fetchConversations()
        }
    }

    /**
     * Refresh from the list asks for both a refresh and updates with load-more on the next fetch.
     */
    override fun onRefresh2() {
        needsRefresh = true
        needsLoadMore = true
        fetchConversations()
    }

    companion object
}
