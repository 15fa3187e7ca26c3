/*
 * Sets up process-wide services when the app process starts and reacts to whole-app lifecycle
 * changes, memory pressure and EventBus events. onCreate builds the media cache, third-party SDKs,
 * the dependency component and two broadcast receivers, then registers this object with
 * ProcessLifecycleOwner so onAppForegrounded and onAppBackgrounded run when the app as a whole
 * starts or stops. Those callbacks open or close the socket, update the foreground flags and post
 * ResetEvent or EnabledEvent. The companion holds global mutable call and UI flags plus the single
 * media cache. onTerminate undoes the receiver and EventBus registrations made in onCreate.
 */
package com.ixmevo.eyesup

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.text.emoji.EmojiCompat
import android.support.text.emoji.bundled.BundledEmojiCompatConfig

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixmevo.eyesup.cache.DataCache
import com.ixmevo.eyesup.events.EnabledEvent
import com.ixmevo.eyesup.events.ResetEvent
import com.ixmevo.eyesup.events.ResumeEvent
import com.ixmevo.eyesup.call.signaling.CallResumeRequest
import com.ixmevo.eyesup.injection.ViewModelComponent as DaggerEyesUpComponent
import com.ixmevo.eyesup.injection.ViewModelInjector as EyesUpComponent
import com.ixmevo.eyesup.injection.module.ApplicationModule
import com.ixmevo.eyesup.models.events.TokenRefreshFailEvent
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.presenters.AuthStatusChecker
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.service.ChatUploadService
import com.ixmevo.eyesup.service.ConnectivityReceiver
import com.ixmevo.eyesup.service.ScreenStateReceiver
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.ForegroundTracker
import com.ixmevo.eyesup.utils.format.logoutUser

import io.reactivex.exceptions.UndeliverableException

import io.fabric.sdk.android.Fabric
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins

import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.webrtc.PeerConnectionFactory

class EyesUpApplication : Application(), LifecycleObserver {

    /**
     * Built in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var component: EyesUpComponent
    private val memoryPolicy = AuthStatusChecker()

    /**
     * Passes the application into ApplicationModule so the built graph can supply it.
     */
    private fun createComponent(application: EyesUpApplication): EyesUpComponent {
        var viewModelComponent = DaggerEyesUpComponent.builder().applicationModule(ApplicationModule(application)).build()
        return viewModelComponent
    }

    companion object {
        /**
         * Assigned only in onCreate, so it stays null until the first onCreate runs.
         */
        var instance: EyesUpApplication? = null
            private set

        /**
         * The non-null assertion throws if read before onCreate assigns instance, which is why
         * onCreate assigns instance before initializing WebRTC with appContext.
         */
        val appContext: Context
            get() = instance!!.applicationContext

        /**
         * Becomes true only in markTokenRefreshHandled and nothing here resets it, so the logout
         * happens at most once per process.
         */
        var tokenRefreshHandled = false
            get() = field

        var currentActivity: Activity? = null
            get() = field

        /** Drops the screen the application would call back into. */
        fun clearCallbacks() {
            currentActivity = null
        }

        private val TAG = EyesUpApplication::class.java.simpleName

        var appActive = true
            get() = field
            set(value) {
                field = value
            }

        var inForeground = false
            get() = field
            set(value) {
                field = value
            }

        var voipActive = false
            get() = field
            set(value) {
                field = value
            }

        var voipPending = false
            get() = field
            set(value) {
                field = value
            }

        var outgoingCall = false
            get() = field
            set(value) {
                field = value
            }

        var micEnabled = false
            get() = field
            set(value) {
                field = value
            }

        var cameraEnabled = false
            get() = field
            set(value) {
                field = value
            }

        var speakerEnabled = false
            get() = field
            set(value) {
                field = value
            }

        var videoEnabled = false
            get() = field
            set(value) {
                field = value
            }

        var screenShareActive = false
            get() = field
            set(value) {
                field = value
            }

        var analytics: FirebaseAnalytics? = null
            get() = field
            set(value) {
                field = value
            }


        /**
         * The cache fields are held at process scope and created only when null, so repeated
         * onCreate calls reuse them.
         */
        var cacheEvictor: LeastRecentlyUsedCacheEvictor? = null

        var cache: SimpleCache? = null

    }

    /**
     * Set together with the companion's inForeground in the lifecycle callbacks, but only this
     * class can write it.
     */
    var foreground = true
        private set

    /**
     * The flag is set before logging out, so TokenRefreshFailEvents that arrive during logout are
     * skipped by the check in onTokenRefreshFailEvent.
     */
    private fun markTokenRefreshHandled() {
        tokenRefreshHandled = true
        logoutUser(this)
    }


    /**
     * connected is set from the current network state at registration time rather than left unset
     * until a broadcast arrives.
     */
    fun registerConnectivityReceiver() {
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(ConnectivityReceiver, filter)
        ConnectivityReceiver.connected = NetworkUtils.hasNetworkConnection(this)
    }

    /**
     * The receiver hears both unlock (user present) and screen off.
     */
    fun registerScreenStateReceiver() {
        val filter = IntentFilter(Intent.ACTION_USER_PRESENT).apply {
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        registerReceiver(ScreenStateReceiver, filter)
    }

    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered, so each unregister must pair with one register.
     */
    fun unregisterConnectivityReceiver() {
        unregisterReceiver(ConnectivityReceiver)
    }

    fun unregisterScreenStateReceiver() {
        unregisterReceiver(ScreenStateReceiver)
    }

    override fun onCreate() {
        super.onCreate()

        // Byte limit for the least-recently-used evictor; once the cache exceeds it, the
        // oldest-used entries are removed.
        var cacheSize = (104857600).toLong()
        if (cacheEvictor == null) {
            cacheEvictor = LeastRecentlyUsedCacheEvictor(cacheSize)
        }

        // ExoPlayer allows only one SimpleCache per directory, so the null guard keeps a single
        // instance over cacheDir.
        if (cache == null) {
            cache = SimpleCache(cacheDir, cacheEvictor!!, StandaloneDatabaseProvider(this))
        }
        EmojiCompat.init(BundledEmojiCompatConfig(this))
        FacebookSdk.sdkInitialize(applicationContext)
        AppEventsLogger.activateApp(this)
        me.leolin.shortcutbadger.ShortcutBadger.removeCount(this)
        component = createComponent(this)
        EventBus.getDefault().register(this)
        registerConnectivityReceiver()
        registerScreenStateReceiver()
        registerActivityLifecycleCallbacks(ForegroundTracker())
        // Must precede the WebRTC initialization below, which reads appContext through instance.
        instance = this
        analytics = FirebaseAnalytics.getInstance(this)
        Fabric.with(this, Crashlytics.Builder().core(CrashlyticsCore.Builder().disabled(false).build()).build())
        // Any exception here is logged and swallowed; if WebRTC initialization throws, the
        // lifecycle observer and Rx error handler below are not registered.
        try {

            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(appContext)
                    .setFieldTrials("Uknown")
                    .setEnableInternalTracer(true)
                    .createInitializationOptions())

            // ProcessLifecycleOwner sends ON_START when the first activity starts and ON_STOP
            // shortly after the last one stops, not per activity.
            val lifecycleOwner = ProcessLifecycleOwner.get()
            lifecycleOwner.lifecycle.addObserver(this)
            RxJavaPlugins.setErrorHandler(RxErrorHandler)
        } catch (e: Exception) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Both subscribers take the same event type, so each CallResumeRequest triggers fetchDevice
     * twice: once on a background thread and once on the main thread. Only JSONException is
     * caught.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onSubSocketDisconnectedEvent(event: CallResumeRequest) {
        try {
            ServerManager.instance.fetchDevice()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSubSocketDisconnectedEventMain(event: CallResumeRequest) {
        try {
            ServerManager.instance.fetchDevice()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the main thread, so the check and the flag update happen on one thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTokenRefreshFailEvent(event: TokenRefreshFailEvent) {
        if (!tokenRefreshHandled) {
            markTokenRefreshHandled()
        }
    }

    /**
     * Android calls onTerminate only on emulators; on devices the process is killed without it.
     */
    override fun onTerminate() {
        super.onTerminate()
        unregisterConnectivityReceiver()
        unregisterScreenStateReceiver()
        ServerManager.instance.unregisterEventBus()
        EventBus.getDefault().unregister(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        foreground = false
        inForeground = false
        // Example: pendingItemCount 3 and messageCounter 2 give 3 > 2, so the flag is stored;
        // equal counts store it only while a retry is running.
        if (ChatUploadService.pendingItemCount > ChatUploadService.messageCounter || ChatUploadService.isRetrying) {
            PreferenceStore.putBoolean(this, "key_messages_from_terminate", true)
        }
        if (voipPending && !VoipService.CallStateHolder.isCallActive()) {
            voipPending = false
            // Glide requires disk cache clearing off the main thread, hence the coroutine.
            GlobalScope.launch { GlideAccess.getGlide(applicationContext).clearDiskCache() }
        }
        // With no active call, the socket is dropped and outgoingCall is cleared. During a call,
        // the socket stays open, and outgoingCall becomes true only for the outgoing action;
        // otherwise it keeps its value.
        if (!VoipService.CallStateHolder.isCallActive()) {
            SocketManager.disconnect(true)
            outgoingCall = false
        } else if (VoipService.CallStateHolder.currentCallAction() == "com.ixmevo.eyesup.call.outgoing") {
            outgoingCall = true
        }

        // Posted on every move to the background, whatever branch ran above.
        EventBus.getDefault().post(ResetEvent())
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        foreground = true
        inForeground = true
        // The string is a reason label passed along with the connect request.
        SocketManager.connect("APP FOREGROUND")
        EventBus.getDefault().post(EnabledEvent(false))
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Removes only a notification posted with this exact tag and id pair.
        manager.cancel("upload_channel", 3004)
    }

    /**
     * Example: level 10 while logged in takes the full cleanup; level 10 while logged out does
     * nothing, because the else branch matches only level 20; level 20 only trims Glide memory.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Levels 10..14 while logged in: drop the socket and clear caches
        if (ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW <= level && 14 >= level && memoryPolicy.isUserLoggedIn(this)) {
            // An active call keeps its socket even under memory pressure.
            if (!VoipService.CallStateHolder.isCallActive()) SocketManager.disconnect(true)
            EventBus.getDefault().post(ResumeEvent())
            // Progress listeners are dropped before the in-memory cache is cleared and the disk
            // cache is cleared in the background.
            EyesUpGlideModule.companion.clearProgressListeners()
            GlideAccess.getGlide(appContext).clearMemory()
            GlobalScope.launch { GlideAccess.getGlide(applicationContext).clearDiskCache() }
            DataCache.clearItems()
        } else if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            GlideAccess.getGlide(appContext).trimMemory(level)
        }
    }


    // Errors of type UndeliverableException are ignored; any other undelivered error is rethrown
    private object RxErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            if (e !is UndeliverableException) {
                throw RuntimeException("Unexpected Throwable in RxJavaPlugins error handler", e)
            }
        }
    }

}
