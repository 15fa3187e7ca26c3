/*
 * Picks and watches the backend host through RxJava calls on ServerRepository, with OkHttp and
 * Retrofit clients built here. fetchServerHosts asks the router for a host list with the build
 * token, and ServerHostsCallback hands the list to checkHosts, which records each host and
 * health-checks the active ones, staggered by index, into the caller's observer. pingBaseUrl and
 * refreshHosts report through HealthCheckCallback and HostsRefreshCallback, which update
 * ServerManager.state and ConnectivityReceiver flags and post a FlagEvent on EventBus. Throttle
 * timestamps and host list updates are guarded by lock.
 */
package com.ixmevo.eyesup.network

import android.annotation.SuppressLint
import android.os.SystemClock
import android.text.TextUtils
import com.crashlytics.android.Crashlytics
import com.google.gson.GsonBuilder
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.EyesUpBuild
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.events.FlagEvent
import com.ixmevo.eyesup.models.ServerHealth
import com.ixmevo.eyesup.models.ServerHost
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.service.ConnectivityReceiver
import com.ixmevo.eyesup.utils.CustomDnsResolver
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.greenrobot.eventbus.EventBus
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.TimeUnit

object ServerManager2 {

    /**
     * Manager for checking the server status and tracking the endpoint
     */

    private var forceCheck = false
    /**
     * Cleared together with hosts at the start of each fetchServerHosts call that passes the
     * throttle; nothing in this object adds to it.
     */
    var serverHealthList = ArrayList<ServerHealth>()
    /**
     * The synchronized wrapper makes single calls atomic, but checkHosts also holds lock so its
     * indexOf-then-add pair cannot interleave with another checkHosts call.
     */
    var hosts = Collections.synchronizedList(ArrayList<ServerHost>())
    /**
     * Both timestamps are SystemClock.elapsedRealtime milliseconds; starting at 0 lets the first
     * call through once the device has been up longer than the throttle window.
     */
    private var lastServerCheckTime = 0L
    private var lastHostsFetchTime = 0L
    private val lock = Any()


    /**
     * Read once when the object initializes; Retrofit needs a base URL ending in a slash, which
     * the "api/v1/" suffix supplies.
     */
    private val baseUrl: String = EyesUpBuild.ROUTER_ENDPOINT + "api/v1/"

    private val logging: HttpLoggingInterceptor by lazy {
        HttpLoggingInterceptor().apply {
            setLevel(HttpLoggingInterceptor.Level.BODY) // Ensure we get full logs
        }
    }

    /**
     * Makes up to three attempts in total: with responses 500, 500, 200, tryCount reaches 2 and
     * the 200 is returned. Exceptions thrown by proceed are not caught, so only non-2xx responses
     * are retried.
     */
    class RetryInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            var response = chain.proceed(request)
            var tryCount = 0
            while (!response.isSuccessful && tryCount < 2) {
                tryCount++
                response.close()
                response = chain.proceed(request)
            }
            return response
        }
    }

    // Retries an unsuccessful request up to three more times
    class RetryOnFailureInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            var response = chain.proceed(request)
            var tryCount = 0
            // tryCount < 3 allows four attempts in total.
            while (!response.isSuccessful && tryCount < 3) {
                tryCount++
                response.close()
                response = chain.proceed(request)
            }
            return response
        }
    }

    // Retries an unsuccessful request up to two more times
    class DefaultRetryInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            var response = chain.proceed(request)
            var tryCount = 0
            while (!response.isSuccessful && tryCount < 2) {
                tryCount++
                response.close()
                response = chain.proceed(request)
            }
            return response
        }
    }

    /**
     * Used by retrofit and therefore by api: each request goes through RetryInterceptor, with 15 s
     * timeouts, no HTTP cache and CustomDnsResolver for lookups.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(RetryInterceptor())
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(15L, TimeUnit.SECONDS)
        .writeTimeout(15L, TimeUnit.SECONDS)
        .cache(null)
        .dns(CustomDnsResolver())
        .build()

    /**
     * Relies on OkHttp's own retryOnConnectionFailure instead of a retry interceptor, and uses the
     * default DNS.
     */
    private val sessionClient: OkHttpClient = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(15L, TimeUnit.SECONDS)
        .writeTimeout(15L, TimeUnit.SECONDS)
        .build()

    /**
     * ServerHostsCallback sets CHECKING on subscribe, HostsRefreshCallback promotes CHECKING to
     * CHECKED on completion, and the error paths reset to NONE.
     */
    enum class CheckState {
        NONE, CHECKING, CHECKED
    }

    private val gson = GsonBuilder()
        .registerTypeAdapter(User::class.java, User.UserDeserializer())
        .create()

    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
        .client(client)
        .build()

    /**
     * Same base URL and converters as retrofit; only the OkHttp client differs.
     */
    private val retrofitSession = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create(gson))
        .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
        .client(sessionClient)
        .build()

    val api: ApiService = retrofit.create(ApiService::class.java)
    private val sessionApi: ApiService = retrofitSession.create(ApiService::class.java)

    /**
     * The endpoint of the server ServerManager selected last; checkNow pings it.
     */
    @Volatile var endpoint: String? = null

    /**
     * Pings the selected endpoint at once, or fetches the host list again when none is selected yet.
     */
    fun checkNow() {
        // Reads the volatile field once so the emptiness check and the call see the same value.
        val current = endpoint
        if (current.isNullOrEmpty()) refreshHosts() else pingBaseUrl(current)
    }

    /**
     * Stays in effect until set false again; while true, checkServerHealth ignores its 2-second
     * throttle.
     */
    fun setForceCheck(term: Boolean) {
        forceCheck = term
    }

    @SuppressLint("CheckResult")
    fun checkServerHealth(currentServer: ServerHealth, observer: Observer<Response<ServerHealth>>) {
        try {
            synchronized(lock) {
                // Calls inside the window are dropped and the observer hears nothing: last check
                // at 10000 ms and now 11500 ms gives 1500, not above 2000, so no request is made.
                if (SystemClock.elapsedRealtime() - lastServerCheckTime > 2000 || forceCheck) {
                    lastServerCheckTime = SystemClock.elapsedRealtime()
                    // The request runs on the io scheduler and results reach observer on the main
                    // thread.
                    ServerRepository.measureServerHealth(
                        currentServer.endpoint,
                        currentServer.retrievedTime
                    )
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(observer)
                }
            }
        } catch (e: Exception) {
            // Only exceptions thrown while setting up the chain land here; request failures go to
            // observer.onError.
            Crashlytics.logException(e)
        }
    }

    @SuppressLint("CheckResult")
    fun fetchServerHosts(observer: Observer<Response<ServerHealth>>) {
        try {
            synchronized(lock) {
                // Hosts and serverHealthList are emptied before the new fetch, so readers see
                // empty lists until ServerHostsCallback.onNext refills hosts.
                if (SystemClock.elapsedRealtime() - lastHostsFetchTime > 1000) {
                    lastHostsFetchTime = SystemClock.elapsedRealtime()
                    hosts.clear()
                    serverHealthList.clear()
                    val baseUrl = EyesUpBuild.ROUTER_ENDPOINT + "api/v1/"
                    val token = EyesUpBuild.ROUTER_TOKEN
                    // No observeOn here, so ServerHostsCallback and the checks it starts report on
                    // io threads.
                    ServerRepository.fetchHosts(baseUrl, token)
                        .subscribeOn(Schedulers.io())
                        .subscribe(ServerHostsCallback(observer))
                }
            }
        } catch (t: Exception) {
            t.printStackTrace()
        }
    }

    @SuppressLint("CheckResult")
    fun pingBaseUrl(baseUrl: String) {
        // Fire-and-forget: the result only reaches HealthCheckCallback.
        ServerRepository.pingServer(baseUrl)
            .subscribeOn(Schedulers.io())
            .subscribe(HealthCheckCallback())
    }

    class ServerHostsCallback(private val observer: Observer<Response<ServerHealth>>) :
        Observer<List<ServerHost>> {
        override fun onComplete() {}

        override fun onSubscribe(d: Disposable) {
            ServerManager.state = (CheckState.CHECKING)
        }

        override fun onError(e: Throwable) {
            ServerManager.state = (CheckState.NONE)
            observer.onError(e)
        }

        override fun onNext(t: List<ServerHost>) {
            // An empty host list is reported to the caller as an UnknownHostException.
            if (t.isEmpty()) {
                ServerManager.state = (CheckState.NONE)
                observer.onError(UnknownHostException())
            } else {
                checkHosts(t, observer)
            }
        }
    }

    class HealthCheckCallback : Observer<Response<ServerHealth>> {
        override fun onComplete() {}

        override fun onSubscribe(d: Disposable) {}

        override fun onError(e: Throwable) {
            e.printStackTrace()
            ServerManager.isServerUnreachableValue = false
            ConnectivityReceiver.connected = (false)
            ConnectivityReceiver.pendingDisconnect = (true)
            ServerManager.state = (CheckState.NONE)
            // The failure event is posted only while the device reports a network connection.
            if (NetworkUtils.hasNetworkConnection(EyesUpApplication.appContext)) {
                EventBus.getDefault().post(FlagEvent(false))
            }
        }

        override fun onNext(t: Response<ServerHealth>) {
            // A null body counts as a failure and posts FlagEvent(false) with no network check; a
            // response with a body changes nothing.
            if (t.body() == null) {
                ServerManager.isServerUnreachableValue = false
                ConnectivityReceiver.connected = (false)
                ConnectivityReceiver.pendingDisconnect = (true)
                ServerManager.state = (CheckState.NONE)
                EventBus.getDefault().post(FlagEvent(false))
            }
        }
    }

    fun checkHosts(hosts: List<ServerHost>, observer: Observer<Response<ServerHealth>>) {
        try {
            synchronized(lock) {
                for ((index, temp) in hosts.withIndex()) {
                    // Duplicate detection uses ServerHost equality through indexOf.
                    if (this.hosts.indexOf(temp) < 0) {
                        this.hosts.add(temp)
                    }
                    val activeStatus = temp.isActive //is active status
                    // Only hosts whose isActive converts to 1 and whose hostName is non-empty are
                    // checked.
                    if (activeStatus != null && activeStatus.toInt() == 1 && !TextUtils.isEmpty(temp.hostName)) {
                        // The delay counts every host, skipped ones included: the host at index 2
                        // starts after 100 ms.
                        ServerRepository.checkServerHealth(temp.hostName)
                            .delay(index * 50L, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .subscribe(observer)
                    }
                }
            }
        } catch (e: Exception) {
            Crashlytics.logException(e)
            e.printStackTrace()
        }
    }

    class HostsRefreshCallback : Observer<List<ServerHost>> {
        /**
         * Runs whether or not a list was emitted; CHECKED is set only when the state was CHECKING.
         */
        override fun onComplete() {
            ConnectivityReceiver.connected = (true)
            if (ServerManager.state == CheckState.CHECKING) {
                ServerManager.state = (CheckState.CHECKED)
            }
            EventBus.getDefault().post(FlagEvent(true))
        }

        override fun onSubscribe(d: Disposable) {}

        override fun onError(e: Throwable) {
            ServerManager.isServerUnreachableValue = false
            ConnectivityReceiver.connected = (false)
            ConnectivityReceiver.pendingDisconnect = (true)
            ServerManager.state = (CheckState.NONE)
            EventBus.getDefault().post(FlagEvent(false))
        }

        /**
         * The emitted list is ignored; only completion or error matters.
         */
        override fun onNext(t: List<ServerHost>) {}
    }

    @SuppressLint("CheckResult")
    fun refreshHosts() {
        val baseUrl = EyesUpBuild.ROUTER_ENDPOINT + "api/v1/"
        val token = EyesUpBuild.ROUTER_TOKEN
        // Results go only to HostsRefreshCallback; nothing here stores the loaded hosts.
        ServerRepository.loadHosts(baseUrl, token)
            .subscribeOn(Schedulers.io())
            .subscribe(HostsRefreshCallback())
    }

    fun clearConnectionPool() {
        // Cancels queued and running calls of client; idle pooled connections are left in place.
        client.dispatcher().cancelAll()
    }

    /**
        * Sync to async function calls
     */
    fun closeSessionAsync() {
        // GlobalScope ties the work to no lifecycle; client was built with cache(null), so cache
        // is null and only the pool eviction has an effect.
        GlobalScope.launch {
            client.connectionPool().evictAll()
            val cache = client.cache()
            cache?.close()
        }
    }
}
