/*
 * Shows a searchable list of users and acts as the view for UserListPresenter, with FriendsAdapter
 * drawing the rows inside an EyesUpRecyclerView. onCreate reads the list kind, user id and first
 * name from the intent extras and builds the presenter. setupViews passes that presenter into the
 * adapter and the recycler as several listeners, so the presenter must exist before setupViews
 * runs. The presenter sends results back through showUsers, onUsersLoaded, onUserUpdated and
 * onUserRemoved, and each of these updates the adapter and then resets the recycler's view state
 * through onCountChanged. The list kind in actionType decides which option menu, confirmation
 * dialog and empty text is shown.
 */
package com.ixmevo.eyesup.screens.activities

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.TextUtils
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.FriendsAdapter
import com.ixmevo.eyesup.adapters.ListDividerDecoration
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.presenters.UserListPresenter
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.views.UserDetailView
import kotlinx.android.synthetic.main.activity_connections.*

class ConnectionsActivity : BaseActivity(), FriendsAdapter.FriendActionListener, FriendsAdapter.CountListener, UserDetailView {

    // Created in setupViews and null before that, so every use goes through safe calls.
    private var adapter: FriendsAdapter? = null
    // Built in onCreate and handed to the adapter, the recycler, the search view and the unblock
    // dialog as their listener.
    private var presenter: UserListPresenter? = null
    // The newest bottom menu. The item listeners read the target user back from its selected
    // value, so they act on whichever menu was stored here last.
    private var optionsDialog: BottomMenuFragment? = null
    // Built once in setupViews with the presenter as its button listener. showUnblockConfirmation
    // only changes its message and shows it again, and dismissUnblockDialog closes it.
    private var unblockDialog: AlertDialogFragment? = null
    private var removeFollowerDialog: AlertDialogFragment? = null


    /**
     * Kind of user list shown, read from the "extra_action_type" extra; it selects the titles,
     * empty texts and the options offered for each user.
     */
    private var actionType = 1
    // Read from "extra_user_id". onUserUpdated compares updated users' ids against it to decide
    // whether to update or remove their rows.
    private var userId = ""
    // Read from "extra_other_first_name". When it is empty, the friends and followers titles fall
    // back to the generic text.
    private var otherFirstName = ""
    // Tags given to the unblock and block prompts both when they are created and when they are
    // shown.
    private val unblockTag = "unblock_confirm"
    private val blockTag = "block_confirm"

    override fun clearUsers() {
    }

    override fun setRefreshEnabled(isRefreshing: Boolean) {
    }

    override fun onFilterSelected(action: Int): Boolean {
        return false
    }

    override fun clearViews() {
    }

    override fun showEmptyState(progress: Int, isVisible: Boolean) {
    }

    override fun setRedirecting(forumDisabled: Boolean) {
    }

    override fun setSearchTypingState(state: Int) {
        listSearch.setTypingState(state)
    }

    // Android's Filter runs the filtering off the main thread and publishes the results later, so
    // the rows change after this call returns.
    override fun filterUsers(query: String) {
        adapter?.filter?.filter(query)
    }

    // Picks the menu rows and click listener by list kind. Kinds 6 and 1 offer unfollow, kind 2
    // offers block and remove, and every other kind offers remove. Each branch returns early while
    // the previous menu is still resumed, so a double tap does not stack two menus. Any exception
    // is printed and swallowed.
    override fun showUserOptions(user: User) {
        try {
            if (isActivityActive()) {
                if (6 == actionType) {
                    if (optionsDialog?.isResumed == true) {
                        return
                    }
                    // The last array holds one entry per menu row, so its length must match the
                    // row array.
                    optionsDialog = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.unfollow),
                            R.string.user_options, intArrayOf(1))
                    optionsDialog?.setSelectedValue(user)
                    optionsDialog?.setItemClickListener(unfollowListener)
                } else if (2 == actionType) {
                    if (optionsDialog?.isResumed == true) {
                        return
                    }
                    optionsDialog = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.block_user, R.string.remove),
                            R.string.user_options, intArrayOf(1, 1))
                    optionsDialog?.setSelectedValue(user)
                    optionsDialog?.setItemClickListener(blockOrRemoveListener)
                } else if (1 == actionType) {

                    // Only kind 1 checks the network here. When offline it shows post_failed and
                    // opens no menu.
                    if (!NetworkUtils.hasNetworkConnection(this)) {
                        setLevel(R.string.post_failed)
                        return
                    }

                    if (optionsDialog?.isResumed == true) {
                        return
                    }

                    optionsDialog = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.unfollow),
                            R.string.user_options, intArrayOf(1))
                    optionsDialog?.setSelectedValue(user)
                    optionsDialog?.setItemClickListener(unfollowListener)
                } else {
                    if (optionsDialog?.isResumed == true) {
                        return
                    }
                    optionsDialog = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.remove),
                            R.string.user_options, intArrayOf(1))
                    optionsDialog?.setSelectedValue(user)
                    optionsDialog?.setItemClickListener(removeListener)
                }

                // The dialog's own tag is read before the fragment is added, so it is normally
                // null at this point.
                optionsDialog?.show(supportFragmentManager,
                        optionsDialog?.tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun showTaggedUsersTitle() {
        titleText.text = getString(R.string.tagged_users)
    }

    override fun updateRecyclerState() {
        var taggedText = presenter?.query
        // The adapter count is reported only when the search query is null or empty. Any other
        // result reports zero items.
        val itemSize = if (taggedText.isNullOrEmpty() && adapter != null) adapter?.itemCount ?: 0 else 0
        recycler.updateViewState(1, false, itemSize)
    }

    override fun hideLoadingMore() {
        recycler.updateLoadMoreProgress(false)
        recycler.setLoadingMore(false)
    }

    // Builds a new, non-cancelable dialog on each call unless the previous one is still resumed.
    // The positive button asks the presenter to remove the user.
    override fun showRemoveFollowerConfirmation(user: User) {
        try {
            if (removeFollowerDialog?.isResumed == true) {
                return
            }
            if (isActivityActive()) {
                // The confirmation text gets the user's first name through its format placeholder.
                removeFollowerDialog = AlertDialogFragment.newTextInstanceWithLabels(String.format(
                        getString(R.string.confirmation_remove_follower), user.firstName),
                        2, R.string.remove, R.string.cancel_, "", true)

                removeFollowerDialog?.setCancelable(false)
                removeFollowerDialog?.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        presenter?.removeUser(user)
                    }

                    override fun onNegativeClick(tag: String) {
                        removeFollowerDialog?.dismiss()
                    }
                })
                removeFollowerDialog?.show(supportFragmentManager, "error")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun startLoading() {
        recycler.updateLoadMoreProgress(true)
    }

    override fun setLoadingMoreEnabled(isEnabled: Boolean) {
        recycler.setLoadingMoreEnable(isEnabled)
    }

    override fun onCountChanged(count: Int) {
        when (actionType) {
            1, 2, 3 -> {
                // Kinds 1 to 3 share this branch. Only kind 2 gets the followers empty text and
                // the value -4. For example, kind 3 with count 0 and an empty query shows
                // no_friends and calls updateViewState(5, false, -3).
                val friendText: Int
                val followerText: Int
                if (2 == actionType) {
                    friendText = R.string.no_followers
                    followerText = -4
                } else {
                    friendText = R.string.no_friends
                    followerText = -3
                }

                // With no items, the empty text appears only when the search query is null or
                // empty. Otherwise state 4 is shown with count 0.
                if (count == 0) {
                    if (presenter?.query.isNullOrEmpty()) {
                        emptyInlineText.text = getString(friendText)
                        recycler.updateViewState(5, false, followerText)
                    } else {
                        recycler.updateViewState(4, false, count)
                    }
                } else {
                    recycler.updateViewState(3, false, count)
                }
            }
            // Kinds 6 and 7 follow the same pattern with their own empty texts and the values -1
            // and -2.
            6 -> {
                if (count == 0) {
                    if (presenter?.query.isNullOrEmpty()) {
                        emptyInlineText.text = getString(R.string.no_followed_users)
                        recycler.updateViewState(5, false, -1)
                    } else {
                        recycler.updateViewState(4, false, count)
                    }
                } else {
                    recycler.updateViewState(3, false, count)
                }
            }
            7 -> {
                if (count == 0) {
                    if (presenter?.query.isNullOrEmpty()) {
                        emptyInlineText.text = getString(R.string.no_blocked_users)
                        recycler.updateViewState(5, false, -2)
                    } else {
                        recycler.updateViewState(4, false, count)
                    }
                } else {
                    recycler.updateViewState(3, false, count)
                }
            }
            // In kind 9, an empty list with no query sets no empty text and uses state 3 with 1
            // instead of state 5.
            9 -> {
                if (count == 0) {
                    if (presenter?.query.isNullOrEmpty()) {
                        recycler.updateViewState(3, false, 1)
                    } else {
                        recycler.updateViewState(4, false, count)
                    }
                } else {
                    recycler.updateViewState(3, false, count)
                }
            }
            else -> {
                // Every other kind shows no_results and state 5 with count 0 when the list is
                // empty and there is no query.
                if (count == 0) {
                    if (presenter?.query.isNullOrEmpty()) {
                        emptyInlineText.text = getString(R.string.no_results)
                        recycler.updateViewState(5, false, count)
                    } else {
                        recycler?.updateViewState(4, false, count)
                    }
                } else {
                    recycler.updateViewState(3, false, count)
                }
            }
        }
    }

    override fun updateFilterButton(position: Int, count: Int, payload: Int) {

    }

    // Each menu listener sends the clicked item and the menu's selected user to a different
    // presenter method: remove goes to onUserAction, unfollow to onUserStateChanged, and block or
    // remove to onUserMenuAction.
    private val removeListener = BottomMenuFragment.ItemClickListener { item ->
        presenter?.onUserAction(optionsDialog?.getSelectedValue() as User, item)
    }

    private val unfollowListener = BottomMenuFragment.ItemClickListener { item ->
        presenter?.onUserStateChanged(optionsDialog?.getSelectedValue() as User, item)
    }

    private val blockOrRemoveListener = BottomMenuFragment.ItemClickListener { item -> presenter?.onUserMenuAction(optionsDialog?.getSelectedValue() as User, item) }

    // Reuses the prompt built in setupViews and only refreshes its message with the user's first
    // name. The presenter, as its listener, handles the buttons. If the prompt was never built,
    // nothing is shown.
    override fun showUnblockConfirmation(user: User) {
        try {
            if (isActivityActive()) {
                if (unblockDialog != null) {
                    unblockDialog?.setMessage(String.format(
                            getString(R.string.do_you_really_want, getString(R.string.unblock),
                                    user.firstName)))
                }
                unblockDialog?.show(supportFragmentManager, unblockTag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // A follow request goes straight to the presenter, while an unfollow first asks for
    // confirmation. A null id is sent as "".
    override fun onFriendAction(user: User, follow: Boolean) {
        if (follow) {
            presenter?.updateFriendStatus(user._id ?: "", follow)
        } else {
            showUnfollowConfirmation(user, follow)
        }
    }

    // A new prompt is built on each call. Confirming asks the presenter to block the user, and
    // cancelling dismisses the prompt.
    override fun showBlockConfirmation(user: User) {
        try {
            if (isActivityActive()) {
                val blockDialog = AlertDialogFragment.newPromptInstance(R.string.block_,
                        R.string.cancel_, blockTag, true)
                if (blockDialog != null) {
                    blockDialog.setMessage(String.format(
                            getString(R.string.do_you_really_want, getString(R.string.block),
                                    user.firstName)))
                }
                blockDialog?.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String?) {
                        presenter?.blockUser(user)
                    }

                    override fun onNegativeClick(tag: String?) {
                        blockDialog.dismiss()
                    }

                })
                blockDialog?.show(supportFragmentManager, blockTag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Needs both an active activity and a network connection; otherwise it shows post_failed. On
    // confirm, a missing presenter or an isTimedOut flag that is already set shows follow_error.
    // Otherwise it starts spamTimer and sets the flag before updating, so a second unfollow
    // confirmed while the flag is set never reaches the presenter. This screen never clears the
    // flag.
    override fun showUnfollowConfirmation(user: User, follow: Boolean) {
        try {
            if (isActivityActive() && NetworkUtils.hasNetworkConnection(this)) {
                try {
                    val message = String.format(getString(R.string.unfollow_message),
                            user.firstName)
                    val alertDialog = AlertDialogFragment.newTextInstanceWithLabels(message,
                            2,
                            R.string.unfollow, R.string.cancel_, "", true)
                    alertDialog.isCancelable = true
                    alertDialog.setListener(object : AlertDialogFragment.ButtonListener {
                        override fun onPositiveClick(tag: String) {
                            if (presenter == null || presenter!!.isTimedOut) {
                                setLevel(R.string.follow_error)
                            } else {
                                presenter?.spamTimer?.start()
                                presenter?.isTimedOut = true
                                presenter?.updateFriendStatus(user._id ?: "", follow)
                            }
                        }

                        override fun onNegativeClick(tag: String) {

                        }
                    })
                    alertDialog.show(supportFragmentManager, "error")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                setLevel(R.string.post_failed)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun setAdapterLoading(check: Boolean) {
        adapter?.sortByName = check
    }

    // Sets up the toolbar back button, the unblock prompt, the adapter and the recycler, and wires
    // the presenter into each of them.
    override fun setupViews() {
        showTitleView()
        toolbarLeftButton.setOnClickListener {

            onBackPressed()

        }
        unblockDialog = AlertDialogFragment.newPromptInstance(R.string.unblock_, R.string.cancel_, unblockTag, true)
        if (unblockDialog != null) {
            unblockDialog?.setListener(presenter)
        }
        // The adapter starts with an empty list that showUsers fills later. Its message listener
        // sends string resources to setLevel.
        adapter = FriendsAdapter(this, presenter?.userId ?: "", ArrayList(), presenter, true,
                this.actionType, this, presenter, presenter?.isOwnProfile ?: false, presenter,
                object : FriendsAdapter.MessageListener { override fun showMessage(stringResId: Int) = setLevel(stringResId) }, glideRequestManager)
        adapter?.hidePresence = true
        adapter?.countListener = this

        recycler.adapter = adapter
        recycler.setLayoutManager(EyesUpLinearLayoutManager(baseContext, LinearLayoutManager.VERTICAL, false))
        recycler.addItemDecoration(ListDividerDecoration(this))
        // Pull-to-refresh is turned on only for kinds 1, 2 and 6, while pull events go to the
        // presenter for every kind.
        if (this.actionType == 1 || this.actionType == 2 || this.actionType == 6) {
            recycler?.setPullToRefreshEnabled(true)
            recycler?.setRefreshEventListener(presenter)
        }
        if (presenter != null) {
            recycler.setPullEventListener(presenter)
        }

    }

    // In kind 7, an error message containing "Invalid regular expression" in any case counts as an
    // empty result, so the rows are cleared and the empty state is shown. Any other error sets
    // state 2 and keeps the current rows and their count.
    override fun onLoadError(isRefresh: Boolean, message: String) {
        if (actionType == 7 && message.contains("Invalid regular expression", ignoreCase = true)) {
            adapter?.setAllUsers(ArrayList())
            onCountChanged(0)
        } else {
            recycler.updateViewState(2, false,
                    adapter?.itemCount ?: 0)
        }
        hideLoadingMore()
    }

    // Replaces all rows. The count is recomputed only when isMore is true or the list is empty, so
    // a non-empty list with isMore false replaces the rows without calling onCountChanged here. A
    // null list is shown as empty, and totalAvailable is not read.
    override fun showUsers(users: List<User>?, isMore: Boolean, totalAvailable: Int) {
        if (users != null) {
            adapter?.setAllUsers(users)
            if (isMore) {
                onCountChanged(users.size)
            } else if (users.isEmpty()) {
                onCountChanged(users.size)
            }
        } else {
            onCountChanged(0)
        }
        hideLoadingMore()
    }

    // Appends one more page of rows and ignores a null page. The count is not recomputed here.
    override fun onUsersLoaded(users: List<User>?) {
        if (users != null) {
            adapter?.appendUsers(users)
        }
        hideLoadingMore()
    }

    // When the user already has a row, that row is updated if the user is not userId and is a
    // follower or friend, or the list is kind 6, or the user is not the signed-in user. Kinds 2, 9
    // and 3 pass true to updateUser. Kind 2 then drops a blocked user whose id differs from
    // userId. When the user has no row, kind 6 adds them only if they are followed and not a
    // friend; for example, isFollowing true and isFriend false adds a row and sets state 3 with
    // the new count.
    override fun onUserUpdated(user: User?) {
        if (adapter != null && adapter!!.containsUserId(user?._id ?: "")) {
            if (user != null) {
                if ((user._id != userId && (user.isFollower!! || user.isFriend))
                        || user._id != userId && 6 == actionType
                        || UserFacade.getCurrentUser()?._id != user._id) {
                    if (2 == actionType || 9 == actionType || 3 == actionType) {
                        adapter?.updateUser(user, true)
                    } else {
                        adapter?.updateUser(user)
                    }
                }

                if (2 == actionType && user.isBlocked && user._id != userId) {
                    adapter?.removeUser(user)
                }
            }

            adapter?.itemCount?.let { onCountChanged(it) }
            hideLoadingMore()
        } else {
            if (6 == actionType && user != null) {
                if (user.isFollowing && !user.isFriend) {
                    adapter?.addUser(user)
                }
                recycler.updateViewState(3, false, adapter?.itemCount ?: 0)
            }
            hideLoadingMore()
        }
    }

    // In kind 2, friends keep their rows. Otherwise the row is removed, the count is recomputed,
    // the presenter's loadedCount is set to the new item count, and the whole list is rebound.
    override fun onUserRemoved(userRemoved: User?) {
        if (userRemoved != null && (2 != actionType || !userRemoved.isFriend)) {
            adapter?.removeUser(userRemoved)
            adapter?.itemCount?.let { onCountChanged(it) }
            presenter?.loadedCount = adapter?.itemCount!!
            userRemoved.isBlockOrDeactivated
            adapter?.notifyDataSetChanged()
        }
    }

    override fun showEmptyMessage(state: Int) {

    }

    // A name ending in a lowercase 's' uses name_friends, and any other name uses names_friends.
    // The check is case-sensitive, so a final capital 'S' takes the second text.
    override fun setFriendsTitle() {
        if (!TextUtils.isEmpty(otherFirstName)) {
            val last: Char = otherFirstName[otherFirstName.length - 1]
            if (last == 's') {
                titleText.text = String.format(getString(R.string.name_friends), otherFirstName)
            } else {
                titleText.text = String.format(getString(R.string.names_friends), otherFirstName)
            }
        } else {
            titleText.text = getString(R.string.friends_cap)
        }
        listSearch.setHint(R.string.search_friends)
    }

    override fun setFollowingTitle() {
        titleText.text = getString(R.string.following_cap)
        listSearch.setHint(R.string.search_following)
    }

    override fun setBlockedTitle() {
        titleText.text = getString(R.string.blocked_users)
        listSearch.setHint(R.string.search_blocked_Users)
    }

    // Uses the same final-letter rule as setFriendsTitle, with the followers texts.
    override fun setFollowersTitle() {
        if (!TextUtils.isEmpty(otherFirstName)) {
            val temp = otherFirstName[otherFirstName.length - 1]
            if (temp == 's') {
                titleText.text = String.format(getString(R.string.name_followers), otherFirstName)
            } else {
                titleText.text = String.format(getString(R.string.names_followers), otherFirstName)
            }
        } else {
            titleText.text = getString(R.string.followers_cap)
        }

        listSearch.setHint(R.string.search_followers)
    }

    override fun showDisconnectedState() {
        showDisconnected(coordinatorParent)
    }

    override fun showConnectedState() {
        showConnected(coordinatorParent)
    }

    // The extras must be present. The list kind defaults to 1 and the strings default to "".
    // ServerRepository.refreshing is cleared before the presenter is built and reset.
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connections)
        ServerRepository.refreshing = false
        this.actionType = intent.extras!!.getInt("extra_action_type", 1)
        this.userId = intent.extras!!.getString("extra_user_id", "")
        this.otherFirstName = intent.extras!!.getString("extra_other_first_name", "")
        presenter = UserListPresenter(this, lifecycle, this.userId, this.actionType, this, intent.extras!!.getString("EXTRA_POST_ID", ""), intent.extras!!.getString("EXTRA_EXCLUDE_USER_ID", ""))
        presenter?.resetState()
    }

    // Unregisters the event bus that onPostCreate registered, so the two calls stay paired over
    // the activity's life.
    override fun onDestroy() {
        super.onDestroy()
        presenter?.unregisterEventBus()
    }

    // Registers the presenter for bus events and as the search listener once creation has
    // finished.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (presenter != null) {
            presenter?.registerEventBus()
        }
        listSearch.searchListener = presenter
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter?.handlePermissionResult(requestCode, permissions, grantResults)
    }

    // In kind 2, refreshing is cleared only when restartLocation returns false; in every other
    // kind it is always cleared. A pending refresh is then requested from the presenter.
    override fun onResume() {
        super.onResume()
        if (this.actionType == 2) {
            if (!presenter!!.restartLocation()!!) {
                ServerRepository.refreshing = false
            }
        } else {
            ServerRepository.refreshing = false
        }
        presenter?.setPendingRefresh(true)
    }

    // Saves loadedCount before any reset. When restartLocation returns false, loadedCount goes
    // back to 0 and the old value goes to updateFilterButtons; for example, 20 loaded rows give
    // updateFilterButtons(20) and then loadedCount 0.
    override fun onStart() {
        super.onStart()
        val state = presenter?.loadedCount ?: 0
        if (!presenter!!.restartLocation()!!) {
            presenter?.loadedCount = 0
            presenter?.updateFilterButtons(state)
        }
    }

    // Dismisses only a prompt that is currently resumed, so a prompt that is not showing is left
    // alone.
    override fun dismissUnblockDialog() {
        if (unblockDialog?.isResumed == true) {
            unblockDialog?.dismiss()
        }
    }

    // A follow or unfollow result (and a friend update in list kinds 2, 3, 6 and 9) is applied
    // like any other user update.
    override fun onUserAdded(user: User) {
        onUserUpdated(user)
    }

    override fun stopLoading() {
        hideLoadingMore()
    }

    // Delegates the reload to the presenter's onRefresh2.
    override fun reloadNearby() {
        presenter?.onRefresh2()
    }
}
