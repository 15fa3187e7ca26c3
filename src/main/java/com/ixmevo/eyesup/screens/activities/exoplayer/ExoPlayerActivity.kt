/*
 * Plays the video URL passed in the intent full screen, using one ExoPlayer instance driven by
 * LiveData from a view model and from a player listener. onCreate reads the intent, builds the
 * view model, subscribes observers and calls preparePlayback. That call either asks the view model
 * to load a post or sets status 0 itself. The status observer then creates or reuses the player,
 * or for codes 1, 5 and 6 stops playback, shows a dialog and sets resumeBlocked. The player is
 * released in onPause or onStop depending on Util.SDK_INT, and the saved window and position let
 * initializePlayer seek back when the screen returns.
 */
package com.ixmevo.eyesup.screens.activities.exoplayer

import android.annotation.SuppressLint
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.base.BaseActivity
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.screens.activities.MainActivity
import com.ixmevo.eyesup.service.UploadService
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.AudioFocusHelper
import com.ixmevo.eyesup.utils.CachedDataSourceFactory
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.setMargins2
import com.ixmevo.eyesup.utils.format.setVisibleIf
import com.ixmevo.eyesup.viewmodels.ExoPlayerViewModel
import kotlinx.android.synthetic.main.activity_exo_player.*

class ExoPlayerActivity : BaseActivity() {

    private val bandwidthMeter by lazy { DefaultBandwidthMeter.getSingletonInstance(this) }
    private var player: ExoPlayer? = null
    private lateinit var viewModel: ExoPlayerViewModel
    // Media item index and position captured by releasePlayer and savePlaybackPosition; a window
    // of -1 tells initializePlayer not to seek.
    private var resumeWindow: Int = 0
    private var resumePosition: Long = 0
    private lateinit var videoUrl: String
    // Set from the openVideoPlayer2 event; while true, the next status 0 finishes the activity
    // instead of starting playback.
    private var finishOnEnd: Boolean = false
    // Volume restored by setMuted(false); the mute branch of setMuted sets it to 1 before zeroing
    // the player volume.
    private var savedVolume: Float = 0f
    private var loading: Boolean = false
    private var isPostVideo: Boolean = false
    private var isDownloaded: Boolean = false
    // Set by status 1, 5 or 6 and never cleared, so afterwards onStart, onResume and
    // preparePlayback no longer re-post or set the status.
    private var resumeBlocked: Boolean = false
    // Kept so that a player built later in initializePlayer starts at volume 0 when mute was
    // requested before the player existed.
    private var playbackMuted: Boolean = false

    // One listener instance, added to every player that initializePlayer builds; its LiveData
    // fields are observed in observeEvents.
    private val playerEventListener: VideoPlayerStateListener by lazy {
        VideoPlayerStateListener()
    }

    private val audioFocus: AudioFocusHelper by lazy {
        AudioFocusHelper(this, 1, 3)

    }

    // Immersive sticky mode keeps the status and navigation bars hidden; a swipe shows them only
    // briefly.
    @SuppressLint("InlinedApi")
    private fun hideSystemUi() {
        exoPlayer.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    // Stores the media item index and a position clamped to at least 0 before releasing, then
    // drops the reference so initializePlayer builds a new player. Audio focus is abandoned even
    // when there was no player.
    private fun releasePlayer() {
        player?.playWhenReady = false
        player?.let {
            resumePosition = Math.max(0, it.currentPosition)
            resumeWindow = it.currentMediaItemIndex
            it.release()
        }
        player = null
        audioFocus.abandonFocus()
    }

    // With the window at -1, initializePlayer skips the seek and passes resetPosition true to
    // prepare, so playback starts from the default position.
    private fun resetPlaybackPosition() {
        resumeWindow = -1
        resumePosition = -9223372036854775807L
    }

    private var trackSelector: DefaultTrackSelector? = null

    // Unlike releasePlayer, this reads contentPosition and leaves the player running; it does
    // nothing when there is no player.
    private fun savePlaybackPosition() {
        player?.let {
            this.resumeWindow = it.currentMediaItemIndex
            this.resumePosition = Math.max(0, it.contentPosition)
        }
    }

    // Source for non-post videos, read through a cache-backed factory over the application cache.
    // Any exception, including a null EyesUpApplication.cache failing the !! check, falls back to
    // buildDefaultSource without caching.
    private fun buildProgressiveSource(uri: Uri): com.google.android.exoplayer2.source.ProgressiveMediaSource? {
        return try {
            val meter = DefaultBandwidthMeter.getSingletonInstance(applicationContext)
            DefaultDataSourceFactory(
                applicationContext, Util.getUserAgent(
                    applicationContext,
                    applicationInfo.loadLabel(packageManager).toString()
                ), meter
            )
            // cache limited to 5 MB
            val mediaDataSourceFactory = CachedDataSourceFactory(
                applicationContext,
                EyesUpApplication.cache!!,
                5242880L
            )
            com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri))
        } catch (e: Exception) {
           e.printStackTrace()
           buildDefaultSource(uri)
        }
    }


    // Keeps the action bar in step with the player controls: it is shown only while the controller
    // reports VISIBLE.
    private fun setActionBarVisibility(visibility: Int) {
        if (visibility == View.VISIBLE) {
            supportActionBar?.show()
        } else {
            supportActionBar?.hide()
        }
    }

    // playbackMuted is recorded before the player is touched, because player may still be null and
    // initializePlayer applies the flag later.
    private fun setMuted(muted: Boolean) {
        playbackMuted = muted
        if (muted) {
            savedVolume = 1f
            player?.volume = 0f
            audioFocus.setMuted(true)

        } else {
            player?.volume = savedVolume
            audioFocus.setMuted(false)
        }
    }

    // Uncached network source; returns null on any exception.
    private fun buildDefaultSource(uri: Uri): com.google.android.exoplayer2.source.ProgressiveMediaSource? {
        return try {
            val dataSourceFactory = DefaultDataSourceFactory(
                applicationContext, Util.getUserAgent(
                    applicationContext,
                    applicationInfo.loadLabel(packageManager).toString()
                ), DefaultBandwidthMeter.getSingletonInstance(applicationContext)
            )
            com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(uri))
        } catch (e: Exception) {
            null
        }
    }

    // A new non-cancelable dialog is shown only when none exists yet or the previous one is
    // neither added nor resumed, so calls made while one is on screen are ignored. With
    // actionOnPositive the positive button goes to the main screen; otherwise no listener is set.
    // Exceptions are printed and swallowed.
    private fun showErrorDialog(message: String, textRes: Int, actionOnPositive: Boolean) {
        try {
            if (messageDialog == null) {
                messageDialog = AlertDialogFragment.newTextInstance(message, textRes, "", true)
                messageDialog?.isCancelable = false
                if (actionOnPositive)
                    messageDialog?.setListener(object : AlertDialogFragment.ButtonListener {

                        override fun onPositiveClick(tag: String) {
                            navigateToMain()
                        }

                        override fun onNegativeClick(tag: String) {   //do nothing
                        }
                    })
                messageDialog?.show(supportFragmentManager, "")

            } else if (messageDialog != null && !messageDialog!!.isAdded && !messageDialog!!.isResumed) {
                messageDialog = AlertDialogFragment.newTextInstance(message, textRes, "", true)
                messageDialog?.isCancelable = false
                if (actionOnPositive)
                    messageDialog?.setListener(object : AlertDialogFragment.ButtonListener {
                        override fun onPositiveClick(tag: String) {
                            navigateToMain()
                        }

                        override fun onNegativeClick(tag: String) {}
                    })
                messageDialog?.show(supportFragmentManager, "")

            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

       }

    // Detaches this activity's observers from all five LiveData fields of the player listener;
    // reached through observeAllEvents in onDestroy.
    private fun observePlayerEvents() {
        playerEventListener.updateResumePosition2.removeObservers(this)
        playerEventListener.inErrorState2.removeObservers(this)
        playerEventListener.behindLiveWindow2.removeObservers(this)
        playerEventListener.loadingVideo.removeObservers(this)
        playerEventListener.openVideoPlayer2.removeObservers(this)
    }

    // Also detaches soundOn, playing and status observers; the callStatus observer stays attached.
    private fun observeAllEvents() {
        observePlayerEvents()
        viewModel.soundOn.removeObservers(this)
        viewModel.playing.removeObservers(this)
        viewModel.status.removeObservers(this)

    }

    // Called once from onCreate. LiveData keeps values set before the activity is started, such as
    // status 0 from preparePlayback, and delivers them here once the lifecycle reaches STARTED.
    private fun observeEvents() {

        playerEventListener.updateResumePosition2.observe(this, Observer {
            savePlaybackPosition()
        })

        // Any non-null value shows the progress bar and sets loading; only true also reports the
        // error and, above SDK 23, releases the player.
        playerEventListener.inErrorState2.observe(this, Observer { error ->
            if (error == null) return@Observer
            if (isFinishing || !this@ExoPlayerActivity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                return@Observer
            }
            loading = true
            loadingVideoProgressBar.setVisibleIf(true)
            if (error) {
                setLevel(R.string.exo_player_error)
                if (Util.SDK_INT > 23) {
                    releasePlayer()
                }
            }


        })

        // True clears the saved position and re-prepares the media, so playback restarts at the
        // default position instead of seeking back; false only records the current position.
        playerEventListener.behindLiveWindow2.observe(this, Observer { resetPosition ->
            if (resetPosition == null) return@Observer
            if (resetPosition) {
                resetPlaybackPosition()
                initializePlayer()
            } else {
                savePlaybackPosition()
            }

        })
        playerEventListener.loadingVideo.observe(this, Observer { loading ->
            if (loading == null) return@Observer
            loadingVideoProgressBar.setVisibleIf(loading)
        })

        // The third argument is true only for a post video not marked downloaded: isPostVideo true
        // with isDownloaded false gives true, while an upload in progress sets both flags and
        // gives false.
        playerEventListener.openVideoPlayer2.observe(this, Observer { openExoPlayer ->
            if (openExoPlayer == null) return@Observer
            finishOnEnd = openExoPlayer
            MediaUtils.playVideo(
                applicationContext, videoUrl,
                !isDownloaded && isPostVideo
            )

        })

        // The position is saved before the null check, so even a null value records it. Both
        // branches call preparePlayback. The connected banner shows unless status is exactly -1,
        // and a null status counts as connected. The disconnected banner shows only when
        // isSocketConnected is false.
        viewModel.soundOn.observe(this, Observer { soundOn ->
            savePlaybackPosition()
            if (soundOn == null) {
                return@Observer
            }
            loading = false
            if (soundOn) {
                loadingVideoProgressBar.setVisibleIf(false)
                val status = viewModel.status.value
                if (status == null || status != -1) {
                    showConnected(constraintParent)
                }

                preparePlayback()

            } else {
                preparePlayback()
                if (!viewModel.isSocketConnected) {
                    showDisconnected(constraintParent)
                }
                loadingVideoProgressBar.setVisibleIf(false)

                viewModel.socketConnected = true

            }
        })
        viewModel.playing.observe(this, Observer { playing ->
            if (playing == null) return@Observer
            if (playing) {
                setLevel(R.string.error_fetching_data)
            }
        })

        // The callStatus value is used directly as the mute flag.
        viewModel.callStatus.observe(this, Observer { muted ->
            if (muted == null) return@Observer
            setMuted(muted)
        })

        // Codes other than 0, 1, 5 and 6 are ignored.
        viewModel.status.observe(this, Observer { state ->
            if (state == null) return@Observer
            when {
                state == 0 -> {
                    if (finishOnEnd) {
                        finish()
                        return@Observer
                    }
                    hideSystemUi()
                    // When Util.SDK_INT is above 23 and a player already exists, it is kept as is.
                    // Otherwise a new or reused player reloads the media and seeks to the saved
                    // position.
                    if (Util.SDK_INT > 23 && player != null) {

                    } else {
                        initializePlayer()
                    }
                }
                // Above SDK 23 the player is released. At or below 23 it is only stopped and
                // silenced here, matching onPause, which does the releasing on those versions.
                state == 1 -> {
                    if (Util.SDK_INT > 23) {
                        releasePlayer()
                    } else {
                        player?.stop()
                        player?.volume = 0F
                    }
                    // The message depends on which id the view model holds, with postId checked
                    // first. With none of them no dialog appears, but resumeBlocked is still set.
                    val message = when {
                        !TextUtils.isEmpty(viewModel.postId) -> getString(R.string.post_unavailable_description)
                        !TextUtils.isEmpty(viewModel.conversationId) || !TextUtils.isEmpty(viewModel.messageId) -> getString(R.string.video_deleted)
                        else -> null
                    }
                    message?.let {
                        showErrorMessage(it)
                    }
                    resumeBlocked = true
                }

                // Same stop as code 1, but through showErrorDialog, whose positive button opens
                // the main screen.
                state == 6 -> {
                    if (Util.SDK_INT > 23) {
                        releasePlayer()
                    } else {
                        player?.stop()
                        player?.volume = 0F
                    }
                    showErrorDialog(getString(R.string.removed_from_convo), 1, true)
                    resumeBlocked = true
                }
                state == 5 -> {
                    if (Util.SDK_INT > 23) {
                        releasePlayer()
                    } else {
                        player?.stop()
                        player?.volume = 0F
                    }
                    showErrorDialog(getString(R.string.removed_from_convo_photo), 1, true)
                    resumeBlocked = true
                }
            }
        })
    }

    // The player and its view, listener, mute state and controller visibility hook are set up only
    // when none exists. Every call then seeks if a position is saved and prepares the media from
    // videoUrl again. Example: after releasePlayer at 12 s in window 0, the call seeks to (0,
    // 12000), and prepare with resetPosition false keeps that position.
    private fun initializePlayer() {
        if (player == null) {
            val trackSelectorFactory = com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory()
            trackSelector = DefaultTrackSelector(this, trackSelectorFactory)
            player = ExoPlayer.Builder(
                this,
                com.google.android.exoplayer2.DefaultRenderersFactory(this)
            ).setTrackSelector(trackSelector!!).build()
            exoPlayer.setPlayer(player)
            player?.addListener(playerEventListener)
            if (playbackMuted) {
                player?.volume = 0f
            }
            exoPlayer
                .setControllerVisibilityListener(object :
                    com.google.android.exoplayer2.ui.PlayerControlView.VisibilityListener {
                    override fun onVisibilityChange(visibility: Int) {
                        setActionBarVisibility(visibility)

                    }

                })

        }
        val haveResumePosition = resumeWindow != -1
        if (haveResumePosition) {
            player?.seekTo(resumeWindow, resumePosition)
        }
        // Non-post videos use the cached source; post videos use the uncached one.
        val videoUri: Uri = Uri.parse(videoUrl)
        val mediaSource = if (!isPostVideo) {
            buildProgressiveSource(videoUri)
        } else {
            buildDefaultSource(videoUri)
        }
        // resetPosition is true only when no position was saved; resetState is always false.
        player?.prepare(mediaSource!!, !haveResumePosition, false)
        player?.playWhenReady = true
        // Focus is requested on every call and abandoned in releasePlayer.
        audioFocus.requestFocus()

    }

    // Shown only while isActivityActive returns true; the positive button closes this screen.
    fun showErrorMessage(message: String) {
        try {
            if (isActivityActive()) {
                val popUp = AlertDialogFragment.newTextInstance(message, 1, "", true)
                popUp.isCancelable = true
                popUp.setListener(object : AlertDialogFragment.ButtonListener {
                    override fun onPositiveClick(tag: String) {
                        finish()
                    }

                    override fun onNegativeClick(tag: String) {
                        //do nothing
                    }

                })
                popUp.show(supportFragmentManager, "confirm")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = this.intent

        // FLAG_SECURE blocks screenshots and blanks the window in the recents list; it is set
        // whenever the extras lack an EXTRA_POST_ID key.
        if (!intent.extras.containsKey("EXTRA_POST_ID")) {
            this.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        // The partial wake lock is acquired with a 10000 ms (10 s) timeout, so it ends by itself.
        // The window flags keep the screen on and let the video show over the lock screen.
        val pm = this.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl: PowerManager.WakeLock =
            pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "eyesup:video_wake")!!
        wl.acquire(10000L)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        )
        setContentView(R.layout.activity_exo_player)

        videoUrl = intent.getStringExtra("extra_exo_player")
        isPostVideo = intent.getBooleanExtra("extra_exo_player_post", false)
        val postId = intent.getStringExtra("EXTRA_POST_ID")
        val conversationId = intent.getStringExtra("EXTRA_CONVERSATION_ID")
        val otherUserId = intent.getStringExtra("extra_user_id")
        val messageId = intent.getStringExtra("EXTRA_MESSAGE_ID")

        // An upload in progress overrides the intent flags and marks the video as a post and as
        // downloaded. A non-empty messageId also marks it downloaded.
        if (UploadService.uploadInProgress) {
            isPostVideo = true
            isDownloaded = true
        }
        if (!messageId.isNullOrEmpty()) {
            isDownloaded = true
        }

        val factory = ExoPlayerViewModel.ExoPlayerViewModelFactory(
            this.application,
            postId,
            conversationId,
            messageId,
            otherUserId
        )
        viewModel = ViewModelProviders.of(
            this,
            factory
        ).get(ExoPlayerViewModel::class.java)

        // The position is reset before preparePlayback so the first initializePlayer does not
        // seek.
        observeEvents()
        resetPlaybackPosition()
        preparePlayback()

        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.title = ""
            it.setDisplayHomeAsUpEnabled(true)
        }

        // The status bar height comes from the platform dimension resource. The app bar gets that
        // top margin only when the height is under 60 px on API 26 or 27. Example: 48 px on API 26
        // gives a 48 px margin; on API 28 there is no margin.
        val resourceId =
            resources
                .getIdentifier(
                    "status_bar_height",
                    "dimen",
                    "android"
                )
        if (resourceId > 0) {
            val result = resources.getDimensionPixelSize(
                resourceId
            )
            if (result < 60 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                appbar.setMargins2(
                    0,
                    result,
                    0,
                    0
                )
        }
    }

    // Releases any remaining player. For non-post videos it clears the application cache
    // directory, deleting the directory itself when listFiles returns null, and then detaches the
    // observers.
    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        if (!isPostVideo) {
            if (cacheDir.listFiles() == null) {
                cacheDir.delete()
            } else {
                Util.recursiveDelete(cacheDir)
            }
        }
        observeAllEvents()

    }

    // The toolbar up arrow behaves like back.
    override fun onOptionsItemSelected(menuItem: MenuItem?): Boolean {
        return when (menuItem?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(menuItem)
        }
    }

    override fun onPause() {
        super.onPause()
        // The same Util.SDK_INT threshold appears in onStop with the opposite test, so exactly one of
        // onPause and onStop releases the player.
        if (Util.SDK_INT <= 23)
            releasePlayer()

    }

    // Re-posting the current value makes the status observer run again on the main thread; a null
    // status is skipped by that observer.
    override fun onResume() {
        super.onResume()
        if (SocketManager.isIdle()) {
            setLevel(R.string.error_fetching_data)

        }
        if (!resumeBlocked) {
            viewModel.status.postValue(viewModel.status.value)
        }

    }

    // Does the same re-post, but only with a network connection. Event bus registration here is
    // paired with unregistration in onStop.
    override fun onStart() {
        super.onStart()
        if (NetworkUtils.hasNetworkConnection(this) && !resumeBlocked) {
            viewModel.status.postValue(viewModel.status.value)
        }

        viewModel.registerEventBus()

    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23)
            releasePlayer()
        viewModel.unregisterEventBus()
    }

    // Mutes first when the call state holder reports an ongoing call. With a postId, the work is
    // delegated to viewModel.loadPost. Otherwise status is set to 0 at once, unless resumeBlocked,
    // and the status observer then starts playback.
    fun preparePlayback() {
        if (VoipService.CallStateHolder.getState() == "com.ixmevo.eyesup.call.ongoing") {
            setMuted(true)
        }
        if (!TextUtils.isEmpty(viewModel.postId)) {
            viewModel.loadPost()

        } else if (!resumeBlocked) {
            viewModel.status.value = 0
        }
    }

    // REORDER_TO_FRONT brings an existing main activity instance forward instead of creating a new
    // one, and this screen then finishes.
    fun navigateToMain() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        this.startActivity(intent)
        finish()
    }
}
