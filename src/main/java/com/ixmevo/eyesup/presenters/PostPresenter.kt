/*
 * Drives the post composer's view from clicks, bottom-menu choices, permission and activity
 * results, and socket events delivered through EventBus. initialize must run first: it stores the
 * activity that the camera, album, location and cancel paths need, and decodes the shared user,
 * shared post or edited post that later decide how saving behaves. videoMode, set by the photo or
 * video option, is shared state that picks the camera request code, the gallery kind and how a
 * gallery result is read. Chosen media reach the view as file paths, and startUpload reads the
 * finished post back from the view.
 */
package com.ixmevo.eyesup.presenters

import android.Manifest
import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import com.google.gson.Gson
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.PostLayoutView
import com.ixmevo.eyesup.customviews.dialogs.MobileAlertDialog
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.repository.PostRepository
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.activities.NearbyPlacesActivity
import com.ixmevo.eyesup.screens.activities.PostActivity
import com.ixmevo.eyesup.screens.views.UserProfileView
import com.ixmevo.eyesup.service.UploadService
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.PermissionHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Composes a new post, a share of a post or user, or an edit of an own post (PostActivity). A new
 * post is saved locally under a fresh id and handed back to the opener through finishWithPost; the
 * opener passes that id to UploadService. An edit is sent to the server at once.
 *
 * Request codes: 301 photo camera, 302 video camera, 400 gallery, 402 tagged friends, 405 nearby places, 507 crop; permission
 * requests use 301/302 for the camera, 400 for the gallery and 406 for location.
 */
class PostPresenter(private val view: UserProfileView, private val lifecycle: Lifecycle) : View.OnClickListener, PostLayoutView.InteractionHandler {
    /**
     * Set by initialize; until then openCamera, openAlbum, loadCurrentLocation,
     * onRequestPermissionsResult and cancelUploads return without doing anything.
     */
    private var activity: BaseActivity? = null
    private val gson = Gson()
    private val postRepository = PostRepository()
    /**
     * Refreshed by showCurrentUser; startUpload makes it the owner of a new post, and
     * getCurrentUserId reads it.
     */
    private var currentUser: User? = UserFacade.getCurrentUser()
    /** The post being shared, when the screen was opened to share one. */
    private var sharedPost: Post? = null
    private var sharedUser: User? = null
    /** The own post being edited. */
    private var editPost: Post? = null
    private var taggedUsersCount = 0
    /**
     * The file MediaUtils chose for the last capture; the 301 and 302 results look for it there,
     * and cancelUploads deletes it.
     */
    private var cameraPath: String? = null
    /** true while the media menu is for videos, false for photos. */
    private var videoMode = false
    /**
     * Becomes true once a new post is stored locally or the server confirms an edit.
     */
    private var saved = false
    /**
     * Set when showCurrentUser finds no user, so onConnected knows to look again.
     */
    private var userLoadFailed = false
    /**
     * Last known device position from loadCurrentLocation; startUpload copies it only into a new
     * post that carries no latitude of its own.
     */
    private var lat: Double? = null
    private var lng: Double? = null

    /**
     * Serves both the photo and the video menu; videoMode, set before the menu opens, decides
     * which kind of media the choice leads to.
     */
    private val mediaMenuListener = object : BottomMenuFragment.ItemClickListener {
        override fun onItemClick(position: Int) {
            // The menu lists album first, then camera.
            when (position) {
                0 -> view.openAlbum()
                1 -> view.openCamera()
            }
        }
    }

    /**
     * The selection arrives as the chosen item's string resource id, not its index; either choice
     * re-checks the save button.
     */
    private val shareListener = object : BottomMenuFragment.SelectionListener {
        override fun onSelected(position: Int) {
            when (position) {
                R.string.share_public -> view.setSharePublic()
                R.string.share_friends_only -> view.setSharePrivate()
            }
            view.updateSaveButton()
        }
    }

    /**
     * Same id-based selection as the share menu: remove the place or pick another one, then
     * re-check the save button.
     */
    private val locationListener = object : BottomMenuFragment.SelectionListener {
        override fun onSelected(position: Int) {
            when (position) {
                R.string.remove_location -> view.clearLocation()
                R.string.edit -> view.openNearbyPlaces()
            }
            view.updateSaveButton()
        }
    }

    /**
     * Answers the mobile-data warning: the positive button goes on to startUpload, the negative
     * one leaves the post on screen.
     */
    private val mobileUploadListener = object : MobileAlertDialog.ButtonListener {
        override fun onPositiveButtonClicked(tag: String?) {
            startUpload()
        }

        override fun onNegativeButtonClicked() {}
    }

    /**
     * Reads the extras: a shared user, a shared post or a post to edit, each as JSON and each
     * possibly null.
     */
    fun initialize(activity: BaseActivity, sharedUserJson: String?, sharedPostJson: String?, editPostJson: String?, taggedUsersCount: Int) {
        this.activity = activity
        this.taggedUsersCount = taggedUsersCount
        // Views are set up before any bind call below uses them.
        view.initViews()
        sharedUser = sharedUserJson?.let { gson.fromJson(it, User::class.java) }
        sharedPost = sharedPostJson?.let { gson.fromJson(it, Post::class.java) }
        editPost = editPostJson?.let { gson.fromJson(it, Post::class.java) }
        // Runs before the mode branch, so the author row shows in every mode, including an
        // unavailable shared post.
        showCurrentUser()
        // One mode applies: an edit wins over a shared post, which wins over a shared user; with
        // none, the screen starts as a blank post offering media.
        when {
            editPost != null -> view.bindEditPost(editPost)
            sharedPost != null -> {
                // The early return skips done mode, but sharedPost stays set, so isViewing still
                // reports true.
                if (sharedPost?.isDeleted == true) {
                    view.showPostUnavailable()
                    return
                }
                view.setupDoneMode()
                view.bindPost(sharedPost)
                // A friends-only post can only be shared to friends.
                if (sharedPost?.isPublic == false) view.setSharePrivate()
            }
            sharedUser != null -> {
                view.setupDoneMode()
                view.bindSharedUser(sharedUser)
            }
            else -> view.showMediaOptions()
        }
    }

    private fun showCurrentUser() {
        // Read fresh on every call so that a retry from onConnected sees a user loaded since.
        val user = UserFacade.getCurrentUser()
        currentUser = user
        if (user != null) {
            userLoadFailed = false
            view.showUserDetails(user)
        } else {
            userLoadFailed = true
            view.showUserError()
        }
    }

    /**
     * null while no user could be loaded.
     */
    fun getCurrentUserId(): String? = currentUser?.get_id()

    /** true when an existing post is shown: a shared post or an own post being edited. */
    fun isViewing(): Boolean = sharedPost != null || editPost != null

    fun isSaved(): Boolean = saved

    /**
     * The shared post takes precedence when both extras were given.
     */
    fun getPost(): Post? = sharedPost ?: editPost

    /**
     * An empty list when the view has no selection.
     */
    fun getMediaPaths(): List<String> = view.selectedFiles ?: ArrayList()

    fun getCameraPath(): String? = cameraPath

    fun setCameraPath(path: String?) {
        cameraPath = path
    }

    fun getMobileUploadListener(): MobileAlertDialog.ButtonListener = mobileUploadListener

    fun registerBus() {
        // EventBus throws when an already registered subscriber registers again, so repeated calls
        // are guarded.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    fun unregisterBus() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN_ORDERED delivers on the main thread, queued behind the poster, so the view can be
     * touched here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        view.onNetworkConnected()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        // Only a disabled flag counts as a disconnect; an event with isEnabled true is ignored.
        if (!event.isEnabled) view.onNetworkDisconnected()
    }

    /**
     * Back on the network: a user lookup that failed is tried again.
     */
    fun onConnected() {
        if (userLoadFailed) showCurrentUser()
    }

    fun onStop() {
        view.hideCaptionKeyboard()
    }

    /**
     * Keeps the last known position for the post; nothing is asked for without the permission.
     */
    fun loadCurrentLocation() {
        val context = activity ?: return
        // Either the fine or the coarse permission is enough to go on.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        var best: Location? = null
        try {
            // getProviders(true) lists only enabled providers; the newest fix wins, e.g. a GPS fix
            // at time 1000 loses to a network fix at time 2000.
            for (provider in manager.getProviders(true)) {
                val location = manager.getLastKnownLocation(provider) ?: continue
                if (best == null || location.time > best.time) best = location
            }
        } catch (e: SecurityException) {
            // The permission can be withdrawn between the check and the read; lat and lng then
            // keep their old values.
            return
        }
        if (best != null) {
            lat = best.latitude
            lng = best.longitude
        } else if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            view.showLocationSnackbar()
        }
    }

    /**
     * Asks for the location permission, or opens the location settings when it is already given.
     */
    fun enableLocation(activity: BaseActivity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 406 brings the answer back through onRequestPermissionsResult, which
            // calls loadCurrentLocation once granted.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 406)
        } else {
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    fun openCamera() {
        val activity = activity ?: return
        // The permission request reuses the capture code, so a grant reopens the camera in the
        // same photo or video mode.
        val requestCode = if (videoMode) 302 else 301
        if (!MediaUtils.hasCameraStoragePermissions(activity)) {
            MediaUtils.requestStoragePermissions(activity, requestCode)
            return
        }
        // The returned path is kept so the 301 or 302 result can find the captured file.
        cameraPath = if (videoMode) MediaUtils.captureVideo(activity, 302, true, 60)
        else MediaUtils.captureImage(activity, null, 301)
    }

    fun openAlbum() {
        val activity = activity ?: return
        // The gallery needs only storage access; code 400 makes a grant reopen the album.
        if (!MediaUtils.hasStoragePermissions(activity)) {
            MediaUtils.requestStoragePermissions(activity, 400)
            return
        }
        if (videoMode) view.openGalleryForVideos() else view.openGalleryForPhotos()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val activity = activity ?: return
        // Each request code gets a callback that repeats the original action on grant, shows a
        // message on a plain denial, and points to settings on a permanent one.
        val callback = when (requestCode) {
            301, 302 -> object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() = openCamera()
                override fun onShowRationale() = view.setLevel(PermissionHelper.INSTANCE.cameraDeniedMessage)
                override fun onPermanentlyDenied() = view.showSettingsError(PermissionHelper.INSTANCE.cameraSettingsMessage)
            }
            400 -> object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() = openAlbum()
                override fun onShowRationale() = view.setLevel(PermissionHelper.INSTANCE.storageDeniedMessage)
                override fun onPermanentlyDenied() = view.showSettingsError(PermissionHelper.INSTANCE.storageSettingsMessage)
            }
            406 -> object : PermissionHelper.PermissionCallback {
                override fun onAllGranted() = loadCurrentLocation()
                override fun onShowRationale() = view.showLocationDenied()
                override fun onPermanentlyDenied() = view.showSettingsError(PermissionHelper.INSTANCE.locationAccessMessage)
            }
            else -> return
        }
        // The helper takes Array<String>; the cast only changes the declared variance of the same
        // array.
        @Suppress("UNCHECKED_CAST")
        PermissionHelper.INSTANCE.dispatchPermissionResult(activity, permissions as Array<String>, grantResults, callback)
    }

    /**
     * Gallery, camera, place and mention results. selectedFiles are the files already on the post.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, selectedFiles: MutableList<String>?, activity: BaseActivity) {
        // The mention picker always answers RESULT_CANCELED, with the name typed in it.
        if (requestCode == 416) {
            // Handled before the result-code check, because this answer never carries RESULT_OK.
            val typed = data?.getStringExtra("EXTRA_MENTION_TEXT")
            val user = data?.getParcelableExtra<User>("EXTRA_MENTION_USER")
            if (user != null) view.onMentionSelected(user, typed ?: "")
            // A picked user's username wins over the typed text, and a leading @ is dropped: typed
            // "@ann" with no user gives onMentionTyped("ann").
            val name = user?.username ?: typed
            if (!name.isNullOrEmpty()) view.onMentionTyped(name.removePrefix("@"))
            return
        }
        // Every other cancelled or failed picker changes nothing, not even the save button.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            400 -> {
                // The gallery answers with the chosen Media; the post takes their paths.
                @Suppress("UNCHECKED_CAST")
                val files = (data?.getSerializableExtra(PostActivity.returnSelectedFilesKey) as? ArrayList<Media>)?.mapTo(ArrayList()) { it.path } ?: return
                if (videoMode) {
                    // In video mode only the first chosen file is used; an empty selection changes
                    // nothing.
                    val video = files.firstOrNull() ?: return
                    setVideo(activity, video)
                } else {
                    view.onImagesSelected(files)
                }
                view.hideMediaOptions()
            }
            301 -> {
                val path = cameraPath ?: return
                // A missing file means nothing was captured, so the post is left as it was.
                if (!File(path).exists()) return
                // At most 4 photos: the new one joins those already chosen.
                if ((selectedFiles?.size ?: 0) >= 4) {
                    view.showErrorRes(R.string.photo_warning)
                    return
                }
                view.onPathSelected(path)
            }
            507 -> {
                val path = data?.getStringExtra("extra_cropped_image_path") ?: return
                // The cropped image is appended to the files already chosen; with none chosen, the
                // list holds only the new path.
                view.onImagesSelected(ArrayList(selectedFiles.orEmpty() + path))
                view.hideMediaOptions()
            }
            302 -> {
                val path = cameraPath ?: return
                if (!File(path).exists()) return
                setVideo(activity, path)
                view.hideMediaOptions()
            }
            402 -> {
                // A missing extra gives null from Gson and ends here without changing the tagged
                // users.
                val users = gson.fromJson(data?.getStringExtra("extras_return_selected_friends"), Array<User>::class.java) ?: return
                view.setTaggedUsers(users.toCollection(ArrayList()), -1)
            }
            405 -> {
                val name = data?.getStringExtra(NearbyPlacesActivity.currentLocationExtra)
                // Each coordinate is 0.0 when its extra is absent and null when there is no data
                // at all.
                val placeLat = data?.getDoubleExtra(NearbyPlacesActivity.latitudeExtra, 0.0)
                val placeLng = data?.getDoubleExtra(NearbyPlacesActivity.longitudeExtra, 0.0)
                view.setLocation(name, placeLat, placeLng)
            }
        }
        // Reached by every handled OK result that did not return early.
        view.updateSaveButton()
    }

    /**
     * The video's first frame is written next to the cache as its thumbnail.
     */
    private fun setVideo(context: Context, videoPath: String) {
        // Stays empty when no frame can be read; the view still gets the video, only without a
        // thumbnail.
        var thumbPath = ""
        try {
            val bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND)
            if (bitmap != null) {
                // Named after the video, e.g. /x/clip.mp4 becomes thumb_clip.jpg in the cache dir,
                // so picking the same clip again overwrites it.
                val file = File(context.cacheDir, "thumb_" + File(videoPath).nameWithoutExtension + ".jpg")
                // Written as JPEG at quality 90; use closes the stream even when compress throws.
                FileOutputStream(file).use { bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
                thumbPath = file.absolutePath
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        view.setVideo(videoPath, thumbPath)
    }

    /**
     * Stops a running video compression and drops the camera file of a discarded post.
     */
    fun cancelUploads() {
        val activity = activity ?: return
        // The cancel action is sent only while UploadService reports work in progress.
        if (UploadService.uploadInProgress) {
            val intent = Intent(activity, UploadService::class.java)
            intent.action = "com.ixmevo.eyesup.cancel_compress_video"
            activity.startService(intent)
        }
        // Drops the captured file, so a discarded post leaves no camera output behind.
        cameraPath?.let { File(it).delete() }
        cameraPath = null
    }

    /**
     * Saves the composed post: an edit goes to the server; anything else is stored locally under a
     * new id and returned to the opener, which uploads it.
     */
    fun startUpload() {
        // Nothing happens while the view has no post to read.
        val post = view.currentPost ?: return
        // Save is disabled first; only the edit's error path re-checks it through
        // updateSaveButton.
        view.disableSave()
        view.hideCaptionKeyboard()
        val edited = editPost
        if (edited != null) {
            // The edit keeps the original post's server id, so the server updates it in place.
            post.set_id(edited.id)
            view.showAnimation(0)
            postRepository.editPost(post, object : Callbacks.CompletionCallback {
                override fun onComplete() {
                    // Answers that arrive once the screen is destroyed are dropped without
                    // touching the view.
                    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
                    view.hideAnimation()
                    saved = true
                    // The local copy is replaced only after the server has accepted the change.
                    ServerRepository.savePost(post)
                    view.onPostSaved()
                }

                override fun onError(message: String?) {
                    if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
                    view.hideAnimation()
                    view.updateSaveButton()
                    if (message.isNullOrEmpty()) view.showErrorRes(R.string.errorMessageSomethingWentWrong) else view.showError(message)
                }
            })
            return
        }
        // A random UUID is the local id until the server assigns its own.
        post.set_id(UUID.randomUUID().toString())
        post.setOwner(currentUser)
        post.setSharedPost(sharedPost)
        post.setSharedUser(sharedUser)
        // The device position fills in only a post without a place of its own; lat and lng are
        // copied together.
        if (post.lat == null && lat != null) {
            post.setLat(lat)
            post.setLng(lng)
        }
        // UTC makes the literal Z suffix correct, and Locale.US keeps the digits ASCII on any
        // device locale, e.g. T14:05:09.123Z.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        post.setCreatedAt(format.format(Date()))
        // Stored before finishWithPost, so the opener can find the post under its new id.
        ServerRepository.savePost(post)
        saved = true
        view.finishWithPost(post)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.toolbarLeftButton -> {
                // An empty new post is left at once and its camera file is deleted; an edit, or
                // any post with content, asks before discarding.
                if (view.isPostEmpty && editPost == null) {
                    cancelUploads()
                    view.finish()
                } else {
                    view.confirmDiscard(editPost != null)
                }
            }
            R.id.photoOptionContainer -> {
                // The mode is set before the menu opens, so the album or camera choice follows it.
                videoMode = false
                view.showMediaMenu(mediaMenuListener, R.string.post_upload_menu_photo)
            }
            R.id.videoOptionContainer -> {
                videoMode = true
                view.showMediaMenu(mediaMenuListener, R.string.post_title_video)
            }
            R.id.shareContainer, R.id.postShareContainer -> view.showShareOptions(shareListener)
            R.id.taggedPreviewText -> view.showContactPicker(view.currentPost?.taggedUsers, false)
            R.id.locationContainer -> {
                // Without a place the picker opens straight away; with one, a menu offers to
                // remove or change it.
                if (view.currentPost?.location.isNullOrEmpty()) view.openNearbyPlaces() else view.showLocationMenu(locationListener)
            }
            R.id.toolbarRightTextButton -> {
                // An empty new post is not sent. The screen checks the mobile-data setting and
                // then calls startUpload.
                if (!view.isPostEmpty || sharedPost != null || sharedUser != null) view.onCameraOrAlbumSelected()
            }
        }
    }

    // PostLayoutView's interaction handler.

    override fun onImageReplaced(path: String, position: Int) = view.onImageReplaced(path, position)

    override fun onImageAdded() {
        // Adding an image from the layout always switches back to photo mode.
        videoMode = false
        view.showMediaMenu(mediaMenuListener, R.string.post_upload_menu_photo)
    }

    override fun onMediaHidden() = view.onAttachmentRemoved()

    override fun onCountChanged(position: Int) = view.updateSaveButton()

    override fun onCaptionStateChanged(hasContent: Boolean) {
        // An emptied caption disables save only on a new post; for a share or an edit the button
        // is left as it is.
        if (hasContent) view.updateSaveButton() else if (sharedPost == null && sharedUser == null && editPost == null) view.disableSave()
    }

    /**
     * The menu title follows the current videoMode.
     */
    override fun onMenuRequested() = view.showMediaMenu(mediaMenuListener, if (videoMode) R.string.post_title_video else R.string.post_upload_menu_photo)

    override fun onShareRequested() = view.showShareOptions(shareListener)
}
