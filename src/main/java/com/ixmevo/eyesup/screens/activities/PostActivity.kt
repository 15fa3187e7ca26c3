/*
 * Runs the screen for writing a new board post, sharing another post or user, or editing an
 * existing post, with a PostLayoutView holding the caption, media, location and privacy. Clicks
 * and most decisions go to a PostPresenter built in onCreate from the intent extras; the presenter
 * then drives the screen back through the view-callback overrides here (bind, show, enable,
 * finish). Results from the gallery, cameras, contact picker and nearby places all come back
 * through onActivityResult and are handed to the presenter together with the currently selected
 * files. The mention fields tie onMentionDetected to onMentionTyped, and pendingAction holds a
 * compression outcome until the next onResume.
 */
package com.ixmevo.eyesup.screens.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.MotionEvent
import android.widget.EditText
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import com.google.gson.Gson
import com.linkedin.android.spyglass.tokenization.QueryToken
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.PostLayoutView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.social.RichEditorView
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.presenters.PostPresenter
import com.ixmevo.eyesup.screens.views.UserProfileView
import com.ixmevo.eyesup.utils.FileCacheUtils
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.hideKeyboard
import com.ixmevo.eyesup.utils.format.hide
import com.ixmevo.eyesup.utils.format.isMobileUploadAllowed
import com.ixmevo.eyesup.utils.format.makeInvisible
import com.ixmevo.eyesup.utils.format.openImageCrop
import com.ixmevo.eyesup.utils.format.openMention
import com.ixmevo.eyesup.utils.format.show
import com.ixmevo.eyesup.utils.format.showToast
import kotlinx.android.synthetic.main.activity_write_post.*
import kotlinx.android.synthetic.main.activity_write_post.view.*
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList

/**
 * Implements the mention, dialog-button and max-characters callbacks itself, so PostLayoutView,
 * AlertDialogFragment and the caption editor all report back to this activity.
 */
class PostActivity : BaseActivity(), PostLayoutView.OnMentionDetectedListener, AlertDialogFragment.ButtonListener, RichEditorView.MaxCharactersCallback, UserProfileView {
    /**
     * Stays null until onCreate builds it, which is why every use goes through a safe call; only
     * this class can replace it.
     */
    var presenter: PostPresenter? = null
        private set
    /**
     * Holds the last location menu so showLocationMenu does not stack a second menu over one that
     * is still resumed.
     */
    private var optionsDialog: BottomMenuFragment? = null

    /** Mention state */
    private var mentionInProgress = false
    /**
     * Set by setupEditMode and cleared at the end of every onMentionDetected call, so exactly one
     * detection after binding an edited post is ignored.
     */
    private var skipNextMention = false
    private var mentionStartIndex: Int = 0
    /**
     * Read from the intent; when true, removing the attachment asks to discard the whole post
     * instead of showing the media options again.
     */
    private var isSharedPostComment = false
    /**
     * Index of the character just before the cursor when the mention picker was opened; used as a
     * fallback cursor spot in onMentionTyped.
     */
    private var mentionAtIndex: Int = 0
    /**
     * Length of the token that opened the picker; onMentionTyped compares the replacement length
     * against it.
     */
    private var mentionLength: Int = 0

    /** Compression action values */
    private val NO_ACTION = 0
    /**
     * A compression outcome that arrives while the activity is not active is stored here, and
     * onResume shows the matching dialog and resets it to NO_ACTION; only the latest outcome is
     * kept.
     */
    private val ACTION_CANCELLED = 1
    private val ACTION_ERROR = 2
    private var pendingAction = NO_ACTION

    /**
     * Serializes mentioned users and contact lists into JSON strings for the mention and
     * contact-picker intents.
     */
    private var gson = Gson()

    /** Mentions */
    private var lastMentionToken = ""
    private var isFirstResume = true

    /** Extras */
    companion object {
        /**
         * Intent extra keys; sharedUserKey is private because only onCreate here reads it.
         */
        val returnSelectedFilesKey = "extras_return_selected_files"
        val sharedPostKey = "extra_shared_post"
        val sharedPostCommentKey = "extra_shared_post_comment"
        private val sharedUserKey = "extra_shared_user"
        val editPostKey = "extra_edit_post"
        val taggedUsersCountKey = "extra_tagged_users_count"
        val extraPostId = "extra_post_id"
        val extraPosition = "extra_position"
        val extraCommentsPostId = "extra_comments_post_id"
        val extraShowComments = "extra_show_comments"
        /**
         * Used as the alert tag for the public-posting error and for the discard dialog.
         */
        val TAG: String = "PostActivity"
    }

    /** Animation */
    private val animationDuration = 700L

    //region
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_post)

        // The post view is reset and set to public before the presenter binds anything, so public
        // is the default privacy for every mode.
        postLayoutView.setFromPostActivity(true)
        postLayoutView.hideSharedContent()
        postLayoutView.clearSharedPost()
        setSharePublic()

        // Missing extras come back as null strings, false and 0; presenter.initialize receives
        // them as they are and picks the mode.
        val sharedUserJson = intent.getStringExtra(sharedUserKey)
        val sharedPostJson = intent.getStringExtra(sharedPostKey)
        val editPostJson = intent.getStringExtra(editPostKey)
        isSharedPostComment = intent.getBooleanExtra(sharedPostCommentKey, false)
        val taggedUsersCount = intent.getIntExtra(taggedUsersCountKey, 0)
        presenter = PostPresenter(this, lifecycle)
        // The post view's clicks go to the presenter, which is attached here before initialize
        // runs.
        postLayoutView.setOnClickListener(presenter)
        presenter?.initialize(this, sharedUserJson, sharedPostJson, editPostJson, taggedUsersCount)
    }

    /**
     * Pairs with onSaveInstanceState, which always writes an empty string when there is no camera
     * path, so a null path means the entry was missing and shows a storage error, while an empty
     * path leaves the presenter untouched.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        try {
            // If "EXTRA_POST" is absent or not a Post, the cast throws and the catch below skips
            // everything after it.
            postLayoutView.setPostData(savedInstanceState?.getSerializable("EXTRA_POST") as Post)
            val videoPath = savedInstanceState?.getString("EXTRA_POST_VIDEO_PATH")
            if (videoPath == null) {
                errorDialog(R.string.storage_error)
            } else if (videoPath.isNotEmpty()) {
                presenter?.setCameraPath(videoPath)
            }
        } catch (e: Exception) {
        }
    }

    // Shows the right toolbar button with the given text, disabled until there is something to save
    private fun setRightButtonText(textRes: Int) {
        show(toolbarRightTextButton)
        toolbarRightTextButton.isEnabled = false
        toolbarRightTextButton.setText(textRes)
    }

    /**
     * Every toolbar button and option row uses the presenter as its click listener, and the
     * presenter also receives post interactions; the save button starts hidden-text "post" and
     * disabled.
     */
    override fun initViews() {
        showTitleView()
        setTitleRes(R.string.post_to_board)
        setToolbarLeftIcon(R.drawable.back_icon_selector)
        toolbarLeftButton.setOnClickListener(presenter)
        photoOptionContainer.setOnClickListener(presenter)
        videoOptionContainer.setOnClickListener(presenter)
        shareContainer.setOnClickListener(presenter)
        postShareContainer.setOnClickListener(presenter)
        locationContainer.setOnClickListener(presenter)
        taggedPreviewText.setOnClickListener(presenter)
        toolbarRightTextButton.setOnClickListener(presenter)
        setRightButtonText(R.string.post)
        postLayoutView.setIsEditable(true)
        postLayoutView.setInteractionHandler(presenter)
        postLayoutView.hideCounters()
        toolbar.background = ContextCompat.getDrawable(this, R.drawable.shape_line_bottom)
        postLayoutView.setOnMentionDetectedListener(this)
        postLayoutView.setMaxCharactersReachedCallback(this)
    }

    /**
     * Switches to the share-post layout: clears any composed post, hides the menu and media
     * pickers and forces public sharing.
     */
    override fun setupDoneMode() {
        setTitleRes(R.string.share_post)
        postLayoutView.clearPost()
        makeInvisible(postLayoutView.menuButton)
        hideMediaOptions()
        setSharePublic()
    }

    /**
     * Turns on skipNextMention so the caption text bound for editing does not open the mention
     * picker on its first detection.
     */
    override fun setupEditMode() {
        skipNextMention = true
        titleText.setText(R.string.edit_post_title)
        toolbarRightTextButton.setText(R.string.save)
        postLayoutView.setIsEditable(false)
        postLayoutView.setIsEditPost(true)
        makeInvisible(postLayoutView.menuButton)
        hideMediaOptions()
    }
    //endregion

    override fun onResume() {
        super.onResume()
        // Replays the compression dialog that could not be shown while the activity was inactive,
        // then clears the flag so it shows once.
        if (pendingAction != NO_ACTION) {
            if (pendingAction == ACTION_CANCELLED) {
                showCompressionCancelled()
            } else if (pendingAction == ACTION_ERROR) {
                showCompressionError()
            }
            pendingAction = NO_ACTION
        }

        // With multiple images and at least one selected file, compression is treated as done and
        // saving is allowed again.
        if (postLayoutView.hasMultipleImages()) {
            val size = postLayoutView.getSelectedFiles()?.size ?: 0
            if (size > 0) {
                postLayoutView.setCompressing(false)
                toolbarRightTextButton.isEnabled = true
            }
        }

        // The bus is registered on every resume and unregistered in both onStop and onDestroy, so
        // registrations stay balanced across stop/resume cycles.
        presenter?.registerBus()
        presenter?.loadCurrentLocation()
        isFirstResume = false
    }

    /**
     * Writes the two entries that onRestoreInstanceState reads; a missing camera path is saved as
     * an empty string rather than left out.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        try {
            outState?.putSerializable("EXTRA_POST", postLayoutView.getPostData())
            outState?.putString("EXTRA_POST_VIDEO_PATH", presenter?.getCameraPath() ?: "")
            super.onSaveInstanceState(outState)
        } catch (e: Exception) {
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter?.unregisterBus()
        presenter?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.unregisterBus()
    }

    override fun onPause() {
        super.onPause()
        Gson()
    }

    /**
     * Back goes through the toolbar back button's click, whose listener is the presenter, so both
     * exits follow the same path.
     */
    override fun onBackPressed() {
        toolbarLeftButton.callOnClick()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        presenter?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun getBaseActivity(): BaseActivity = this

    override fun onNetworkConnected() {
        presenter?.onConnected()
        showConnected(coordinatorParent)
    }

    override fun onNetworkDisconnected() {
        showDisconnected(coordinatorParent)
    }

    override fun showPostUnavailable() {
        val errorMessage = getString(R.string.post_unavailable_description)
        showMessageDialog(errorMessage, 1, true)
    }

    /**
     * A shared post replaces media attachment, so the media pickers are hidden before the shared
     * post is bound.
     */
    override fun bindPost(post: Post?) {
        hideMediaOptions()
        postLayoutView.setCurrentUserId(presenter?.getCurrentUserId())
        postLayoutView.bindSharedPost(post, isSharedPostComment, true)
    }

    /**
     * The interaction handler is detached while the stored post is bound so the binding itself is
     * not reported to the presenter, then reattached at the end. A post whose isPublic is false
     * counts as friends-only; true or null count as public. The save button ends disabled until
     * the user changes something.
     */
    override fun bindEditPost(post: Post?) {
        postLayoutView.setInteractionHandler(null)
        hideMediaOptions()
        setupEditMode()
        postShareValue.setText(if (post?.isPublic == false) R.string.share_friends_only else R.string.share_public)
        if (post?.isPublic == false) {
            setSharePrivate()
        } else {
            setSharePublic()
        }
        postLayoutView.bindPost(post, false, presenter?.getCurrentUserId(), true)
        setLocation(post?.location, post?.lat, post?.lng)
        toolbarRightTextButton.isEnabled = false
        postLayoutView.setInteractionHandler(presenter)
    }

    override fun bindSharedUser(user: User?) {
        hideMediaOptions()
    }

    override fun showUserDetails(user: User?) {
        postLayoutView.setUserDetails(user)
        postLayoutView.hideVerifiedBadge()
    }

    /**
     * A user fetch failure shows the error and closes the screen.
     */
    override fun showUserError() {
        errorDialog(R.string.get_user_failed)
        finish()
    }

    /**
     * Enables saving only when neither image nor video compression is still running; otherwise the
     * button keeps its current state.
     */
    override fun updateSaveButton() {
        if (!postLayoutView.isCompressing() && !postLayoutView.isCompressingVideo()) {
            toolbarRightTextButton.isEnabled = true
        }
    }

    /**
     * Requires the post view to give a non-null answer; a null result throws here.
     */
    override fun isPostEmpty(): Boolean = postLayoutView?.isPostEmpty()!!

    override fun getCurrentPost(): Post? = postLayoutView.getPost()

    /**
     * Requires post data with a non-null isPublic; a null at either step throws.
     */
    override fun isPostPublic(): Boolean = postLayoutView.getPostData()?.isPublic!!

    override fun getSelectedFiles(): List<String>? = postLayoutView.getSelectedFiles()

    override fun disableSave() {
        toolbarRightTextButton.isEnabled = false
    }

    /**
     * Hides the keyboard before finishing with RESULT_OK so it does not stay up over the previous
     * screen.
     */
    override fun onPostSaved() {
        MediaUtils.hideKeyboard(this, postLayoutView.captionEditText)
        setResult(Activity.RESULT_OK)
        finish()
    }

    //region Media
    override fun hideMediaOptions() {
        hide(photoOptionContainer)
        hide(videoOptionContainer)
        hide(photoDivider)
    }

    /**
     * Media pickers show when the presenter is not viewing, or is viewing and the post is saved;
     * with no presenter neither test holds and they stay hidden.
     */
    override fun showMediaOptions() {
        if (presenter?.isViewing() == false || (presenter?.isViewing() == true && presenter?.isSaved() == true)) {
            show(photoOptionContainer)
            show(videoOptionContainer)
            show(photoDivider)
        }
    }

    override fun onAttachmentRemoved() {
        if (isSharedPostComment) {
            confirmDiscard(false)
        } else {
            showMediaOptions()
        }
    }

    /**
     * Opens the gallery for up to 4 photos under request code 400, preselecting the media paths
     * the presenter already holds.
     */
    override fun openGalleryForPhotos() {
        val intent = Intent(this, MediaGalleryActivity::class.java)
        intent.putExtra(MediaGalleryActivity.mediaTypeKey,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
        intent.putExtra(MediaGalleryActivity.selectedFilesKey, ArrayList(presenter?.getMediaPaths()))
        intent.putExtra(MediaGalleryActivity.limitKey, 4)
        intent.putExtra(MediaGalleryActivity.limitErrorKey, R.string.photo_warning)
        startActivityForResult(intent, 400)
    }

    /**
     * Uses the same request code 400 as photos, but limits the pick to one video with a maximum
     * duration of 300.
     */
    override fun openGalleryForVideos() {
        val intent = Intent(this, MediaGalleryActivity::class.java)
        intent.putExtra(MediaGalleryActivity.mediaTypeKey,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())
        intent.putExtra(MediaGalleryActivity.selectedFilesKey, ArrayList(presenter?.getMediaPaths()))
        intent.putExtra(MediaGalleryActivity.limitKey, 1)
        intent.putExtra(MediaGalleryActivity.limitErrorKey, R.string.video_warning)
        intent.putExtra(MediaGalleryActivity.maxVideoDurationKey, 300)
        startActivityForResult(intent, 400)
    }

    /**
     * The capture path returned by MediaUtils is stored in the presenter so the camera result
     * (request 301, video 302) can find the file.
     */
    override fun openPhotoCamera() {
        presenter?.setCameraPath(MediaUtils.captureImage(this, null, 301))
    }

    override fun openVideoCamera() {
        presenter?.setCameraPath(MediaUtils.captureVideo(this, 302, true, 60))
    }

    override fun openCamera() {
        presenter?.openCamera()
    }

    override fun openAlbum() {
        presenter?.openAlbum()
    }

    /**
     * A new menu is made when none exists or the previous one is not resumed, so a tap while the
     * menu is showing does nothing; any failure only prints a stack trace.
     */
    override fun showLocationMenu(listener: BottomMenuFragment.SelectionListener) {
        try {
            if (isActivityActive()) {
                if (optionsDialog != null && optionsDialog?.isResumed == false || optionsDialog == null) {
                    optionsDialog = BottomMenuFragment.newInstanceWithNegativeRows(intArrayOf(R.string.remove_location, R.string.edit),
                            R.string.location, intArrayOf(1, 0))
                    optionsDialog?.setSelectionListener(listener)
                    optionsDialog?.show(supportFragmentManager, optionsDialog?.tag)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Nearby places return under request code 405, handled by the presenter in onActivityResult.
     */
    override fun openNearbyPlaces() {
        startActivityForResult(Intent(this, NearbyPlacesActivity::class.java), 405)
    }

    /**
     * Clears both the visible location text and the location stored on the post.
     */
    override fun clearLocation() {
        locationText.text = ""
        postLayoutView.setLocationData(null, null, null)
    }

    /**
     * The snackbar stays until OK is tapped, which asks the presenter to enable location.
     */
    override fun showLocationSnackbar() {
        if (isActivityActive()) {
            Snackbar.make(coordinatorParent, R.string.location_enable, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok) { presenter?.enableLocation(this) }.show()
        }
    }

    override fun showLocationDenied() {
        errorDialog(R.string.location_denied)
    }

    override fun setLocation(location: String?, lat: Double?, lng: Double?) {
        this.locationText.text = location
        postLayoutView.setLocationData(location, lat, lng)
    }

    override fun setVideo(videoPath: String, thumb: String) {
        postLayoutView.setVideo(videoPath, thumb, false)
    }

    override fun setCompressionProgress(progress: Int) {
        postLayoutView.setCompressionProgress(progress)
    }

    /**
     * Registers this activity as the dialog listener, so the positive button opens app settings
     * through onPositiveClick and the negative button does nothing.
     */
    override fun showSettingsError(message: Int) {
        try {
            if (isActivityActive()) {
                val errorDialog = AlertDialogFragment.newInstanceWithLabels(message,
                        1, R.string.go_to_settings, R.string.cancel_, "", true)
                errorDialog.show(supportFragmentManager, "error")
                errorDialog.setListener(this)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * In the shown code only the settings dialog registers this activity as its listener; the
     * other dialogs use their own anonymous listeners.
     */
    override fun onPositiveClick(tag: String?) {
        MediaUtils.openAppSettings(this)
    }

    override fun onNegativeClick(tag: String?) {}

    /**
     * Marks compression done and lets the post be saved.
     */
    override fun onCompressionFinished() {
        postLayoutView.setCompressing(false)
        toolbarRightTextButton.isEnabled = true
    }

    /**
     * When the activity is inactive the error is stored in pendingAction and shown by onResume
     * instead.
     */
    override fun showCompressionError() {
        try {
            if (isActivityActive()) {
                AlertDialogFragment.newInstance(R.string.compress_video_error_msg, 1, "", true)
                        .show(supportFragmentManager, "error")
            } else {
                pendingAction = ACTION_ERROR
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showCompressionCancelled() {
        try {
            if (isActivityActive()) {
                AlertDialogFragment.newInstance(R.string.compress_video_cancelled_msg, 1, "", true)
                        .show(supportFragmentManager, "error")
            } else {
                pendingAction = ACTION_CANCELLED
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the compression dialogs, this error is not stored when the activity is inactive; it
     * is simply not shown.
     */
    override fun showMaxVideoLimitError() {
        try {
            if (isActivityActive()) {
                AlertDialogFragment.newInstance(R.string.max_post_video_limit_error_msg, 1, "", true)
                        .show(supportFragmentManager, "error")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    //endregion

    //region Share & Privacy
    override fun showShareOptions(listener: BottomMenuFragment.SelectionListener) {
        try {
            if (isActivityActive()) {
                var items = intArrayOf(R.string.share_friends_only, R.string.share_public)
                var descriptions = intArrayOf(R.string.share_friends_only_subtext, R.string.share_public_subtext)
                val post = presenter?.getPost()
                if (post != null && !post.isPublic!! && presenter?.isViewing()!!) {
                    items = intArrayOf(R.string.share_friends_only)
                    descriptions = intArrayOf(R.string.share_friends_only_subtext)
                }

                val optionsDialog = BottomMenuFragment.newInstanceWithSubs(items, descriptions,
                        R.string.share_to)
                optionsDialog.setSelectionListener(listener)
                optionsDialog.show(supportFragmentManager, optionsDialog.tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Keeps the share row text, the post's privacy flag and the post header label in step;
     * setSharePrivate does the same for friends-only.
     */
    override fun setSharePublic() {
        postShareValue.text = getString(R.string.share_public)
        postLayoutView.setIsPublic(true)
        postLayoutView.setShareLabel(getString(R.string.share_public), R.drawable.public_post_icon)
    }

    override fun setSharePrivate() {
        postShareValue.text = getString(R.string.share_friends_only)
        postLayoutView.setIsPublic(false)
        postLayoutView.setShareLabel(getString(R.string.share_friends_only), R.drawable.private_post_icon)
    }

    /**
     * Disabling removes the click listener too and hides the arrow, so the row cannot open the
     * share menu.
     */
    override fun setShareEnabled(enabled: Boolean) {
        if (enabled) {
            shareContainer.setOnClickListener(presenter)
            shareContainer.isEnabled = true
            show(shareArrow)
        } else {
            shareContainer.setOnClickListener(null)
            shareContainer.isEnabled = false
            makeInvisible(shareArrow)
        }
    }
    //endregion

    //region Activity Results
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mentionInProgress = false
        presenter?.onActivityResult(requestCode, resultCode, data, postLayoutView.getSelectedFiles()?.toMutableList(), this)!!
        Gson()
    }

    /**
     * Returns the saved post's id to the caller under "EXTRA_POST_ID" with RESULT_OK.
     */
    override fun finishWithPost(postData: Post) {
        val intent = Intent()
        intent.putExtra("EXTRA_POST_ID", postData.id)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
    //endregion

    override fun setTaggedPreview(preview: String) {
        taggedPreviewText.text = preview
    }

    //region Keyboard
    override fun hideCaptionKeyboard() {
        postLayoutView.captionEditText.hideKeyboard(this)
    }

    /**
     * Converts the raw screen touch into the field's parent coordinates: with the field at screen
     * x 100 and left 20, a touch at raw x 90 maps to 10, which is left of 20, so the keyboard
     * closes. The event is always passed on afterwards.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Closes the keyboard when touching outside the focused text field
        currentFocus?.let {
            val focusedView = currentFocus
            if (focusedView is EditText) {
                val location = IntArray(2)
                focusedView.getLocationOnScreen(location)
                val x = ev.rawX + focusedView.left - location[0]
                val y = ev.rawY + focusedView.top - location[1]
                if (x < focusedView.left || x > focusedView.right || y < focusedView.top || y > focusedView.bottom) {
                    MediaUtils.hideKeyboard(this, focusedView)
                    focusedView.clearFocus()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
    //endregion

    //region Dialogs
    override fun showErrorRes(messageRes: Int) {
        showPublicPostError(getString(messageRes))
    }

    /**
     * When the message contains the public-posting-disabled text, the OK button switches the post
     * to friends-only; other messages just show the dialog.
     */
    override fun showPublicPostError(message: String) {
        try {
            if (isActivityActive()) {
                val errorDialog = AlertDialogFragment.newTextInstance(message,
                        1, TAG, true)
                errorDialog.show(supportFragmentManager, ChatActivity.TAG)
                if (message.contains("Public posting is currently disabled to avoid spamming")) {
                    errorDialog.setListener(object : AlertDialogFragment.ButtonListener {
                        override fun onPositiveClick(tag: String?) {
                            postShareValue.setText(R.string.share_friends_only)
                            setSharePrivate()
                            postLayoutView.getPostData()?.isPublic = false
                        }

                        override fun onNegativeClick(tag: String?) {}
                    })
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Not cancelable, and both buttons close the screen, so the user cannot stay after this error.
     */
    override fun showError(message: String) {
        try {
            if (isActivityActive()) {
                val errorDialog = AlertDialogFragment.newTextInstance(message, 1, "", true)
                errorDialog.isCancelable = false
                errorDialog.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        finish()
                    }

                    override fun onNegativeClick(tag: String) {
                        finish()
                    }
                })
                errorDialog.show(supportFragmentManager, "error")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Not cancelable; discard pauses image compression, cancels uploads and closes with
     * RESULT_CANCELED, while cancel only dismisses. Both dismiss with state loss allowed so they
     * work after state is saved.
     */
    override fun confirmDiscard(isEditPost: Boolean) {
        try {
            if (isActivityActive()) {
                val alertDialog = AlertDialogFragment.newInstanceWithLabels(
                        if (isEditPost) R.string.discard_edit_post_message else R.string.discard_post_message,
                        1, R.string.discard, R.string.cancel, TAG, false)
                alertDialog.isCancelable = false
                alertDialog.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String?) {
                        postLayoutView?.getImagePagerAdapter()?.compressionPaused = true
                        presenter?.cancelUploads()
                        setResult(Activity.RESULT_CANCELED)
                        alertDialog.dismissAllowingStateLoss()
                        finish()
                    }

                    override fun onNegativeClick(tag: String?) {
                        alertDialog.dismissAllowingStateLoss()
                    }
                })

                alertDialog.show(supportFragmentManager, MediaGalleryActivity.dialogTag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun hideAnimation() {
        animationView.cancelAnimation()
        hide(layoutAnimation)
    }

    /**
     * The mode argument is not used; the same animation always plays.
     */
    override fun showAnimation(mode: Int) {
        animationView.playAnimation()
        show(layoutAnimation)
    }

    override fun showVideoLoading() {
        postLayoutView.showVideoLoading()
    }

    override fun hideVideoLoading() {
        postLayoutView.hideVideoLoading()
    }

    /**
     * Offers album or camera, passing item through to the menu.
     */
    override fun showMediaMenu(listener: BottomMenuFragment.ItemClickListener, item: Int) {
        try {
            if (isActivityActive()) {
                val optionsDialog = BottomMenuFragment.newInstance(intArrayOf(R.string.post_upload_album,
                        R.string.post_open_camera),
                        item)
                optionsDialog.setItemClickListener(listener)
                optionsDialog.show(supportFragmentManager, optionsDialog.tag)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //region Selection / Mentions
    override fun onImageReplaced(path: String, oldIndex: Int) {
        postLayoutView?.let {
            it.replaceImage(path, oldIndex)
        }
    }

    /**
     * Uploads start at once when mobile upload is allowed; otherwise a reconnect dialog gets the
     * presenter's listener to decide.
     */
    override fun onCameraOrAlbumSelected() {
        if (isMobileUploadAllowed(this)) {
            presenter?.startUpload()
        } else {
            showReconnectDialog(presenter?.getMobileUploadListener())
        }
    }

    /**
     * Sends the chosen image to cropping, tagged "extra_post".
     */
    override fun onPathSelected(path: String) {
        openImageCrop(this, path, "extra_post")
    }

    /**
     * Saving is disabled while images are prepared. Each PNG is drawn onto a white canvas and
     * re-encoded as a quality-100 JPEG cache file named images_1, images_2 and so on; the counter
     * rises only after a successful write. On a write error or OutOfMemoryError the original path
     * is kept, and a PNG that decodes to null is left out. For [a.png, b.jpg, c.png] the list
     * becomes [images_1 file, b.jpg, images_2 file].
     */
    override fun onImagesSelected(imagePaths: ArrayList<String>) {
        toolbarRightTextButton.isEnabled = false
        val filteredImagePaths: ArrayList<String> = arrayListOf()
        var counter = 1
        for (path in imagePaths) {
            if (path.endsWith(".png")) {
                try {
                    val bitmap = BitmapFactory.decodeFile(path)
                    if (bitmap != null) {
                        val resultBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
                        val canvas = Canvas(resultBitmap)
                        canvas.drawColor(Color.WHITE)
                        canvas.drawBitmap(bitmap, 0f, 0f, null)

                        val imageName = "images_$counter"
                        val photoUri = Uri.fromFile(FileCacheUtils.INSTANCE.createMediaFile(this, ".jpg", imageName, true))
                        val jpegPath = photoUri.path

                        try {
                            FileOutputStream(jpegPath).use { out ->
                                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                            }
                            filteredImagePaths.add(jpegPath)
                            counter++
                        } catch (e: IOException) {
                            e.printStackTrace()
                            filteredImagePaths.add(path)
                            Crashlytics.logException(e)
                        }
                    }
                } catch (error: OutOfMemoryError) {
                    Crashlytics.logException(error)
                    filteredImagePaths.add(path)
                }
            } else {
                filteredImagePaths.add(path)
            }
        }
        postLayoutView.setImages(filteredImagePaths, false, true)
    }

    /**
     * A null user is ignored; a non-null one is added to the caption's mentions.
     */
    override fun onMentionSelected(user: User?, text: String) {
        if (user != null) {
            postLayoutView.addMention(user)
        }
    }

    override fun onMentionDetected(mentionText: QueryToken, mentionedUsers: ArrayList<User>) {
        if (!mentionInProgress && !skipNextMention) {
            val mention = mentionText.tokenString
            mentionStartIndex = postLayoutView.captionEditText.selectionStart - mention.length
            if (!TextUtils.isEmpty(mention) && mention.length > 1) {
                if (mention.contains("@") && mention != lastMentionToken) {
                    mentionInProgress = true
                    mentionAtIndex = postLayoutView.captionEditText.selectionStart - 1
                    mentionLength = mention.length
                    val query = mentionText.keywords
                    val currentTaggedUsers = gson.toJson(mentionedUsers)
                    openMention(this@PostActivity, query, currentTaggedUsers)
                }
            }
            lastMentionToken = mention
        }

        skipNextMention = false
    }

    override fun onMentionTyped(screenName: String) {
        // Detach the mention listener while the token is replaced so it is not triggered again
        try {
            postLayoutView.setOnMentionDetectedListener(null)
            postLayoutView.captionEditText.replaceToken("@$screenName")

            if (("@$screenName").length >= mentionLength) {
                postLayoutView.captionEditText.setSelection(mentionStartIndex + ("@$screenName").length)
            } else if (postLayoutView.captionEditText.text!![mentionAtIndex] == '@') {
                postLayoutView.captionEditText.setSelection(mentionAtIndex + 1)
            } else {
                postLayoutView.captionEditText.setSelection(mentionAtIndex)
            }

            lastMentionToken = "@$screenName"
            postLayoutView.setOnMentionDetectedListener(this)
        } catch (e: Exception) {
            lastMentionToken = "@$screenName"
            postLayoutView.setOnMentionDetectedListener(this)
        }
    }

    /**
     * Focuses the caption and then opens the keyboard on it.
     */
    override fun focusCaption() {
        postLayoutView.captionEditText.requestFocus()
        MediaUtils.showKeyboard(this, postLayoutView.captionEditText)
    }

    override fun onMaxCharactersReached() {
        showToast(this, getString(R.string.max_characters_reached))
    }

    /**
     * Passes the tagged users and cursor offset through to the post view.
     */
    override fun setTaggedUsers(taggedUsers: ArrayList<User>?, selectionStart: Int) {
        postLayoutView.setTaggedUsers(taggedUsers, selectionStart)
    }

    /**
     * The contact picker returns under request 402 with at most 50 selections; the current
     * contacts go as JSON and the error flag tells it whether loading tagged users failed.
     */
    override fun showContactPicker(contacts: List<User>?, errorGettingTaggedUsers: Boolean) {
        val intent = Intent(this, SelectContactsActivity::class.java)
        intent.putExtra("extra_error_getting_tagged_users", errorGettingTaggedUsers)
        intent.putExtra("extras_return_selected_friends", gson.toJson(contacts))
        intent.putExtra("extra_action_to_do", 0)
        intent.putExtra("extra_limit", 50)
        startActivityForResult(intent, 402)
    }

    /**
     * Shown only while the activity is active; otherwise the message is dropped.
     */
    override fun showCallOngoingError() {
        if (isActivityActive()) {
            val toast = Toast.makeText(this, getString(R.string.callOngoingError), Toast.LENGTH_LONG)
            toast.show()
        }
    }
    //endregion
}
