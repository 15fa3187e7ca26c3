/*
 * Pages a user list, or keyword search results, from SocialFacade into ChatView2, and tracks a
 * group image picked from the gallery or the camera. When the toolbar's right button is pressed,
 * it sends a ConversationAddRequest built from the chosen users. Paging state is shared by
 * loadPage, search, the list listeners and the socket event handlers: page, isLoadingMore,
 * requestId and pageRequestId. initialize must run before any fetch, because it creates the
 * repository that loadPage and search check for null. Repository callbacks touch the view only
 * while the lifecycle is at least CREATED.
 */
package com.ixmevo.eyesup.presenters

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import com.crashlytics.android.Crashlytics
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.models.data.Conversation
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.request.ConversationAddRequest
import com.ixmevo.eyesup.repository.SocialFacade
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.activities.PostActivity
import com.ixmevo.eyesup.screens.views.ChatView2
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.FileCacheUtils
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.PermissionHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.UUID

/**
 * Also acts as the list's empty, pull, refresh and vertical-scroll listener. The init block
 * asserts that a current user exists, so construction throws when UserFacade returns none.
 */
class GroupChatPresenter(private val context: Context, private val view: ChatView2, private val lifecycle: Lifecycle) : EyesUpRecyclerView.OnEmptyListener, EyesUpRecyclerView.PullEventListener, EyesUpRecyclerView.RefreshEventListener, EyesUpRecyclerView.OnVerticalScrollListener {

    /**
     * Null until initialize runs; while it is null, loadPage and search skip fetching.
     */
    private var chatRepository: SocialFacade? = null

    /**
     * Holds the last batch of users accepted by a fetch callback.
     */
    private var members: List<User>? = null

    /**
     * This is an offset, not a page number. It is set to the size of a fresh batch or grows by
     * each appended batch: with pageSize 20, two full loads give 20 and then 40.
     */
    private var page = 0
    /**
     * Set by onPullLoad and cleared through setLoadingMore2 in a replaced-items callback. It
     * decides whether a batch is appended and whether page grows or restarts.
     */
    var isLoadingMore = false
        private set
     /**
      * Raised by every search and every reconnect, and passed with each search query. Replies
      * tagged with a lower id are dropped, so an older query cannot overwrite a newer one.
      */
     var requestId = 0

        private set
    /**
     * Snapshot of requestId taken when loadPage starts. loadPage's callbacks apply data only if no
     * search or reconnect has raised requestId since.
     */
    var pageRequestId = 0
        private set
    /**
     * Compressed image path sent as the group preview image. It stays empty until an image is
     * picked, and deleteTempFiles removes that file.
     */
    private var groupImagePath = ""
    /**
     * Filled when the camera is launched. It is checked for emptiness when the result for request
     * code 414 arrives.
     */
    var cameraPhotoPath = ""
    private val userId: String?

    private var pageSize = 20

    /**
     * Local id sent with a create request. A fresh UUID is made in initialize and after each
     * successful creation, so a retry after an error reuses the same id.
     */
    private var conversationCreateId = ""

    /**
     * Last keyword given to search; empty means the plain list. Pull-to-load and reconnect both
     * pick between loadPage and search by checking it.
     */
    private var searchKeyword = ""

    /**
     * Given to the photo options menu when the group image is tapped; positions other than 0 and 1
     * are ignored.
     */
    private val dialogListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(i: Int) {
            when (i) {
                0 -> view.showMessageCount(0)
                1 -> view.showMessageCount(1)
            }
        }
    }


     /**
      * Each member row carries its User in the view tag. A user already in the selection always
      * goes to addUser, so tapping them again never hits the limit. A new user is added only while
      * fewer than 49 are selected; otherwise a toast formatted with 50 is shown.
      */
     val memberClickListener = View.OnClickListener { v ->
        val user = v.tag as User
        val selectedMembers = view.getMembers() as ArrayList<User>
        //Do not show toast if user selects a person that is already selected
        if (selectedMembers.contains(user) || selectedMembers.size < 49) {
            view.addUser(user)
        } else {
            val ms = context.getString(R.string.group_members_limit_message)
            view.showToast(String.format(ms, 50))
        }
    }


    /**
     * Checks input before any network call. A name that is blank after trimming characters up to
     * space, or a null or empty selection, shows a message and hides the swipe indicator.
     * Otherwise it builds and sends the request.
     */
    private fun createGroup(groupName: String, conversationEdges: ArrayList<User>?) {
        view.showSwipe()
        view.setVisible(true)
        if (groupName.trim { it <= ' ' }.isEmpty()) {
            view.setLevel(R.string.please_enter_group_name)
            view.hideSwipe()
        } else if (conversationEdges == null || conversationEdges.size < 1) {
            view.setLevel(R.string.please_select_user)
            view.hideSwipe()
        } else {
            val participants = ArrayList<String>()
            for (user in conversationEdges) {
                // A user without an id is sent as an empty string, so the participant count always
                // matches the selection.
                participants.add(user.get_id() ?: "")
            }

            val createConversationRequest = ConversationAddRequest()
            createConversationRequest.type = 1
            createConversationRequest.participants = participants
            createConversationRequest.groupName = groupName
            createConversationRequest.groupPreviewImage = groupImagePath
            createConversationRequest.localId = conversationCreateId
            // A result or error that arrives after the lifecycle has fallen below CREATED is
            // ignored.
            chatRepository!!.addConversation(context, createConversationRequest, object : Callbacks.ResultCallback<Conversation> {
                override fun onResult(data: Conversation) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                        view.showConversation(data)
                        // A new id is made so the next group is not created with the id of the one
                        // just made.
                        conversationCreateId = UUID.randomUUID().toString()
                        view.setLoading(true)
                    }
                }

                override fun onError2(error: String) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                        view.setRefreshing(true)
                        val messageFormat = context.getString(R.string.error_create_group_chat)
                        view.showToast(String.format(messageFormat, groupName))
                        view.setLoading(true)
                    }
                }
            })
        }
    }


    /**
     * Replaces groupImagePath with the path returned by compression and previews it through a Uri
     * parsed from that path. handleActivityResult catches and logs any exception thrown here.
     */
    private fun dispatchCompressedFile(filePath: String) {
        val compressedFile = MediaUtils.compressImage(context, filePath, 1080.0f)
        groupImagePath = compressedFile
        val selectedUri = Uri.parse(groupImagePath)
        view.showImage(selectedUri)
        view.setCount(8)
    }

    /**
     * Returns null for a null name, so callers compare it with true. A whitespace-only name counts
     * as text here and is rejected later by createGroup's trimmed check.
     */
    private fun hasText(groupName: String?): Boolean? {
        return groupName?.isNotEmpty()
    }

    /**
     * Without storage permission, only showRetry is called. handlePermissionResult also reaches
     * showGallery for code 301 once all permissions are granted.
     */
    private fun requestStorageAccess() {
        if (!MediaUtils.hasStoragePermissions(context as BaseActivity)) {
            view.showRetry()
        } else {
            showGallery()
        }
    }

    /**
     * Without camera and storage permission, only hideRetry is called. handlePermissionResult also
     * reaches openCamera for code 302 once all permissions are granted.
     */
    private fun requestCameraAccess() {
        if (!MediaUtils.hasCameraStoragePermissions(context as BaseActivity)) {
            view.hideRetry()
        } else {
            openCamera()
        }
    }

     private fun showGallery() {
         view.clearSearch()
    }

    /**
     * The camera is not launched during an ongoing VoIP call; the call-ongoing message is shown
     * instead.
     */
    private fun openCamera() {
        if (!VoipService.CallStateHolder.isCallOngoing()) {
            // 414 is the request code handled in handleActivityResult for camera captures
            cameraPhotoPath = MediaUtils.captureImage(context as BaseActivity, null, 414)
        } else {
            view.setLevel(R.string.callOngoingError)
        }
    }

    /**
     * isLoadingMore is set before fetching, so the next batch is appended and page grows by its
     * size. The current keyword decides whether that batch comes from the plain list or the
     * search.
     */
    override fun onPullLoad() {
        view.setVisible(false)
        isLoadingMore = true
        if (searchKeyword.isEmpty()) {
            loadPage()
        } else {
            search(searchKeyword)
        }
    }

    /**
     * Reaching the top, scrolling up or down, and reaching the bottom all turn the list's active
     * state off.
     */
    override fun onReachTop() {
        view.setActive(false)
    }


    /**
     * Position 0 leads to the gallery and 1 to the camera; other positions do nothing.
     */
    fun onImageSourceSelected(position: Int) {
        when (position) {
            0 -> requestStorageAccess()
            1 -> requestCameraAccess()
        }
    }

    /**
     * First works out the file path from a picker or camera result, then compresses it. A failed,
     * cancelled or unknown result returns before compression. Both stages catch exceptions and log
     * them to Crashlytics, so none reaches the caller.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        var filePath = ""
        try {
            when (requestCode) {
                // result of picking an image from PostActivity
                413 -> {
                    if (resultCode == Activity.RESULT_OK && intent != null) {
                        view.setCount(0)
                        val bundle = intent.extras

                        // A missing or wrongly typed extra becomes an empty list. Reading its
                        // first element then throws, and the catch below logs it and returns.
                        val selectedVideoPaths = bundle?.getSerializable(PostActivity.returnSelectedFilesKey) as? ArrayList<Media>
                                ?: ArrayList()
                        filePath = selectedVideoPaths[0].path
                    } else {
                        return
                    }
                }
                // result of a camera capture
                414 -> {
                    if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(cameraPhotoPath)) {
                        view.setCount(0)
                        filePath = cameraPhotoPath
                    } else {
                        return
                    }
                }
                else -> return
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            return
        }

        try {
            dispatchCompressedFile(filePath)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }


    /**
     * Builds the callback for the request code and lets PermissionHelper choose which branch to
     * call from the grant results. Request codes other than 301 and 302 return without
     * dispatching.
     */
    fun handlePermissionResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callback: PermissionHelper.PermissionCallback = when (requestCode) {
            // storage permissions
            301 -> object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() = showGallery()

                override fun onShowRationale() = view.setLevel(PermissionHelper.INSTANCE.getStorageDeniedMessage())

                override fun onPermanentlyDenied() = view.showTitle(PermissionHelper.INSTANCE.getAlbumAccessMessage())
            }
            // camera permissions
            302 -> object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() = openCamera()

                override fun onShowRationale() = view.setLevel(PermissionHelper.INSTANCE.getCameraDeniedMessage())

                override fun onPermanentlyDenied() = view.showTitle(PermissionHelper.INSTANCE.getCameraSettingsMessage())
            }
            else -> return
        }
        PermissionHelper.INSTANCE.dispatchPermissionResult(activity, permissions, grantResults, callback)
    }


    /**
     * Only the group image, left and right toolbar buttons are handled; other view ids do nothing.
     */
    fun handleToolbarClick(v: View, groupName: String, selectedItems: ArrayList<User>) {
        when (v.id) {
            R.id.groupImage -> view.showPhotoOptions(dialogListener)
            R.id.toolbarLeftButton -> view.onBackPressed()
            R.id.toolbarRightTextButton -> {
                val hasText = hasText(groupName)
                if (hasText == true) {
                    // The button is disabled before createGroup runs. It is re-enabled at once
                    // only if createGroup rejected a blank trimmed name or an empty selection, so
                    // after a request is sent it stays disabled.
                    v.isEnabled = false
                    createGroup(groupName, selectedItems)
                    if (groupName.trim { it <= ' ' }.isEmpty() || selectedItems.isEmpty()) {
                        v.isEnabled = true
                    }
                } else {
                    view.setPosition(R.string.no_group_name_error)
                }
            }
        }
    }


    /**
     * Every call raises requestId and sends it with the query, so only the newest query's reply
     * passes the check in onItemsPaged. A new search resets page to 0 and sets the list active. An
     * empty keyword falls back to loadPage. newSearch must not be null.
     */
    fun search(word: String, newSearch: Boolean? = false) {
        requestId++
        if (newSearch!!) {
            page = 0
            view.setActive(true)
        }
        searchKeyword = word

        if (word.isEmpty()) {
            loadPage()
        } else {
            if (chatRepository != null) {
                chatRepository!!.fetchUsersPage(7, word, userId!!, page, object : Callbacks.PagedListChangeListener<User> {
                    override fun onError2(error: String?) {
                        // Errors with null or empty text are not shown.
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && !error.isNullOrEmpty()) {
                            view.showError(error!!)
                        }
                    }

                    // Example: two quick searches send ids 3 and 4. When the reply for 3 arrives,
                    // requestId is already 4, so that reply is dropped.
                    override fun onItemsPaged(data: List<User>, requestID: Int?) {
                        val pageRequestId = requestID
                                ?: 0
                        if (pageRequestId >= requestId) {
                            onItemsReplaced(data)
                        }
                    }

                    // Shows the batch as a fresh list and sets page to its size.
                    override fun onItemsAdded(data: List<User>) {
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                            members = data
                            view.showUsers(data, false, true)
                            page = data.size
                        }
                    }

                    // On the first page, or when no pull-load is pending, the batch replaces the
                    // list; during a pull-load it is appended. Example with pageSize 20: batches
                    // of 20 and 20 give page 40, and a later batch of 12 turns the list's active
                    // state off.
                    override fun onItemsReplaced(data: List<User>) {
                        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                            members = data
                            if (page == 0 || !this@GroupChatPresenter.isLoadingMore) {
                                view.showUsers(data, true, true)
                            } else {
                                view.appendUsers(data, true, true)
                            }
                            if (this@GroupChatPresenter.isLoadingMore) {
                                page += data.size
                            } else {
                                page = data.size
                            }
                            setLoadingMore2(false)
                            if (data.size < pageSize) {
                                view.setActive(false)
                            }
                        }
                    }
                }, requestId)
            }

        }
    }

    /**
     * Clears or sets the pull-load flag; the replaced-items callbacks of both fetches call it with
     * false.
     */
    fun setLoadingMore2(loadingMore: Boolean) {
        isLoadingMore = loadingMore
    }

    /**
     * Shows the refresh indicator only for a positive count; zero or a negative count hides it.
     */
    fun setProgressVisible(postponeDeleteCall: Int) {
        view.setRefreshing(postponeDeleteCall > 0)
    }

    override fun onEmptyAction() {
         view.showSearch()
    }

    override fun onScrolledUp(of: Int) {
        view.setActive(false)
    }

    override fun onScrolledDown(of: Int) {
        view.setActive(false)
    }

    init {
        userId = UserFacade.getCurrentUser()!!.get_id()
    }

    /**
     * Order matters here. The repository is created before loadPage so the first fetch is not
     * skipped, and a local id is ready for the first group creation.
     */
    fun initialize() {
        ServerRepository.refreshing = false
        view.initViews()
        chatRepository = SocialFacade()
        view.showLoadingView()
        loadPage()
        conversationCreateId = UUID.randomUUID().toString()
    }

     /**
      * Records requestId before fetching pageSize users from the current offset. Each callback
      * drops its data if requestId has been raised since.
      */
     fun loadPage() {
        pageRequestId = requestId

        ServerRepository.refreshing = false
        if (chatRepository != null) {
            chatRepository!!.fetchUsersWithFlag(userId ?: "", page, pageSize, object : Callbacks.ListChangeListener<User> {
                override fun onError2(error: String?) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                        view.showError(error ?: "")
                    }
                }

                override fun onItemsAdded(data: List<User>) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && pageRequestId >= requestId) {
                        members = data
                        view.showUsers(data, false, false)
                        page = data.size
                    }
                }

                override fun onItemsReplaced(data: List<User>) {
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED) && pageRequestId >= requestId) {
                        members = data
                        if (page == 0 || !this@GroupChatPresenter.isLoadingMore) {
                            view.showUsers(data, true, false)
                        } else {
                            view.appendUsers(data, true, false)
                        }
                        if (this@GroupChatPresenter.isLoadingMore) {
                            page += data.size
                        } else {
                            page = data.size
                            // After a fresh load the list is set active, then turned off again
                            // below if the batch is shorter than pageSize.
                            view.setActive(true)
                        }
                        setLoadingMore2(false)
                        if (data.size < pageSize) {
                            view.setActive(false)
                        }
                    }
                }
            }, false)
        }

    }

    /**
     * Removes the picked image from both the compress and images cache folders. Nothing happens
     * when no image was picked.
     */
    fun deleteTempFiles() {
        if (!TextUtils.isEmpty(groupImagePath)) {
            FileCacheUtils.INSTANCE.deleteFileInFolder(context, groupImagePath, "compress")
            FileCacheUtils.INSTANCE.deleteFileInFolder(context, groupImagePath, "images")

        }
    }

    fun registerEventBus() {
        EventBus.getDefault().register(this)
    }

    fun unregisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        view.hideLoadingView()
        // After a reconnect the paging state returns to zero and the request counter is raised,
        // and the current keyword or plain list is fetched again from the first page.
        page = 0
        requestId++
        isLoadingMore = false
        // Set to 0 here and overwritten by loadPage, which takes the freshly raised requestId as
        // its snapshot.
        pageRequestId = 0
        ServerRepository.refreshing = false
        if (searchKeyword.isNotEmpty()) {
            search(searchKeyword, true)
        } else {
            loadPage()
        }
    }

    /**
     * Shows the empty view only when the event is not enabled; otherwise nothing happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        if (!event.isEnabled) {
            view.showEmptyView()
        }
    }

    /**
     * Restarting at offset 0 makes the next batch replace the shown list rather than extend it.
     */
    override fun onRefresh2() {
        view.setActive(true)
        page = 0
        loadPage()
    }

    override fun onReachBottom() {
        view.setActive(false)
    }
}
