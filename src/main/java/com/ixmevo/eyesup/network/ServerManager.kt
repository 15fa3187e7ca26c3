/*
 * Keeps every Retrofit/OkHttp client of the app pointed at one chosen backend server and runs the
 * health checks that choose it. All four OkHttp builders share authInterceptor, which rewrites
 * each request to the current baseUrl and adds headers only while state is CHECKED; in any other
 * state it fails the request and may start a recheck. A check enters through applyEndpoint. With a
 * stored health record, createCheckObserver checks that server and tryNextServer walks the stored
 * list. With none, triggerCheck asks the hosts via ServerManager2, and processHealthResults picks
 * the least loaded once one answer per host has arrived. selectServer ends a successful check;
 * state shared between interceptor threads, bus handlers and observers is changed under lock.
 */
package com.ixmevo.eyesup.network

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import com.crashlytics.android.Crashlytics
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.Job
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.google.gson.JsonSyntaxException
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.events.ClearEvent
import com.ixmevo.eyesup.events.FlagEvent
import com.ixmevo.eyesup.events.SaveEvent
import com.ixmevo.eyesup.events.VisibilityEvent
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.events.socket.TelemetryMetricNamespace
import com.ixmevo.eyesup.models.ServerHealth
import com.ixmevo.eyesup.models.ServerHost
import com.ixmevo.eyesup.models.data.Device
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.ForcedUpdateEvent
import com.ixmevo.eyesup.models.events.TokenRefreshFailEvent
import com.ixmevo.eyesup.models.repository.data.Client
import com.ixmevo.eyesup.models.repository.data.ForceUpdate
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.models.repository.response.SingleResponse
import com.ixmevo.eyesup.network.ServerManager2.CheckState
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.connectivity.SocketManager
import com.ixmevo.eyesup.repository.LoginFacade
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.service.VoipJobService
import com.ixmevo.eyesup.service.VoipService
import com.ixmevo.eyesup.utils.CustomDnsResolver
import io.reactivex.disposables.Disposable
import io.reactivex.Observer
import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.internal.connection.RouteException
import okhttp3.logging.HttpLoggingInterceptor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

object ServerManager {

    /**
     * Exposes the object itself as a plain static field, so Java callers can write
     * ServerManager.instance.
     */
    @JvmField
    val instance: ServerManager = this

    // ═══════════════════════════════════════════════════════
    // STATE
    // ═══════════════════════════════════════════════════════

    var isRecheckRequested: Boolean = false

    /**
     * Set only inside selectServer when the endpoint actually changes; volatile so request threads
     * see the switch at once.
     */
    @JvmField
    @Volatile
    var currentServerHealth: ServerHealth? = null

    /**
     * Stays null until a response passes the interceptor in CHECKED state; becomes true after a
     * 426, and false after a 403 or any other code.
     */
    @Volatile var forceUpdateRequired: Boolean? = null
    /**
     * The stored server currently under check; tryNextServer finds its index in
     * ServerManager2.serverHealthList to pick the next one, and onComplete clears it when a check
     * ends without a selection.
     */
    @Volatile var selectedServer: ServerHealth? = null
    /**
     * Set when the stored server list runs out; while true, the interceptor's first probe branch
     * is skipped and a second exhaustion drops pendingEndpoint instead of starting another round.
     * onPingRouterConnected resets it when the network is back.
     */
    @Volatile var isServerUnreachableValue: Boolean = false
    /**
     * Alternates on network errors in createCheckObserver: the first error schedules a recheck,
     * the next one selects the failing server anyway; any successful onNext resets it.
     */
    @Volatile var isRetryAfterFailure: Boolean = false
    /**
     * Payload held back until a check passes; selectServer schedules it as a job when a device is
     * stored and then clears it.
     */
    @Volatile var pendingEndpoint: String? = null
        private set
    /**
     * Once set, by scheduleDelayedEvent or by a failed parse in requestApi, the probe path takes
     * its needsRefresh branch, calling ServerManager2.checkNow at most once per second.
     */
    @Volatile var needsRefresh: Boolean = false
        private set
    /**
     * These four stamps use SystemClock.elapsedRealtime, which keeps counting through deep sleep
     * and ignores wall-clock changes; they throttle checkNow (1 s), delayed switches (3 s),
     * rechecks (2 s) and host-list rounds (3 s, and 8 s in applyEndpoint).
     */
    @Volatile private var lastAttemptTime: Long = 0
    @Volatile private var lastSwitchTime: Long = 0
    @Volatile private var lastRecheckTime: Long = 0
    @Volatile private var lastPollTime: Long = 0
    /**
     * Holds the last job built by scheduleJob; cancelAll in scheduleJob removes the previous one
     * before a new one is stored.
     */
    private var currentVoipJob: Job? = null
    var fromPush: Boolean = false
    var eventBusActive: Boolean = false
    /**
     * Guards state changes made from OkHttp threads, bus handlers and Rx observers; JVM monitors
     * are reentrant, so selectServer may run inside processHealthResults while the lock is held.
     */
    private val lock = Any()

    /**
     * Starts at ApiConfig.apiUrl; after selectServer it is the endpoint plus "api/v1/". The
     * interceptor takes only scheme, host and port from it.
     */
    @Volatile var baseUrl: String = ApiConfig.apiUrl
        private set
    /**
     * NONE means no usable server, CHECKING a check in flight, CHECKED a selected server; only
     * CHECKED lets requests through authInterceptor.
     */
    @Volatile var state: CheckState = CheckState.NONE
    /**
     * One entry per host answer in a list round; failures and empty bodies add a blank
     * ServerHealth so the count still reaches ServerManager2.hosts.size.
     */
    private val healthResults = ArrayList<ServerHealth>()

    // ═══════════════════════════════════════════════════════
    // DEPENDENCIES
    // ═══════════════════════════════════════════════════════

    private val jobScheduler = FirebaseJobDispatcher(GooglePlayDriver(EyesUpApplication.appContext))

    /**
     * When true, the next triggerCheck starts a fresh host-list round; processHealthResults sets
     * it again, and so does applyEndpoint after 8 s without a poll.
     */
    var initialCheck: Boolean = true
    /**
     * Starts true, so the first selectServer rebuilds the clients even if baseUrl already contains
     * the endpoint.
     */
    private var endpointChanged: Boolean = true
    /**
     * Cached only for crash log text in requestApi; it is filled later if it was still null when
     * the object was created.
     */
    private var currentUser: User? = ServerRepository.getCurrentUser()
    /**
     * When non-empty it replaces the stored device access token in the Authorization header.
     */
    var authToken: String = ""
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Auth interceptor - adds auth headers and probes server on failures.
     */
    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()

        val uri = Uri.parse(baseUrl)
        val port = if (uri.port <= 0) {
            if (baseUrl.contains("https")) 443 else 80
        } else {
            uri.port
        }

        // Only scheme, host and port are replaced and the path is kept, so a call built by a
        // Retrofit made for an older base URL still reaches the current server.
        val url = original.url().newBuilder()
            .host(uri.host)
            .scheme(uri.scheme)
            .port(port)
            .build()
        // An empty string is sent when neither authToken nor a stored device token exists.
        val accessToken = ServerRepository.getCurrentDevice()?.accessToken ?: ""
        val token = if (authToken.isNotEmpty()) authToken else accessToken

        val request = original.newBuilder()
            .header("appid", ApiConfig.appId)
            .header("version", "1.0.166")
            .header("platform", "android")
            .header("Authorization", token)
            .url(url)
            .build()

        // Only in CHECKED state does a request reach the network; the response is handed back to
        // the caller for every status code.
        if (state == CheckState.CHECKED) {
            val response = chain.proceed(request)
            when (response.code()) {
                // A 401 signals token refresh failure only for a logged-in user; the 401 response
                // is still returned.
                401 -> if (isLoggedIn(EyesUpApplication.appContext)) {
                    EventBus.getDefault().post(TokenRefreshFailEvent())
                }
                // A 403 posts a forced-update event with an empty Client and records that no
                // update is required.
                403 -> {
                    EventBus.getDefault().post(
                        ForcedUpdateEvent(Client())
                    )
                    forceUpdateRequired = false
                }
                426 -> {
                    // A 426 means an update is required; the body is read as
                    // SingleResponse<ForceUpdate> and its client goes into the event, with an
                    // empty Client when any part is missing.
                    forceUpdateRequired = true
                    val type = object : TypeToken<SingleResponse<ForceUpdate>>() {}.type
                    // peekBody leaves the body for the caller; an empty body gives no update data.
                    val updateData: SingleResponse<ForceUpdate>? =
                        ServerRepository.gson.fromJson(response.peekBody(Long.MAX_VALUE).string(), type)
                    EventBus.getDefault().post(
                        ForcedUpdateEvent(updateData?.data?.client ?: Client())
                    )
                    return@Interceptor response
                }
                else -> forceUpdateRequired = false
            }
            return@Interceptor response
        }

        // Probe path
        synchronized(lock) {
            // Only the first matching branch runs. With network, state NONE and the server not
            // marked unreachable, a recheck is scheduled; else, with needsRefresh, checkNow runs
            // now; else, at most one delayed checkNow per 3 s window is queued.
            when {
                NetworkUtils.hasNetworkConnection(EyesUpApplication.appContext) &&
                        state == CheckState.NONE && !isServerUnreachableValue ->
                    scheduleRecheck("rechecklast1")

                needsRefresh -> {
                    // Example: two requests 400 ms apart with needsRefresh set start only one
                    // checkNow; a request 1.2 s after the first starts another.
                    if (SystemClock.elapsedRealtime() - lastAttemptTime > 1000) {
                        ServerManager2.checkNow()
                        lastAttemptTime = SystemClock.elapsedRealtime()
                    }
                }

                SystemClock.elapsedRealtime() - lastSwitchTime > 3000 -> {
                    // A new Timer is created for each switch, so the 3 s delay runs on its own
                    // thread without blocking the request thread.
                    Timer().schedule(object : TimerTask() {
                        override fun run() { ServerManager2.checkNow() }
                    }, 3000)
                    lastSwitchTime = SystemClock.elapsedRealtime()
                }
            }
            // Every request outside CHECKED fails here with the UnknownHostException held by the
            // RouteException, so callers see a host-resolution error whatever branch ran above.
            throw RouteException(UnknownHostException()).lastConnectException
        }
    }

    init {
        EventBus.getDefault().register(this)
    }

    private var loginFacade: LoginFacade? = LoginFacade()

    private val logging: HttpLoggingInterceptor by lazy {
        HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
    }

    // ═══════════════════════════════════════════════════════
    // RETROFIT CLIENTS
    // ═══════════════════════════════════════════════════════

    var apiClient: OkHttpClient.Builder = OkHttpClient.Builder()
        .addInterceptor(ServerManager2.DefaultRetryInterceptor())
        .addInterceptor(authInterceptor)
        .dns(CustomDnsResolver())
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        private set

    /**
     * Like the other three builders it carries authInterceptor, so its calls fail until state is
     * CHECKED; it adds neither DefaultRetryInterceptor nor CustomDnsResolver and waits 30 s for
     * each phase.
     */
    var checkClient: OkHttpClient.Builder = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        private set

    /**
     * pictureClient and uploadClient differ from apiClient only in longer timeouts, 2 and 5
     * minutes, and in having no retry interceptor.
     */
    var pictureClient: OkHttpClient.Builder = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .dns(CustomDnsResolver())
        .connectTimeout(2L, TimeUnit.MINUTES)
        .readTimeout(2L, TimeUnit.MINUTES)
        .writeTimeout(2L, TimeUnit.MINUTES)
        private set

    var uploadClient: OkHttpClient.Builder = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .dns(CustomDnsResolver())
        .connectTimeout(5L, TimeUnit.MINUTES)
        .readTimeout(5L, TimeUnit.MINUTES)
        .writeTimeout(5L, TimeUnit.MINUTES)
        private set

    /**
     * Shared by the three Retrofit converters and registers the custom User deserializer; it is
     * separate from ServerRepository.gson, which the interceptor and requestApi use.
     */
    private val gson = GsonBuilder().registerTypeAdapter(User::class.java, User.UserDeserializer()).create()

    /**
     * Built with the initial baseUrl; selectServer replaces this and the two Retrofits below
     * whenever the endpoint changes.
     */
    private var retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
        .addCallAdapterFactory(com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory())
        .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
        .client(apiClient.build())
        .build()

    private var retrofitUpload: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
        .addCallAdapterFactory(com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory())
        .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
        .client(uploadClient.build())
        .build()

    private var retrofitUploadPicture: Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
        .addCallAdapterFactory(com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory())
        .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
        .client(pictureClient.build())
        .build()

    // ═══════════════════════════════════════════════════════
    // RETROFIT SERVICES
    // ═══════════════════════════════════════════════════════

    var apiService: ApiService = retrofit.create(ApiService::class.java)
        private set

    /**
     * Uses the same ApiService interface as apiService but runs through uploadClient, so long
     * transfers get the 5 minute timeouts.
     */
    var uploadService: ApiService = retrofitUpload.create(ApiService::class.java)
        private set

    var uploadPictureService: ApiService = retrofitUploadPicture.create(ApiService::class.java)
        private set

    // ═══════════════════════════════════════════════════════
    // EXTERNAL INTERFACE
    // ═══════════════════════════════════════════════════════

    fun closeConnections() {
        // Each build() returns a new client from the same builder, and OkHttp clients built from
        // one builder share its connection pool, so evicting here also drops the connections used
        // by the Retrofit services.
        GlobalScope.launch {
            apiClient.build().connectionPool().evictAll()
            apiClient.build().cache()?.close()
            uploadClient.build().connectionPool().evictAll()
            uploadClient.build().cache()?.close()
            pictureClient.build().connectionPool().evictAll()
            pictureClient.build().cache()?.close()
            checkClient.build().connectionPool().evictAll()
            checkClient.build().cache()?.close()
        }
    }

    fun cancelAllCalls() {
        // Runs on the caller's thread; the dispatcher, like the pool, belongs to the builder, so
        // this cancels calls made through every service built from it.
        apiClient.build().dispatcher().cancelAll()
        uploadClient.build().dispatcher().cancelAll()
        pictureClient.build().dispatcher().cancelAll()
        checkClient.build().dispatcher().cancelAll()
    }

    fun scheduleDelayedEvent() {
        // Set before the timer, so requests made in the next 500 ms already take the needsRefresh
        // branch of the probe path; the TelemetryTag is posted from the Timer thread.
        needsRefresh = true
        Timer().schedule(object : TimerTask() {
            override fun run() { EventBus.getDefault().post(TelemetryTag()) }
        }, 500)
    }

    /**
     * Parse an API response and do bookkeeping (user caching, error detection).
     */
    fun requestApi(value: String?, call: String = "Default"): BaseResponse? {
        // Returns the parsed BaseResponse, or null when value is null or is not valid JSON for it.
        var response: BaseResponse? = null
        try {
            response = ServerRepository.gson.fromJson(value, BaseResponse::class.java)
            if (currentUser == null) {
                currentUser = ServerRepository.getCurrentUser()
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            Crashlytics.logException(
                Exception("server: $baseUrl caller:$call User:${currentUser?.fullName} ID:${currentUser?.username} Error: $value")
            )
            val msg = e.message ?: ""
            val ctx = value ?: ""

            val unableToResolve = EyesUpApplication.appContext.getString(R.string.unable_to_resolve_host)
            val unableToResolveAlt = EyesUpApplication.appContext.getString(R.string.unable_to_resolve_host)

            // Example: a gateway returns a plain-text page containing "502"; Gson fails with
            // "Expected BEGIN_OBJECT but was STRING", so a recheck is scheduled and state drops to
            // NONE. Any other parse error is only logged.
            if (msg.contains("IllegalStateException: Expected BEGIN_OBJECT but was STRING", ignoreCase = true)) {
                // Each check is a plain substring match anywhere in the body, so any "400" in the
                // text also counts.
                if (ctx.contains("502") || ctx.contains("500") || ctx.contains("400") ||
                    ctx.contains(unableToResolve) || ctx.contains(unableToResolveAlt)) {
                    scheduleRecheck("recheckLast6")
                    state = CheckState.NONE
                    needsRefresh = true
                }
            }
        }
        return response
    }

    /**
     * Switches the active retrofit clients to point at the given server.
     */
    fun selectServer(serverHealth: ServerHealth, fetch: Boolean = true) {
        // Runs under lock so request threads never see a half-switched baseUrl and services.
        synchronized(lock) {
            // Example: endpoint "X/" with baseUrl "X/api/v1/" contains the endpoint, so after the
            // first call nothing is rebuilt, but the server is still marked CHECKED below.
            if (!baseUrl.contains(serverHealth.endpoint) || endpointChanged) {
                endpointChanged = false
                baseUrl = serverHealth.endpoint + "api/v1/"
                currentServerHealth = serverHealth
                ApiConfig.rootUrl = serverHealth.endpoint

                // Each Retrofit gets a freshly built client from its builder and the new base URL.
                retrofit = retrofit.newBuilder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
                    .addCallAdapterFactory(com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory())
                    .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                    .client(apiClient.build())
                    .build()
                retrofitUpload = retrofitUpload.newBuilder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
                    .addCallAdapterFactory(com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory())
                    .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                    .client(uploadClient.build())
                    .build()
                retrofitUploadPicture = retrofitUploadPicture.newBuilder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
                    .addCallAdapterFactory(com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory())
                    .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                    .client(pictureClient.build())
                    .build()

                // Services made from the old Retrofits keep their base URL, so all three are
                // recreated here.
                apiService = retrofit.create(ApiService::class.java)
                uploadService = retrofitUpload.create(ApiService::class.java)
                uploadPictureService = retrofitUploadPicture.create(ApiService::class.java)
            }

            // Set on every call, whether or not clients were rebuilt; from here on authInterceptor
            // lets requests through.
            state = CheckState.CHECKED
            serverHealth.isCurrent = true

            // Stores the chosen endpoint in preferences and in ServerRepository.
            PreferenceStore.putString(EyesUpApplication.appContext, "current_endpoint", serverHealth.endpoint)
            ServerRepository.setCurrentHealth(serverHealth)

            if (eventBusActive) {
                EventBus.getDefault().post(VisibilityEvent(true))
            }

            // fetchDevice runs and the held payload is scheduled only when a device is stored;
            // otherwise pendingEndpoint stays set.
            if (ServerRepository.getCurrentDevice() != null) {
                fetchDevice()
                if (!TextUtils.isEmpty(pendingEndpoint)) {
                    scheduleJob(pendingEndpoint)
                    pendingEndpoint = null
                }
            }

            // createCheckObserver passes false when it selects a server after a repeated network
            // error, leaving ServerManager2.endpoint as it was.
            if (fetch) ServerManager2.endpoint = serverHealth.endpoint
            // Sockets the bus reported down come back once a server check passes.
            if (eventBusActive) SocketManager.connect("SERVER CHECKED")
        }
    }

    fun isConnected(): Boolean = state == CheckState.CHECKED

    fun refreshHosts() = ServerManager2.refreshHosts()

    /**
     * All three must hold: the authenticate flag, a current user in UserFacade, and
     * "user_logged_main" stored as the logged-in value.
     */
    fun isLoggedIn(context: Context): Boolean {
        val loggedIn = PreferenceStore.getBoolean(context, "user_authenticate", false)
        val user = PreferenceStore.getString(context, "user_logged_in", "")
        return loggedIn && UserFacade.getCurrentUser() != null && "user_logged_main" == user
    }

    fun scheduleRecheck(checker: String) {
        // At most one recheck per 2 s and only while appActive is false; the timer fires 2 s
        // later, and applyEndpoint(null) then runs only if the app is in the foreground with a
        // network.
        if (SystemClock.elapsedRealtime() - lastRecheckTime > 2000 && !EyesUpApplication.appActive) {
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    GlobalScope.launch {
                        val foreground = EyesUpApplication.inForeground
                        if (foreground && NetworkUtils.hasNetworkConnection(EyesUpApplication.appContext)) {
                            applyEndpoint(null)
                        }
                    }
                }
            }, 2000)
            lastRecheckTime = SystemClock.elapsedRealtime()
        }
    }

    fun scheduleJob(jsonPayload: String?) {
        // A null payload schedules nothing and leaves existing jobs untouched.
        if (jsonPayload == null) return

        val bundle = Bundle()
        bundle.putString("jsonPayload", jsonPayload)
        bundle.putBoolean("isFromPushService", fromPush)

        // Cancels every job of this dispatcher first, so only the new VoIP job remains.
        jobScheduler.cancelAll()

        currentVoipJob = jobScheduler.newJobBuilder()
            .setService(VoipJobService::class.java)
            .setExtras(bundle)
            .setTag("voip-job-service-tag")
            .build()

        // mustSchedule throws instead of returning a failure code when the job cannot be
        // scheduled.
        jobScheduler.mustSchedule(currentVoipJob!!)
    }

    fun applyEndpoint(endpoint: String?) {
        synchronized(lock) {
            try {
                // A payload with a server already CHECKED is scheduled at once; any other case
                // stores it and starts a check.
                if (!TextUtils.isEmpty(endpoint) && state == CheckState.CHECKED) {
                    scheduleJob(endpoint)
                    pendingEndpoint = null
                } else {
                    pendingEndpoint = endpoint
                    selectedServer = ServerRepository.getLatestHealth()
                    val health = selectedServer
                    if (health != null) {
                        // CHECKING makes onPingRouterConnected and createCheckObserver's
                        // onComplete treat a check as in flight.
                        state = CheckState.CHECKING

                        val hosts = ServerRepository.getServerHosts()
                        // Both casts need ServerRepository to return ArrayLists; any other list
                        // type throws, and the catch below only prints it.
                        ServerManager2.hosts = hosts as ArrayList<ServerHost>

                        val healths = ServerRepository.getServerHealths()
                        ServerManager2.serverHealthList = healths as ArrayList<ServerHealth>

                        ServerManager2.checkServerHealth(health, createCheckObserver())

                        // A non-null payload is also scheduled right away; pendingEndpoint stays
                        // set, so selectServer may schedule it again when the check passes.
                        if (pendingEndpoint != null) scheduleJob(endpoint)
                    } else {
                        // After more than 8 s without a poll a fresh host-list round is allowed;
                        // otherwise triggerCheck may only report the server as not visible.
                        if (SystemClock.elapsedRealtime() - lastPollTime > 8000) {
                            initialCheck = true
                        }
                        ServerRepository.clearServerData()
                        triggerCheck()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /** A namespace socket went down: the sockets connect again once a server check passes (selectServer). */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onNamespaceDisconnected(event: TelemetryMetricNamespace) {
        eventBusActive = true
    }

    /** While the sockets are down, a failed server check is tried again. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onServerVisibility(event: VisibilityEvent) {
        if (!event.isVisible) scheduleRecheck("recheckVisibility")
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onNetworkStateChange(event: ClearEvent) {
        // Each ClearEvent in the foreground starts ServerManager2.checkNow at once.
        synchronized(lock) {
            val foreground = EyesUpApplication.inForeground
            if (foreground) ServerManager2.checkNow()
        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onPingRouterConnected(event: FlagEvent) {
        val foreground = EyesUpApplication.inForeground

        // In the foreground with the flag enabled: with network and no check running, the
        // unreachable mark is cleared and a recheck is scheduled when sockets are not paused or
        // are active; without network, outside a call and no check running, the state falls back
        // to NONE.
        if (foreground && event.enabled) {
            if (NetworkUtils.hasNetworkConnection(EyesUpApplication.appContext) && state != CheckState.CHECKING) {
                isServerUnreachableValue = false
                if (!SocketManager.isPaused() || SocketManager.isActive()) {
                    scheduleRecheck("rechecklast2")
                }
            } else if (!NetworkUtils.hasNetworkConnection(EyesUpApplication.appContext) &&
                !VoipService.CallStateHolder.isActive() && state != CheckState.CHECKING) {
                state = CheckState.NONE
            }
        } else if (NetworkUtils.hasNetworkConnection(EyesUpApplication.appContext) && state != CheckState.CHECKING) {
            isServerUnreachableValue = false
        }
    }

    // ═══════════════════════════════════════════════════════
    // DEVICE / FETCH
    // ═══════════════════════════════════════════════════════

    fun fetchDevice() {
        // Runs only when the socket is active and the user is logged in; a success ends in a
        // socket reconnect through refreshDeviceToken.
        if (SocketManager.isActive() && isLoggedIn(EyesUpApplication.appContext)) {
            loginFacade?.fetchDevice(object : Callbacks.ResultCallback<Device> {
                override fun onResult(device: Device) {
                    refreshDeviceToken()
                }

                override fun onError2(msg: String?) {
                    // An error starting with "renew" renews the token on a coroutine and retries
                    // fetchDevice, repeating until renewal returns an empty token, which posts
                    // TokenRefreshFailEvent; other errors reconnect the socket.
                    if (isLoggedIn(EyesUpApplication.appContext) && msg?.startsWith("renew") == true) {
                        GlobalScope.launch {
                            val token = ServerRepository.renewToken()
                            if (!TextUtils.isEmpty(token ?: "")) {
                                fetchDevice()
                            } else {
                                EventBus.getDefault().post(TokenRefreshFailEvent())
                            }
                        }
                    } else {
                        refreshDeviceToken()
                    }
                }
            })
        }
    }

    /**
     * The namespace for the current baseUrl is tracked before the disconnect, and reconnect runs
     * only in the disconnect callback, so the two never overlap.
     */
    fun refreshDeviceToken() {
        if (SocketManager.isActive()) {
            SocketManager.trackNamespace(baseUrl)
            SocketManager.disconnect(false, object : SocketManager.Callback {
                override fun onDone() {
                    SocketManager.reconnect()
                }
            }, true)
        }
    }

    fun cancelPendingCallbacks() {
        // Removes every pending runnable on mainHandler, including the 60 s reset queued by
        // startReconnection.
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun unregisterEventBus() {
        EventBus.getDefault().unregister(this)
    }

    fun tryNextServer() {
        synchronized(lock) {
            try {
                if (ServerManager2.serverHealthList.isNotEmpty()) {
                    // Example: list [A, B, C] with B selected gives index 1, so C is checked next;
                    // a server not in the list gives -1, so A is checked.
                    val idx = ServerManager2.serverHealthList.indexOf(selectedServer)
                    if (idx < ServerManager2.serverHealthList.size - 1) {
                        selectedServer = ServerManager2.serverHealthList[idx + 1]
                        ServerManager2.checkServerHealth(selectedServer!!, createCheckObserver())
                    } else {
                        ServerRepository.clearServerData()
                        state = CheckState.NONE
                        // First exhaustion marks the server unreachable and starts a host-list
                        // round; a second one only drops the held payload.
                        if (isServerUnreachableValue) {
                            pendingEndpoint = null
                        } else {
                            isServerUnreachableValue = true
                            triggerCheck()
                        }
                    }
                } else {
                    ServerRepository.clearServerData()
                    state = CheckState.NONE
                    if (isServerUnreachableValue) {
                        pendingEndpoint = null
                    } else {
                        isServerUnreachableValue = true
                        triggerCheck()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private fun triggerCheck() {
        synchronized(lock) {
            // At most one host-list round per 3 s; a throttled or non-initial call only reports
            // the server as not visible when the bus is active.
            if (SystemClock.elapsedRealtime() - lastPollTime > 3000) {
                lastPollTime = SystemClock.elapsedRealtime()
                if (initialCheck) {
                    // Old answers are cleared before the round so processHealthResults counts only
                    // this round's hosts.
                    healthResults.clear()
                    state = CheckState.CHECKING
                    initialCheck = false
                    ServerManager2.fetchServerHosts(createListObserver())
                } else if (eventBusActive) {
                    EventBus.getDefault().post(VisibilityEvent(false))
                }
            } else if (eventBusActive) {
                EventBus.getDefault().post(VisibilityEvent(false))
            }
        }
    }

    fun startReconnection() {
        // The flag stays true for 60 s; then a SaveEvent is posted if there is a network, an
        // active socket or unpaused sockets, and the infinite-reconnection preference is cleared
        // in every case.
        isRecheckRequested = true
        mainHandler.postDelayed({
            isRecheckRequested = false
            if (NetworkUtils.hasNetworkConnection(EyesUpApplication.appContext) ||
                SocketManager.isActive() || !SocketManager.isPaused()) {
                EventBus.getDefault().post(SaveEvent())
            }
            PreferenceStore.putBoolean(EyesUpApplication.appContext, "show_reconnection_infinite", false)
        }, 60000)
    }

    fun processHealthResults() {
        try {
            synchronized(lock) {
                // Runs after each answer but acts only once every host has answered. Example:
                // hosts A 40% with 10 connections, B 40% with 5, C with no usage; C is dropped and
                // B is chosen, lower usage first and then fewer connections.
                if (healthResults.size >= ServerManager2.hosts.size && state != CheckState.CHECKED) {
                    var selected = ""
                    initialCheck = true
                    // Entries without usage are dropped; if sorting throws, the empty list makes
                    // this round end with state NONE.
                    val sorted: List<ServerHealth?> = try {
                        healthResults.filter { it.osAvgUsagePercentage != null }
                            .sortedWith(compareBy({ it.osAvgUsagePercentage }, { it.connections }))
                    } catch (ignored: Exception) {
                        ArrayList()
                    }
                    if (sorted.isNotEmpty()) {
                        val health = sorted[0]
                        if (health != null && health.osAvgUsagePercentage != null &&
                            !TextUtils.isEmpty(health.endpoint)) {
                            selected = health.endpoint
                            selectServer(health)
                        }
                    }
                    if (sorted.isNotEmpty()) {
                        // A best entry with an empty endpoint selects nothing, so server data is
                        // cleared and the held payload is dropped.
                        if (selected.isEmpty()) {
                            ServerRepository.clearServerData()
                            state = CheckState.NONE
                            pendingEndpoint = null
                            if (eventBusActive) {
                                EventBus.getDefault().post(VisibilityEvent(false))
                            }
                        }
                    } else {
                        // No host answered with its usage: the check is over with none chosen.
                        state = CheckState.NONE
                    }
                } else if (healthResults.size >= ServerManager2.hosts.size) {
                    // Reached only once every host has answered, never while some are pending.
                    state = CheckState.NONE
                    if (eventBusActive) {
                        EventBus.getDefault().post(VisibilityEvent(false))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each answer, error or empty body adds exactly one entry, so processHealthResults can compare
     * the count with hosts.size.
     */
    private fun createListObserver(): Observer<Response<ServerHealth>> {
        synchronized(lock) {
            return object : Observer<Response<ServerHealth>> {
                override fun onComplete() {}
                override fun onSubscribe(d: Disposable) {}
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    healthResults.add(ServerHealth())
                    if (eventBusActive) {
                        EventBus.getDefault().post(VisibilityEvent(false))
                    }
                    processHealthResults()
                }
                override fun onNext(t: Response<ServerHealth>) {
                    val health = t.body()
                    if (health != null) healthResults.add(health)
                    else healthResults.add(ServerHealth())
                    processHealthResults()
                }
            }
        }
    }

    private fun createCheckObserver(): Observer<Response<ServerHealth>> {
        synchronized(lock) {
            return object : Observer<Response<ServerHealth>> {
                override fun onComplete() {
                    // A check that ends without selectServer leaves state CHECKING or NONE, so the
                    // selection is cleared and a held payload starts a new applyEndpoint; after a
                    // selection only the force-check flag is reset.
                    if (state == CheckState.CHECKING || state == CheckState.NONE) {
                        selectedServer = null
                        state = CheckState.NONE
                        if (pendingEndpoint != null) applyEndpoint(pendingEndpoint)
                    } else {
                        ServerManager2.setForceCheck(false)
                    }
                }
                override fun onSubscribe(d: Disposable) {}
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    ServerManager2.setForceCheck(true)
                    if (eventBusActive) {
                        EventBus.getDefault().post(VisibilityEvent(false))
                    }
                    val msg = e.message ?: ""
                    val unableToResolve = EyesUpApplication.appContext.getString(R.string.unable_to_resolve_host)
                    val unableToResolveAlt = EyesUpApplication.appContext.getString(R.string.unable_to_resolve_host)
                    // Network errors are a ConnectException, an UnknownHostException, or a message
                    // containing the unable-to-resolve text.
                    val isNetworkError = e is ConnectException || e is UnknownHostException ||
                            msg.contains(unableToResolve) || msg.contains(unableToResolveAlt)
                    if (isNetworkError) {
                        if (!isRetryAfterFailure) {
                            isRetryAfterFailure = true
                            scheduleRecheck("rechecklast3")
                        } else {
                            isRetryAfterFailure = false
                            val health = selectedServer
                            if (health != null) {
                                selectServer(health, false)
                            }
                        }
                    } else {
                        val foreground = EyesUpApplication.inForeground
                        if (foreground && NetworkUtils.hasNetworkConnection(EyesUpApplication.appContext)) {
                            isRetryAfterFailure = false
                            tryNextServer()
                        }
                    }
                }
                override fun onNext(t: Response<ServerHealth>) {
                    isRetryAfterFailure = false
                    ServerManager2.setForceCheck(false)
                    val health = t.body()
                    if (health != null) {
                        // Usage below 90 selects the server, and missing usage counts as 0.0: 89.9
                        // selects, 90 tries the next server. A null body with a held payload ends
                        // the check without moving on.
                        if ((health.osAvgUsagePercentage ?: 0.0) < 90.0) {
                            selectServer(health)
                            return
                        }
                    } else if (pendingEndpoint != null) {
                        return
                    }
                    tryNextServer()
                }
            }
        }
    }
}
