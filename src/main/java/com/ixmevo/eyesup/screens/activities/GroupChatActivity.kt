/*
 * Runs the screen for starting a group chat, where the user picks contacts from a searchable,
 * paged list and sees the picks as chips in a wrapping strip above it. onCreate builds a
 * GroupChatPresenter and calls initialize, and the presenter then drives the screen through the
 * ChatView2 callbacks, which fill the list, toggle selections, show dialogs and request
 * permissions. The list adapter is only created when the first page arrives, while the chip
 * adapter is built in initViews around the shared selectedUsers list. initViews reads the lateinit
 * presenter, so it depends on onCreate having assigned it first. Toolbar clicks go to the
 * presenter together with the trimmed text and selectedUsers, and the camera photo path is kept in
 * the saved state bundle.
 */
package com.ixmevo.eyesup.screens.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.SimpleItemAnimator
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayoutManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ListDividerDecoration
import com.ixmevo.eyesup.adapters.OnHeightMeasuredListener
import com.ixmevo.eyesup.adapters.TaggedContactsAdapter
import com.ixmevo.eyesup.adapters.UserTagAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.base.BaseFragment
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.dialogs.MobileAlertDialog
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.DashboardRedirectEvent
import com.ixmevo.eyesup.presenters.GroupChatPresenter
import com.ixmevo.eyesup.screens.views.ChatView2
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.hideKeyboard
import com.ixmevo.eyesup.utils.format.isMobileUploadAllowed
import com.ixmevo.eyesup.utils.format.openChatConversation
import com.ixmevo.eyesup.utils.format.openInviteFriends
import com.ixmevo.eyesup.utils.format.openMediaGallery
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import kotlinx.android.synthetic.main.activity_group_chat.*
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit

class GroupChatActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, OnHeightMeasuredListener, AlertDialogFragment.ButtonListener, ChatView2 {

    /**
     * Stays null until the first non-null list reaches showUsers, so every caller before then has
     * to handle null.
     */
    private var adapter: UserTagAdapter? = null
    private var taggedAdapter: TaggedContactsAdapter? = null
    lateinit var layoutManager: FlexboxLayoutManager
    private var selectedLayout: LinearLayout? = null
    private var lastClickTime: Long = 0
    private val selectedUsers = ArrayList<User>()
    /**
     * Pixel cap for the chip strip; it stays at 204 until onHeightMeasured reports a real chip
     * height.
     */
    private var selectedContainerMaxHeight = 204

    private lateinit var presenter: GroupChatPresenter

    private val searchDebouncer = DelayedTaskScheduler()

    /**
     * Called at the end of initViews, once the views and adapters exist.
     */
    private fun setupListeners() {
        swipeRefresh.setOnRefreshListener(this)
        // Pull-to-refresh starts off; afterTextChanged switches the list's own pull-to-refresh on
        // and off, not this SwipeRefreshLayout.
        swipeRefresh.isEnabled = false

        toolbarLeftButton.setOnClickListener(this)
        toolbarRightTextButton.setOnClickListener(this)
        groupImage.setOnClickListener(this)
        filterTextEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Pull-to-refresh on the list only works while the filter box is empty, so a
                // refresh cannot run against a filtered view.
                recycler.setPullToRefreshEnabled(s.length == 0)
                // The search is queued with a 300 ms delay under the Void::class.java key and
                // reads the text as it was at this keystroke.
                searchDebouncer.schedule(Void::class.java, Runnable { presenter?.search(s.toString(), true) }, 300, TimeUnit.MILLISECONDS)
                if (filterTextEditText.getText().length > 0) {
                    clearSearchGroup.setVisibleIf(true)
                } else {
                    clearSearchGroup.setVisibleIf(false)
                }
            }
        })
        filterTextEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Done hides the keyboard and consumes the action. Any other action returns false,
                // so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    view.hideKeyboard(this@GroupChatActivity)
                    return true
                }
                return false
            }
        })
        clearSearchGroup.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Emptying the text goes through afterTextChanged, which hides this clear button
                // and queues a search for the empty query.
                filterTextEditText.setText("")
            }
        })
    }

    /**
     * Returns the list adapter's selection, which is null until the adapter has been created.
     */
    override fun getMembers(): List<User>? {
        return adapter?.selectedUsers
    }

    override fun onRefresh() {
        // Pull-to-refresh reloads the list through the presenter.
        presenter.loadPage()
    }

    // Ignores clicks that come within a second of the last accepted one.
    fun isClickAllowed(): Boolean {
        // elapsedRealtime counts from boot, so changing the wall clock does not affect the gate,
        // and with lastClickTime at zero the first click passes.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return false
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }

    override fun showLoadingView() {
        recycler?.updateViewState(1, false, 0)
    }

    override fun hideLoadingView() {
        showConnected(constraintLayout)
    }

    override fun showEmptyView() {
        showDisconnected(constraintLayout)
    }

    /**
     * Throws if it is called before showUsers has created the adapter.
     */
    override fun getAdapter(): UserTagAdapter {
        return adapter!!
    }

    override fun onHeightMeasured(height: Int) {
        // Four chip rows are the limit. A 51 px chip gives 204, the same as the starting value.
        selectedContainerMaxHeight = height * 4
    }

    override fun showImage(photos: Uri) {
        groupImage.setImageURI(photos)
    }

    /**
     * Any failure while showing the menu is printed and dropped, and nothing is shown while the
     * activity is inactive.
     */
    override fun showPhotoOptions(listener: BottomMenuFragment.ItemClickListener) {
        try {
            if (isActivityActive()) {
                val optionsId = intArrayOf(R.string.post_upload_album, R.string.post_open_camera)
                val fragment = BottomMenuFragment.newInstance(optionsId, R.string.get_photo)
                fragment.setItemClickListener(listener)
                fragment.show(supportFragmentManager, "Show")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Opens the conversation only when it has an id, but the activity finishes either way.
     */
    override fun showConversation(conversation: Conversation?) {
        if (conversation != null && conversation._id != null) {
            openChatConversation(this, conversation._id!!)
        }
        finish()
    }

    /**
     * Toggling both adapters keeps the chips and the list selection in step, and a second call
     * with the same user deselects them. The keyboard is then hidden and the chip count goes to
     * the presenter.
     */
    override fun addUser(user: User) {
        taggedAdapter?.toggleSelection(user)
        adapter?.toggleSelection(user)
        showSwipe()
        presenter.setProgressVisible(if (taggedAdapter == null) 0 else taggedAdapter!!.getItemCount())
    }

    /**
     * On the first non-null list it builds the adapter from available users only and applies the
     * text already in the filter box, so a query typed before the data arrived still takes effect.
     * Later lists replace the adapter's contents. A null list changes no data but still updates
     * the view state and stops the refresh spinner.
     */
    override fun showUsers(list: List<User>?, hasMore: Boolean, isFirstPage: Boolean) {
        if (list != null) {
            if (adapter == null) {
                val availableUsers = ArrayList(list.filter { user -> user.isAvailable() })
                adapter = UserTagAdapter(this@GroupChatActivity, ArrayList(availableUsers), presenter.memberClickListener, 50, glideRequestManager)
                adapter?.appendSelected(ArrayList<User>())
                recycler.setAdapter(adapter)
                adapter?.getFilter()?.filter(filterTextEditText.getText().toString())
                adapter?.notifyDataSetChanged()
            } else {
                adapter?.requestReplace()
                val availableUsers = ArrayList(list.filter { user -> user.isAvailable() })
                adapter?.updateUsers(availableUsers)
            }
        }

        val itemCount = if (adapter == null) 0 else adapter!!.getItemCount()
        // An empty first page gets one view state; anything else, including an empty later page,
        // gets the other.
        if (isFirstPage && itemCount == 0) {
            recycler?.updateViewState(6, hasMore, itemCount)
        } else {
            recycler?.updateViewState(3, hasMore, itemCount)
        }
        swipeRefresh.setRefreshing(false)
    }

    override fun setRefreshing(enabled: Boolean) {
        toolbarRightTextButton.isEnabled = enabled
    }

    /**
     * Passes the count straight to setVisibility on selectedLayout.
     */
    override fun setCount(count: Int) {
        selectedLayout?.setVisibility(count)
    }

    /**
     * Positive button of the dialog built in showTitle, which registers this activity as its
     * listener, opens the app's system settings.
     */
    override fun onPositiveClick(value: String) {
        MediaUtils.openAppSettings(this)
    }

    override fun onNegativeClick(value: String) {

    }

    /**
     * Adds only available users, and only once the adapter exists. Once it does, list must not be
     * null, because the !! throws. Load-more progress is always cleared afterwards.
     */
    override fun appendUsers(list: List<User>?, hasMore: Boolean, isFirstPage: Boolean) {
        if (adapter != null) {
            val availableUsers = ArrayList<User>()
            for (user in list!!) {
                if (user.isAvailable()) {
                    availableUsers.add(user)
                }
            }
            adapter?.updateUsers(availableUsers)
        }
        setLoading(false)

        val itemCount = if (adapter == null) 0 else adapter!!.getItemCount()
        if (isFirstPage && itemCount == 0) {
            recycler?.updateViewState(6, hasMore, itemCount)
        } else {
            recycler?.updateViewState(3, hasMore, itemCount)
        }
    }

    override fun showError(message: String) {
        recycler?.updateViewState(2, false, adapter?.getItemCount() ?: 0)
    }

    /**
     * True shows the empty-state progress bar, and false turns on the load-more progress in the
     * list.
     */
    override fun setVisible(visible: Boolean) {
        if (visible) {
            emptyLoadingProgressBar.show()
        } else {
            recycler.updateLoadMoreProgress(true)
        }
    }

    /**
     * True hides the empty-state progress bar. False stops the load-more progress and the
     * loading-more flag.
     */
    override fun setLoading(loading: Boolean) {
        if (loading) {
            emptyLoadingProgressBar.hide()
        } else {
            recycler.updateLoadMoreProgress(false)
            recycler.setLoadingMore(false)
        }
    }

    /**
     * The work is posted to the UI thread, so callers may run on any thread, and the dialog
     * carries SelectContactsActivity's tag.
     */
    override fun showToast(message: String) {
        this.runOnUiThread(Runnable {
            try {
                if (isActivityActive()) {
                    val fragment = AlertDialogFragment.newTextInstance(message, 1, SelectContactsActivity.TAG, true)
                    fragment?.show(supportFragmentManager, SelectContactsActivity.TAG)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        })
    }

    override fun setActive(active: Boolean) {
        recycler.setLoadingMoreEnable(active)
    }

    /**
     * Shows an error dialog with go-to-settings and cancel labels. Its positive button reaches
     * onPositiveClick.
     */
    override fun showTitle(message: Int) {
        try {
            if (isActivityActive()) {
                val fragment = AlertDialogFragment.newInstanceWithLabels(message, 1, R.string.go_to_settings, R.string.cancel_, "", true)
                fragment.setListener(this)
                fragment.show(supportFragmentManager, "error")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * When mobile upload is allowed, the source goes straight to the presenter. Otherwise it goes
     * only after the positive button of the reconnect dialog. Exceptions are dropped without a
     * trace.
     */
    override fun showMessageCount(source: Int) {
        try {
            if (isMobileUploadAllowed(this)) {
                presenter?.onImageSourceSelected(source)
            } else {
                showReconnectDialog(object : MobileAlertDialog.ButtonListener {
                    override fun onNegativeButtonClicked() {}

                    override fun onPositiveButtonClicked(email: String) {
                        presenter?.onImageSourceSelected(source)
                    }
                })
            }
        } catch (ex: Exception) {
        }

    }

    /**
     * Shows a one-button alert built from the given string resource while the activity is active.
     */
    override fun setPosition(position: Int) {
        try {
            if (isActivityActive()) {
                val fragment = AlertDialogFragment.newInstance(position, 1, "", true)
                fragment.show(supportFragmentManager, "error")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }


    /**
     * Camera and gallery results are passed to the presenter after the base class has seen them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        presenter.handleActivityResult(requestCode, resultCode, result)
    }

    /**
     * Repeated taps within a second are ignored before any text is read or the presenter is
     * called.
     */
    override fun onClick(v: View) {
        if (!isClickAllowed()) {
            return
        } else {
            super.onClick(v)
            val editable: CharSequence = textEditText.text.toString()
            var isNull = false

            // Trims leading and trailing whitespace from the entered text
            var startIndex = 0
            // Both indexes are inclusive. An empty string gives -1, so the loop is skipped and
            // subSequence(0, 0) yields "".
            var endIndex = editable.length - 1

            while (startIndex <= endIndex) {
                // Any character up to and including the space character counts as blank, control
                // characters among them. Before the first non-blank character is found the front
                // end is checked, and after that the back end.
                val startIndexIsSpace = editable[if (!isNull) startIndex else endIndex] <= ' '

                if (!isNull) {
                    if (!startIndexIsSpace) {
                        isNull = true
                    } else {
                        startIndex++
                    }
                } else {
                    if (!startIndexIsSpace) {
                        break
                    } else {
                        endIndex--
                    }
                }
            }

            // With "  ab " the start moves to 2, the end drops from 4 to 3, and "ab" is sent. An
            // all-blank string pushes the start past the end, so "" is sent.
            presenter.handleToolbarClick(v, editable.subSequence(startIndex, endIndex + 1).toString(), selectedUsers)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_chat)
        // Pan mode shifts the window up to keep the focused field visible instead of resizing the
        // layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        presenter = GroupChatPresenter(this, this, lifecycle)
        presenter.initialize()
    }

    /**
     * Unregisters the event bus registration made in initViews and removes temporary media files
     * the presenter created.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.unregisterEventBus()
        presenter.deleteTempFiles()
    }

    override fun onGlobalLayout() {
        // flexLines is the number of chip rows. The strip is capped only when there are four or
        // more rows and it has already grown to the cap; otherwise it wraps its content.
        val childCount = layoutManager.flexLines.size
        val isNeedResizeLayout = childCount >= 4 && selectedContainer.height >= selectedContainerMaxHeight

        if (isNeedResizeLayout) {
            selectedContainer.layoutParams.height = selectedContainerMaxHeight
        } else {
            selectedContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.handlePermissionResult(this, requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        try {
            // An empty or missing saved path leaves the presenter's path as it is instead of
            // handing the presenter an empty path. Any failure, including in super, is swallowed.
            val filePath = savedInstanceState?.getString("EXTRA_POST_VIDEO_PATH")
            if (!TextUtils.isEmpty(filePath)) {
                presenter?.cameraPhotoPath = filePath ?: ""
            }
            super.onRestoreInstanceState(savedInstanceState)
        } catch (ex: Exception) {
        }

    }

    /**
     * Stores the presenter's camera path under the key onRestoreInstanceState reads, so a pending
     * capture path survives recreation; failures are swallowed.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        try {
            outState?.putString("EXTRA_POST_VIDEO_PATH", presenter?.cameraPhotoPath)
            super.onSaveInstanceState(outState)
        } catch (ex: Exception) {
        }

    }

    override fun initViews() {
        setSupportActionBar(toolbar)
        toolbar.background = null
        toolbar.setBackgroundColor(resources.getColor(R.color.white))
        setToolbarRightText(R.string.create)
        setToolbarLeftIcon(R.drawable.back_icon_selector)

        setTitleRes(R.string.new_group)
        showTitleView()
        setTitleColor(R.color.black)

        toolbar.setBackgroundResource(R.drawable.shape_line_bottom)

        if (recycler != null) {
            val emptyTitle = getString(R.string.empty_contact_title)
            val emptyDescription = getString(R.string.empty_contact_description)
            val emptyButtonTitle = getString(R.string.empty_feed_button_title)

            recycler?.configureEmptyView("empty_friends.json", emptyTitle, emptyDescription, emptyButtonTitle, R.drawable.shape_round_blue_normal, R.color.text_empty_blue_selector, true, false, true, false)
        }

        if (recycler != null) {
            val emptyTitle = getString(R.string.empty_friends_search_title)
            val emptyDescription = getString(R.string.empty_friends_search_description)
            recycler.configureCustomizeView("empty_friends.json", emptyTitle, emptyDescription, null, 0, 0, false, false, true)
        }

        recycler.setLoadingMoreEnable(true)
        recycler.setLinearLayoutManager(EyesUpLinearLayoutManager(this))
        recycler.addItemDecoration(ListDividerDecoration(this))
        // The presenter handles pull, refresh, scroll and empty-view events for the list.
        recycler.setPullEventListener(presenter)
        recycler.setRefreshEventListener(presenter)
        if (recycler != null) {
            recycler.setOnVerticalScrollListener(presenter)
        }
        if (recycler != null) {
            recycler.setOnEmptyListener(presenter)
        }
        (recycler.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = 0
        layoutManager.flexWrap = 1

        taggedRecycler.layoutManager = layoutManager
        // adapter may still be null here; showUsers sets the real one when the first page arrives.
        recycler.setAdapter(adapter)

        taggedAdapter = TaggedContactsAdapter(presenter.memberClickListener, 50)
        taggedAdapter?.setHeightListener(this)
        // The chip adapter gets the same selectedUsers list that onClick later passes to the
        // presenter.
        taggedAdapter?.setUsers(selectedUsers)
        taggedRecycler.setAdapter(taggedAdapter)

        // Every layout pass of the chip strip runs onGlobalLayout, which applies the height cap.
        selectedContainer.viewTreeObserver.addOnGlobalLayoutListener(this)

        setupListeners()

        presenter.registerEventBus()
        // The presenter learns the starting chip count before any user is toggled.
        presenter.setProgressVisible(if (taggedAdapter == null) 0 else taggedAdapter!!.getItemCount())
    }


    /**
     * Item 0 opens the invite-friends screen. Item 1 posts a DashboardRedirectEvent with false and
     * closes this screen.
     */
    override fun showSearch() {
        try {
            if (isActivityActive()) {
                val friendsAdd = intArrayOf(R.string.mobile_contact, R.string.dashboard_suggested)
                val fragment = BottomMenuFragment
                        .newInstanceWithTitle(friendsAdd, getString(R.string.friends_add), intArrayOf(0, 0))

                fragment.setItemClickListener(object : BottomMenuFragment.ItemClickListener {
                    override fun onItemClick(selectedItem: Int) {
                        when (selectedItem) {
                            0 -> openInviteFriends(this@GroupChatActivity)
                            1 -> {
                                EventBus.getDefault().post(DashboardRedirectEvent(false))
                                finish()
                            }
                        }
                    }
                })

                fragment.show(supportFragmentManager, "user")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Despite the name, it opens the media gallery.
     */
    override fun clearSearch() {
        openMediaGallery(this)
    }

    /**
     * Requests storage write permission with code 301, and the answer comes back through
     * onRequestPermissionsResult to the presenter.
     */
    override fun showRetry() {
        MediaUtils.requestStorageWritePermissions(this, 301)
    }

    /**
     * Requests storage permission with code 302, handled by the same path as 301.
     */
    override fun hideRetry() {
        MediaUtils.requestStoragePermissions(this, 302)
    }

    override fun getPresenter(): BaseFragment? {
        return null
    }

    /**
     * Moves focus to the text field.
     */
    override fun hideSwipe() {
        textEditText.requestFocus()
    }

    /**
     * Hides the keyboard. Turning focusability off clears the field's focus, and setting
     * focusable-in-touch-mode makes it focusable again, so the next tap can focus it.
     */
    override fun showSwipe() {
        MediaUtils.hideKeyboard(this, this.currentFocus)
        textEditText.isFocusable = false
        textEditText.isFocusableInTouchMode = true
    }
}
