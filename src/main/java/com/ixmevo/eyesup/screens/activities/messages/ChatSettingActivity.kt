/*
 * Runs the chat settings screen for one conversation: the member header, a grid of shared photos,
 * the notification and block switches, the follow toggle and the voice and video call buttons. It
 * implements ConversationView, and the ConversationDetailsPresenter built in onCreate drives the
 * screen by calling these view methods. The presenter also receives the clicks, switch changes,
 * grid pull events and permission results. chatPhotosAdapter is assigned only in
 * bindClickListeners, so every photo and toolbar method relies on that call having happened first.
 * The window is marked FLAG_SECURE, which keeps its contents out of screenshots and non-secure
 * displays.
 */
package com.ixmevo.eyesup.screens.activities.messages

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.SimpleItemAnimator
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.telephony.TelephonyManager
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ImageMessageAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.customviews.EyesUpGridLayoutManager
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.connectivity.NamespaceSocket
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.presenters.ConversationDetailsPresenter
import com.ixmevo.eyesup.screens.views.ConversationView
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.openContactProfile
import com.ixmevo.eyesup.utils.format.openPhoto
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.startAudioCall
import com.ixmevo.eyesup.utils.format.startOutgoingCall
import org.jetbrains.anko.telephonyManager

class ChatSettingActivity : BaseActivity(), AlertDialogFragment.ButtonListener, ConversationView {

    /**
     * Posts the jump to position 0 with a 300 ms delay through the view's message queue, so it
     * runs after the rest of the current call, including an adapter update made right after it.
     */
    private fun scrollPhotosToStart() {
        findViewById<EyesUpRecyclerView>(R.id.photosRecycler).postDelayed({
            findViewById<EyesUpRecyclerView>(R.id.photosRecycler).jumpToPosition(0)
        }, 300)
    }

    /**
     * Reads the first visible position before the update, so the grid is pulled back to the top
     * only when the user was already there; a null layout manager gives null, which is not 0, so
     * no scroll is scheduled.
     */
    override fun addPhotoAndScroll(message: Message) {
        val layoutManager = findViewById<EyesUpRecyclerView>(R.id.photosRecycler)?.gridLayoutManager

        if (layoutManager?.findFirstVisibleItemPosition() == 0) {
            scrollPhotosToStart()
        }

        chatPhotosAdapter.updateMessage(message)
        findViewById<TextView>(R.id.photosRecyclerLabel).setVisibleIf(chatPhotosAdapter.itemCount > 0)
    }

    override fun addPhoto(message: Message) {
        chatPhotosAdapter.updateMessage(message)
        findViewById<TextView>(R.id.photosRecyclerLabel).setVisibleIf(chatPhotosAdapter.itemCount > 0)
    }

    /**
     * Clears both the progress indicator and the loading-more flag of the grid together.
     */
    override fun onPhotosLoadEnded() {
        findViewById<EyesUpRecyclerView>(R.id.photosRecycler).updateLoadMoreProgress(false)
        findViewById<EyesUpRecyclerView>(R.id.photosRecycler).setLoadingMore(false)
    }

    /**
     * Sets both the label and the switch from one flag, whereas setNotificationsChecked moves only
     * the switch. After bindClickListeners, changing isChecked also fires the presenter's
     * checked-change listener when the state actually changes.
     */
    override fun setNotificationsOn(on: Boolean) {
        findViewById<TextView>(R.id.turnOffNotifsText)
            .setText(if (on) R.string.turn_on_notification else R.string.turn_off_notification)

        findViewById<SwitchCompat>(R.id.notificationSwitch).isChecked = on
    }

    override fun displayDisconnected() {
        showDisconnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }

    override fun displayConnected() {
        showConnected(findViewById<CoordinatorLayout>(R.id.coordinatorParent))
    }

    /**
     * The presence dot stays hidden whenever hidePresence came in through the intent, whatever
     * isOnline says. The avatar is loaded square at the standard avatar size, and the name is
     * passed along for the placeholder.
     */
    override fun showMemberInfo(name: String?, imageUrl: String?, isOnline: Boolean, displayUserName: String, verified: Boolean) {
        findViewById<TextView>(R.id.chatMemberName).setText(name)
        findViewById<TextView>(R.id.idText).text = displayUserName

        val size = resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
        if (hidePresence) {
            findViewById<ImageView>(R.id.chatPresenceImage).hide()
        } else {
            findViewById<ImageView>(R.id.chatPresenceImage).setVisibleIf(isOnline)
        }

        if (verified) findViewById<ImageView>(R.id.chatSettingsVerified).setVisibleIf(verified)
        else findViewById<ImageView>(R.id.chatSettingsVerified).hide()

        val imageLoader = glideRequestManager
        val imageTarget = findViewById<AvatarView>(R.id.chatImage)
        ViewUtils.loadAvatarWithPlaceholder(imageLoader, imageTarget, name, imageUrl, size, size)
    }

    override fun setPhotosLoadingEnabled(enabled: Boolean) {
        findViewById<EyesUpRecyclerView>(R.id.photosRecycler).setLoadingMoreEnable(enabled)
    }

    override fun setNotificationsChecked(checked: Boolean) {
        findViewById<SwitchCompat>(R.id.notificationSwitch).isChecked = checked
    }

    /**
     * Puts the block switch back to off; a null message shows no error text.
     */
    override fun showBlockError(message: String?) {
        findViewById<SwitchCompat>(R.id.blockSwitch).isChecked = false

        if (message != null) {
            showError(message)
        }
    }

    /**
     * Replaces the whole grid content, then recomputes the toolbar scroll flags, since collapsing
     * depends on whether any photos exist.
     */
    override fun setPhotos(messages: List<Message>) {
        chatPhotosAdapter.setMessages(messages)

        findViewById<TextView>(R.id.photosRecyclerLabel).setVisibleIf(messages.isNotEmpty())
        updateToolbarScrollFlags()
    }

    /**
     * Also hides both call buttons; showUnfollowState does not bring them back, only
     * showCallButtons does.
     */
    override fun showFollowState() {
        findViewById<TextView>(R.id.unfollowUserText).text = getString(R.string.follow_cap)

        findViewById<ImageButton>(R.id.voiceCallBtn).hide()
        findViewById<ImageButton>(R.id.videoCallBtn).hide()
    }

    override fun showUnfollowState() {
        findViewById<TextView>(R.id.unfollowUserText).text = getString(R.string.unfollow)
    }

    override fun openProfile(id: String) {
        openContactProfile(this, id)
    }

    override fun setNotificationSwitchEnabled(enabled: Boolean) {
        findViewById<SwitchCompat>(R.id.notificationSwitch).isEnabled = enabled
    }

    /**
     * Called from confirmDialog when the block is not confirmed, so the block switch returns to
     * off.
     */
    override fun onNegativeClick(tag: String?) {
        findViewById<SwitchCompat>(R.id.blockSwitch).isChecked = false
    }

    override fun setNotificationContainerHidden(hidden: Boolean) {
        findViewById<LinearLayout>(R.id.notificationContainer).setVisibleIf(!hidden)
    }

    /**
     * Shown only while the activity is active. The positive button asks the presenter to toggle
     * follow and the negative one just dismisses. Any exception while building or showing the
     * dialog is printed rather than thrown.
     */
    override fun showUnfollowConfirmation(name: String) {
        try {
            if (isActivityActive()) {
                val message = String.format(getString(R.string.unfollow_message), name)
                val unfollowConfirmDialog = AlertDialogFragment.newTextInstanceWithLabels(message, 2,
                        R.string.unfollow, R.string.cancel_, "", true)
                unfollowConfirmDialog.isCancelable = true
                unfollowConfirmDialog.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        presenter.toggleFollow()
                    }

                    override fun onNegativeClick(tag: String) {
                        unfollowConfirmDialog.dismiss()
                    }
                })
                unfollowConfirmDialog.show(supportFragmentManager, "error")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Both call paths check the same camera and audio permissions; a denied check requests them,
     * and the result reaches the presenter through onRequestPermissionsResult.
     */
    override fun ensureVideoCallPermission(user: User) {
        if (MediaUtils.hasCameraAudioPermissions(this)) {
            startVideoCall(user)
        } else {
            MediaUtils.requestCameraAudioPermissions(this, 313)
        }
    }

    override fun ensureVoiceCallPermission(user: User) {
        if (MediaUtils.hasCameraAudioPermissions(this)) {
            startVoiceCall(user)
        } else {
            MediaUtils.requestCameraAudioPermissions(this, 313)
        }
    }

    /**
     * Checks run in a fixed order and the first failing one picks the error passed to setLevel.
     * With no network or a calls channel that is null or not CONNECTED, the error is offline. An
     * app call that is ringing gives an incoming-call error. An app call in progress or pending,
     * the phone OFFHOOK or RINGING, or the ongoing-call action gives an ongoing-call error.
     * Example: network up, channel connected, cellular call active (OFFHOOK) gives
     * error_ongoing_call. Only when every check passes does the call start and the method return
     * early.
     */
    override fun startVideoCall(user: User) {
        // Kotlin requires every non-returning branch to assign this exactly once before setLevel
        // reads it.
        val error: Int

        if (NetworkUtils.hasNetworkConnection(this)) {
            val socket = SocketManager.callsChannel
            if (socket?.state == NamespaceSocket.ConnectionState.CONNECTED) {
                if (VoipService.CallStateHolder.isRinging()) {
                    error = R.string.error_incoming_call
                } else if (VoipService.CallStateHolder.isInCall() || VoipService.CallStateHolder.isCallPending() ||
                        this.telephonyManager.callState == TelephonyManager.CALL_STATE_OFFHOOK ||
                        this.telephonyManager.callState == TelephonyManager.CALL_STATE_RINGING ||
                        VoipService.CallStateHolder.getCurrentAction() == "com.ixmevo.eyesup.call.ongoing") {
                    // Another app call or a cellular call is already busy
                    error = R.string.error_ongoing_call
                } else {
                    startOutgoingCall(this, user)
                    return
                }
            } else {
                error = R.string.error_offline_call
            }
        } else {
            error = R.string.error_offline_call
        }

        setLevel(error)
    }

    /**
     * Same checks and order as startVideoCall, but the passing branch starts an audio call.
     */
    override fun startVoiceCall(user: User) {
        val error: Int

        if (NetworkUtils.hasNetworkConnection(this)) {
            val socket = SocketManager.callsChannel
            if (socket?.state == NamespaceSocket.ConnectionState.CONNECTED) {
                if (VoipService.CallStateHolder.isRinging()) {
                    error = R.string.error_incoming_call
                } else if (VoipService.CallStateHolder.isInCall() || VoipService.CallStateHolder.isCallPending() ||
                        this.telephonyManager.callState == TelephonyManager.CALL_STATE_OFFHOOK ||
                        this.telephonyManager.callState == TelephonyManager.CALL_STATE_RINGING ||
                        VoipService.CallStateHolder.getCurrentAction() == "com.ixmevo.eyesup.call.ongoing") {
                    // Another app call or a cellular call is already busy
                    error = R.string.error_ongoing_call
                } else {
                    startAudioCall(this, user)
                    return
                }
            } else {
                error = R.string.error_offline_call
            }
        } else {
            error = R.string.error_offline_call
        }

        setLevel(error)
    }

    /**
     * With no photos the flags are 0, so the collapsing toolbar stays fixed. With photos, SCROLL
     * plus EXIT_UNTIL_COLLAPSED lets it collapse to its minimum height as the content scrolls.
     */
    private fun updateToolbarScrollFlags() {
        val toolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarChatSettings)
        val params = toolbarLayout.layoutParams as AppBarLayout.LayoutParams
        params.setScrollFlags(if (chatPhotosAdapter.itemCount <= 0)
            0
        else
            AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED)

        // Assigning the params back makes the view apply the changed flags through a new layout
        // pass.
        toolbarLayout.layoutParams = params
    }

    /**
     * Reuses the single confirmDialog, filling its message with the block word and the user's
     * first name. Its answers come back to this activity's onPositiveClick and onNegativeClick.
     */
    override fun showBlockConfirmation(user: User) {
        try {
            if (isActivityActive()) {
                confirmDialog.setMessage(String.format(getString(R.string.do_you_really_want), getString(R.string.block), user.firstName))
                confirmDialog.show(supportFragmentManager, confirmTag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Built in bindClickListeners; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var chatPhotosAdapter: ImageMessageAdapter
    private lateinit var conversationId: String
    /**
     * Read from the intent extras, defaulting to 0; the value 2 hides the notification container.
     */
    private var conversationType: Int = 0
    private var errorDialog: AlertDialogFragment? = null
    private lateinit var presenter: ConversationDetailsPresenter
    /**
     * Read from the intent extras in onCreate and consulted on each showMemberInfo call.
     */
    private var hidePresence: Boolean = false

    companion object {
        @JvmField
        var EXTRA_CONVERSATION_ID = "conversation_id"
    }

    private val confirmTag = "confirm"

    /**
     * Created once with the activity, so every block prompt shows the same fragment instance under
     * confirmTag.
     */
    private var confirmDialog: AlertDialogFragment = AlertDialogFragment.newPromptInstance(R.string.block_, R.string.cancel_, confirmTag, true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_msg_chat_settings)
        findViewById<TextView>(R.id.titleText).text = getString(R.string.chat)

        hidePresence = intent.getBooleanExtra("EXTRA_HIDE_PRESENCE", false)
        // The launching intent must carry extras with a conversation id, because assigning a
        // missing value to this non-null property throws.
        conversationId = intent.extras.getString(EXTRA_CONVERSATION_ID)
        conversationType = intent.extras.getInt("EXTRA_CONVERSATION_TYPE")

        // The activity serves as both context and view for the presenter, which also receives the
        // activity lifecycle.
        val presenter1 = ConversationDetailsPresenter(this, this, conversationId, lifecycle)
        presenter = presenter1

        presenter1.onResume()
        presenter1.registerBus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerBus in onCreate, so bus events stop reaching this view once it is
        // destroyed.
        presenter.unregisterBus()

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result of the permission request made by the ensure*CallPermission methods
        // to the presenter.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Runs on the UI thread, so callers on other threads can use it. It returns early while the
     * previous error dialog is still added or resumed, which keeps at most one on screen. The new
     * dialog cannot be cancelled, and its button goes to the presenter's text listener.
     */
    override fun showErrorDialog(message: String?) {
        runOnUiThread {
            if (isActivityActive()) {
                try {
                    if (errorDialog != null) {
                        if (errorDialog?.isAdded != false || errorDialog?.isResumed != false) {
                            return@runOnUiThread
                        }
                    }
                    errorDialog = AlertDialogFragment.newTextInstance(message, 1, confirmTag, true)
                    errorDialog?.isCancelable = false
                    errorDialog?.setListener(presenter.getTextListener())
                    errorDialog?.show(supportFragmentManager, confirmTag)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    override fun onBlockSuccess(response: User) {
        findViewById<SwitchCompat>(R.id.blockSwitch).isChecked = true
        // Closes the screen right after marking the user as blocked.
        finish()
    }


    override fun showCallButtons() {
        findViewById<ImageButton>(R.id.voiceCallBtn).show()
        findViewById<ImageButton>(R.id.videoCallBtn).show()
    }

    override fun hideCallButtons() {
        findViewById<ImageButton>(R.id.voiceCallBtn).hide()
        findViewById<ImageButton>(R.id.videoCallBtn).hide()
    }

    override fun appendPhotos(messages: List<Message>) {
        chatPhotosAdapter.addMessages(messages)

        findViewById<TextView>(R.id.photosRecyclerLabel).setVisibleIf(chatPhotosAdapter.itemCount > 0)
    }

    override fun showPhotoGallery(conversationId: String, userPhotoUrl: String?, photoCount: Int) {
        // The count passed on is the number of photos the grid currently holds.
        openPhoto(this, conversationId, userPhotoUrl, chatPhotosAdapter.itemCount)
    }

    override fun hidePhotosSection() {
        findViewById<TextView>(R.id.photosRecyclerLabel).hide()
        updateToolbarScrollFlags()
    }

    /**
     * Receives the positive answer from confirmDialog, since bindClickListeners sets this activity
     * as its listener.
     */
    override fun onPositiveClick(tag: String?) {
        presenter.loadUserDetails()
    }

    override fun onResume() {
        super.onResume()

        // Checked on every resume, so a conversation that became invalid while the screen was in
        // the background is reported on return.
        if (presenter.isConversationInvalid) {
            presenter.showRemoved()
        }
    }

    /**
     * Routes every click, both switch changes and the grid's pull events to the presenter. Views
     * found with ?. are simply skipped if absent from the layout. This is also where the empty
     * photo adapter is created.
     */
    override fun bindClickListeners() {
        findViewById<ImageButton>(R.id.toolbarLeftButton)?.setOnClickListener(presenter)
        findViewById<TextView>(R.id.unfollowUserText)?.setOnClickListener(presenter)
        findViewById<ImageButton>(R.id.voiceCallBtn)?.setOnClickListener(presenter)
        findViewById<ImageButton>(R.id.videoCallBtn)?.setOnClickListener(presenter)
        findViewById<LinearLayout>(R.id.detailsContainer)?.setOnClickListener(presenter)

        findViewById<SwitchCompat>(R.id.notificationSwitch).setOnCheckedChangeListener(presenter)
        findViewById<SwitchCompat>(R.id.blockSwitch).setOnCheckedChangeListener(presenter)

        confirmDialog.setListener(this)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.background = ContextCompat.getDrawable(this, R.drawable.shape_line_bottom)
        findViewById<TextView>(R.id.titleText).setTextColor(ContextCompat.getColor(this, R.color.black))

        chatPhotosAdapter = ImageMessageAdapter(this, ArrayList<Message>(), presenter, glideRequestManager)
        findViewById<EyesUpRecyclerView>(R.id.photosRecycler).setAdapter(chatPhotosAdapter)
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        ContextCompat.getDrawable(this, R.drawable.shape_list_item_decor)?.let { itemDecoration.setDrawable(it) }
        // Type 2 conversations get no notification controls.
        setNotificationContainerHidden(conversationType == 2)
        // Lays the photos out three per row and turns off change animations, so updating an
        // existing photo with updateMessage redraws it in place instead of cross-fading.
        findViewById<EyesUpRecyclerView>(R.id.photosRecycler).gridLayoutManager = EyesUpGridLayoutManager(this, 3)
        (findViewById<EyesUpRecyclerView>(R.id.photosRecycler).itemAnimator as SimpleItemAnimator)
                .supportsChangeAnimations = false
        findViewById<EyesUpRecyclerView>(R.id.photosRecycler).setPullEventListener(presenter)
    }

}
