/*
 * Shows a screen for picking friends and conversations to forward a message or post to. onCreate
 * reads the intent extras and builds a ConversationPresenter and a ForwardAdapter that starts with
 * two empty lists. onPostCreate starts and registers the presenter, and setupViews attaches the
 * adapter and the presenter's listeners to friendsRecycler. The presenter then drives the screen
 * through the ContactsView callbacks, pushing conversations and users into the adapter.
 * updateEmptyState then switches between the loading spinner, the list, the empty view and the
 * error view. The one presenter instance serves as the adapter's listeners, the recycler's pull
 * and refresh listener, the search listener and a dialog callback.
 */
package com.ixmevo.eyesup.screens.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.DefaultItemAnimator
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ForwardAdapter
import com.ixmevo.eyesup.adapters.ListDividerDecoration
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpSearchView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.presenters.ConversationPresenter
import com.ixmevo.eyesup.screens.views.ContactsView
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.show
import kotlinx.android.synthetic.main.activity_forward.*

class ForwardActivity : BaseActivity(), EyesUpSearchView.TypingListener, ContactsView {
    // Assigned in onCreate; onPostCreate, onDestroy and the view callbacks assume it is already
    // set.
    private lateinit var presenter: ConversationPresenter
    // Nullable and null-checked at every use except the cast in setupViews, which throws if the
    // adapter has not been created yet.
    private var adapter: ForwardAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forward)

        val intent = intent
        // The extras!! calls throw if the intent carries no extras bundle; a missing key only
        // yields null, which is passed to the presenter unchanged.
        val conversationId = intent.extras!!.getString("conversationId")
        val messageId = intent.extras!!.getString("EXTRA_MESSAGE_ID")
        val extraString = intent.extras!!.getString("EXTRA_CONVERSATION")
        val extraPostId = intent.extras!!.getString("EXTRA_POST_ID")
        var extraUser: User? = null
        // Checking get first leaves extraUser null when the key is absent; the cast to User fails
        // if some other Parcelable is stored under this key.
        if (intent.extras!!.get("extra_user_id") != null) {
            extraUser = intent.extras!!.getParcelable<Parcelable>("extra_user_id") as User
        }
        // The presenter is built before the adapter because the adapter takes it three times as an
        // argument and reads the current user id from it.
        presenter = ConversationPresenter(this, lifecycle, messageId, extraPostId, conversationId, extraUser,
                extraString, this)
        adapter = ForwardAdapter(this, ArrayList(), ArrayList(), presenter, presenter, glideRequestManager, presenter.getCurrentUserId())

        // Starts in the loading state before any data arrives, with the search-style empty view
        // preconfigured.
        updateEmptyViews()
        showEmptySearchState()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with presenter.register() in onPostCreate.
        presenter.unregister()
    }

    // Configures the recycler's custom view with the search animation and texts; the null check
    // skips this if the synthetic view is not bound.
    fun showEmptySearchState() {
        if (friendsRecycler != null) {
            friendsRecycler.configureCustomizeView("empty_search.json", getString(R.string.empty_search_title),
                    getString(R.string.empty_search_description), "", R.drawable.shape_round_blue, R.color.text_empty_blue_selector, false, false, true)
        }
    }

    // Resets the screen to loading: shows the spinner, clears both adapter lists and hides the
    // empty, error and list containers. It runs at creation and again on every setSteps call.
    private fun updateEmptyViews() {
        show(emptyLoadingProgressBar)
        if (adapter != null) {
            adapter!!.setConversations(emptyList())
        }
        if (adapter != null) {
            adapter!!.setContacts(emptyList())
        }
        hide(emptyViewContainer)
        hide(emptyErrorViewContainer)
        hide(forwardListContainer)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate, so both presenter and adapter exist by now; the search view reports
        // queries to the presenter and typing state to this activity.
        presenter.start()
        presenter.register()
        listSearch.searchListener = presenter
        listSearch.setTypingListener(this)
    }

    override fun setupViews() {
        showTitleView()
        // Clears focus and hides the soft keyboard before going back, so the keyboard does not
        // stay open over the previous screen.
        toolbarLeftButton.setOnClickListener { view ->
            val currentFocus = currentFocus
            if (currentFocus != null) {
                currentFocus.clearFocus()
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                inputManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
            }
            onBackPressed()
        }
        titleText.text = getString(R.string.forward)
        listSearch.setHint(R.string.search)

        if (friendsRecycler != null) {
            friendsRecycler.configureEmptyView("empty_friends.json", getString(R.string.empty_contact_title),
                    getString(R.string.empty_contact_description), "", R.drawable.shape_round_blue, R.color.text_empty_blue_selector, false, false, true, false)
        }
        // Loading more starts enabled; the presenter can toggle it later through
        // setLoadingMoreEnabled.
        friendsRecycler.setLoadingMoreEnable(true)
        friendsRecycler.isNestedScrollingEnabled = false
        friendsRecycler.adapter = adapter as ForwardAdapter
        friendsRecycler.setLinearLayoutManager(EyesUpLinearLayoutManager(this))
        friendsRecycler.setPullEventListener(presenter)
        friendsRecycler.setRefreshEventListener(presenter)

        (friendsRecycler.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        friendsRecycler.addItemDecoration(ListDividerDecoration(this))
        if (adapter != null) {
            adapter!!.refresh()
        }
    }

    // REORDER_TO_FRONT together with CLEAR_TOP and SINGLE_TOP brings an existing MainActivity
    // forward and drops activities above it, instead of stacking a new copy.
    override fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
    }

    override fun showEmptyError() {
        // The error view replaces the list only when nothing is shown; with a count of 3, for
        // example, the method returns and the loaded items stay visible.
        val count = if (adapter != null) adapter!!.itemCount else 0
        if (count > 0) return
        hide(emptyLoadingProgressBar)
        hide(forwardListContainer)
        hide(emptyViewContainer)
        show(emptyErrorViewContainer)
        hideLoading()
    }

    // The positive button finishes the screen; the negative button does nothing and the dialog can
    // also be dismissed.
    override fun showConfirmDialog() {
        try {
            if (isActivityActive()) {
                val alertDialogFragment =
                        AlertDialogFragment.newInstance(getUnavailableMessageRes(), 1, "", true)
                alertDialogFragment.isCancelable = true
                alertDialogFragment.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        finish()
                    }

                    override fun onNegativeClick(tag: String) {
                    }
                })
                alertDialogFragment.show(supportFragmentManager, "confirm")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // A non-empty messageId means a chat message is being forwarded, otherwise a post;
    // TextUtils.isEmpty treats null as empty, so a missing message id selects the post text.
    fun getUnavailableMessageRes(): Int {
        return if (!TextUtils.isEmpty(presenter.messageId)) R.string.message_unavailable_description_forward
        else R.string.post_unavailable_description_forward
    }

    override fun showUnavailableMessage() {
        // Suppressed while the presenter is sending.
        if (!presenter.isSending) {
            showMessageDialog(getString(getUnavailableMessageRes()), 1, true)
        }
    }

    // Only sets the result code; the activity is not finished here.
    override fun finishCanceled() {
        setResult(Activity.RESULT_CANCELED)
    }

    override fun showMessageDialog(message: String) {
        // Posted to the UI thread, and shown only while the activity is active; the dialog cannot
        // be cancelled, so the user must press a button handled by presenter.searchViewCallback.
        runOnUiThread(object : Runnable {
            override fun run() {
                try {
                    if (isActivityActive()) {
                        val alertDialogFragment = AlertDialogFragment.newTextInstance(
                                message,
                                1,
                                ChatActivity.TAG,
                                true)
                        alertDialogFragment.isCancelable = false
                        alertDialogFragment.setListener(presenter.searchViewCallback)
                        alertDialogFragment.show(supportFragmentManager, ChatActivity.TAG)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    override fun showConversations(conversations: List<Conversation>, showLoadMore: Boolean) {
        if (adapter != null) {
            adapter!!.setConversations(conversations)
        }
        updateEmptyState(showLoadMore)
    }

    override fun setLoadingMoreEnabled(isLoadingMoreEnabled: Boolean) {
        friendsRecycler.setLoadingMoreEnable(isLoadingMoreEnabled)
    }

    // Only turning typing on is handled here; updateEmptyState turns the flag off again once
    // results arrive.
    override fun onTypingStateChanged(isTyping: Boolean) {
        if (isTyping) {
            setAdapterLoading(isTyping)
        }
    }

    // Despite its name, this toggles the adapter's multiSelect flag.
    private fun setAdapterLoading(enable: Boolean) {
        if (adapter != null) {
            adapter!!.multiSelect = enable
        }
    }

    override fun showLoading() {
        friendsRecycler.updateLoadMoreProgress(true)
    }

    override fun hideLoading() {
        friendsRecycler.updateLoadMoreProgress(false)
        friendsRecycler.setLoadingMore(false)
        friendsRecycler.isRefreshing = false
    }

    override fun onConnectionRestored() {
        showConnected(coordinatorParent)
    }

    override fun onConnectionLost() {
        showDisconnected(coordinatorParent)
    }

    // Replaces the whole contact list, whereas showFriends appends a page to it.
    override fun showUsers(users: List<User>, showLoadMore: Boolean) {
        if (adapter != null) {
            // Only available friends can be forwarded to
            val contacts = ArrayList<User>()
            for (user in users) {
                // A user who is a friend but unavailable is dropped, as is an available
                // non-friend.
                if (user.isFriend && user.isAvailable) {
                    contacts.add(user)
                }
            }
            adapter!!.setContacts(contacts)
        }
        updateEmptyState(showLoadMore)
    }

    override fun showError(message: String) {
        try {
            // Errors whose text contains "Unauthorized" are silently ignored and show no dialog.
            if (message.contains("Unauthorized")) {
                return
            }
            if (isActivityActive()) {
                val alertDialogFragment =
                        AlertDialogFragment.newTextInstance(message, 1, "", true)
                alertDialogFragment.isCancelable = false
                alertDialogFragment.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onNegativeClick(tag: String) {
                        finish()
                    }

                    override fun onPositiveClick(tag: String) {
                        finish()
                    }
                })
                alertDialogFragment.show(supportFragmentManager, "error")
                // After the dialog is shown, the error view also replaces the list, but only if
                // the adapter is empty.
                showEmptyError()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    override fun showFriends(users: List<User>, showLoadMore: Boolean) {
        if (adapter != null) {
            val contacts = ArrayList<User>()
            for (user in users) {
                if (user.isFriend && user.isAvailable) {
                    contacts.add(user)
                }
            }
            // Appends the filtered page rather than replacing the existing contacts.
            adapter!!.addContacts(contacts)
        }
        updateEmptyState(showLoadMore)
    }

    override fun setPullToRefreshEnabled2(isPullToRefreshEnabled: Boolean) {
        friendsRecycler.setPullToRefreshEnabled(isPullToRefreshEnabled)
    }

    // true swaps the list for the error view and stops every loading indicator; false shows the
    // list and hides the error view but leaves the spinner and empty view as they are.
    override fun setListVisible(isError: Boolean) {
        if (isError) {
            hide(forwardListContainer)
            show(emptyErrorViewContainer)
            hide(emptyLoadingProgressBar)
            hideLoading()
        } else {
            show(forwardListContainer)
            hide(emptyErrorViewContainer)
        }
    }

    private fun updateEmptyState(showLoadMore: Boolean) {
        // The empty branch picks search texts when a query is typed and contact texts otherwise,
        // both using the same animation file.
        if ((if(adapter != null) adapter!!.itemCount else 0) <= 0) {
            if (presenter.searchQuery.isNotEmpty()) {
                friendsRecycler?.configureCustomizeView("empty_search.json",
                        getString(R.string.empty_search_title),
                        getString(R.string.empty_search_description), "", R.drawable.shape_round_blue, R.color.text_empty_blue_selector, false, false, true)
            } else {
                friendsRecycler?.configureCustomizeView("empty_search.json",
                        getString(R.string.empty_contact_title),
                        getString(R.string.empty_contact_description), "", R.drawable.shape_round_blue, R.color.text_empty_blue_selector, false, false, true)
            }
            // The empty container is shown only once the presenter is refreshing and its list is
            // ready, so an empty adapter during the first load keeps the spinner.
            if (presenter.isRefreshing && presenter.isListReady) {
                friendsRecycler?.updateViewState(6,
                        true, if(adapter != null) adapter!!.itemCount else 0)
                if (!showLoadMore) {
                    // An error view that is already visible is not replaced by the empty view.
                    if (emptyErrorViewContainer.visibility != View.VISIBLE) {
                        hide(emptyLoadingProgressBar)
                        show(forwardListContainer)
                        show(emptyViewContainer)
                        hide(emptyErrorViewContainer)
                    }
                }
            }
            setAdapterLoading(false)
        } else {
            // Non-empty: hides the spinner, empty view and error view and shows the list.
            setAdapterLoading(false)
            friendsRecycler?.updateViewState(3,
                    true, if(adapter != null) adapter!!.itemCount else 0)
            hide(emptyLoadingProgressBar)
            show(forwardListContainer)
            hide(emptyViewContainer)
            hide(emptyErrorViewContainer)
        }
    }

    // Passes the count to the adapter as its section limit.
    override fun selectCount(count: Int) {
        if (adapter != null) {
            adapter!!.setSectionLimitValue(count)
        }
    }

    // selectConversation removes the item from the adapter, while selectConversationAt only
    // updates its state at the given position; the user variants below follow the same split.
    override fun selectConversation(item: Conversation) {
        if (adapter != null) {
            adapter!!.removeConversation(item)
        }
    }

    override fun selectConversationAt(item: Conversation, position: Int) {
        if (adapter != null) {
            adapter!!.setConversationState(item, position)
        }
    }

    override fun selectUser(item: User) {
        if (adapter != null) {
            adapter!!.removeContact(item)
        }
    }

    override fun selectUserAt(item: User, position: Int) {
        if (adapter != null) {
            adapter!!.setUserState(item, position)
        }
    }

    private fun show(view: View) = view.show()

    private fun hide(view: View) = view.hide()

    // After the base class handles the step count, the screen is reset to its loading state.
    override fun setSteps(steps: Int) {
        super.setSteps(steps)
        updateEmptyViews()
    }

}
