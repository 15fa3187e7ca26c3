/*
 * Runs the settings screen of one group chat: group name and avatar, member count, notification
 * switch, a grid of shared photos and a leave option. The activity is a passive view for
 * GroupChatPresenter2, which is built in onCreate from the conversation id in the launching intent
 * and then refreshed. The presenter drives the screen through MessageView callbacks, many of which
 * are reused here for actions their names do not describe, such as opening the gallery or the
 * members screen. Listeners and the photo adapter are set up only when the presenter calls
 * hideLoading, so every adapter-touching callback depends on that call coming first. The pending
 * photo path is written to the saved state and restored so it survives recreation.
 */
package com.ixmevo.eyesup.screens.activities.messages

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SimpleItemAnimator
import android.text.TextUtils
import android.view.WindowManager
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ImageMessageAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.AvatarView
import com.ixmevo.eyesup.customviews.EyesUpGridLayoutManager
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.dialogs.MobileAlertDialog
import com.ixmevo.eyesup.customviews.dialogs.TextFieldDialogFragment
import com.ixmevo.eyesup.models.data.GroupInvitation
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.presenters.GroupChatPresenter2
import com.ixmevo.eyesup.screens.activities.ChatActivity
import com.ixmevo.eyesup.screens.activities.MainActivity
import com.ixmevo.eyesup.screens.activities.MediaGalleryActivity
import com.ixmevo.eyesup.screens.views.MessageView
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.isMobileUploadAllowed
import com.ixmevo.eyesup.utils.format.loadAvatar
import com.ixmevo.eyesup.utils.format.openContactProfile
import com.ixmevo.eyesup.utils.format.openPhoto
import com.ixmevo.eyesup.utils.format.openSelectContactsForConversation
import com.ixmevo.eyesup.utils.format.setVisibleIf
import kotlinx.android.synthetic.main.activity_msg_group_settings.*

class GroupChatSettingActivity : BaseActivity(), AlertDialogFragment.ButtonListener, MessageView {

    // Created in hideLoading, not onCreate; updateMessage, addMessage, setMessages,
    // appendMessages, updateAppBarScroll and showNotification all read it, and would throw an
    // uninitialized lateinit error if the presenter called them before hideLoading.
    private lateinit var chatPhotosAdapter: ImageMessageAdapter
    private lateinit var presenter: GroupChatPresenter2

    // Holds the last dialog from showLink so that a second call while that dialog is still added
    // or resumed does not stack another copy.
    private var dialog: AlertDialogFragment? = null
    // Pixel size read once in onCreate and used as both width and height for each avatar load.
    private var avatarSize: Int = 0

    // Replaced by each showMessage call; removeMemberListener reads the selected value from
    // whichever menu was built last.
    private lateinit var removeMenuDialog: BottomMenuFragment
    // Read from the "conversation_id" extra and shared with the presenter, the members screen and
    // contact selection.
    private lateinit var conversationId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window's content out of screenshots and off non-secure displays.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        avatarSize = resources.getDimensionPixelSize(R.dimen.avatar_size_standard)
        setContentView(R.layout.activity_msg_group_settings)

        val isTablet = resources.getBoolean(R.bool.isTablet)

        setTitleRes(R.string.group_chat)
        toolbar.background = ContextCompat.getDrawable(this, R.drawable.shape_line_bottom)
        titleText.setTextColor(ContextCompat.getColor(this, R.color.black))
        showTitleView()
        setToolbarLeftIcon(R.drawable.back_icon_selector)
        setToolbarRightText(R.string.edit)

        conversationId = intent.extras.getString("conversation_id")

        // Falls back to 0 when the extra is absent; the presenter later replaces this count
        // through removeMessage.
        val totalMembers = intent.extras.getInt("group_chat_members", 0)

        totalMembersText.text = totalMembers.toString()

        // The activity is passed both as context and as view, along with its lifecycle; refresh
        // starts the presenter's first load.
        presenter = GroupChatPresenter2(this, this, conversationId, lifecycle)
        presenter.refresh()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for request codes 400 (gallery) and 507 (members) started below reach the
        // presenter only through this forward.
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops event delivery to the presenter once the activity is gone, so no event reaches
        // views of a destroyed screen.
        presenter.unregisterEventBus()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Covers the storage permission requests made with codes 301 and 302.
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        try {
            // Same key as onSaveInstanceState. An empty value means the presenter had no path when
            // state was saved, and that case shows nothing; only a missing value shows storage_error.
            val path: String? = savedInstanceState?.getString("EXTRA_POST_VIDEO_PATH")
            if (path == null) {
                setLevel(R.string.storage_error)
            } else if (!TextUtils.isEmpty(path)) {
                presenter?.setPhotoPath(path)
            }
            // super runs after the path is handed back, and any exception thrown here, including
            // one from super, is caught and ignored.
            super.onRestoreInstanceState(savedInstanceState)
        } catch (e: Exception) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the presenter is told about the removal even if the group
        // disappeared while this screen was in the background.
        if (presenter.isConversationGone())
            presenter.notifyRemovedFromGroup()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        try {
            if (null != outState) {
                // A missing path is stored as an empty string. For example, "/a.jpg" is restored
                // and passed to setPhotoPath, while "" is restored and ignored.
                val path = presenter?.getPhotoPath() ?: ""
                outState.putString("EXTRA_POST_VIDEO_PATH", path)
            }
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {
        }
    }

    override fun hideLoading() {
        // The presenter is the one click listener for the toolbar buttons, the members row and the
        // leave text, so it must tell them apart by view.
        toolbarLeftButton?.setOnClickListener(presenter)
        toolbarRightTextButton?.setOnClickListener(presenter)
        notificationSwitch.setOnCheckedChangeListener(presenter)
        membersContainer?.setOnClickListener(presenter)

        // The adapter starts empty; content arrives later through setMessages, appendMessages,
        // addMessage and updateMessage.
        chatPhotosAdapter = ImageMessageAdapter(this, ArrayList(), presenter, glideRequestManager)
        (photosRecycler.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        photosRecycler.adapter = chatPhotosAdapter
        chatPhotosAdapter.notifyDataSetChanged()
        // Shows the shared photos in three columns.
        photosRecycler.setGridLayoutManager(EyesUpGridLayoutManager(this, 3))
        photosRecycler.setPullEventListener(presenter)

        leaveGroupText?.setOnClickListener(presenter)
    }

    override fun updateMessage(message: Message) {
        // The grid jumps back to the start only when its first visible item is position 0. A user
        // who has scrolled further down keeps their place.
        if (photosRecycler?.gridLayoutManager?.findFirstVisibleItemPosition() == 0) {
            scrollPhotosToStart()
        }
        chatPhotosAdapter.updateMessage(message)
        photosRecyclerLabel.setVisibleIf(this.chatPhotosAdapter.itemCount > 0)
    }

    private fun scrollPhotosToStart() {

        // The 300 ms delay gives the adapter update that follows time to finish before the jump to
        // position 0.
        photosRecycler.postDelayed(object: Runnable {
            override fun run() {
                photosRecycler.jumpToPosition(0)
            }
        }, 300)
    }

    // Changes only the switch state; setLoadingMore2 also updates the label text.
    override fun setEnabled(isChecked: Boolean) {
        notificationSwitch.isChecked = isChecked
    }

    override fun scrollToBottom() {
        // Opens the gallery restricted to external images with a single selection; the pick
        // returns under request code 400.
        val intent = Intent(this, MediaGalleryActivity::class.java)
        intent.putExtra(MediaGalleryActivity.mediaTypeKey, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
        intent.putExtra(MediaGalleryActivity.singleFileKey, true)
        startActivityForResult(intent, 400)
    }

    override fun hideRefreshing() {
        // Asks for storage permission under code 302, as opposed to code 301 for the write request
        // in showRefreshing.
        MediaUtils.requestStoragePermissions(this, 302)
    }

    override fun hideKeyboard() {
        // Opens the member list for this conversation; its result returns under code 507 and goes
        // to the presenter.
        val intent = Intent(this, GroupChatMembersActivity::class.java)
        intent.putExtra("EXTRA_CONVERSATION_ID", conversationId)
        startActivityForResult(intent, 507)
    }

    override fun addMessage(message: Message) {
        chatPhotosAdapter.updateMessage(message)
        photosRecyclerLabel.setVisibleIf(chatPhotosAdapter.itemCount > 0)
    }

    override fun getSelectedUsers(): ArrayList<User> {
        // No users are ever selected on this screen, so a fresh empty list is returned each time.
        return ArrayList()
    }

    override fun showEmptyState() {
        try {
            // The isActivityActive guard keeps the fragment transaction off a finishing activity;
            // any other failure is only printed.
            if (isActivityActive()) {
                val bottomSheetDialogFragment = BottomMenuFragment.newInstance(
                        intArrayOf(R.string.change_group_name, R.string.change_group_photo), R.string.edit_group_details)
                // Ids picked in the edit sheet go to onEditDetailsOption; photo-source picks use
                // setPhotoListener instead.
                bottomSheetDialogFragment.setItemClickListener(editDetailsListener)
                bottomSheetDialogFragment.show(supportFragmentManager, bottomSheetDialogFragment.tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun hideEmptyState() {
        try {
            if (isActivityActive()) {
                val bottomSheetDialogFragment = BottomMenuFragment.newInstance(
                        intArrayOf(R.string.post_upload_album, R.string.post_open_camera), R.string.set_group_photo)
                bottomSheetDialogFragment.setItemClickListener(setPhotoListener)
                bottomSheetDialogFragment.show(supportFragmentManager, bottomSheetDialogFragment.tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showTitle(members: String) {
        // Opens contact selection for this conversation with request code 3, passing the current
        // members.
        openSelectContactsForConversation(this, 3, conversationId, members, true)
    }

    override fun showRefreshing() {
        MediaUtils.requestStorageWritePermissions(this, 301)
    }

    override fun clearInput() {
        try {
            if (isActivityActive()) {
                val dialog = AlertDialogFragment.newTextInstanceWithLabels(
                        getString(R.string.confirmation_leave_group), 2, R.string.leave, R.string.cancel_, "", true)
                // The dialog cannot be dismissed by tapping outside it, so the user must choose
                // between leave and cancel, and both are handled by the presenter's listener.
                dialog.isCancelable = false
                dialog.setListener(presenter.getRetryListener())
                dialog.show(supportFragmentManager, "error")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showUser(user: User) {
    }

    override fun setLoadingMore2(loadMore: Boolean) {
        // For example, true checks the switch and shows turn_on_notification, while false unchecks
        // it and shows turn_off_notification.
        if (loadMore)
            turnOffNotifsTextGroup.setText(R.string.turn_on_notification)
        else
            turnOffNotifsTextGroup.setText(R.string.turn_off_notification)
        notificationSwitch.isChecked = loadMore
    }

    override fun resetScroll() {
        // Recomputes the app bar flags from the current photo count and then hides the photo
        // label.
        updateAppBarScroll()
        photosRecyclerLabel.hide()
    }

    override fun showLink(message: String?) {
        // Posted to the UI thread so this can be called from a background thread.
        runOnUiThread {
            try {
                // Only show a new dialog when none is currently attached or visible
                if (isActivityActive() && (null == dialog || (dialog?.isAdded == false && dialog?.isResumed == false))) {
                    dialog = AlertDialogFragment.newTextInstance(
                            message, 1, ChatActivity.TAG, true)
                    dialog?.isCancelable = false
                    dialog?.setListener(presenter.getNotificationSwitchListener())
                    dialog?.show(supportFragmentManager, ChatActivity.TAG)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun updateAppBarScroll() {
        val layout = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarChatSettings)
        val params = layout.layoutParams as AppBarLayout.LayoutParams
        // With 0 photos the flags become 0 and the header stays fixed. With, say, 5 photos it
        // scrolls and collapses down to its minimum height.
        params.scrollFlags = if (chatPhotosAdapter.itemCount <= 0) 0
        else AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        // Assigning the params back makes the layout apply the new flags.
        layout.layoutParams = params
    }

    override fun showSubtitle(id: String) {
        openContactProfile(this, id)
    }

    override fun showHint(memberId: String) {
    }

    override fun removeMessage(totalMembers: Int) {
        totalMembersText.text = totalMembers.toString()
    }

    override fun showUsers(list: List<User>) {
    }

    override fun showNotification(messageId: String, conversationId: String, messageType: Int) {
        // The current photo count goes to the viewer together with the chosen message.
        openPhoto(this, conversationId, messageId, chatPhotosAdapter.itemCount)
    }

    override fun setTyping(isAutoLoad: Boolean) {
        photosRecycler.setLoadingMoreEnable(isAutoLoad)
    }

    override fun clearSelection() {
        val intent = Intent(this, MainActivity::class.java)
        // REORDER_TO_FRONT reuses a running MainActivity instead of starting a new one, and finish
        // then drops this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        finish()
    }

    override fun setSending(isEnabled: Boolean) {
        notificationSwitch.isEnabled = isEnabled
    }

    override fun setMessages(messages: List<Message>) {
        chatPhotosAdapter.setMessages(messages)
        // The label visibility follows the new list, and then the app bar flags are recomputed
        // because the photo count may have crossed zero.
        photosRecyclerLabel.setVisibleIf(!messages.isEmpty())
        updateAppBarScroll()
    }

    override fun onPositiveClick(chatId: String?) {
        // The positive button of the showTitle(titleId) dialog leads to the app settings.
        MediaUtils.openAppSettings(this)
    }

    override fun showKeyboard() {
        // Stops both the load-more spinner and the loading state at the end of a paged load.
        photosRecycler.updateLoadMoreProgress(false)
        photosRecycler.setLoadingMore(false)
    }

    override fun showInvitations(list: List<GroupInvitation>) {
    }

    override fun showEmpty7() {
        showConnected(coordinatorParent)
    }

    override fun showProgress() {
        showDisconnected(coordinatorParent)
    }

    override fun appendMessages(messages: List<Message>) {
        chatPhotosAdapter.addMessages(messages)
        photosRecyclerLabel.setVisibleIf(chatPhotosAdapter.itemCount > 0)
    }

    override fun showDialog(groupName: String?, avatarUrl: String?) {
        groupChatName.text = groupName
        val avatar: AvatarView? = groupChatImage
        // The synthetic view reference may be null, so the avatar is loaded only when the view
        // exists.
        if(null != avatar) {
            avatar.loadAvatar(glideRequestManager, avatarUrl, avatarSize, avatarSize, null, groupName)

        }
    }

    override fun scrollTo(id: Int) {
        // When mobile upload is not allowed, the option goes through only after the user confirms
        // the dialog; cancelling drops it.
        if (isMobileUploadAllowed(this)) {
            presenter?.onGroupPhotoOption(id)
        } else {
            showReconnectDialog(object : MobileAlertDialog.ButtonListener {
                override fun onNegativeButtonClicked() {
                }

                override fun onPositiveButtonClicked(string: String?) {
                    presenter?.onGroupPhotoOption(id)
                }

            })
        }
    }

    override fun showAvatar(contactId: String?) {
        try {
            if (isActivityActive()) {
                val fragment = TextFieldDialogFragment.newInstance(
                        contactId ?: "", R.string.change_group_name_title, R.string.enter_group_name, R.string.done, R.string.cancel_)
                fragment.setListener(presenter)
                fragment.show(supportFragmentManager, fragment.tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showName(value: String) {
        val avatar: AvatarView? = groupChatImage
        if(null != avatar) {
            // Unlike showDialog, no group name is passed with the URL here.
            avatar.loadAvatar(glideRequestManager, value, avatarSize, avatarSize, null, null)

        }
    }

    override fun showMessage(contactId: String) {
        try {
            if (isActivityActive()) {
                removeMenuDialog = BottomMenuFragment.newInstanceWithNegativeRows(
                        intArrayOf(R.string.remove_from_group), R.string.remove_user, intArrayOf(1))
                // The member id is kept on the menu so removeMemberListener can read it back when
                // the row is tapped.
                removeMenuDialog.setSelectedValue(contactId)
                removeMenuDialog.setItemClickListener(removeMemberListener)
                removeMenuDialog.show(supportFragmentManager, removeMenuDialog.tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showTitle(titleId: Int) {
        try {
            if (isActivityActive()) {
                val dialog = AlertDialogFragment.newInstanceWithLabels(titleId, 1, R.string.go_to_settings, R.string.cancel_, "", true)
                dialog.show(supportFragmentManager, "error")
                // Registering this activity as the listener routes the buttons to onPositiveClick
                // and onNegativeClick.
                dialog.setListener(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setMsgFont(msgFontSize: Int) {
    }

    override fun onNegativeClick(chatId: String?) {
        //NO OPERATION
    }

    private val removeMemberListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(id: Int) {
            // The menu has only one row, so the id is ignored and the stored value is cast to
            // String and removed.
            presenter.removeMemberById(removeMenuDialog.getSelectedValue() as String)
        }
    }

    private val editDetailsListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(id: Int) {
            // Passes the picked edit option id straight to the presenter.
            presenter.onEditDetailsOption(id)
        }
    }

    private val setPhotoListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(id: Int) {
            // Album and camera choices both reach the presenter with their id.
            presenter.onGroupPhotoOption(id)
        }
    }

    companion object
}
