/*
 * Runs a screen for picking contacts from a searchable, paged list, with the picked contacts shown
 * as wrapping tags above it, and returns the picks to the caller as JSON. onCreate builds a
 * ConversationMembersPresenter from intent extras, and the presenter then drives the screen
 * through the UserListView callbacks: mode setup, showContacts, the loading state, dialogs and
 * returnSelectedFriends. User input goes the other way: search edits, list scroll, pull and
 * refresh events, and the right toolbar button all go to the presenter. Selection state lives in
 * two adapters, UserTagAdapter for the list and TaggedContactsAdapter for the tag strip, and
 * removeContact toggles both so they stay in step. initViews dereferences the presenter with !!,
 * so the presenter must exist by the time it runs.
 */
package com.ixmevo.eyesup.screens.activities

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.OnHeightMeasuredListener
import com.ixmevo.eyesup.adapters.TaggedContactsAdapter
import com.ixmevo.eyesup.adapters.UserTagAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.presenters.ConversationMembersPresenter
import com.ixmevo.eyesup.screens.views.UserListView
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.hideKeyboard
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import kotlinx.android.synthetic.main.activity_select_contacts.*

class SelectContactsActivity : BaseActivity(),
    ViewTreeObserver.OnGlobalLayoutListener,
    OnHeightMeasuredListener,
    UserListView {

    companion object {
        val TAG = SelectContactsActivity::class.java.simpleName
    }

    // Lays out the tag strip in wrapping rows. It is assigned in initViews before the global
    // layout listener is registered, so onGlobalLayout never reads it uninitialised.
    lateinit var layoutManager: FlexboxLayoutManager

    private var presenter: ConversationMembersPresenter? = null
    private var adapter: UserTagAdapter? = null
    private var taggedAdapter: TaggedContactsAdapter? = null

    // Comes from "extra_limit" (0 when absent) and is passed to both adapters and to the presenter
    // as maxMembers.
    private var limit: Int = 0
    private var selectedUsers: ArrayList<User> = ArrayList()
    // Parsed from "extras_omit_friends". It is handed to the presenter as its selectedUsers and
    // also picks the empty-list message.
    private var omitUsers: ArrayList<User> = ArrayList()

    private val gson = Gson()
    // The TypeToken keeps the generic ArrayList<User> type, so Gson builds User objects rather
    // than maps.
    private val userListType = object : TypeToken<ArrayList<User>>() {}.type

    // Starts at 204 px and is replaced by four tag-row heights once a row has been measured.
    private var maxSelectedHeight = 17 * 12

    private var actionToDo: Int? = null

    private var progressDialog: AlertDialogFragment? = null

    private val searchTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

        }

        // Pull-to-refresh is only allowed while the query is empty. Every edit restarts the
        // presenter search, and the clear button shows only when there is text.
        override fun afterTextChanged(editable: Editable?) {
            recycler.setPullToRefreshEnabled(editable.toString().isEmpty())
            presenter?.search(editable.toString(), true)
            clearSearchContact.setVisibleIf(searchContact.text.isNotEmpty())
        }
    }

    // Done hides the keyboard and consumes the event. Other actions return false, so default
    // handling goes on.
    private val editorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        when (actionId) {
            EditorInfo.IME_ACTION_DONE -> {
                searchContact.hideKeyboard(this@SelectContactsActivity)
                true
            }
            else -> false
        }
    }

    // Chooses the empty-list text. With friendsCount 5 and six omitted users, 5 > 5 is false, so
    // the "no more contacts" text shows. With three omitted users, 5 > 2 is true, so the generic
    // empty text shows. The second call sets the view used when a search finds nothing.
    private fun updateEmptyViews() {
        val user = ServerRepository.getCurrentUser()
        val friendsCount = user?.friendsCount ?: 0

        recycler?.configureEmptyView(
            "empty_friends.json",
            if (friendsCount == 0 || friendsCount > omitUsers.size - 1) getString(R.string.empty_contact_title) else getString(
                R.string.no_more_contact_tag_title
            ),
            if (friendsCount == 0 || friendsCount > omitUsers.size - 1) getString(R.string.empty_contact_description) else getString(
                R.string.no_more_contact_tag_description
            ), null, 0, 0, false, false, false, false
        )

        recycler?.configureCustomizeView(
            "empty_friends.json",
            getString(R.string.empty_friends_search_title), getString(R.string.empty_friends_search_description),
            null, 0, 0, false, false, false
        )
    }

    override fun showLoading() {
        recycler.updateLoadMoreProgress(true)
    }

    // Besides hiding the spinner, this clears the loading-more flag so the next scroll can ask for
    // another page.
    override fun hideLoading() {
        recycler.updateLoadMoreProgress(false)
        recycler.setLoadingMore(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_contacts)

        // Any failure while reading extras or building the presenter is logged to Crashlytics and
        // closes the screen.
        try {
            actionToDo = intent?.extras?.getInt("extra_action_to_do", 0)
            val conversationId = intent?.extras?.getString("extra_conversation_id", "")
            val isError = intent?.extras?.getBoolean("extra_error_getting_tagged_users", false) ?: false
            val isGroupChat = intent?.extras?.getBoolean("extra_group_chat_boolean", false) ?: false
            val toExcludeIds = intent?.extras?.getString("extra_excluded_friends")

            presenter = ConversationMembersPresenter(this, this, lifecycle, actionToDo, isError, toExcludeIds, isGroupChat)
            presenter?.conversationId = conversationId
            presenter?.registerBus()
            presenter?.updateToolbar()
        } catch (e: Exception) {
            Crashlytics.logException(e)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerBus in onCreate, so the presenter stops getting bus events once the
        // activity is gone.
        presenter?.unregisterBus()
    }

    override fun onHeightMeasured(height: Int) {
        // A 40 px tag row gives a cap of 160 px, which is four rows.
        maxSelectedHeight = height * 4
    }

    // Clamps the tag strip only when there are at least four rows and it has grown to the cap. For
    // example, with a cap of 160 and five rows at 200 px, it is fixed at 160. The return stops the
    // fall-through that would reset the height to wrap_content.
    override fun onGlobalLayout() {
        if (layoutManager.flexLines.size >= 4) {
            if (selectedContainer.height >= maxSelectedHeight) {
                selectedContainer.layoutParams.height = maxSelectedHeight
                return
            }
        }

        selectedContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun onResume() {
        super.onResume()
        presenter?.checkRemoved()
    }

    // Toggles the contact in both adapters, so the list row and the tag strip stay in step.
    override fun removeContact(contact: User) {
        taggedAdapter?.toggleSelection(contact)
        adapter?.toggleSelection(contact)
    }

    override fun setLoadingMoreEnabled(enabled: Boolean) {
        recycler.setLoadingMoreEnable(enabled)
    }

    override fun setSteps(steps: Int) {
        recycler?.let {
            // Always reports state 1 together with the current row count.
            val size = adapter?.users?.size ?: 0
            it.updateViewState(1, false, size)
        }
    }

    override fun onConnectionRestored() {
        showConnected(coordinatorParent)
    }

    override fun onConnectionLost() {
        showDisconnected(coordinatorParent)
    }

    override fun getAdapter(): UserTagAdapter {
        // Throws if called before the first showContacts has created the adapter.
        return adapter!!
    }

    override fun showContacts(results: List<User>, isFinal: Boolean) {
        mainContainer.show()
        emptyTaggedUserErrorView.hide()
        // On the first result the adapter is built from a copy of results, then given the
        // preselected users. Later calls pass only the new results.
        if (adapter == null) {
            adapter = UserTagAdapter(this, ArrayList(results), presenter?.tagClickListener, limit, glideRequestManager)
            recycler.setAdapter(adapter)
            adapter?.updateUsers(selectedUsers)
        } else {
            adapter?.updateUsers(results)
        }

        hideLoading()
        swipeRefresh.isRefreshing = false
        recycler.show()
        recycler?.let {
            val size = adapter?.users?.size ?: 0
            // State 6 marks a final, empty result. Anything else, including a final page with
            // rows, reports state 3.
            val state = if (isFinal && size == 0) 6 else 3
            it.updateViewState(state, false, size)
        }
    }

    override fun addSelectedContact(user: User) {
        adapter?.replaceUser(user)
    }

    override fun showProgressDialog(message: String?) {
        // Posts to the UI thread, so the presenter may call this from any thread. One dialog is
        // created, reused, and shown only when it is not already visible. Errors are printed and
        // swallowed.
        runOnUiThread {
            try {
                if (isActivityActive()) {
                    if (progressDialog == null) {
                        progressDialog = AlertDialogFragment.newTextInstance(message, 1, TAG, true)
                        progressDialog?.isCancelable = false
                        progressDialog?.setListener(presenter?.textListener)
                    }

                    if (progressDialog != null && progressDialog?.isVisible == false) {
                        progressDialog?.show(supportFragmentManager, TAG)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun showMessageDialog(message: String?) {
        runOnUiThread {
            try {
                if (isActivityActive()) {
                    // Unlike the progress dialog, a new dialog is built for every message.
                    AlertDialogFragment.newTextInstance(message, 1, TAG, true)
                        ?.show(supportFragmentManager, TAG)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun initViews() {
        showTitleView()

        setToolbarLeftIcon(R.drawable.back_icon_selector)
        recyclerContainer.setBackground(null)
        recyclerContainer.setPadding(0, 0, 0, 0)

        toolbarLeftButton.setOnClickListener {
            searchContact.hideKeyboard(this@SelectContactsActivity)
            onBackPressed()
        }

        searchContact.addTextChangedListener(searchTextWatcher)
        searchContact.setOnEditorActionListener(editorActionListener)

        toolbar.background = ContextCompat.getDrawable(this, R.drawable.shape_line_bottom)
        val lm = EyesUpLinearLayoutManager(this)
        val divider = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        val dividerDrawable = ContextCompat.getDrawable(this, R.drawable.shape_list_item_decor)
        if (dividerDrawable != null) {
            divider.setDrawable(dividerDrawable)
        }
        recycler.addItemDecoration(divider)
        recycler.setHasFixedSize(true)
        recycler.setLinearLayoutManager(lm)
        // The cast assumes the recycler's default animator. Turning change animations off stops
        // rows from flashing when their selection toggles.
        val animator = recycler.itemAnimator as DefaultItemAnimator
        animator.supportsChangeAnimations = false
        recycler.setLoadingMoreEnable(true)
        recycler?.setOnVerticalScrollListener(presenter)
        recycler.setPullEventListener(presenter)
        recycler.setRefreshEventListener(presenter)

        layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.flexWrap = FlexWrap.WRAP

        taggedRecycler.layoutManager = layoutManager

        val selectedUserString = intent?.extras?.getString("extras_return_selected_friends")
        val selectedOmitString = intent?.extras?.getString("extras_omit_friends")
        // Requires the intent to carry extras; the !! fails otherwise.
        limit = intent?.extras?.getInt("extra_limit", 0)!!
        presenter?.maxMembers = limit

        try {
            // The same JSON is parsed twice, so the presenter's currentMembers is a separate list
            // from selectedUsers. If parsing fails, the error is logged and both lists stay empty.
            if (!TextUtils.isEmpty(selectedUserString) && userListType != null) {
                selectedUsers = gson.fromJson(selectedUserString, userListType)
                presenter?.currentMembers = gson.fromJson(selectedUserString, userListType)
            }

            if (!TextUtils.isEmpty(selectedOmitString) && userListType != null) {
                omitUsers = gson.fromJson(selectedOmitString, userListType)
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

        // The presenter receives the omitted users as its selectedUsers.
        presenter?.selectedUsers = omitUsers

        taggedAdapter = TaggedContactsAdapter(presenter!!.tagClickListener, limit)
        taggedAdapter?.setHeightListener(this)
        taggedAdapter?.setUsers(selectedUsers)
        taggedRecycler.adapter = taggedAdapter
        // Registered after the tag adapter is attached, so every layout pass of the strip rechecks
        // its height cap.
        selectedContainer.viewTreeObserver.addOnGlobalLayoutListener(this)
        // The spinner shows while the first page loads, but the swipe gesture is disabled.
        // showContacts turns the spinner off.
        swipeRefresh.isRefreshing = true
        swipeRefresh?.isEnabled = false
        swipeRefresh.setOnRefreshListener {
            presenter?.loadUsers()
        }
        toolbarRightTextButton.setTextColor(
            ContextCompat.getColorStateList(
                this,
                R.color.text_button_selector
            )
        )
        toolbarRightTextButton.setOnClickListener(presenter)

        clearSearchContact.setOnClickListener {
            searchContact.setText("")
        }

        updateEmptyViews()
    }

    // In select mode, Send starts disabled until the presenter calls setRightButtonEnabled, and
    // the "To:" label and tag strip are hidden.
    override fun setupSelectMode() {
        setTitleRes(R.string.friends_cap)
        setToolbarRightText(R.string.send)
        toolbarRightTextButton.isEnabled = false
        searchLabel.setText(R.string.search_colon)
        peopleTxt.setText(R.string.to_colon)
        peopleTxt.hide()
        selectedContainer.hide()
    }

    override fun setupDoneMode() {
        setTitleRes(R.string.friends_cap)
        setToolbarRightText(R.string.done)
        peopleTxt.setText(R.string.people_colon)
    }

    override fun setupGroupChatMode() {
        setTitleRes(R.string.group_chat)
        setToolbarRightText(R.string.done)
        peopleTxt.setText(R.string.add_more_members)
    }

    override fun setRightButtonEnabled(enabled: Boolean) {
        toolbarRightTextButton.isEnabled = enabled
    }

    override fun returnSelectedFriends() {
        // Writes the list adapter's selection under the same key that initViews reads, so the
        // caller gets it back in the same JSON format.
        val retIntent = Intent()

        retIntent.putExtra(
            "extras_return_selected_friends",
            gson.toJson(adapter?.selectedUsers)
        )

        setResult(RESULT_OK, retIntent)
        finish()
    }

    override fun getSelectedUsers(): List<User>? {
        return adapter?.selectedUsers
    }

    override fun requestReplace() {
        adapter?.requestReplace()
    }

    override fun showTaggedUserError() {
        // Replaces the whole content area with the error view. showContacts reverses this.
        mainContainer.hide()
        emptyTaggedUserErrorView.show()
    }

}
