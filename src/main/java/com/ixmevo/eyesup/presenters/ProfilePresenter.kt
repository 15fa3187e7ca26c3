/*
 * Backs the profile screen. It loads the shown user, handles accept, ignore and follow actions,
 * changes profile and cover photos through permission checks, camera, gallery, crop and upload,
 * starts audio or video calls, and relays EventBus and upload-service events to the ProfileView.
 * bindProfile must run before fetchProfile, because it sets the id and the own-profile flag that
 * choose the request. Android callbacks (onClick, onActivityResult, onRequestPermissionsResult)
 * come in through the public methods and end in view calls. Network callbacks check that the
 * lifecycle is at least CREATED before touching the view, and register and release pair up the
 * EventBus subscription.
 */
package com.ixmevo.eyesup.presenters

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Parcelable
import android.os.SystemClock
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.events.SyncEvent
import com.ixmevo.eyesup.events.ProfileSelectedEvent
import com.ixmevo.eyesup.call.signaling.NullableFlag
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.labels.TimerConfig
import com.ixmevo.eyesup.models.Media
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.repository.request.UpdateUser
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.connectivity.NamespaceSocket
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.activities.PostActivity
import com.ixmevo.eyesup.screens.views.ProfileView
import com.ixmevo.eyesup.service.CallbackResultReceiver
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.service.UploadService
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.PermissionHelper
import com.ixmevo.eyesup.utils.format.AppUtilsKt.fileExists
import com.ixmevo.eyesup.utils.format.openPhotoUrl
import app.user.UserRequestManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.telephonyManager
import org.jetbrains.anko.uiThread
import java.util.concurrent.TimeUnit

/**
 * Presenter of the profile screen: loads the profile, handles friend and follow actions,
 * profile and cover photo changes and audio or video calls to the shown user.
 */
open class ProfilePresenter(private val context: Activity, private val view: ProfileView, private val lifecycle: Lifecycle) :
        View.OnClickListener, Callbacks.ResultCallback<User>, CallbackResultReceiver.Receiver {

    private val tag = "Contact"

    /**
     * Handler() binds to the Looper of the thread that builds the presenter. Results sent by
     * UploadService through this receiver arrive on that thread and go to onReceiveResult once
     * setCallback is called for a post upload.
     */
    private val resultReceiver = CallbackResultReceiver(Handler())

    /**
     * Holds the file path returned by MediaUtils.captureImage until the matching 409 or 410
     * activity result reads it. Every result branch except a successful 409 capture with an empty
     * path resets it to empty.
     */
    private var pendingImagePath = ""

    /**
     * [User] related fields
     */
    private val currentUserId = UserFacade.getCurrentUser()?._id

    /**
     * [AppCompatActivity] related data fields.
     */
    private var appCompatActivity: AppCompatActivity? = null

    /**
     * Public so the screen can reach it, and cancelled in release. Each profile, update, accept,
     * ignore and photo-removal request goes through this one manager.
     */
    val requestManager = UserRequestManager()

    /**
     * openCamera, openGallery and dispatchTakePicture only act while this is 0. resetPendingState
     * writes 0 here and 1 into pendingAction.
     */
    private var actionState = 0

    private var pendingAction = 0

    /**
     * The last user loaded by fetchProfile, a follow result or a profile update. It is null until
     * the first successful load, and most actions check for that before they use it.
     */
    var profileUser: User? = null

    /**
     * Set by bindProfile. It is empty until then, and getUserById would then be asked for an empty
     * id.
     */
    private var profileUserId = ""

    private var isOwnProfile = false

    private var isLoaded = false
    /**
     * Acts as a follow lock. startFollow sets it and spamTimer's onFinish clears it, and while it
     * is true, follow clicks only schedule the follow_error message.
     */
    private var isFollowed = false

    /**
     * [User] related field persistence for user interactions.
     */
    private lateinit var selectedUser: User

    /**
     * Remembers which call button was pressed, so the 313 permission result can start the same
     * kind of call after the user grants access.
     */
    private var isVideoCall = false

    /**
     * Both follow handlers use this to show follow_error 1000 ms after a follow click is blocked.
     */
    private val followDebounce = DelayedTaskScheduler()

    /**
     * Used by both call starters to show error_ongoing_call 300 ms after a call is refused because
     * one is already in progress.
     */
    private val callDebounce = DelayedTaskScheduler()

    /**
     * Written by offsetChangedListener each time the app bar moves enough to report a state.
     */
    var appBarCollapsed = false
    var isRefreshing = false
    /**
     * Set to false by reloadProfile just before fetching and set back to true by onResult once a
     * profile has been shown.
     */
    var needsRefresh = true

    /**
     * Elapsed-realtime timestamp of the last click that isClickAllowed accepted. It starts at 0,
     * so the first click passes once the device has been up for at least a second.
     */
    private var lastClickTime = 0L

    /**
     * @param userId id of profile used in fetching user profile
     */
    fun bindProfile(activity: AppCompatActivity, userId: String) {
        appCompatActivity = activity
        profileUserId = userId
        isRefreshing = false
        // currentUserId is read once when the presenter is built. If there was no current user
        // then, it is null, and no id ever makes this an own profile.
        isOwnProfile = currentUserId == profileUserId
    }

    /**
     * @param user the user to call
     */
    private fun startAudioCall(user: User) {
        val errorMessageId: Int
        // The checks run in a fixed order: network, then the calls socket, then incoming call,
        // then busy state. The first failure picks the message, so offline wins over an incoming
        // call.
        if (NetworkUtils.hasNetworkConnection(context)) {
            val channel = SocketManager.callsChannel
            if (channel?.state == NamespaceSocket.ConnectionState.CONNECTED) {
                if (!VoipService.callStateHolder.hasIncomingCall) {
                    // Refuses to start while this app's call state is ringing, active or marked
                    // ongoing, or while the phone is off-hook or ringing for a regular call. The
                    // network and socket checks must already have passed.
                    if (!VoipService.callStateHolder.isRinging() && !VoipService.callStateHolder.isCallActive() && context.telephonyManager.callState != TelephonyManager.CALL_STATE_OFFHOOK && context.telephonyManager.callState != TelephonyManager.CALL_STATE_RINGING && VoipService.callStateHolder.getCurrentAction() != "com.ixmevo.eyesup.call.ongoing") {
                        com.ixmevo.eyesup.utils.format.startAudioCall(context, user)
                        return
                    } else {
                        // A busy line returns early with a delayed message instead of the
                        // immediate one at the end.
                        callDebounce.schedule(Void::class.java, Runnable {
                            view.showErrorMessage(R.string.error_ongoing_call)
                        }, 300, TimeUnit.MILLISECONDS)
                        return
                    }
                } else {
                    // Another call is coming in, so no outgoing call starts and the shared message
                    // below is shown.
                    errorMessageId = R.string.error_incoming_call
                }
            } else {
                // A calls socket that is null or not CONNECTED gives the same message as having no
                // network at all.
                errorMessageId = R.string.error_offline_call
            }
        } else {
            errorMessageId = R.string.error_offline_call
        }
        // Only reached by the three failure branches, since both success and busy paths return
        // first.
        view.showErrorMessage(errorMessageId)
    }

    /**
     * @param user the user to call
     */
    private fun startVideoCall(user: User) {
        val errorMessageId: Int
        // Same gate as startAudioCall, step for step. The only difference is that a successful
        // check launches startOutgoingCall rather than startAudioCall.
        if (NetworkUtils.hasNetworkConnection(context)) {
            val channel = SocketManager.callsChannel
            if (channel?.state == NamespaceSocket.ConnectionState.CONNECTED) {
                if (!VoipService.callStateHolder.hasIncomingCall) {
                    // Same busy test as the audio path. All five conditions must hold before the
                    // call starts.
                    if (!VoipService.callStateHolder.isRinging() && !VoipService.callStateHolder.isCallActive() && context.telephonyManager.callState != TelephonyManager.CALL_STATE_OFFHOOK && context.telephonyManager.callState != TelephonyManager.CALL_STATE_RINGING && VoipService.callStateHolder.getCurrentAction() != "com.ixmevo.eyesup.call.ongoing") {
                        com.ixmevo.eyesup.utils.format.startOutgoingCall(context, user)
                        return
                    } else {
                        callDebounce.schedule(Void::class.java, Runnable {
                            view.showErrorMessage(R.string.error_ongoing_call)
                        }, 300, TimeUnit.MILLISECONDS)
                        return
                    }
                } else {
                    errorMessageId = R.string.error_incoming_call
                }
            } else {
                errorMessageId = R.string.error_offline_call
            }
        } else {
            errorMessageId = R.string.error_offline_call
        }
        view.showErrorMessage(errorMessageId)
    }

    private fun setResultSenderId() {
        val intent = Intent()
        // profileUser must be loaded here, or the !! throws. The caller activity receives
        // RESULT_OK with the shown user's id under ARGS_SENDER_ID.
        intent.putExtra("ARGS_SENDER_ID", profileUser!!._id)
        context.setResult(Activity.RESULT_OK, intent)
    }

    private fun loadProfilePhoto() {
        // Does nothing when there is no user or no profile photo URL.
        profileUser?.profilePhotoUrl?.let { view.loadPhoto(it) }
    }

    private fun checkGalleryPermission() {
        // Without storage permission, request 311 is asked for, and onRequestPermissionsResult
        // opens the gallery once it is granted. With permission, the gallery opens at once.
        if (!MediaUtils.hasStoragePermissions(appCompatActivity as BaseActivity?)) {
            view.requestPermission(311)
        } else {
            openGallery()
        }
    }

    private fun checkCoverStoragePermission() {
        // Camera and storage are both needed. A missing grant triggers the rationale request 312,
        // and a full grant leads to a capture with request code 410, which onActivityResult
        // uploads as the cover photo.
        if (!MediaUtils.hasCameraStoragePermissions(appCompatActivity as BaseActivity?)) {
            view.requestPermissionRationale(312)
        } else {
            dispatchTakePicture(410)
        }
    }

    private fun checkCameraPermission() {
        // Checks only storage. Request 309 resumes with openCamera when granted.
        if (!MediaUtils.hasStoragePermissions(appCompatActivity as BaseActivity?)) {
            view.requestPermission(309)
        } else {
            openCamera()
        }
    }

    private fun checkProfileStoragePermission() {
        // Rationale request 310 resumes with a capture under request code 409, which
        // onActivityResult loads into the profile photo view.
        if (!MediaUtils.hasCameraStoragePermissions(appCompatActivity as BaseActivity?)) {
            view.requestPermissionRationale(310)
        } else {
            dispatchTakePicture(409)
        }
    }

    private fun resetPendingState() {
        actionState = 0
        // Leaves actionState at 0, so later camera, gallery or capture calls still pass their
        // guard.
        pendingAction = 1
    }

    fun onMenuAction(selectedId: Int) {
        // Maps menu positions 0 to 4 to actions. Any other value is ignored.
        when (selectedId) {
            0 -> this.checkGalleryPermission()
            1 -> this.checkCoverStoragePermission()
            2 -> this.checkCameraPermission()
            3 -> this.checkProfileStoragePermission()
            4 -> this.loadProfilePhoto()
            else -> { /* do nothing */
            }
        }
    }

    private fun uploadPhoto(fieldName: String, path: String) {
        doAsync {
            // Compression runs off the main thread with 1080f as the size argument. The view and
            // request manager are only touched inside uiThread.
            val compressedPath = MediaUtils.compressImage(context, path, 1080f)
            uiThread {
                if (fileExists(compressedPath)) {
                    val update = UpdateUser()
                    // Only the two named fields are accepted. Any other name returns from uiThread
                    // without sending a request.
                    when (fieldName) {
                        "profilePhotoUrl" -> update.profilePhotoUrl = compressedPath
                        "coverPhotoUrl" -> update.coverPhotoUrl = compressedPath
                        else -> return@uiThread
                    }
                    // The compressed file path goes out as the new photo value. userUpdateCallback
                    // then saves and shows the returned user.
                    requestManager.updateUser(appCompatActivity, update, userUpdateCallback)
                } else {
                    this@ProfilePresenter.view.showErrorMessage(R.string.errorMessageSomethingWentWrong)
                }
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when (requestCode) {
            // For these four codes, the stored current user is shown only on RESULT_OK. For 504
            // below, it is shown whatever the result code.
            501, 502, 503, 511 -> {
                if (Activity.RESULT_OK == resultCode) {
                    UserFacade.getCurrentUser()?.let { user ->
                        view.showProfile(user)
                    }
                }
            }
            504 -> {
                UserFacade.getCurrentUser()?.let { user ->
                    view.showProfile(user)
                }
            }
            // Capture cover photo resultCode
            410 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // An OK result with no stored path uploads nothing. The path is cleared
                        // either way, so a stale path cannot be uploaded later.
                        if (!TextUtils.isEmpty(pendingImagePath)) {
                            uploadPhoto("coverPhotoUrl", pendingImagePath)
                        }
                        pendingImagePath = ""
                    }
                    Activity.RESULT_CANCELED -> pendingImagePath = ""
                    else -> {
                        view.showErrorMessage(R.string.storage_error)
                        pendingImagePath = ""
                    }
                }
            }
            // Capture profile photo resultCode
            409 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        if (!TextUtils.isEmpty(pendingImagePath)) {
                            // The captured profile photo is only handed to the view here, not
                            // uploaded. pendingImagePath is cleared only inside this branch.
                            view.loadPhoto(pendingImagePath)
                            pendingImagePath = ""
                        }
                    }
                    Activity.RESULT_CANCELED -> pendingImagePath = ""
                    else -> {
                        view.showErrorMessage(R.string.storage_error)
                        pendingImagePath = ""
                    }
                }
            }
            // Crop photo resultCode
            507 -> {
                // A cropped image uploads as the profile photo only when all three checks pass:
                // RESULT_OK, a non-null intent and the cropped-path extra.
                if (resultCode != Activity.RESULT_OK) return
                if (intent == null) return
                if (!intent.hasExtra("extra_cropped_image_path")) return
                val path = intent.getStringExtra("extra_cropped_image_path")
                uploadPhoto("profilePhotoUrl", path)
            }
            // Select photo as cover photo resultCode
            408 -> {
                if (resultCode != Activity.RESULT_OK) return
                if (intent == null) return
                // A missing extras bundle or list becomes an empty list. Only the first selected
                // item is used, and it is uploaded as the cover photo.
                val mediaList = intent.extras?.getParcelableArrayList<Media>(PostActivity.returnSelectedFilesKey) ?: ArrayList<Media>()
                mediaList.let { if (it.isNotEmpty()) uploadPhoto("coverPhotoUrl", it[0].path) }
            }
            // Select photo as profile photo resultCode
            407 -> {
                if (resultCode != Activity.RESULT_OK) return
                if (intent == null) return
                val mediaList = intent.extras?.getParcelableArrayList<Media>(PostActivity.returnSelectedFilesKey) ?: ArrayList<Media>()
                // For a profile photo, the first selected item is only shown in the view,
                // mirroring the 409 capture branch.
                mediaList.let { if (it.isNotEmpty()) view.loadPhoto(it[0].path) }
            }
            // Starts the upload of a newly created post
            500 -> {
                // Needs RESULT_OK, an intent and a non-empty EXTRA_POST_ID before the upload
                // service starts.
                if (Activity.RESULT_OK == resultCode && intent != null && intent.hasExtra("EXTRA_POST_ID")) {
                    val postId = intent.getStringExtra("EXTRA_POST_ID")
                    if (!TextUtils.isEmpty(postId)) {
                        // The receiver gets its callback before it is passed to the service, so
                        // UploadService results reach onReceiveResult.
                        resultReceiver.setCallback(this@ProfilePresenter)
                        val intentForService = Intent(Intent.ACTION_SYNC, null, context, UploadService::class.java)
                        intentForService.action = "com.ixmevo.eyesup.post"
                        intentForService.putExtra("EXTRA_POST_ID", postId)
                        intentForService.putExtra("receiver", resultReceiver as Parcelable?)
                        // From Android O on, a background app must start the service as a
                        // foreground service. foregroundStarted is reset first for that path, and
                        // in every other case a plain startService is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !EyesUpApplication.inForeground) {
                            UploadService.foregroundStarted = false
                            context.startForegroundService(intentForService)
                        } else {
                            context.startService(intentForService)
                        }
                    }
                }
            }
        }
    }

    override fun onReceiveResult(requestCode: Int, resultData: Bundle) {
        // Codes 1 and 3 pass their result bundle to the view, 2 reports success, and 5 and 6
        // report failure. Any other code is ignored.
        when (requestCode) {
            1 -> view.showResult(requestCode, resultData)
            2 -> view.onActionSuccess()
            3 -> view.showSecondaryResult(requestCode, resultData)
            // Both failure codes lead to the same view callback.
            5, 6 -> view.onActionFailed()
        }
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            311 -> {
                // Each permission request code resumes the action that asked for it: 311 opens the
                // gallery, 309 the camera, 312 a 410 capture, 310 a 409 capture, and 313 a call.
                PermissionHelper.INSTANCE.dispatchPermissionResult(context, permissions, grantResults,
                        object : PermissionHelper.PermissionCallback {
                            override fun onAllGranted() = openGallery()
                            override fun onShowRationale() = view.showErrorMessage(PermissionHelper.INSTANCE.getStorageDeniedMessage())
                            override fun onPermanentlyDenied() = view.showPermissionDenied(PermissionHelper.INSTANCE.getAlbumAccessMessage())
                        })
            }

            309 -> {
                PermissionHelper.INSTANCE.dispatchPermissionResult(context, permissions, grantResults,
                        object : PermissionHelper.PermissionCallback {
                            override fun onAllGranted() = openCamera()
                            override fun onShowRationale() = view.showErrorMessage(PermissionHelper.INSTANCE.getStorageDeniedMessage())
                            override fun onPermanentlyDenied() = view.showPermissionDenied(PermissionHelper.INSTANCE.getAlbumAccessMessage())
                        })
            }

            312 -> {
                PermissionHelper.INSTANCE.dispatchPermissionResult(context, permissions, grantResults,
                        object : PermissionHelper.PermissionCallback {
                            override fun onAllGranted() = dispatchTakePicture(410)
                            override fun onShowRationale() = view.showErrorMessage(PermissionHelper.INSTANCE.getCameraStorageMessage(permissions, grantResults))
                            override fun onPermanentlyDenied() = view.showPermissionDenied(PermissionHelper.INSTANCE.getCameraAccessMessage())
                        })
            }

            310 -> {
                PermissionHelper.INSTANCE.dispatchPermissionResult(context, permissions, grantResults,
                        object : PermissionHelper.PermissionCallback {
                            override fun onAllGranted() = dispatchTakePicture(409)
                            override fun onShowRationale() = view.showErrorMessage(PermissionHelper.INSTANCE.getCameraStorageMessage(permissions, grantResults))
                            override fun onPermanentlyDenied() = view.showPermissionDenied(PermissionHelper.INSTANCE.getCameraAccessMessage())
                        })
            }

            313 -> {
                // Unlike the other branches, this one passes the bound activity, cast to Activity,
                // instead of context.
                PermissionHelper.INSTANCE.dispatchPermissionResult(appCompatActivity as Activity, permissions, grantResults,
                        object : PermissionHelper.PermissionCallback {
                            override fun onAllGranted() {
                                // selectedUser is only set by the call and video buttons. The
                                // guard keeps a 313 result that arrives without a button press
                                // from reading an uninitialized lateinit.
                                if (this@ProfilePresenter::selectedUser.isInitialized) {
                                    if (isVideoCall) {
                                        startVideoCall(selectedUser)
                                    } else {
                                        startAudioCall(selectedUser)
                                    }
                                }
                            }

                            // A denial that still allows asking again shows nothing for calls.
                            override fun onShowRationale() { /* do nothing */ }
                            override fun onPermanentlyDenied() = view.showPermissionDenied(PermissionHelper.INSTANCE.getCameraAudioMessage(permissions, grantResults))
                        })
            }
        }
    }

    override fun onResult(user: User?) {
        // Results that arrive after the screen has dropped below CREATED are dropped. A null user
        // returns after hideLoading.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) return
        view.hideLoading()
        if (user == null) return
        profileUser = user
        view.showProfile(user)
        // Set after showing, so reloadProfile's false value lasts only until the next successful
        // load.
        needsRefresh = true
    }

    override fun onError2(errorMessage: String?) {
        // The loading indicator is hidden even after the screen has dropped below CREATED. Only
        // the error message depends on the lifecycle.
        view.hideLoading()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            view.showErrorMessage(R.string.errorMessageSomethingWentWrong)
        }
    }

    fun dispatchTakePicture(requestCode: Int) {
        // pendingImagePath is set only when the actionState guard passes. The same requestCode
        // later routes the camera result to the 409 or 410 branch.
        if (actionState == 0) {
            resetPendingState()
            pendingImagePath = MediaUtils.captureImage(appCompatActivity as BaseActivity?, null, requestCode)
        }
    }

    fun fetchProfile() {
        // Only a DESTROYED lifecycle stops the fetch. A screen that is created but stopped still
        // fetches.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
        view.showLoading()
        // The current-user request serves the own profile and the by-id request serves everyone
        // else. Both report to this presenter's onResult and onError2.
        if (isOwnProfile) {
            requestManager.getCurrentUser(this)
        } else {
            requestManager.getUserById(profileUserId, this)
        }
    }

    fun onFollowClicked() {
        // Offline, the follow attempt is refused with post_failed before the lock is looked at.
        if (!NetworkUtils.hasNetworkConnection(context)) {
            view.showErrorMessage(R.string.post_failed)
        } else {
            // While the lock from the last follow holds, the click is not sent and follow_error
            // appears 1000 ms later.
            if (!isFollowed) {
                startFollow()
            } else {
                followDebounce.schedule(Void::class.java, Runnable {
                    view.showErrorMessage(R.string.follow_error)
                }, 1000, TimeUnit.MILLISECONDS)
            }
        }
    }

    fun onFollowingClicked() {
        if (!NetworkUtils.hasNetworkConnection(context)) {
            view.showErrorMessage(R.string.post_failed)
        } else {
            if (!isFollowed) {
                // When the lock is free, this only shows the connection options with the user's
                // first name. It does not start a follow.
                view.showConnectionOptions(profileUser?.firstName)
            } else {
                followDebounce.schedule(Void::class.java, Runnable {
                    view.showErrorMessage(R.string.follow_error)
                }, 1000, TimeUnit.MILLISECONDS)
            }
        }
    }

    fun startFollow() {
        // Sets the lock and starts the timer that releases it. This happens even when profileUser
        // is null and no request is sent.
        spamTimer.start()
        isFollowed = true
        val user = profileUser
        if (user != null) {
            // Toggles the follow: the request asks for the opposite of the current isFollowing. A
            // missing id is sent as an empty string.
            ServerRepository.setFollowing(user._id ?: "", !user.isFollowing, followCallback)
        }
    }

    private val followCallback = object : Callbacks.ResultCallback<User> {
        // A null user is ignored. On success, the returned user replaces profileUser and both
        // isLoaded and isRefreshing become true.
        override fun onResult(user: User?) {
            if (user != null) {
                profileUser = user
                view.showProfile(user)
                isLoaded = true
                isRefreshing = true
            }
        }

        // Follow errors are swallowed, and the lock still clears when spamTimer finishes.
        override fun onError2(errorCode: String?) {
        }
    }

    // Blocks repeated follow requests until the timer finishes
    private val spamTimer: CountDownTimer = object : CountDownTimer(TimerConfig.LOW_TIMER_SPAM_FOLLOW, TimerConfig.TIMER_INTEVAL) {

        override fun onTick(millisUntilFinished: Long) {
        }

        // Runs once the configured low-spam interval has passed, letting the next follow click
        // through. release cancels the timer, and a cancelled CountDownTimer does not call
        // onFinish.
        override fun onFinish() {
            isFollowed = false
        }
    }

    private val followListener = object : Callbacks.CompletionCallback {
        override fun onComplete() {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                profileUser!!.isSender = false
                refreshView()
                val message = context.getString(R.string.friend_request_sent)
                view.showMessage(message)
            }
        }

        override fun onError(errorMessage: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.showErrorMessage(R.string.errorMessageSomethingWentWrong)
            }
        }
    }

    fun openMessage() {
        view.openMessageScreen()
    }

    /**
     * Redraws from the cached profileUser without any network request.
     */
    fun refreshView() {
        if (profileUser != null) {
            view.showProfile(profileUser!!)
        }
    }

    fun openCamera() {
        if (actionState == 0) {
            resetPendingState()
            view.launchCamera()
        }
    }

    fun openGallery() {
        if (actionState == 0) {
            resetPendingState()
            view.launchGallery()
        }
    }

    fun register() {
        // The isRegistered check makes repeated calls harmless. EventBus rejects a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * After an ignore action, the view is redrawn and the caller activity is told which user was
     * handled through setResultSenderId.
     */
    private val ignoreCallback = object : Callbacks.ResultCallback<String?> {
        override fun onResult(text: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                refreshView()
                // setResultSenderId dereferences profileUser, so this path assumes the profile had
                // loaded before the ignore button was pressed.
                setResultSenderId()
            }
        }

        override fun onError2(errorCode: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.showErrorMessage(R.string.errorMessageSomethingWentWrong)
            }
        }

    }

    private val acceptCallback = object : Callbacks.ResultCallback<String?> {
        override fun onResult(text: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                refreshView()
                // Builds the "now friends" message from profileUser's first name, so profileUser
                // must be non-null here.
                val message = context.resources.getString(R.string.you_and_user_are_now_friends, profileUser!!.firstName)
                view.showMessage(message)
                setResultSenderId()
            }
        }

        override fun onError2(errorCode: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                view.showErrorMessage(R.string.errorMessageSomethingWentWrong)
            }
        }
    }

    /**
     * Public so the screen can attach it to its AppBarLayout. It reports collapse and expansion to
     * the view and stores the state in appBarCollapsed.
     */
    val offsetChangedListener = object : AppBarLayout.OnOffsetChangedListener {
        private var totalScrollRange = -1
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // The scroll range is captured on the first offset change only, and later calls reuse
            // it even if the layout changes size.
            if (totalScrollRange == -1) {
                totalScrollRange = appBarLayout.totalScrollRange
            }
            // verticalOffset runs from 0 when expanded down to minus the range, so offset is the
            // part of the bar still visible.
            val offset = totalScrollRange + verticalOffset
            // For example, with a range of 472 and an offset of -372, offset is 100 and 472/100 =
            // 4.72, which counts as collapsed. At offset 0 the double division gives Infinity,
            // which also counts as collapsed.
            if (offset >= 0) {
                // Counts as collapsed once the visible part drops to about a fifth of the scroll range
                appBarCollapsed = if (totalScrollRange / offset.toDouble() >= 4.72) {
                    this@ProfilePresenter.view.onAppBarCollapsed()
                    true
                } else {
                    this@ProfilePresenter.view.onAppBarExpanded()
                    false
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAllServersDownEvent(event: SyncEvent) {
        // SyncEvent only shows the servers-down state while the screen is at least CREATED.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            view.showServersDown()
        }
    }

    override fun onClick(view: View?) {
        // Every button is debounced together: a second click within one second of the last
        // accepted one is dropped.
        if (!isClickAllowed()) return
        when (view?.id) {
            // Both friend-request buttons send profileUser's id, possibly null, and answer through
            // acceptCallback or ignoreCallback.
            R.id.acceptButton -> requestManager.requestVerifyCodeForced(profileUser?._id, acceptCallback)
            R.id.ignoreButton -> requestManager.requestVerifyCode(profileUser?._id, ignoreCallback)
            // On the own profile this button opens profile editing. Otherwise it opens friend
            // options with empty strings for missing names.
            R.id.toolbarRightButton -> {
                if (isOwnProfile) {
                    this@ProfilePresenter.view.openEditProfile()
                } else {
                    this@ProfilePresenter.view.showFriendOptions(profileUserId, profileUser?.firstName
                            ?: "", profileUser?.fullName
                            ?: "")
                }
            }
            R.id.messageButton -> openMessage()
            // Does nothing until a profile is loaded. The comparison uses the stored current user
            // at click time, not currentUserId.
            R.id.coverImage, R.id.profileImage -> {
                this@ProfilePresenter.profileUser?.let {
                    val currentUser = UserFacade.getCurrentUser()
                    val isCurrentUser = currentUser?._id == it._id
                    // On the user's own profile the photo's (or the cover's) menu opens, told whether
                    // a photo exists. On another profile the photo opens only when its URL is non-empty.
                    if (isCurrentUser && view?.id == R.id.coverImage) {
                        this@ProfilePresenter.view.showBottomMenu(this.coverPhotoMenuListener, R.string.menu_bottom_cover_photo, !TextUtils.isEmpty(it.coverPhotoUrl))
                    } else if (isCurrentUser) {
                        this@ProfilePresenter.view.showBottomMenu(this.profilePhotoMenuListener, R.string.menu_bottom_profile_photo, !TextUtils.isEmpty(it.profilePhotoUrl))
                    } else if (!TextUtils.isEmpty(it.profilePhotoUrl)) {
                        openPhotoUrl(context, it.profilePhotoUrl)
                    }
                }
            }
            R.id.followButton -> onFollowClicked()
            R.id.followingButton -> onFollowingClicked()
            R.id.friendButton -> onFollowingClicked()
            R.id.callButton -> {
                if (profileUser == null) return
                // The user and call type are saved before the permission check, so the 313
                // permission result can start the same call later.
                selectedUser = profileUser!!
                isVideoCall = false // audio call
                // With camera and audio already granted, the call starts at once. Otherwise
                // permission request 313 goes out and onRequestPermissionsResult finishes the job.
                if (MediaUtils.hasCameraAudioPermissions(appCompatActivity as BaseActivity?)) {
                    startAudioCall(selectedUser)
                    return
                }
                MediaUtils.requestCameraAudioPermissions(appCompatActivity as BaseActivity?, 313)
            }/* start call*/
            R.id.videoButton -> {
                if (profileUser == null) return
                selectedUser = profileUser!!
                // The video path differs from the audio path only in this flag and in calling
                // startVideoCall.
                isVideoCall = true // video call
                if (MediaUtils.hasCameraAudioPermissions(appCompatActivity as BaseActivity?)) {
                    startVideoCall(selectedUser)
                    return
                }
                MediaUtils.requestCameraAudioPermissions(appCompatActivity as BaseActivity?, 313)
            }/* start call*/
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onFriendUpdateEvent(event: FriendUpdateEvent) {
        // A friend update is shown only when it concerns the user on screen. profileUser itself is
        // left unchanged.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val user = event.user
            if (profileUser?._id == user._id) {
                this.view.showProfile(user)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onShowCallStatusEvent(event: NullableFlag) {
        event.getFlag()?.let {
            // The call status is only shown on Android M and later. A null flag is ignored on
            // every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.showCallStatus(it)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        view.onSocketConnected()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(event: TelemetryFlag) {
        // Only a disabled flag counts as a disconnect. Enabled flags are ignored.
        if (!event.isEnabled()) {
            view.onSocketDisconnected()
        }
    }

    /**
     * A profile can be reloaded from this event if another screen
     * calls for a change to the current visible instance of a screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun reloadProfile(event: ProfileSelectedEvent) {
        val targetProfile = event.getProfileId()
        // Only reloads when the event names the user on screen. needsRefresh is cleared first and
        // onResult sets it back.
        if (targetProfile == profileUser?._id) {
            needsRefresh = false
            fetchProfile()
        }
    }

    /**
     * Mirrors register and also stops pending work. Requests are cancelled, the upload receiver is
     * detached, and the follow timer is stopped.
     */
    fun release() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        requestManager.cancel()
        resultReceiver.setCallback(null)
        spamTimer.cancel()
    }

    fun isClickAllowed(): Boolean {
        val SAFE_CLICK_INTERVAL_MILLIS = 1000L
        val realtime = SystemClock.elapsedRealtime()
        // For example, clicks at 5000 ms and 5600 ms: the second is 600 ms later and is rejected.
        // lastClickTime stays at 5000, so a click at 6100 ms passes.
        if (realtime - lastClickTime < SAFE_CLICK_INTERVAL_MILLIS) {
            return false
        }
        // The time is recorded only for accepted clicks, so rejected clicks never push the window
        // forward.
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }

    /**
     * Maps the profile photo menu entries, identified by their string resource ids, to view
     * actions. Picks 2, 3 and 4 are for the profile photo, and removal goes through
     * removeProfilePhotoCallback.
     */
    private val profilePhotoMenuListener = object : BottomMenuFragment.SelectionListener {
        override fun onSelected(selectedId: Int) {
            when (selectedId) {
                R.string.post_upload_album -> view.pickPhoto(2)
                R.string.post_open_camera -> view.pickPhoto(3)
                R.string.move_or_crop -> view.pickPhoto(4)
                // Removal only clears the local URL once removeProfilePhotoCallback's onComplete
                // runs.
                R.string.remove_profile_photo -> requestManager.fetchUserData(removeProfilePhotoCallback)
                R.string.view_profile_picture -> profileUser?.let { openPhotoUrl(context, it.profilePhotoUrl) }
            }
        }
    }

    /**
     * The cover menu uses picks 0 and 1. Removal completes through removeCoverPhotoCallback.
     */
    private val coverPhotoMenuListener = object : BottomMenuFragment.SelectionListener {
        override fun onSelected(selectedId: Int) {
            when (selectedId) {
                R.string.post_upload_album -> view.pickPhoto(0)
                R.string.post_open_camera -> view.pickPhoto(1)
                R.string.remove_cover_photo -> requestManager.fetchUserStatus(removeCoverPhotoCallback)
                R.string.view_cover_photo -> {
                    profileUser?.let { openPhotoUrl(context, it.coverPhotoUrl) }
                }
            }
        }
    }

    /**
     * Hides the profile photo progress and clears the stored
     * profile photo URL once the removal completes.
     */
    val removeProfilePhotoCallback = object : Callbacks.CompletionCallback {
        override fun onComplete() {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                this@ProfilePresenter.view.hideProfilePhotoProgress()
                // The URL is cleared on the cached user, which is then saved through UserFacade.
                // Nothing is cleared when profileUser is null.
                profileUser?.profilePhotoUrl = ""
                UserFacade.INSTANCE.saveUser(profileUser)
            }
        }

        override fun onError(errorMessage: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                this@ProfilePresenter.view.hideProfilePhotoProgress()
            }
        }
    }

    /**
     * Hides the cover photo progress and clears the stored
     * cover photo URL once the removal completes.
     */
    val removeCoverPhotoCallback = object : Callbacks.CompletionCallback {
        override fun onComplete() {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                this@ProfilePresenter.view.hideCoverPhotoProgress()
                profileUser?.coverPhotoUrl = ""
                // Same pattern as profile photo removal, applied to the cover URL.
                UserFacade.INSTANCE.saveUser(profileUser)
            }
        }

        override fun onError(errorMessage: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                this@ProfilePresenter.view.hideCoverPhotoProgress()
            }
        }
    }

    /**
     * Saves and shows the user returned by a profile update.
     */
    private val userUpdateCallback = object : Callbacks.ResultCallback<User?> {
        override fun onResult(user: User?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                this@ProfilePresenter.view.hideUpdateProgress()
                // Results that arrive after the screen has dropped below CREATED are neither saved
                // nor shown. Otherwise the returned user is saved before it replaces profileUser.
                UserFacade.INSTANCE.saveUser(user)
                user?.let {
                    profileUser = it
                    this@ProfilePresenter.view.showProfile(it)
                }
            }
        }

        override fun onError2(errorCode: String?) {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                this@ProfilePresenter.view.hideUpdateProgress()
                this@ProfilePresenter.view.showErrorMessage(R.string.errorMessageSomethingWentWrong)
            }
        }
    }
}
