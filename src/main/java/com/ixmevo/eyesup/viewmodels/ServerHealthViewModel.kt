/*
 * Picks a server endpoint for the app and publishes it through currentEndpoint, where an empty
 * string means not decided yet and null means no server could be chosen. refreshHealth is the
 * entry point. With a stored current server it rechecks that server, or reuses it once it is
 * marked checked. Without one it fetches the host list, gathers each host's response in
 * healthResults and lets evaluateServerList choose the least loaded server. When a checked server
 * is overloaded or fails, advanceToNextServer walks ServerManager2.serverHealthList in order. Most
 * shared state is guarded by one lock object, and flags such as canLoadServers and requestInFlight
 * stop duplicate fetches or checks from being started.
 */
package com.ixmevo.eyesup.viewmodels

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.ViewModel
import android.arch.lifecycle.ViewModelProvider
import android.arch.lifecycle.MutableLiveData
import android.os.SystemClock
import android.text.TextUtils
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.callbacks.ReportRepository
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.models.ServerHealth
import com.ixmevo.eyesup.models.ServerHost
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.network.ServerManager2
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import io.reactivex.disposables.Disposable
import io.reactivex.Observer
import retrofit2.Response
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class ServerHealthViewModel(val app: Application) : AndroidViewModel(app) {

    @Inject
    lateinit var reportRepo: ReportRepository

    /**
     * SystemClock.elapsedRealtime() at the last health check started by refreshHealth, used to
     * allow at most one check per second.
     */
    private var lastRefreshTime = 0L
    /**
     * Set once advanceToNextServer has started a host fetch, so that path fetches at most once per
     * view model.
     */
    private var initialLoadRequested = false
    /**
     * Set when refreshHealth finds no server while ServerManager.initialCheck is true; a completed
     * evaluation then sets initialCheck back to true.
     */
    private var needsRetry = false
    private var requestInFlight = false
    /**
     * Set once a server from the list has been applied, so the delayed five-second evaluation does
     * nothing afterwards.
     */
    private var skipReload = false
    /**
     * False while a host-list fetch is pending. It is reset when all results arrive, when the
     * fetch fails, or in the delayed evaluation.
     */
    private var canLoadServers = true
    /**
     * Cleared when the delayed evaluation is scheduled and never set back in this class, so that
     * fallback is scheduled at most once per instance.
     */
    private var canScheduleCheck = true

    private val lock = Any()
    
    val currentEndpoint = MutableLiveData<String>()

    private val backgroundExecutor = DelayedTaskScheduler()

    /**
     * One entry per host response, compared against ServerManager2.hosts.size to tell when the
     * list is complete.
     */
    val healthResults = ArrayList<ServerHealth>()
    var loggedInUser = ""
        private set
    val firstInstall: Boolean

    var currentServer: ServerHealth? = null
        private set

    /**
     * Injection must run first, because the next lines use reportRepo.
     */
    init {
        (app as EyesUpApplication).component.inject(this)
        reportRepo.clearCachedReportOptions(1)
        reportRepo.clearCachedReportOptions(0)
        currentServer = ServerRepository.getLatestHealth()
        loggedInUser = PreferenceStore.getDecryptedString(app, "user_logged_in", "")
        firstInstall = PreferenceStore.getBoolean(app, "first_install", true)
        // Starts observers on an empty string, which stays distinct from the null posted when no
        // server is found.
        currentEndpoint.postValue("")
    }

    /**
     * Marks the check as done, so later refreshHealth calls reuse the server without a network
     * request. update is passed to selectServer and is false only for the cached-endpoint
     * fallback.
     */
    private fun applyHealth(health: ServerHealth, update: Boolean = true) {
        synchronized(lock) {
            ServerManager.state = ServerManager2.CheckState.CHECKED
            ServerManager.selectServer(health, update)

            currentEndpoint.postValue(health.endpoint)
        }
    }

    private fun createServerListObserver() = synchronized(lock) {
        object : Observer<Response<ServerHealth>> {

            override fun onSubscribe(it: Disposable) {
            }

            override fun onComplete() {
            }

            /**
             * Each host response counts toward completion, even one without a body.
             */
            override fun onNext(it: Response<ServerHealth>) {
                val body = it.body()

                synchronized(lock) {
                if (body != null) {
                    healthResults.add(body)
                } else {
                    // The placeholder keeps the count in step with the hosts, so evaluation can
                    // still finish when a body is missing.
                    healthResults.add(ServerHealth())
                }
                }

                // Called after every response. It only picks a server once the count reaches the
                // number of hosts.
                evaluateServerList()
            }

            /**
             * When the host list can't be loaded, the last stored endpoint is reused without
             * updating the selection. If none is stored, null is posted.
             */
            override fun onError(it: Throwable) {
                it.printStackTrace()
                ServerManager.state = ServerManager2.CheckState.NONE
                val cachedEndpoint = PreferenceStore.getDecryptedString(EyesUpApplication.appContext, "current_endpoint", "")

                if (cachedEndpoint != "") {
                    applyHealth(ServerHealth(cachedEndpoint, "", null, null, null, null, "", null), false)
                } else {
                    currentEndpoint.postValue(null)
                }

                // Lets a later refreshHealth try the fetch again.
                canLoadServers = true
            }
        }
    }

    private fun createHealthObserver() = synchronized(lock) {
        object : Observer<Response<ServerHealth>> {

            override fun onSubscribe(it: Disposable) {
            }

            override fun onComplete() {
            }

            /**
             * A usage of 85.0 keeps the server and 95.0 moves on. A missing usage counts as 0.0,
             * so it is accepted.
             */
            override fun onNext(it: Response<ServerHealth>) {
                val body = it.body()

                // Keep the server only while its average OS usage stays below 90%
                if (body != null && (body.osAvgUsagePercentage ?: 0.0) < 90.0) {
                    requestInFlight = false
                    applyHealth(body)
                    return
                }

                // With a network connection, the next server is tried. Otherwise the search stops
                // with no endpoint.
                if (NetworkUtils.hasNetworkConnection(app)) {
                    advanceToNextServer()
                } else {
                    ServerManager.state = ServerManager2.CheckState.NONE
                    requestInFlight = false
                    currentEndpoint.postValue(null)
                }
            }

            /**
             * Connection and host errors while offline keep the current server. Any other error,
             * or those errors while online, moves on to the next server.
             */
            override fun onError(it: Throwable) {
                it.printStackTrace()

                if (it is ConnectException || it is UnknownHostException) {
                    if (!NetworkUtils.hasNetworkConnection(app)) {
                        currentServer?.let {
                            applyHealth(it)
                            requestInFlight = false
                        }
                        return
                    }
                }

                advanceToNextServer()
            }
        }
    }

    fun refreshHealth() {
        synchronized(lock) {
            val server = currentServer
            if (server != null) {
                // Loads the stored hosts and health list into ServerManager2, so
                // advanceToNextServer can step through them.
                ServerManager2.hosts = ServerRepository.getServerHosts() as ArrayList<ServerHost>
                ServerManager2.serverHealthList = ServerRepository.getServerHealths() as ArrayList<ServerHealth>

                if (ServerManager.state == ServerManager2.CheckState.CHECKED) {
                    applyHealth(server)
                } else if (SystemClock.elapsedRealtime() - lastRefreshTime > 1000) {
                    lastRefreshTime = SystemClock.elapsedRealtime()

                    if (!requestInFlight) {
                        requestInFlight = true
                        ServerManager2.checkServerHealth(server, createHealthObserver())
                    }
                }
            } else {
                // With no server, the lists are cleared so gathering and evaluation start from
                // zero.
                ServerManager2.hosts.clear()
                ServerManager2.serverHealthList.clear()
                healthResults.clear()

                if (ServerManager.initialCheck) {
                    needsRetry = true
                }

                if (canLoadServers) {
                    canLoadServers = false
                    ServerManager2.fetchServerHosts(createServerListObserver())
                }
            }
        }
    }

    /**
     * Either chooses from complete results, starts a host fetch when no hosts are known, or
     * schedules a single fallback that chooses from partial results after five seconds.
     */
    fun evaluateServerList() {
        try {
            synchronized(lock) {
                // With three hosts, this branch runs after the third response, including
                // placeholders.
                if (healthResults.size >= ServerManager2.hosts.size) {
                    canLoadServers = true
                    // Least loaded server first, ties broken by connection count
                    val filteredServers = healthResults.asSequence()
                            .filter { it.osAvgUsagePercentage != null }
                            .sortedWith(compareBy<ServerHealth>({ it.osAvgUsagePercentage }, { it.connections }))
                            .toList()

                    // Entries without usage are dropped. For (40%, 10 connections), (40%, 5) and
                    // (30%, 50), the sorted order is 30/50, then 40/5, then 40/10.
                    if (filteredServers.isNotEmpty()) {
                        val server = filteredServers[0]
                        if (server.osAvgUsagePercentage != null && !TextUtils.isEmpty(server.endpoint)) {
                            skipReload = true
                            applyHealth(server)
                            return
                        }
                    }

                    // Null is posted only if no endpoint has been published yet, so an earlier
                    // choice is kept.
                    val endpoint = currentEndpoint.value
                    if (endpoint == null || endpoint.isEmpty()) {
                        ServerManager.state = ServerManager2.CheckState.NONE
                        currentEndpoint.postValue(null)
                    }

                    if (needsRetry) {
                        ServerManager.initialCheck = true
                    }
                } else if (ServerManager2.hosts.isEmpty() && canLoadServers) {
                    canLoadServers = false
                    ServerManager2.fetchServerHosts(createServerListObserver())
                } else if (healthResults.size < ServerManager2.hosts.size && canScheduleCheck) {
                    canScheduleCheck = false
                    backgroundExecutor.schedule(Void::class.java, {
                        synchronized(lock) {
                        // Does nothing if a complete evaluation already applied a server, or if
                        // nothing has arrived.
                        if (!skipReload && healthResults.size > 0) {
                            canLoadServers = true
                            val list = healthResults.asSequence()
                                    .filter { it.osAvgUsagePercentage != null }
                                    .sortedWith(compareBy<ServerHealth>({ it.osAvgUsagePercentage }, { it.connections }))
                                    .toList()

                            if (list.isNotEmpty()) {
                                val bestServer = list[0]

                                if (bestServer.osAvgUsagePercentage != null && !TextUtils.isEmpty(bestServer.endpoint)) {
                                    skipReload = true
                                    applyHealth(bestServer)
                                }
                            } else {
                                val endpoint = currentEndpoint.value
                                if (endpoint == null || endpoint.isEmpty()) {
                                    ServerManager.state = ServerManager2.CheckState.NONE
                                    currentEndpoint.postValue(null)
                                }
                            }
                        }
                        }
                    }, 5000, TimeUnit.MILLISECONDS)
                }
            }
        } catch (t: Exception) {
            // Exceptions are printed and swallowed, so a failed evaluation leaves the current
            // state as it was.
            t.printStackTrace()
        }
    }

    /**
     * Finds the current server by equality. If it is absent, indexOf gives -1 and the first entry
     * is tried.
     */
    fun advanceToNextServer() {
        synchronized(lock) {
            if (ServerManager2.serverHealthList.isNotEmpty()) {
                val currentIndex = ServerManager2.serverHealthList.indexOf(currentServer)

                if (currentIndex < ServerManager2.serverHealthList.size - 1) {
                    currentServer = ServerManager2.serverHealthList[currentIndex + 1]
                    ServerManager2.checkServerHealth(currentServer!!, createHealthObserver())
                } else {
                    ServerRepository.clearServerData()
                    requestInFlight = false
                    ServerManager.state = ServerManager2.CheckState.NONE
                    currentEndpoint.postValue(null)
                }
            } else {
                requestInFlight = false

                ServerRepository.clearServerData()

                // With no health list at all, a host fetch is started at most once, and only if no
                // fetch is already pending.
                if (!initialLoadRequested && canLoadServers) {
                    canLoadServers = false
                    ServerManager2.fetchServerHosts(createServerListObserver())
                    initialLoadRequested = true
                }

                ServerManager.state = ServerManager2.CheckState.NONE
            }
        }
    }

    /**
     * Builds the view model with the Application it needs, ignoring modelClass.
     */
    class ServerHealthViewModelFactory(private val app: Application) : ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ServerHealthViewModel(app) as T
        }
    }
}
