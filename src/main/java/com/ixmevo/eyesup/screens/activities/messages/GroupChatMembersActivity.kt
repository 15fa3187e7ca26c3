/*
 * Shows a group conversation's members and pending invitations, and acts as the GroupView that a
 * ConversationMembersPresenter2 drives. onCreate builds the presenter for the conversation id from
 * the intent and registers it on the bus. hideLoading then routes the toolbar and add-row clicks
 * to the presenter and creates an empty adapter, which the presenter fills through showUsers and
 * showInvitations. onStart reloads the conversation, onResume checks again for deletion, and
 * activity results go to the presenter. finish reports the member count back to the caller.
 */
package com.ixmevo.eyesup.screens.activities.messages

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.text.emoji.widget.EmojiAppCompatTextView
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.widget.ImageButton
import android.widget.LinearLayout
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.GroupMembersAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.models.data.GroupInvitation
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.presenters.ConversationMembersPresenter2
import com.ixmevo.eyesup.screens.activities.MainActivity
import com.ixmevo.eyesup.screens.views.GroupView
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.openContactProfile
import com.ixmevo.eyesup.utils.format.openSelectContactsForConversation

class GroupChatMembersActivity : BaseActivity(), GroupView {
    private lateinit var chatMemberAdapter: GroupMembersAdapter
    private lateinit var presenter: ConversationMembersPresenter2
    private lateinit var conversationId: String
    private lateinit var removeMenuDialog: BottomMenuFragment

    /**
     * itemId is not read; the menu built in showMessage has one row. removeMenuDialog is assigned
     * in showMessage before this listener is attached, so the lateinit is set by the time it
     * fires.
     */
    private val removeMenuListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(itemId: Int) {
            presenter.removeOrLeave(removeMenuDialog.getSelectedValue() as String)
        }
    }

    companion object {
        private val TAG = GroupChatMembersActivity::class.java.simpleName
        fun getTag(): String {
            return GroupChatMembersActivity.TAG
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_msg_group_members)

        findViewById<EmojiAppCompatTextView>(R.id.titleText).text = getString(R.string.group_members)

        // The launching intent's extras must hold EXTRA_CONVERSATION_ID, and it must be read
        // before the presenter below is built.
        conversationId = intent.extras.getString("EXTRA_CONVERSATION_ID")

        findViewById<EyesUpRecyclerView>(R.id.membersRecycler).setLoadingMoreEnable(false)
        // The presenter must exist before hideLoading runs, because hideLoading passes it to the
        // click listeners and the adapter and reads its currentUserId.
        presenter = ConversationMembersPresenter2(this, this, conversationId, lifecycle)
        hideLoading()
        presenter.registerBus()
    }

    override fun onResume() {
        super.onResume()

        // This check runs on every resume, so a conversation deleted while the screen was hidden
        // shows the notice when the user returns.
        if (presenter.isConversationDeleted()) {
            presenter.showRemovedNotice()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.unregisterBus()
    }

    override fun onStart() {
        super.onStart()
        // This runs on every start, so coming back from another screen reloads the conversation.
        presenter.loadConversation()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds the list. Both clickable areas report to the presenter, and the adapter starts with
     * empty member and invitation lists. chatMemberAdapter is lateinit, so every method that reads
     * it depends on this call in onCreate.
     */
    override fun hideLoading() {
        findViewById<ImageButton>(R.id.toolbarLeftButton)?.setOnClickListener(presenter)
        findViewById<LinearLayout>(R.id.groupChatAddContainer)?.setOnClickListener(presenter)
        chatMemberAdapter = GroupMembersAdapter(this, arrayListOf(), presenter,
                presenter.currentUserId, glideRequestManager, arrayListOf())
        findViewById<EyesUpRecyclerView>(R.id.membersRecycler).adapter = chatMemberAdapter
        chatMemberAdapter.notifyDataSetChanged()
        findViewById<EyesUpRecyclerView>(R.id.membersRecycler).setLinearLayoutManager(
                EyesUpLinearLayoutManager(this))
        val itemDecoration = DividerItemDecoration(
                this, 1)
        ContextCompat.getDrawable(this, R.drawable.shape_list_item_decor)?.let { drawable ->
            itemDecoration.setDrawable(drawable)
        }
        findViewById<EyesUpRecyclerView>(R.id.membersRecycler).addItemDecoration(itemDecoration)
        resetMembersRecycler()
    }

    private fun resetMembersRecycler() {
        findViewById<EyesUpRecyclerView>(R.id.membersRecycler).updateViewState(1, false, 0)
    }

    /**
     * Brings an existing MainActivity in the task to the front instead of stacking a new one.
     * finish below still sets the member-count result.
     */
    override fun clearSelection() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        finish()
    }

    override fun showEmpty7() {
        showConnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }

    override fun showProgress() {
        showDisconnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }

    override fun showCount(resource: Int) {
        try {
            if (isActivityActive()) {
                // The resource is formatted with 50 as its argument, so "Up to %d" reads "Up to
                // 50". Nothing is shown once the activity is inactive, and any failure is only
                // printed.
                val removedDialog = AlertDialogFragment.newTextInstance(String.format(getString(resource), 50), 1, TAG, true)
                removedDialog.isCancelable = true
                removedDialog.show(supportFragmentManager, TAG)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun showUser(user: User) {
        chatMemberAdapter.updateMember(user)
    }

    override fun setLevel(role: Int) {
        // With no members, the add row is hidden. With members but no invitations, nothing
        // happens. The role reaches the base handling only when both lists are non-empty.
        if (chatMemberAdapter.getMembers().isEmpty()) {
            findViewById<LinearLayout>(R.id.groupChatAddContainer).hide()
            findViewById<EyesUpRecyclerView>(R.id.membersRecycler).updateViewState(2, false, 0)
        } else if (chatMemberAdapter.getPendingMembers().isEmpty()) {
        } else {
            super.setLevel(role)
        }
    }

    override fun showTitle(members: String) {
        openSelectContactsForConversation(this, 3, conversationId, members, true)
    }

    /**
     * Members come first, then invited users. Invitations with a null member are skipped, and
     * duplicates are kept. For example, 2 members and 3 invitations, one with a null member, give
     * 4 users.
     */
    override fun getSelectedUsers(): ArrayList<User> {
        val allUsers = arrayListOf<User>()

        allUsers.addAll(chatMemberAdapter.getMembers())

        chatMemberAdapter.getPendingMembers().forEach {
            if (it.member != null)
                allUsers.add(it.member!!)
        }
        return allUsers
    }

    override fun showUsers(list: List<User>) {
        // Each call passes only its own list's size, so the state reflects whichever of showUsers
        // or showInvitations ran last.
        findViewById<EyesUpRecyclerView>(R.id.membersRecycler).updateViewState(3, false, list.size)
        chatMemberAdapter.setMembers(list.toMutableList())
        chatMemberAdapter.notifyDataSetChanged()
    }

    override fun showMessage(contactId: String) {
        try {
            if (isActivityActive()) {
                // Each call builds a new menu that replaces removeMenuDialog, so the listener
                // reads the contact of the latest menu.
                removeMenuDialog = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.remove_from_group), R.string.remove_user, intArrayOf(1))
                removeMenuDialog.setSelectedValue(contactId)
                removeMenuDialog.setItemClickListener(removeMenuListener)
                removeMenuDialog.show(supportFragmentManager, removeMenuDialog.tag)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun showInvitations(list: List<GroupInvitation>) {
        findViewById<EyesUpRecyclerView>(R.id.membersRecycler).updateViewState(3, false, list.size)
        chatMemberAdapter.setPendingMembers(list)
        chatMemberAdapter.notifyDataSetChanged()
    }

    override fun showHint(memberId: String) {
        try {
            if (isActivityActive()) {
                // These checks stop a second confirmation from opening while one is already added
                // or showing.
                if (confirmDialog?.isAdded == true) return
                if (confirmDialog?.isResumed == true) return

                confirmDialog = AlertDialogFragment.newTextInstanceWithLabels(getString(R.string.confirm_remove_invite), 2,
                        R.string.remove, R.string.cancel, TAG, true)
                confirmDialog?.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String?) {
                        // memberId is captured from this call, so confirming removes the member
                        // the dialog was opened for.
                        presenter.removeMember(memberId)
                    }

                    override fun onNegativeClick(tag: String?) {
                    }
                })
                confirmDialog?.isCancelable = false
                confirmDialog?.show(supportFragmentManager, TAG)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    private var confirmDialog: AlertDialogFragment? = null
    override fun showLink(link: String?) {
        runOnUiThread {
            try {
                if (isActivityActive()) {
                    // The dialog is built once, with the first link given. Later calls reuse it
                    // and show it again only when it is not visible, so they do not change its
                    // text.
                    if (errorDialog3 == null) {
                        errorDialog3 = AlertDialogFragment.newTextInstance(link, 1,
                                TAG, true)
                        errorDialog3?.isCancelable = false
                        errorDialog3?.setListener(presenter.menuListener)
                    }
                    if (errorDialog3 != null && errorDialog3?.isVisible == false) {
                        errorDialog3?.show(supportFragmentManager, TAG)
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    private var errorDialog3: AlertDialogFragment? = null

    override fun finish() {
        // A result is set only when there are members. For example, 4 members return RESULT_OK
        // with total_group_chat_members 4, while an empty list sets no result here.
        if (!chatMemberAdapter.getMembers().isEmpty()) {
            val intent = Intent()
            setResult(Activity.RESULT_OK, intent.putExtra("total_group_chat_members", chatMemberAdapter.getMembers().size))
        }
        super.finish()
    }

    override fun showSubtitle(id: String) {
        openContactProfile(this, id)
    }
}
