/*
 * Hosts one chat conversation. It reads the conversation, recipient and friend status from the
 * launching Intent, builds a ChatPresenter and a ChatMessagesAdapter around the layout's views,
 * and then acts as the ChatView that the presenter drives. The presenter receives clicks, text
 * changes, scroll and pull events, and calls back here to load, insert, update or remove messages,
 * to switch the toolbar, composer and media panels, and to show option menus and confirmations.
 * Each bottom menu stores the tapped message or phone text as its selected value, and a fixed
 * listener reads it back and hands it to the presenter with the row index. Lifecycle calls work in
 * pairs: onResume registers the screenshot observer and onPause unregisters it, onPause writes
 * messages and cancelled sends to PreferenceStore and onStart reads the cancelled list back, and
 * reloadChat and onNewIntent tear down the old presenter before initFromIntent builds a new one.
 */
package com.ixmevo.eyesup.screens.activities

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import com.crashlytics.android.Crashlytics
import com.linkedin.android.spyglass.suggestions.SuggestionsResult
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.adapters.ChatGalleryAdapter
import com.ixmevo.eyesup.adapters.ChatMessagesAdapter
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.cache.DataCache
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.customviews.EyesUpLinearLayoutManager
import com.ixmevo.eyesup.customviews.animators.CommentItemAnimator
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.dialogs.MobileAlertDialog
import com.ixmevo.eyesup.customviews.social.MentionsEditText
import com.ixmevo.eyesup.customviews.social.Person
import com.ixmevo.eyesup.customviews.social.RichEditorView
import com.ixmevo.eyesup.customviews.social.SocialLinkifier
import com.ixmevo.eyesup.events.ResumeEvent
import com.ixmevo.eyesup.events.TextEvent
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.models.data.Message
import com.ixmevo.eyesup.models.repository.data.Typing
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.presenters.ChatPresenter
import com.ixmevo.eyesup.screens.activities.messages.ChatSettingActivity
import com.ixmevo.eyesup.screens.activities.messages.GroupChatSettingActivity
import com.ixmevo.eyesup.screens.views.ChatView
import com.ixmevo.eyesup.service.ChatUploadService
import com.ixmevo.eyesup.service.ConnectivityReceiver
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.AudioRecorder
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.PermissionHelper
import com.ixmevo.eyesup.utils.ScreenshotObserver
import com.ixmevo.eyesup.utils.StringHelper
import com.ixmevo.eyesup.utils.ViewUtils
import com.ixmevo.eyesup.utils.format.hideKeyboard
import com.ixmevo.eyesup.utils.format.collapse
import com.ixmevo.eyesup.utils.format.expand
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.isVisible
import com.ixmevo.eyesup.utils.format.loadResource
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.openContactProfileSimple
import com.ixmevo.eyesup.utils.format.openForwardFromActivity
import com.ixmevo.eyesup.utils.format.openReportMessage
import com.ixmevo.eyesup.utils.format.openSelectContacts
import com.ixmevo.eyesup.utils.format.openMediaGallery
import com.ixmevo.eyesup.utils.format.openMediaGalleryWithLimits
import com.ixmevo.eyesup.utils.format.openPhoto
import com.ixmevo.eyesup.utils.format.showToast
import com.ixmevo.eyesup.utils.format.showToastForced
import com.ixmevo.eyesup.utils.format.setEnabledAndVisible
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.utils.format.show
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_chat.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.notificationManager

/**
 * The activity is the listener for all of these interfaces at once. The presenter gets it as its
 * ChatView, ChatGalleryAdapter reports size and duration limits to it, RichEditorView reports the
 * character limit, and ScreenshotObserver reports captures.
 */
class ChatActivity : BaseActivity(), ChatGalleryAdapter.OverDurationListener, AlertDialogFragment.ButtonListener,
        RichEditorView.MaxCharactersCallback, ChatView, ScreenshotObserver.ScreenshotListener {

    companion object {
        /**
         * Used as the fragment tag for both the removed-from-conversation dialog and the maximum
         * voice duration dialog, so the two share one tag.
         */
        @JvmField
        val TAG: String = ChatActivity::class.java.simpleName
    }

    /**
     * Replaced on every initFromIntent call. In reloadChat and onNewIntent, the calls made before
     * initFromIntent reach the old presenter and the calls made after it reach the new one.
     */
    lateinit var presenter: ChatPresenter
    /**
     * Null until initFromIntent attaches it, and rebuilt on each later call; most callers go
     * through ?. because of that.
     */
    var adapter: ChatMessagesAdapter? = null
        private set
    /**
     * Shared by showCopyOptions and showPhoneOptions. The selected value is a Message in the first
     * case and a String in the second, and each listener reads whichever dialog was stored last.
     */
    var copyOptionsDialog: BottomMenuFragment? = null
        private set
    var deleteOptionsDialog: BottomMenuFragment? = null
        private set
    var imageOptionsDialog: BottomMenuFragment? = null
        private set
    var forwardOptionsDialog: BottomMenuFragment? = null
        private set
    /**
     * One field serves the delete, cancel, retry and own-message menus. All of them use
     * messageListener, so the presenter receives only the message and the row index, not which
     * menu produced them.
     */
    var messageActionDialog: BottomMenuFragment? = null
        private set
    /**
     * Kept so that showRemovedFromConversation can skip a second copy while the first one is still
     * added or resumed.
     */
    private var removedDialog: AlertDialogFragment? = null

    private var galleryAdapter: ChatGalleryAdapter? = null
    /**
     * Read from EXTRA_CONVERSATION_TYPE (default 0) and from setConversationType. The value 1
     * keeps the voice and video buttons from being shown in the toolbar methods, and it picks
     * removed_from_convo_group in showRemovedFromConversation.
     */
    private var conversationType = 0
    /**
     * The pending hide for the typing indicator. Each showTypingIndicator call removes it and may
     * replace it, so only the latest one fires.
     */
    private var typingRunnable: Runnable? = null
    /**
     * False until setFriendStatus has run once, so the no-permission snackbar never appears on
     * that first call.
     */
    private var permissionChecked: Boolean = false
    /**
     * Set by onNewIntent and cleared at the end of the next onResume, which uses it to bring back
     * the more button.
     */
    private var needsReload = false

    /**
     * Created in onCreate. onResume registers it and onPause unregisters it, so captures are
     * reported only while the activity is resumed.
     */
    private lateinit var screenshotDetectionUtil: ScreenshotObserver
    /**
     * Only initFromIntent writes this field. The presenter keeps its own conversationId, which
     * onNewIntent updates directly.
     */
    private var conversationId: String? = ""
    /**
     * Checked in onResume, which hides the presence image while this is false.
     */
    private var socketConnected: Boolean = true
    private var initialLoad = true
    /**
     * Created when the activity is constructed, on the main thread, so the typing timeout posted
     * to it runs on the UI thread.
     */
    private val handler = Handler()
    /**
     * Drives the composer layout: friends get the audio and more buttons, others get only a greyed
     * send button. It comes from the friend_status extra (default true) and from setFriendStatus.
     */
    private var isFriend = true


    /**
     * Any failure is swallowed, including a ClassCastException when the stored value is not a
     * Message. A tap on a mismatched dialog therefore does nothing.
     */
    private val copyOptionsListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(i: Int) {
            try {
                presenter.handleMessageClick(copyOptionsDialog?.getSelectedValue() as Message, i)
            } catch (e: Exception) {

            }
        }
    }

    /**
     * Reads the phone text stored by showPhoneOptions; rows 0, 1 and 2 are copy, call and save.
     * With no dialog, Kotlin's toString on null gives the text "null" rather than throwing.
     */
    private val phoneOptionsListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(i: Int) {
            presenter.handleContactAction(copyOptionsDialog?.getSelectedValue().toString(), i)
        }
    }

    /**
     * The menu from showMessageDeleteOptions has one row, so position 0 means delete.
     */
    private val deleteListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(position: Int) {
            presenter.handleMessageSwipe(deleteOptionsDialog?.getSelectedValue() as Message, position)
        }
    }
    /**
     * Row 0 is forward. Row 1 is delete for own messages and report for others, as
     * showForwardOptions builds the menu.
     */
    private val forwardListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(position: Int) {
            presenter.handleMessageSelect(forwardOptionsDialog?.getSelectedValue() as Message, position)
        }
    }


    /**
     * The meaning of a row depends on how showImageOptions built the menu, and a post shifts the
     * indices.
     */
    private val imageOptionsListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(i: Int) {
            presenter.handleMessageMenu(imageOptionsDialog?.getSelectedValue() as Message, i)
        }
    }

    /**
     * Uses the selection callback rather than item clicks, unlike the other menus. It is shared by
     * the four menus stored in messageActionDialog.
     */
    private val messageListener = object : BottomMenuFragment.SelectionListener {
        override fun onSelected(selected: Int) {
            presenter.handleMessageCommand(messageActionDialog?.getSelectedValue() as Message, selected)
        }
    }

    /**
     * Row 0 is post_upload_album and row 1 is post_open_camera, matching the long-press menu built
     * in setupClickListeners.
     */
    private val attachmentSourceListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(i: Int) {
            presenter.handleAttachmentSource(i)
        }
    }


    /**
     * Reads the launch extras and finishes when none of conversation id, user id, message id or
     * name is present; it then builds a fresh presenter and adapter. finish() does not end the
     * method, so a closing activity still gets both built. An exception is printed and skips the
     * rest of the setup, which leaves any presenter from an earlier call in place.
     */
    private fun initFromIntent() {
        try {
            conversationId = intent.getStringExtra("EXTRA_CONVERSATION_ID")
            val postId = intent.getStringExtra("EXTRA_MESSAGE_ID")

            val destUserId = intent.getStringExtra("user_id")
            val contactName = intent.getStringExtra("EXTRA_CONVERSATION_NAME")
            val firstName = intent.getStringExtra("EXTRA_CONVERSATION_FIRST_NAME")
            conversationType = intent.getIntExtra("EXTRA_CONVERSATION_TYPE", 0)
            // Example: a launch that carries only user_id passes this check and opens a chat with
            // that user before any conversation id is known.
            if (TextUtils.isEmpty(conversationId) && TextUtils.isEmpty(destUserId) &&
                    TextUtils.isEmpty(postId) && TextUtils.isEmpty(contactName)) {
                finish()

            } else {
                // The title and toolbar are set from the extra right away, before the presenter
                // has loaded anything.
                if (!TextUtils.isEmpty(contactName)) {
                    updateToolbarButtons()
                    showConversationTitle(contactName)
                }
                // Puts the list into view state 1 with the current count: the earlier adapter's
                // size on a reload, or 0 on first launch.
                scrollToLoadMore()
            }

            // Read after the branch above, so the updateToolbarButtons call there still sees the
            // previous isFriend value.
            isFriend = intent.getBooleanExtra("friend_status", true)

            val searched = intent.getStringExtra("EXTRA_SEARCHED")
            // A new presenter on every call. It is handed conversationId, destUserId and postId
            // exactly as read above, and any of them may be null.
            presenter = ChatPresenter(this, conversationId, destUserId, isFriend, this, tabLayout,
                    messageEditText.findViewById<MentionsEditText>(R.id.captionEditText), lifecycle, postId, messageEditText)
            val hidePresence = intent.getBooleanExtra("EXTRA_HIDE_PRESENCE", false)
            presenter.hidePresence = hidePresence
            presenter.conversationName = contactName
            // The first name is overwritten only when the extra is present; otherwise the new
            // presenter keeps the value it starts with.
            if (!TextUtils.isEmpty(firstName))
                presenter.conversationFirstName = firstName
            // Vertical scroll and pull events are routed to the presenter from here on.
            recycler.setOnVerticalScrollListener(presenter)
            if (recycler != null) {

                // A new adapter on every call replaces the earlier one. reloadChat and onNewIntent
                // release the old adapter before they get here.
                adapter = ChatMessagesAdapter(this, presenter, searched, glideRequestManager)


                recycler.setAdapter(adapter)

                recycler.setPullEventListener(presenter)
            }

            // A non-friend gets a composer with only a grey send button. Nothing here restores the
            // friend layout when isFriend is true; setFriendStatus does that when the status
            // changes.
            if (!isFriend) {
                audioBtn.hide()
                showMoreButton.hide()
                sendButton.show()
                separator.show()
                sendButton.imageTintList = ColorStateList.valueOf(Color.parseColor("#CCCFD0"))
                sendButton.imageTintMode = PorterDuff.Mode.SRC_IN
                updateToolbarButtons()
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }


    }

    /**
     * Sets up the list, the gallery strip and the empty-state view. It runs in onCreate and again
     * on every reload, so each call installs a fresh layout manager and item animator.
     */
    private fun setupViews() {

        titleText.setTextColor(ContextCompat.getColorStateList(this, R.color.text_black_selector))
        recycler.setLayoutManager(EyesUpLinearLayoutManager(baseContext, 1, true))
        val itemAnimator = CommentItemAnimator()
        // Insert and remove animations last 120 ms. The animator goes on the inner RecyclerView
        // found by id, because recycler is a wrapper around it.
        itemAnimator.setDuration(120)
        recycler.findViewById<RecyclerView>(R.id.eyesUpRecycler)?.itemAnimator = itemAnimator
        if (recycler != null) {
            recycler.configureEmptyView("conversation.json",
                    getString(R.string.empty_chat_message_title), "", "", R.drawable.shape_round_blue,
                    R.color.text_empty_blue_selector, false, false, true, false)

        }

        galleryImageRecycler.layoutManager = EyesUpLinearLayoutManager(baseContext, 0, false)
        chevronImage.show()
        messageEditText.setHint(getString(R.string.write_message))

    }

    /**
     * Builds the gallery adapter on first use. Later calls swap its files and redraw every item.
     * The list is cast to ArrayList, so callers must pass one.
     */
    private fun updateGalleryImages(mediaItems: List<Media>?) {
        if (galleryAdapter == null) {
            galleryAdapter = ChatGalleryAdapter(this, mediaItems as ArrayList<Media>, presenter,
                    glideRequestManager, this)
            galleryImageRecycler.adapter = galleryAdapter
        } else {
            galleryAdapter?.files = mediaItems as java.util.ArrayList<Media>
            galleryAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * After the base class shows the connected state, the inner list is nudged by 100 px with a
     * smooth scroll.
     */
    override fun onConnected() {
        super.showConnected(recycler)
        recycler.findViewById<RecyclerView>(R.id.eyesUpRecycler).smoothScrollBy(0, 100)

    }

    override fun onServersDisconnected() {
        super.showServersDisconnected(recycler)
    }


    /**
     * For mentions, the outer editor sends query tokens to the presenter and the inner caption
     * editor reports added mentions to it.
     */
    override fun setupMentionTokens() {
        messageEditText.setQueryTokenReceiver(presenter)
        messageEditText.findViewById<MentionsEditText>(R.id.captionEditText).addMentionListener(presenter)
    }

    /**
     * Collects ids in span order. Spans whose Person has no id are skipped, so the result can be
     * shorter than the number of mentions, and it is empty when nothing is mentioned.
     */
    override fun getMentionedUserIds(): List<String> {
        val ids = ArrayList<String>()
        messageEditText.mentionSpans.forEach {
            // Every mention span must carry a Person, or this cast throws.
            val mention = it.mention as Person
            val userId = mention.getId()
            if (userId != null) ids.add(userId)
        }
        return ids
    }

    /**
     * Also clears focus inside the adapter's rows, not only the editor.
     */
    override fun hideKeyboard2() {
        MediaUtils.hideKeyboard(this, messageEditText)
        adapter?.clearFocus()
    }


    /**
     * Leaves the more button as the only visible toolbar action and anchors the title container to
     * its start; the list is redrawn afterwards.
     */
    override fun showToolbarVoiceVideo() {
        runOnUiThread {
            toolbarMoreBtn.show()
            toolbarVoiceBtn.makeInvisible()
            toolbarVideoBtn.makeInvisible()
            toolbarFollowBtn.hide()
            // addRule keeps one anchor per verb on these params, so each call replaces the earlier
            // START_OF anchor, and whichever toolbar method ran last decides where the title ends.
            var layoutParams = containerName.layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.START_OF, R.id.toolbarMoreBtn)
            controllerNav.show()
            adapter?.notifyDataSetChanged()
        }

    }

    /**
     * Voice and video are visible, more and follow are hidden, and the title is anchored to the
     * voice button.
     */
    override fun showToolbarFollow() {
        runOnUiThread {
            toolbarMoreBtn.hide()
            toolbarFollowBtn.hide()
            toolbarVoiceBtn.show()
            toolbarVideoBtn.show()
            controllerNav.show()
            var layoutParams = containerName.layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.START_OF, R.id.toolbarVoiceBtn)
        }

    }

    /**
     * The follow button shows following_cap with no background and stays enabled, so tapping it
     * still reaches the presenter.
     */
    override fun showToolbarFollowing() {
        runOnUiThread {
            toolbarMoreBtn.hide()
            toolbarVoiceBtn.makeInvisible()
            toolbarVideoBtn.makeInvisible()
            controllerNav.show()
            toolbarFollowBtn.show()
            toolbarFollowBtn.isEnabled = true
            toolbarFollowBtn.background = null
            toolbarFollowBtn.text = getString(R.string.following_cap)
            var layoutParams = containerName.layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.START_OF, R.id.toolbarFollowBtn)
        }

    }

    /**
     * Same layout as showToolbarFollowing; only the label (follow_cap) and the rounded background
     * differ.
     */
    override fun showToolbarFollowButton() {
        runOnUiThread {
            toolbarMoreBtn.hide()
            toolbarVoiceBtn.makeInvisible()
            toolbarVideoBtn.makeInvisible()
            controllerNav.show()
            toolbarFollowBtn.show()
            toolbarFollowBtn.isEnabled = true
            toolbarFollowBtn.setBackgroundResource(R.drawable.shape_round_nearby_light)
            toolbarFollowBtn.text = getString(R.string.follow_cap)
            var layoutParams = containerName.layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.START_OF, R.id.toolbarFollowBtn)

        }

    }

    /**
     * Chooses the toolbar from socket state, friendship and conversation type. Idle socket and a
     * friend: voice and video are shown (type 1 leaves them untouched) and follow is made
     * invisible. Idle socket and a non-friend: follow is shown instead. Any other socket state
     * hides all four actions and the gallery. Example: a non-friend while SocketManager.isIdle()
     * is false ends with no toolbar actions at all.
     */
    override fun updateToolbarButtons() {
        runOnUiThread {
            when {
                SocketManager.isIdle() -> {
                    when {
                        isFriend -> {
                            when (conversationType) {
                                // Type 1 changes no buttons, but the title is still anchored to
                                // the voice button below.
                                1 -> {


                                }
                                else -> {
                                    toolbarVoiceBtn.show()
                                    toolbarVideoBtn.show()

                                }
                            }
                            toolbarFollowBtn.makeInvisible()
                            var layoutParams = containerName.layoutParams as RelativeLayout.LayoutParams
                            layoutParams.addRule(RelativeLayout.START_OF, R.id.toolbarVoiceBtn)
                        }
                        else -> {
                            toolbarVoiceBtn.makeInvisible()
                            toolbarVideoBtn.makeInvisible()
                            toolbarFollowBtn.show()
                            var layoutParams = containerName.layoutParams as RelativeLayout.LayoutParams
                            layoutParams.addRule(RelativeLayout.START_OF, R.id.toolbarFollowBtn)

                        }
                    }

                }
                else -> {
                    toolbarMoreBtn.makeInvisible()
                    toolbarFollowBtn.makeInvisible()
                    toolbarVoiceBtn.makeInvisible()
                    toolbarVideoBtn.makeInvisible()
                    galleryImageContainer.hide()
                }
            }
        }

    }

    /**
     * Like updateToolbarButtons, except that the friend branch leaves the follow button as it was,
     * and the non-idle branch also shows the title again from presenter.conversationName when it
     * is set.
     */
    override fun updateToolbarButtonsAndNavigation() {
        runOnUiThread {
            when {
                SocketManager.isIdle() -> {
                    when {
                        isFriend -> {
                            when (conversationType) {
                                1 -> {


                                }
                                else -> {
                                    toolbarVoiceBtn.show()
                                    toolbarVideoBtn.show()

                                }
                            }
                            var layoutParams = containerName.layoutParams as RelativeLayout.LayoutParams
                            layoutParams.addRule(RelativeLayout.START_OF, R.id.toolbarVoiceBtn)
                        }
                        else -> {
                            toolbarFollowBtn.show()
                            var layoutParams = containerName.layoutParams as RelativeLayout.LayoutParams
                            layoutParams.addRule(RelativeLayout.START_OF, R.id.toolbarFollowBtn)

                        }
                    }

                }
                else -> {
                    toolbarMoreBtn.makeInvisible()
                    toolbarFollowBtn.makeInvisible()
                    toolbarVoiceBtn.makeInvisible()
                    toolbarVideoBtn.makeInvisible()
                    galleryImageContainer.hide()
                    if (!TextUtils.isEmpty(presenter.conversationName)) {
                        showConversationTitle(presenter.conversationName)

                    }
                }
            }
        }

    }

    /**
     * The null check covers a lookup of the synthetic view made when it is not present.
     */
    override fun showPresenceImage() {
        if (presenceImage != null) presenceImage.show()
    }

    override fun hidePresenceImage() {
        if (presenceImage != null) presenceImage.hide()
    }


    /**
     * Most controls share the presenter as their click listener. The contact button and the camera
     * long press use local handlers. audioBtn gets both a click and a touch listener from the
     * presenter, and hideMoreButton starts hidden.
     */
    override fun setupClickListeners() {
        titleText.setOnClickListener(presenter)
        toolbarLeftButton.setOnClickListener(presenter)
        toolbarVideoBtn.setOnClickListener(presenter)
        toolbarVoiceBtn.setOnClickListener(presenter)
        toolbarMoreBtn.setOnClickListener(presenter)
        sendButton.setOnClickListener(presenter)
        showMoreButton.setOnClickListener(presenter)
        hideMoreButton.setOnClickListener(presenter)
        contactAvatar.setOnClickListener(presenter)
        galleryAlbumBtn.setOnClickListener(presenter)
        chatCameraBtn.setOnClickListener(presenter)
        chatVideoBtn.setOnClickListener(presenter)
        chatAlbumBtn.setOnClickListener(presenter)
        // Passes the contact's id, or null while the contact is not yet known.
        contactBtn.setOnClickListener { openSelectContacts(this, 1, 1, presenter.contact?.get_id()) }
        // Returning true consumes the long press, so the ordinary camera click does not fire as
        // well.
        chatCameraBtn.setOnLongClickListener {
            BottomMenuFragment.newInstance(intArrayOf(R.string.post_upload_album, R.string.post_open_camera), R.string.chat_ephemeral_photo)
                    .apply { setItemClickListener(attachmentSourceListener) }.show(supportFragmentManager, null)
            true
        }
        audioBtn.setOnClickListener(presenter)
        toolbarFollowBtn.setOnClickListener(presenter)
        audioBtn.setOnTouchListener(presenter)
        newMessageTextView.setOnClickListener(presenter)
        hideMoreButton.hide()

    }

    /**
     * Switches the composer to send mode: the send button loses its tint, and audio and both
     * panels are hidden. The more button is shown and focused only for friends.
     */
    override fun showSendUI() {
        sendButton.imageTintList = null
        sendButton.show()
        if (isFriend) {
            showMoreButton.show()
            showMoreButton.requestFocus()
        }
        audioBtn.hide()
        tabLayout.hide()
        galleryImageContainer.hide()


        hideMoreButton.hide()
    }

    /**
     * For friends this reverses showSendUI. If the tab panel is still open, the more button stays
     * hidden and animateMoreButton shows the spinning hide button instead. For non-friends only
     * the grey tint is applied again, and the send button stays.
     */
    override fun hideMoreUI() {
        hideMoreButton.hide()
        if (isFriend) {
            sendButton.hide()
            audioBtn.show()
            if (tabLayout.visibility == View.GONE) {
                showMoreButton.show()
                hideMoreButton.hide()

            } else {
                showMoreButton.hide()

                animateMoreButton()
            }
        } else {
            sendButton.imageTintList = ColorStateList.valueOf(Color.parseColor("#CCCFD0"))
            sendButton.imageTintMode = PorterDuff.Mode.SRC_IN
        }
    }

    /**
     * Cancels the notification posted with this conversation id as tag and id 101, then marks the
     * conversation read. With a null id, only an untagged notification with id 101 matches.
     */
    override fun cancelNotification() {
        val notificationManager = this.notificationManager
        notificationManager.cancel(presenter.conversationId, 101)
        presenter.markConversationRead()
    }

    /**
     * One full turn about the view's centre over 4000 ms. A RotateAnimation runs once by default,
     * so the button ends where it started.
     */
    fun animateMoreButton() {
        val rotateHide = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateHide.duration = 4000
        hideMoreButton.show()
        hideMoreButton.startAnimation(rotateHide)
    }


    /**
     * Gravity 48 is Gravity.TOP, so the tooltip appears above the audio button.
     */
    override fun showAudioTooltip() {
        SimpleTooltip.Builder(this).anchorView(audioBtn).text(getString(R.string.message_audio_tooltip)).gravity(48).build().show()

    }

    /**
     * Closes both panels and brings back the more button for friends; onBackPressed calls it
     * together with hideMoreUI.
     */
    fun hideGalleryAndTabs() {
        galleryImageContainer.hide()
        tabLayout.hide()

        if (isFriend)
            showMoreButton.show()
        hideMoreButton.hide()
    }

    /**
     * Sends the linkified markup together with the trimmed plain text, then clears the mention ids
     * and the editor. The editor must still hold the text when both are read, so clearing comes
     * last.
     */
    override fun sendTextMessage() {
        sendButton.setEnabledAndVisible()
        val markup = SocialLinkifier.toMarkup(messageEditText)
        val hashtags = messageEditText.text.toString()
        presenter.sendMessage(false, 0, markup, hashtags.trim())
        messageEditText.personMentionsId.clear()
        clearMessageEditText()


    }

    /**
     * Opening the tab panel hides the more button and puts the spinning hide button in its place.
     */
    override fun showTabLayout() {
        tabLayout.show()
        showMoreButton.hide()
        animateMoreButton()
    }

    /**
     * Same result as hideGalleryAndTabs; only the order of the steps differs.
     */
    override fun hideTabAndGallery() {
        tabLayout.hide()
        if (isFriend)
            showMoreButton.show()
        hideMoreButton.hide()
        galleryImageContainer.hide()

    }

    /**
     * Once the gallery's limit is reached, the picker opens with request code and previous code
     * both set to 1.
     */
    override fun onMediaLimitReached() {
        showMediaPicker(1, 1)
    }

    /**
     * Moves the list into view state 1 with the current message count, or 0 without an adapter.
     */
    fun scrollToLoadMore() {
        recycler?.updateViewState(1,
                true, adapter?.getMessageList()?.size() ?: 0)
    }

    /**
     * Stops the refresh spinner, sets view state 2 and shows the composer. An empty result also
     * runs updateToolbarButtons again, so the toolbar matches socket and friend state.
     */
    override fun onLoadComplete() {
        recycler?.setRefreshing(false)
        recycler?.updateViewState(2,
                true, adapter?.getMessageList()?.size() ?: 0)
        inputContainer.show()
        if ((adapter?.getMessageList()?.size() ?: 0) == 0) {
            updateToolbarButtons()
        }
    }

    override fun refreshMessage(position: Int) {
        runOnUiThread {
            adapter?.refreshItem(position)
        }
    }

    /**
     * Allows at most 10 items in total. Examples: a selectedCount of 3 opens the gallery with 7
     * left; 10 or more shows chat_media_max_warning; a negative count is raised to 0, so -2 opens
     * with 10. The warning string and 30 are passed on as they are.
     */
    override fun openGallery(requestCode: Int, selectedCount: Int) {
        val remaining = if (selectedCount < 0) 0 else selectedCount
        if (10 - selectedCount <= 0) {
            setLevel(R.string.chat_media_max_warning)
        } else {
            openMediaGalleryWithLimits(this, requestCode, 10 - remaining, R.string.chat_media_warning, 30)
        }
    }

    /**
     * Downloads the attachment at position right away only when the network type is 1 and no
     * listener is given. Otherwise it shows the reconnect dialog, with the caller's listener if
     * there is one, or else with one that downloads on confirm. position must index the adapter's
     * current list.
     */
    override fun doAttempMediaAction(position: Int, listener: MobileAlertDialog.ButtonListener?) {
        if (NetworkUtils.getNetworkType(this) == 1 && listener == null) {
            presenter.downloadAttachment(adapter!!.getMessageList().get(position))
        } else {
            showReconnectDialog(listener ?: object : MobileAlertDialog.ButtonListener {
                override fun onNegativeButtonClicked() {
                }

                override fun onPositiveButtonClicked(tag: String?) {
                    presenter.downloadAttachment(adapter!!.getMessageList().get(position))
                }
            })
        }
    }

    /**
     * Whatever bucket arrives, the results are handed to the editor under the "Users" bucket.
     */
    override fun onReceiveSuggestionsResult(suggestionResult: SuggestionsResult, bucket: String) {
        messageEditText.onReceiveSuggestionsResult(suggestionResult, "Users")
    }

    /**
     * Every option menu here follows one pattern: show it only while resumed, build the rows,
     * store the message as the selected value, attach the listener, show. A failure is printed and
     * the menu is skipped. The resumed check avoids showing a fragment after the activity's state
     * may have been saved.
     */
    override fun showMessageDeleteOptions(message: Message?) {
        if (isResumed) {
            try {
                deleteOptionsDialog = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.delete), R.string.message_options, intArrayOf(1))
                deleteOptionsDialog?.setSelectedValue(message)
                deleteOptionsDialog?.setItemClickListener(deleteListener)
                deleteOptionsDialog?.show(supportFragmentManager, deleteOptionsDialog?.tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both variants have two rows, and the flag array marks the second row, delete or report, with
     * 1.
     */
    override fun showForwardOptions(message: Message?, own: Boolean) {
        if (isResumed) {
            try {
                forwardOptionsDialog = if (own) {
                    BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.forward_to_chat, R.string.delete),
                            R.string.message_options, intArrayOf(0, 1))
                } else {
                    BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.forward_to_chat, R.string.report),
                            R.string.message_options, intArrayOf(0, 1))
                }
                forwardOptionsDialog?.setSelectedValue(message)
                forwardOptionsDialog?.setItemClickListener(forwardListener)
                forwardOptionsDialog?.show(supportFragmentManager, forwardOptionsDialog?.tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun setLoadingMoreEnabled(value: Boolean) {
        recycler.setLoadingMoreEnable(value)
    }

    /**
     * Shows the indicator only while item 0 is the first visible row; a missing layout manager
     * counts as 0. Each call cancels the pending hide. When the typing user is known, it schedules
     * a new hide 6000 ms later that clears presenter.typingStatus. Example: events at 0 s and 4 s
     * keep it up until 10 s. With a null user the old timer is cancelled and none replaces it, so
     * the indicator stays until hideTypingIndicator runs.
     */
    override fun showTypingIndicator(typing: Typing) {
        runOnUiThread {
            val linearLayoutManager = recycler.linearLayoutManager
            if ((linearLayoutManager?.findFirstVisibleItemPosition() ?: 0) == 0) {
                typingContainer.expand(12, false)
                typingAnimView.playAnimation()
                if (typingRunnable != null) handler.removeCallbacks(typingRunnable)
                if (typing.user != null) {
                    val user = typing.user
                    if (user.isAvailable) {
                        ViewUtils.loadAvatarWithPlaceholder(glideRequestManager, typingMsgOwnerImage,
                                user.getFullName(), user.getProfilePhotoUrl(), resources.getDimensionPixelSize(R.dimen.avatar_size_medium),
                                resources.getDimensionPixelSize(R.dimen.avatar_size_medium))
                    } else {
                        //Load deactivated account image
                        (typingMsgOwnerImage as ImageView).loadResource(glideRequestManager, R.drawable.deactivated_account_small)
                    }
                    // Clearing typingStatus before hiding keeps the presenter's state in step with
                    // the view when the timeout fires.
                    typingRunnable = Runnable {
                        presenter.typingStatus = null
                        hideTypingIndicator()
                    }
                    handler.postDelayed(typingRunnable, 6000)
                }
            }
        }

    }

    /**
     * Needs a network connection. Offline it shows error_fetching_data and opens nothing.
     */
    override fun openGroupChatSettings(contactId: String?, members: Int) {
        if (NetworkUtils.hasNetworkConnection(this)) {
            val intent = Intent(this, GroupChatSettingActivity::class.java)
            intent.putExtra("conversation_id", contactId)
            intent.putExtra("group_chat_members", members)
            startActivity(intent)
        } else {
            setLevel(R.string.error_fetching_data)
        }
    }

    /**
     * The gallery contents are always updated, but the panel opens only for friends. Change
     * animations are turned off, so refreshed thumbnails redraw without one, and the keyboard is
     * hidden.
     */
    override fun onMediaLoaded(mediaItems: List<Media>?) {
        updateGalleryImages(mediaItems)
        if (isFriend)
            galleryImageContainer.show()
        val itemAnimator = galleryImageRecycler.itemAnimator
        itemAnimator?.changeDuration = 0L
        messageEditText.hideKeyboard(this)
    }

    /**
     * refreshAdapter true replaces the whole list; false appends each message and redraws once.
     * After either, playbackSeconds is set to the item count and the list goes to view state 3.
     * Errors are logged to Crashlytics and skip the rest of the block, but the composer is shown
     * in every case, including a null list.
     */
    override fun onMessagesLoaded(messages: List<Message>?, refreshAdapter: Boolean) {
        messages?.let {
            try {
                if (refreshAdapter) {
                    adapter!!.replaceMessages(it)
                } else {
                    for (msg in it) {
                        adapter!!.addMessage(msg)
                    }
                    adapter!!.notifyDataSetChanged()
                }
                presenter.playbackSeconds = adapter?.itemCount ?: 0
                recycler?.updateViewState(3, true, presenter.getMessagesSize())

                finishLoading()
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }

        }
        inputContainer.show()
    }

    /**
     * On an error, all three attachment icons switch to their pressed drawables. Without an error
     * they go back to their selectors, unless the event came from the camera, video or avatar
     * view, which leaves them as they are. onActivityResult calls this with true when a pick is
     * cancelled while the gallery is open.
     */
    override fun updateMediaIcons(hasError: Boolean, eventId: Int) {
        if (hasError) {
            photoBtn.setImageResource(R.drawable.camera_photo_pressed)
            contactBtn.setImageResource(R.drawable.contact_card_pressed)
            videoBtn.setImageResource(R.drawable.camera_video_pressed)
        } else {
            when (eventId) {
                R.id.chatCameraBtn,
                R.id.chatVideoBtn,
                R.id.contactAvatar -> {
                    //Do nothing
                }
                else -> {
                    photoBtn.setImageResource(R.drawable.camera_photo_selector)
                    contactBtn.setImageResource(R.drawable.contact_card_selector)
                    videoBtn.setImageResource(R.drawable.camera_video_selector)
                }
            }

        }
    }

    /**
     * A positive button on a dialog that reports back to the activity opens this app's system
     * settings; the negative button does nothing.
     */
    override fun onPositiveClick(tag: String?) {
        MediaUtils.openAppSettings(this)
    }

    override fun onNegativeClick(tag: String?) {
    }


    fun clearMessageEditText() {
        messageEditText.setText("")
    }

    /**
     * Plays the record animation and shows its container, with the timer reset to default_time.
     */
    override fun stopRecordingUI() {
        recordAnimView.playAnimation()
        recordAnimContainer.show()
        recorderTimer.show()
        recorderTimer.setText(R.string.default_time)
    }

    /**
     * Cancels the record animation and hides its container; the timer view is left as it is.
     */
    override fun startRecordingUI() {
        recordAnimView.cancelAnimation()
        recordAnimContainer.hide()
    }

    override fun onRecordingDismissed() {
    }

    /**
     * Hides the view and then collapses it over 195 ms; showTypingIndicator expands it again.
     */
    override fun hideTypingIndicator() {
        runOnUiThread {
            typingAnimView.cancelAnimation()
            typingContainer.hide()
            typingContainer.collapse(195)
        }

    }

    /**
     * Rebuilds the screen for the current intent. The steps up to cancelTypingRefresh act on the
     * old presenter and adapter. initFromIntent then creates new ones, so setupViewsIfNeeded,
     * registerBus, loadConversationHistory and cancelNotification run on the new presenter. The
     * old presenter is removed as text watcher first, so later edits do not reach it.
     */
    override fun reloadChat() {
        messageEditText.removeTextChangedListener(presenter)
        presenter.unregisterBus()
        presenter.compositeDisposable.dispose()
        adapter?.clearAll()
        presenter.draftText = ""
        adapter?.release()
        presenter.cancelTypingRefresh()
        setupViews()
        initFromIntent()
        hideTypingIndicator()
        presenter.setupViewsIfNeeded()
        presenter.registerBus()
        presenter.loadConversationHistory()
        cancelNotification()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Clears both the load-more progress and the loading flag.
     */
    override fun finishLoading() {
        recycler.updateLoadMoreProgress(false)
        recycler.setLoadingMore(false)
    }

    /**
     * Runs on the UI thread and only while resumed. A stored dialog that is added or resumed stops
     * a second one from showing, and both checks treat a null answer as true. The new dialog
     * cannot be cancelled and carries presenter.getMessages().
     */
    override fun showRemovedFromConversation() {
        runOnUiThread {
            if (isResumed) {
                try {
                    val message = if (conversationType != 1) {
                        getString(R.string.removed_from_convo)
                    } else {
                        getString(R.string.removed_from_convo_group)
                    }
                    if (removedDialog != null) {
                        if (removedDialog?.isAdded ?: true || removedDialog?.isResumed ?: true) {
                            return@runOnUiThread
                        }
                    }
                    removedDialog = AlertDialogFragment.newTextInstance(message, 1, TAG, true)
                    removedDialog?.setCancelable(false)
                    removedDialog?.setMessage(presenter.getMessages())
                    removedDialog?.show(supportFragmentManager, TAG)
                    // getUnreadCount is just the loaded list size. So when any messages are loaded
                    // and the conversation has an id, a TextEvent with that id is posted and the
                    // conversation is deleted from ModelCache.
                    val unreadCount = getUnreadCount()
                    if (unreadCount > 0) {
                        val request = presenter.conversation?.get_id()
                        if (request != null) {
                            EventBus.getDefault().post(TextEvent(presenter.conversation?.get_id()))
                            ModelCache.deleteConversation(presenter.conversation?.get_id()!!)
                        }

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * Cannot be cancelled and uses the same TAG as the removed dialog; any failure is ignored.
     */
    override fun showMaxVoiceDuration() {
        runOnUiThread {
            if (isResumed) {
                try {
                    val alertDialogFragment = AlertDialogFragment.newInstance(R.string.maximum_voice_duration,
                            3, TAG, true)
                    alertDialogFragment.setCancelable(false)
                    alertDialogFragment.show(supportFragmentManager, TAG)
                } catch (e: Exception) {
                }
            }
        }
    }

    override fun disableFollowButton() {

        toolbarFollowBtn.isEnabled = false
    }

    override fun showVideoHint() {
        val hint = getString(R.string.capture_message_video_hint)
        showToast(this, hint)
    }

    /**
     * True when the last visible position is the final adapter item. Example: with 5 items and
     * last visible 4, the result is true. Without a layout manager the position counts as 0, so
     * only a one-item list matches. The adapter must be set.
     */
    override fun isAtLastItem(): Boolean {
        val q1 = recycler?.linearLayoutManager?.findLastVisibleItemPosition()
                ?: 0
        return q1 == adapter?.itemCount!! - 1
    }

    /**
     * Counts every loaded message in the adapter.
     */
    override fun getUnreadCount(): Int {
        return adapter?.getMessageList()?.size() ?: 0
    }

    override fun refreshAdapter() {
        adapter?.notifyDataSetChanged()
    }

    override fun onNonScreenshotChange() {
    }

    /**
     * Posting with no delay puts the scroll after work already queued on the main looper, such as
     * a pending layout, instead of running it now.
     */
    override fun scrollToPosition(position: Int) {
        recycler.postDelayed({
            recycler.scrollToPosition(position)
        }, 0)
    }

    fun showMediaPicker(requestCode: Int, previousCode: Int) {
        openMediaGallery(requestCode, previousCode, "")
    }

    /**
     * Inserts the message directly only during the presenter's first load. While a resync is
     * pending, or once the first load is over, it goes to the front of bufferedMessages instead.
     * The view state and scroll handling follow. inputContainer.show runs outside the posted
     * block, on the caller's thread, even for a null message.
     */
    override fun onMessageReceived(message: Message?) {
        runOnUiThread {
            message?.let {
                if (presenter.firstLoad || presenter.resyncPending) {
                    if (presenter.resyncPending) {
                        presenter.bufferedMessages.add(0, it)
                    } else {
                        adapter?.insertMessage(it)
                    }
                } else {
                    presenter.bufferedMessages.add(0, it)
                }
                presenter.playbackSeconds = adapter?.itemCount ?: 0
                recycler?.updateViewState(3, true, presenter.getMessagesSize())
                val firstCompletelyVisibleItemPosition = recycler?.linearLayoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0
                // Rows 0 or 1 fully visible scroll the list to 0. Otherwise a message from someone
                // else in a list of more than 20 sets the indicator, and scrollToTop(false) then
                // scrolls only if row 0 is fully visible. Example: a first fully visible row of 5
                // with 30 messages from another user sets the indicator.
                if (firstCompletelyVisibleItemPosition <= 1 && firstCompletelyVisibleItemPosition > -1) {
                    recycler?.scrollToPosition(0)
                } else if (it.getSenderId() != presenter.currentUserId && presenter.getMessagesSize() > 20) {
                    presenter.showNewMessageIndicator = true
                    scrollToTop(false)
                }

                finishLoading()
            }
        }
        inputContainer.show()
    }

    /**
     * Posts have no save row, which shifts the indices. Own plain image: 0 forward, 1 save, 2
     * delete. Own post: 0 forward, 1 delete. Other users get report in place of delete. The
     * presenter has to check message.post to map the index.
     */
    override fun showImageOptions(message: Message, own: Boolean) {
        if (isResumed) {
            try {
                imageOptionsDialog = if (own) {
                    if (message.post != null)
                        BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.forward_to_chat,
                                R.string.delete), R.string.image_options, intArrayOf(0, 1))
                    else
                        BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.forward_to_chat, R.string.save, R.string.delete),
                                R.string.image_options, intArrayOf(0, 0, 1))
                } else {
                    if (message.post != null)
                        BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.forward_to_chat,
                                R.string.report), R.string.image_options, intArrayOf(0, 1))
                    else
                        BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.forward_to_chat, R.string.save, R.string.report),
                                R.string.image_options, intArrayOf(0, 0, 1))
                }
                imageOptionsDialog?.setSelectedValue(message)
                imageOptionsDialog?.setItemClickListener(imageOptionsListener)
                imageOptionsDialog?.show(supportFragmentManager, imageOptionsDialog?.tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Refreshes the contents without opening the panel, unlike onMediaLoaded.
     */
    override fun onGalleryMediaUpdated(mediaItems: List<Media>?) {
        updateGalleryImages(mediaItems)
    }

    /**
     * Replaces the list, sets view state 3 (animated if asked) and stops loading. After 500 ms it
     * checks the scroll position. Any first visible row above 0 turns on the new-message
     * indicator. A last visible row of exactly 19 calls presenter.onPullLoad. A null list only
     * shows the composer. The adapter must be set.
     */
    override fun showMessages(messages: List<Message>?, animate: Boolean) {
        if (messages != null) {
            adapter!!.replaceMessages(messages)
            presenter.playbackSeconds = adapter?.itemCount ?: 0
            if (recycler != null) {
                recycler.updateViewState(3, animate, presenter.getMessagesSize())
            }
            finishLoading()
            recycler.postDelayed({
                val firstVisible = recycler?.linearLayoutManager?.findFirstVisibleItemPosition() ?: 0
                val lastVisible = recycler?.linearLayoutManager?.findLastVisibleItemPosition() ?: 0
                if (firstVisible > 0) {
                    presenter.showNewMessageIndicator = true
                }
                // Example: 20 rows load and the screen shows rows 0 to 19, so the next page is
                // requested at once.
                if (lastVisible == 19) {
                    presenter.onPullLoad()
                }
            }, 500)
        }
        inputContainer.show()
    }

    override fun onMaxCharactersReached() {
        val characters = getString(R.string.max_characters_reached)
        showToast(this, characters)
    }

    /**
     * Only messages already in the adapter and not deleted are updated; others are ignored.
     */
    override fun onMessageReady(message: Message) {
        if (adapter?.containsMessage(message) == true && !message.isDeleted) {
            onMessageAppended(message)
        }
    }

    /**
     * Own messages offer delete only while there is a network connection; offline they get a
     * single copy row. Row 1 means delete for own messages and report for others.
     */
    override fun showCopyOptions(message: Message, own: Boolean) {
        if (isResumed) {
            try {
                copyOptionsDialog = when {
                    own && NetworkUtils.hasNetworkConnection(this) -> BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.copy,
                            R.string.delete), R.string.message_options, intArrayOf(0, 1))
                    own -> BottomMenuFragment.newInstance(intArrayOf(R.string.copy), R.string.message_options)
                    else -> BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.copy, R.string.report),
                            R.string.message_options, intArrayOf(0, 1))
                }
                copyOptionsDialog?.setSelectedValue(message)
                copyOptionsDialog?.setItemClickListener(copyOptionsListener)
                copyOptionsDialog?.show(supportFragmentManager, copyOptionsDialog?.tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Messages containing Unauthorized, or the host, connect or timeout strings, are dropped
     * without a dialog. Any other error shows, while resumed, a dialog that cannot be cancelled
     * and whose buttons both finish the activity.
     */
    override fun showError(message: String) {
        try {
            if (message.contains("Unauthorized")) return
            if (message.contains(getString(R.string.unable_to_resolve_host))) return
            if (message.contains(getString(R.string.failed_to_connect))) return
            if (message.contains(getString(R.string.timeout))) {
                return
            }
            if (isResumed) {
                AlertDialogFragment.newTextInstance(message, 1, "", true).apply {
                    isCancelable = false
                }.apply {
                    setListener(object : AlertDialogFragment.ButtonListener {
                        override fun onPositiveClick(tag: String) {
                            finish()
                        }

                        override fun onNegativeClick(tag: String) {
                            finish()
                        }
                    })
                    show(supportFragmentManager, "error")
                }

            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Marks all messages as sent by me, empties the adapter and then shows the new list.
     * Afterwards playbackSeconds is set to the new list's size, replacing the item count that
     * showMessages stored. messages must not be null.
     */
    override fun resetMessages(messages: List<Message>?, animate: Boolean) {
        adapter?.setAllSentByMe(true)
        adapter?.clearMessages()
        showMessages(messages, animate)
        presenter.playbackSeconds = messages?.size!!
    }

    override fun setNewMessageVisible(visible: Boolean) {
        runOnUiThread {
            newMessageTextView.setVisibleIf(visible)
        }

    }

    /**
     * Applies updates for this conversation or for messages with an empty conversation id;
     * messages from other conversations are ignored.
     */
    override fun onMessageAppended(message: Message?) {
        if (message != null) {
            if (message.getConversationId() == presenter.conversationId ||
                    TextUtils.isEmpty(message.getConversationId())) {
                adapter?.updateMessage(message)
                presenter.playbackSeconds = adapter?.itemCount ?: 0
                recycler?.updateViewState(3, true, presenter.getMessagesSize())
                finishLoading()
            }
        }
    }

    /**
     * On confirm, the message is deleted only when shouldForce is set or SocketManager reports
     * reconnecting forever. Otherwise empty_request_error_title is shown and the dialog is
     * dismissed. Example: shouldForce false while the socket is in any other state never deletes.
     * Cancel only dismisses.
     */
    override fun confirmDeleteMessage(message: Message, shouldForce: Boolean) {
        try {
            if (isResumed) {
                var dialogFragment: AlertDialogFragment = AlertDialogFragment.newTextInstanceWithLabels(getString(R.string.confirm_delete_message),
                        2, R.string.delete,
                        R.string.cancel_, "", true).apply {
                    isCancelable = false
                }

                dialogFragment.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        if (!SocketManager.isReconnectingForever() && !shouldForce) {
                            setLevel(R.string.empty_request_error_title)
                            dialogFragment.dismiss()
                        } else {
                            presenter.deleteMessage(message, shouldForce)

                        }
                    }

                    override fun onNegativeClick(tag: String) {
                        dialogFragment.dismiss()
                    }
                })
                dialogFragment.show(supportFragmentManager, "error")

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With force false, the list scrolls only if row 0 is already fully visible, so someone
     * reading older messages stays in place; a missing layout manager skips the scroll. With force
     * true it always goes to row 0.
     */
    override fun scrollToTop(force: Boolean) {
        runOnUiThread {
            if (!force) {
                val mgr = recycler?.linearLayoutManager ?: return@runOnUiThread
                if (mgr.findFirstCompletelyVisibleItemPosition() != 0) return@runOnUiThread
            }
            recycler.scrollToPosition(0)
        }
    }

    override fun onMessageRemoved(message: Message?) {
        runOnUiThread {
            message?.let {
                adapter?.removeMessage(it)
                presenter.playbackSeconds = adapter?.itemCount ?: 0
                recycler?.updateViewState(3, true, presenter.getMessagesSize())

                finishLoading()
            }
        }
    }

    /**
     * Same flow as confirmDeleteMessage with the confirm_cancel_message text; confirming also ends
     * in presenter.deleteMessage.
     */
    override fun confirmCancelMessage(message: Message, shouldForce: Boolean) {
        try {
            if (isResumed) {
                var dialogFragment: AlertDialogFragment = AlertDialogFragment.newTextInstanceWithLabels(getString(R.string.confirm_cancel_message),
                        2, R.string.delete,
                        R.string.cancel_, "", true).apply {
                    isCancelable = false
                }

                dialogFragment.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        if (!SocketManager.isReconnectingForever() && !shouldForce) {
                            setLevel(R.string.empty_request_error_title)
                            dialogFragment.dismiss()
                        } else {
                            presenter.deleteMessage(message, shouldForce)

                        }
                    }

                    override fun onNegativeClick(tag: String) {
                        dialogFragment.dismiss()
                    }
                })
                dialogFragment.show(supportFragmentManager, "error")

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * An empty or null name gives an empty title; others go through StringHelper.truncateTitle.
     */
    override fun showConversationTitle(contactName: String?) {
        val title = if (!TextUtils.isEmpty(contactName)) {
            StringHelper.truncateTitle(contactName!!)
        } else {
            ""
        }
        titleText.text = title
    }

    /**
     * hasChanged is computed before isFriend is updated, so the composer is rebuilt only on a real
     * change, while the typing refresh and the pendingFilePath handling run on every call.
     * Becoming a friend shows audio in place of send only when the editor is empty, and the more
     * button only when no panel is open. Losing friend status stops any recording and leaves only
     * a grey send button.
     */
    override fun setFriendStatus(status: Boolean) {
        var status = status
        val contact = presenter.contact
        // This account is always treated as a friend
        if (contact?.get_id().equals("5bed32cfa8dc367f091e6172"))
            status = true

        val hasChanged: Boolean = isFriend != status
        inputContainer.show()
        isFriend = status
        if (hasChanged) {
            when {
                isFriend -> {
                    val text = messageEditText.text
                    if (text?.let { TextUtils.isEmpty(it) }!!) {
                        audioBtn.show()
                        sendButton.hide()
                    }

                    if (!tabLayout.isVisible() && !galleryImageContainer.isVisible()) {
                        showMoreButton.show()
                    }
                    separator.hide()
                    sendButton.imageTintList = null
                }
                else -> {
                    // On any call after the first, the no-permission snackbar appears if a file is
                    // pending, or, with none pending, if recording is in progress.
                    if (permissionChecked) {
                        val pendingFilePath = presenter.pendingFilePath
                        if (pendingFilePath == null || TextUtils.isEmpty(pendingFilePath)) {
                            if (presenter.audioRecorder?.getState() == AudioRecorder.RecordingState.RECORDING)
                                showSnackbar(R.string.no_permission)
                        } else {
                            showSnackbar(R.string.no_permission)
                        }
                    }

                    presenter.stopRecording(true, false)
                    galleryImageContainer.hide()
                    tabLayout.hide()
                    hideMoreButton.hide()
                    audioBtn.hide()
                    showMoreButton.hide()
                    sendButton.show()
                    separator.show()
                    sendButton.imageTintList = ColorStateList.valueOf(Color.parseColor("#CCCFD0"))
                    sendButton.imageTintMode = PorterDuff.Mode.SRC_IN
                }
            }
        }

        // Every call ends here: friends restart the typing refresh, and others lose any pending
        // file path.
        if (status) {
            presenter.startTypingRefresh()
        } else {
            presenter.pendingFilePath = ""
        }
        permissionChecked = true
    }

    override fun setSteps(steps: Int) {
        recycler.updateLoadMoreProgress(true)
    }

    /**
     * One delete row flagged 1, routed through messageActionDialog and messageListener, whereas
     * showMessageDeleteOptions uses deleteOptionsDialog and deleteListener.
     */
    override fun showDeleteOptions(message: Message) {
        if (isResumed) {
            try {
                messageActionDialog = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.delete), R.string.message_options, intArrayOf(1))
                messageActionDialog?.setSelectedValue(message)
                messageActionDialog?.setSelectionListener(messageListener)
                messageActionDialog?.show(supportFragmentManager, messageActionDialog?.tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Rows 0 to 2 are copy, call and save. The dialog keeps the raw text rather than a Message,
     * and it overwrites copyOptionsDialog.
     */
    override fun showPhoneOptions(message: String) {
        if (isResumed) {
            try {
                copyOptionsDialog = BottomMenuFragment.newInstance(intArrayOf(R.string.copy,
                        R.string.call, R.string.save), R.string.phone_options)
                copyOptionsDialog?.setSelectedValue(message)
                copyOptionsDialog?.setItemClickListener(phoneOptionsListener)
                copyOptionsDialog?.show(supportFragmentManager, copyOptionsDialog?.tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A single cancel row, so the presenter receives index 0.
     */
    override fun showCancelOptions(message: Message) {
        if (isResumed) {
            try {
                messageActionDialog = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.cancel), R.string.message_options, intArrayOf(1))
                messageActionDialog?.setSelectedValue(message)
                messageActionDialog?.setSelectionListener(messageListener)
                messageActionDialog?.show(supportFragmentManager, messageActionDialog?.tag)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Passes the hide-presence setting and the conversation type along, so the settings screen
     * gets the same values; offline it shows error_fetching_data.
     */
    override fun openChatSettings(conversationId: String?) {
        if (NetworkUtils.hasNetworkConnection(this)) {
            val intent = Intent(this, ChatSettingActivity::class.java)
            intent.putExtra(ChatSettingActivity.EXTRA_CONVERSATION_ID, conversationId)
            intent.putExtra("EXTRA_HIDE_PRESENCE", presenter.hidePresence)
            intent.putExtra("EXTRA_CONVERSATION_TYPE", conversationType)
            startActivity(intent)
        } else {
            setLevel(R.string.error_fetching_data)
        }
    }

    /**
     * Row 0 is retry and row 1 is delete.
     */
    override fun showRetryOptions(message: Message?) {
        try {
            if (isResumed) {
                messageActionDialog = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.retry,
                        R.string.delete), R.string.message_options, intArrayOf(0, 1))
                messageActionDialog?.setSelectedValue(message)
                messageActionDialog?.setSelectionListener(messageListener)
                messageActionDialog?.show(supportFragmentManager, messageActionDialog?.tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setRecorderTime(time: String) {
        recorderTimer.text = time
    }

    /**
     * The same single delete menu as showDeleteOptions, but the resumed check sits inside the try.
     */
    override fun showOwnMessageOptions(message: Message?) {
        try {
            if (isResumed) {
                messageActionDialog = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.delete), R.string.message_options, intArrayOf(1))
                messageActionDialog?.setSelectedValue(message)
                messageActionDialog?.setSelectionListener(messageListener)
                messageActionDialog?.show(supportFragmentManager, messageActionDialog?.tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * unfollow_message is a format string filled with charSequence, and a null one prints as
     * "null". Unlike the delete confirmations, this dialog can be cancelled.
     */
    override fun confirmUnfollow(charSequence: String?) {
        try {
            if (isResumed) {
                val message = getString(R.string.unfollow_message)
                val format = String.format(message, charSequence)
                val dialogFragment = AlertDialogFragment.newTextInstanceWithLabels(format,
                        2, R.string.unfollow,
                        R.string.cancel_, "", true).apply {
                    isCancelable = true
                }
                dialogFragment.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        presenter.unfollow()
                    }

                    override fun onNegativeClick(tag: String) {
                        dialogFragment.dismiss()
                    }
                })
                dialogFragment.show(supportFragmentManager, "error")

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun openMessageDetails(message: Message?) {
        message?.let { msgModel ->
            openPhoto(this, msgModel.getConversationId(), msgModel.get_id())
        }
    }

    override fun onScreenshot(path: String?) {
        presenter.onScreenshotTaken()
    }

    /**
     * A null message or sender id opens the profile with an empty id.
     */
    override fun openMessageSender(message: Message?) {
        val userId = message?.getSenderId() ?: ""
        val firstName = message?.getSender()?.getFirstName() ?: ""
        openContactProfileSimple(this, userId)
    }



    /**
     * Error toasts go through showToast and info toasts through showToastForced.
     */
    override fun showErrorToast(stringRes: Int) {
        showToast(this, getString(stringRes))
    }

    override fun showInfoToast(stringRes: Int) {
        showToastForced(this, getString(stringRes))
    }

    /**
     * Shows the text through errorDialog, and only while resumed.
     */
    override fun showSnackbar(stringRes: Int) {
        try {
            if (isResumed) {
                errorDialog(getString(stringRes))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * On RESULT_OK, the request code is stored and captured media handled before any branch.
     * Friends: codes 401, 412 and 415 may restart typing refresh, and any other code goes to
     * presenter.handleActivityResult. Non-friends: those three codes do nothing more, and any
     * other code shows no_permission.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            presenter.pendingRequestCode = requestCode
            presenter.handleCapturedMedia()
            if (isFriend) {
                when (requestCode) {

                    401,
                    412,
                    415 -> {
                        // Example: a 415 result during an active call refreshes typing after 1000
                        // ms; a 412 result does so only when offline or with an idle socket.
                        if (!NetworkUtils.hasNetworkConnection(this) || SocketManager.isIdle() ||
                                ((requestCode == 401 || requestCode == 415) && VoipService.CallStateHolder.isActive())) {
                            Handler().postDelayed({
                                presenter.startTypingRefresh()
                            }, 1000)

                        }
                    }
                    else -> {
                        presenter.handleActivityResult(requestCode, resultCode, intent)
                    }
                }
            } else {
                when (requestCode) {

                    401,
                    412,
                    415 -> {

                    }
                    else -> {
                        showSnackbar(R.string.no_permission)

                    }
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A pick cancelled while the gallery is open sets the attachment icons to their
            // pressed state.
            if (galleryImageContainer.visibility == View.VISIBLE) {
                updateMediaIcons(true, 0)
            }
        }
    }

    /**
     * With both panels closed, a focused editor is cleared first and the default back action runs.
     * With either panel open, back only closes the panels and the activity stays.
     */
    override fun onBackPressed() {
        if (tabLayout.visibility != View.VISIBLE && galleryImageContainer.visibility != View.VISIBLE) {
            if (messageEditText.hasFocus()) {
                messageEditText.clearFocus()
                hideMoreUI()
            }
            super.onBackPressed()
        } else {
            hideGalleryAndTabs()
            hideMoreUI()
        }
    }

    /**
     * Order matters: the layout must be set before the editor, setupViews and initFromIntent touch
     * synthetic views, and initFromIntent must run before onPostCreate uses the presenter. An
     * exception goes to Crashlytics and can leave the presenter and the observer unset.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // finish() only requests closing; execution goes on into setContentView and the setup
            // below.
            if (!ServerManager.isLoggedIn(this)) finish()

            // Without storage permission the window is marked FLAG_SECURE, which blocks
            // screenshots and screen recording; a full grant for request 308 clears it.
            if (!MediaUtils.hasStoragePermissions(this)) {
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE)
            }
            setContentView(R.layout.activity_chat)

            if (messageEditText != null) {
                messageEditText.setHashtagEnabled(true)
                messageEditText.maxCharactersReachedCallback = this
            }

            setupViews()
            initFromIntent()
            screenshotDetectionUtil = ScreenshotObserver(this, this)

        } catch (e: Exception) {
            Crashlytics.logException(e)
        }

    }

    /**
     * Disables the editor, drops the draft, takes the presenter off the bus, releases the adapter,
     * clears typing, disposes subscriptions and resets ChatUploadService.isUploading.
     */
    override fun onDestroy() {
        super.onDestroy()
        messageEditText.setEnabled(false)
        presenter.draftText = ""

        presenter.unregisterBus()

        adapter?.release()
        presenter.clearTypingStatus()
        presenter.compositeDisposable.dispose()
        ChatUploadService.isUploading = false
    }

    /**
     * Runs on a ResumeEvent. It marks a resync as pending, so onMessageReceived buffers incoming
     * messages, and asks the presenter to refresh.
     */
    @Subscribe
    fun onEventLowMemory(evt: ResumeEvent) {
        presenter.resyncPending = true
        presenter.refreshIfPending()
    }

    /**
     * Stores the new intent so initFromIntent reads it, hides the new-message label and sets
     * needsReload for onResume. A different conversation id rebuilds everything, much as
     * reloadChat does, after the old presenter's id is updated and switchConversation is called on
     * it. The same id only scrolls, and a missing id also rebuilds.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { intent ->
            setIntent(intent)
            newMessageTextView.setVisibleIf(false)
            needsReload = true

            // A null incoming id counts as different here, so the old presenter leaves the bus.
            if (presenter.conversationId != null) {
                val newCon = intent.getStringExtra("EXTRA_CONVERSATION_ID")
                if (newCon != presenter.conversationId) {
                    presenter.unregisterBus()
                }

            }
            val request = intent.getStringExtra("EXTRA_CONVERSATION_ID")
            if (request != null) {
                if (request != presenter.conversationId) {
                    messageEditText.removeTextChangedListener(presenter)

                    presenter.unregisterBus()
                    presenter.conversationId = intent.getStringExtra("EXTRA_CONVERSATION_ID")
                    presenter.switchConversation()
                    adapter?.clearAll()
                    presenter.draftText = ""
                    adapter?.release()
                    presenter.cancelTypingRefresh()
                    setupViews()
                    presenter.compositeDisposable.dispose()
                    initFromIntent()
                    hideTypingIndicator()
                    presenter.setupViewsIfNeeded()
                    presenter.registerBus()
                    presenter.loadConversationHistory()
                    cancelNotification()
                    adapter?.notifyDataSetChanged()
                } else {
                    // Same conversation: nothing is rebuilt, and after 1000 ms the list is forced
                    // to row 0.
                    Handler().postDelayed({ scrollToTop(true) }, 1000)

                }

            }
            // A missing id skips the branch above and always rebuilds, for example on a launch by
            // user_id alone.
            if (intent.getStringExtra("EXTRA_CONVERSATION_ID") == null) {
                messageEditText.removeTextChangedListener(presenter)
                presenter.unregisterBus()
                adapter?.clearAll()
                presenter.draftText = ""
                adapter?.release()
                presenter.cancelTypingRefresh()
                setupViews()
                presenter.compositeDisposable.dispose()
                initFromIntent()
                hideTypingIndicator()
                presenter.setupViewsIfNeeded()
                presenter.registerBus()
                presenter.loadConversationHistory()
                cancelNotification()
                adapter?.notifyDataSetChanged()
            }
        }

    }

    /**
     * The screenshot observer registered in onResume is unregistered here. The adapter is cleared
     * after messages are cached.
     */
    override fun onPause() {
        super.onPause()
        // Recording and typing status are stopped before anything is saved.
        presenter.stopRecording(true)
        presenter.setTyping(false)
        // With a conversation id, the messages in DataCache that belong to it are saved under that
        // id.
        if (!TextUtils.isEmpty(presenter.conversationId)) {
            val messageList = DataCache.getItems(Message::class.java) as List<Message>
            var reportedList = messageList.toMutableList()
            if (reportedList.isNotEmpty()) {
                val application = EyesUpApplication.appContext
                var messages = ArrayList<Message>()
                reportedList.map { message ->
                    if (message.getConversationId() == presenter.conversationId) {
                        messages.add(message)
                    }
                }
                PreferenceStore.saveList(application, Message::class.java,
                        messages, presenter.conversationId!!)
                val contact = presenter.contact
                if (contact != null) {
                    // When a contact is known, the same conversation's messages are stamped with
                    // the contact id as participant and saved again under the contact id.
                    var messages1 = ArrayList<Message>()
                    reportedList.map { message ->
                        if (message.getConversationId() == presenter.conversationId) {
                            messages1.add(message)
                        }
                    }
                    messages1.map { message -> message.setParticipantId(presenter.contact?.get_id()) }
                    PreferenceStore.saveList(EyesUpApplication.appContext,
                            Message::class.java, messages1, contact.get_id())
                }
            }
        } else {
            // Without a conversation id, the adapter's own list is saved under participantId,
            // provided it is non-empty.
            if (!TextUtils.isEmpty(presenter.participantId)) {
                val messages = adapter?.getMessageList()
                if ((messages?.size() ?: 0) > 0) {
                    val savedMessages = ArrayList<Message>()
                    for (i in 0 until messages!!.size()) {
                        val message = messages.get(i)
                        message.setParticipantId(presenter.participantId)
                        savedMessages.add(message)
                    }
                    val application = EyesUpApplication.appContext
                    PreferenceStore.saveList(application, Message::class.java,
                            savedMessages, presenter.participantId!!)
                }
            }
        }
        adapter?.clearAll()
        // Cancelled sends are saved under deleted_sending_messages, the key that onStart reads
        // back into presenter.cancelledMessages.
        PreferenceStore.saveListReporting(EyesUpApplication.appContext, Message::class.java,
                presenter.cancelledMessages, "deleted_sending_messages")
        screenshotDetectionUtil.unregister()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs after onCreate, so initFromIntent has already created the presenter used here.
        presenter.setupViewsIfNeeded()
        presenter.registerBus()
        // Nothing else asks for the conversation on a first start: by id, or made with the participant.
        presenter.switchConversation()
    }

    /**
     * Every result goes to the presenter. Request 308 also toggles FLAG_SECURE, clearing it only
     * when all permissions are granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter.handlePermissionResult(requestCode, permissions, grantResults)
        if (requestCode == 308) {
            PermissionHelper.INSTANCE.dispatchPermissionResult(this, permissions, grantResults, object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }

                override fun onShowRationale() {
                    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE)
                }

                override fun onPermanentlyDenied() {
                    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE)
                }
            })
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        try {
            // A missing saved path shows the storage error. onSaveInstanceState writes "" when
            // no file is pending, and that case shows nothing. Only a non-empty path is restored
            // to the presenter.
            val path = savedInstanceState?.getString("EXTRA_POST_VIDEO_PATH")
            if (path == null) {
                setLevel(R.string.storage_error)
            } else if (!TextUtils.isEmpty(path)) {
                presenter.pendingFilePath = path
            }
            // super runs inside the same try after the path is read, so a failure there skips
            // super as well.
            super.onRestoreInstanceState(savedInstanceState)
        } catch (e: Exception) {
            //Ignore
        }
    }

    /**
     * Redraws the list, and refreshes the toolbar and header when presenter.refreshOnResume asks
     * for it. After onNewIntent, friends get the more button back when both more buttons are gone.
     * needsReload is cleared on every resume.
     */
    override fun onResume() {
        super.onResume()
        if (!socketConnected) {
            hidePresenceImage()
        }
        adapter?.notifyDataSetChanged()
        if (presenter.refreshOnResume) {
            updateToolbarButtons()
            presenter.refreshHeader()
        }
        if (isFriend && needsReload) {
            if (showMoreButton.visibility == View.GONE && hideMoreButton.visibility == View.GONE) {
                showMoreButton.show()
            }
        }
        needsReload = false
        screenshotDetectionUtil.register()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        try {
            outState?.let {
                val path = presenter.pendingFilePath ?: ""
                outState.putString("EXTRA_POST_VIDEO_PATH", path)
            }
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {
            //Ignore
        }
    }

    /**
     * ThreadMode.MAIN_ORDERED delivers the event on the main thread, in posting order.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        socketConnected = true
        if (!socketConnected) {
            hidePresenceImage()
        }
    }

    /**
     * Loads the history on each start and shows the disconnected state when the network is not
     * ready. It also restores the cancelled sends that onPause saved.
     */
    override fun onStart() {
        super.onStart()
        presenter?.loadConversationHistory()
        presenter?.showInvalidConversationIfNeeded()
        if (!ConnectivityReceiver.isNetworkReady()) showDisconnected(recycler)
        val pendingMessages = PreferenceStore.getList(EyesUpApplication.appContext,
                Message::class.java, "deleted_sending_messages") as List<Message>
        presenter.cancelledMessages = pendingMessages.toMutableList()
        initialLoad = false
    }

    override fun onSizeExceeded() {
        val message = getString(R.string.max_photo_size)
        showToast(this, message)
    }

    override fun onDurationExceeded() {
        val message = getString(R.string.max_msg_video_duration_msg)
        showToast(this, message)
    }

    /**
     * Shows the disconnected state and also hides the typing indicator.
     */
    override fun onDisconnected() {
        showDisconnected(recycler)
        hideTypingIndicator()
    }



    /**
     * Only updates the field; the toolbar methods and dialogs read it later.
     */
    override fun setConversationType(type: Int) {
        conversationType = type
    }

    /**
     * Mention suggestions come from the member list, so they are hidden while it reloads.
     */
    override fun onLoadingMembers() {
        messageEditText.displaySuggestions(false)
    }

    override fun isTypingVisible(): Boolean {
        return typingContainer.isVisible()
    }

    /**
     * The list is sorted newest first, so the oldest loaded message is the last one; "" when the
     * list is empty.
     */
    override fun getLastLoadedMessageId(): String {
        val messages = adapter?.getMessageList()
        if (messages == null || messages.size() == 0) {
            return ""
        }
        return messages.get(messages.size() - 1).get_id() ?: ""
    }

    override fun openContactProfile() {
        openContactProfileSimple(this, presenter.contact?.get_id())
    }

    /**
     * Runs the presenter's media option on the UI thread, since the presenter schedules it on a
     * background executor.
     */
    override fun showMediaPanel(option: Int) {
        runOnUiThread {
            presenter.onMediaOptionSelected(option)
        }
    }

    /**
     * Passes "" when the message id or the sender's first name is null.
     */
    override fun showReportDialog(message: Message) {
        openReportMessage(this, message.get_id() ?: "", message.sender?.firstName ?: "")
    }

    override fun forwardMessage(message: Message) {
        openForwardFromActivity(this, message.get_id(), message.conversationId)
    }

    /**
     * Sends a failed message again through the presenter's retry.
     */
    override fun resendMessage(message: Message) {
        presenter.onRetryClick(message)
    }

    /**
     * A message whose video compression failed (status 3) cannot be retried; it can only be
     * deleted.
     */
    fun markLatestStatus(message: Message) {
        showDeleteOptions(message)
    }

    override fun setSendingEnabled(enabled: Boolean) {
        sendButton.isEnabled = enabled
    }
}
