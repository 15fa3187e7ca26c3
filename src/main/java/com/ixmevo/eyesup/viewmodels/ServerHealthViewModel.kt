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
import com.ixmevo.eyesup.network.ServerHealthChecker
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

    private var lastRefreshTime = 0L
    private var initialLoadRequested = false
    private var needsRetry = false
    private var requestInFlight = false
    private var skipReload = false
    private var canLoadServers = true
    private var canScheduleCheck = true

    private val lock = Any()
    
    val currentEndpoint = MutableLiveData<String>()

    private val backgroundExecutor = DelayedTaskScheduler()

    val healthResults = ArrayList<ServerHealth>()
    var loggedInUser = ""
        private set
    val firstInstall: Boolean

    var currentServer: ServerHealth? = null
        private set

    init {
        (app as EyesUpApplication).component.inject(this)
        reportRepo.clearCachedReportOptions(1)
        reportRepo.clearCachedReportOptions(0)
        currentServer = ServerRepository.latestHealth
        loggedInUser = PreferenceStore.getDecryptedString(app, "user_logged_in", "")
        firstInstall = PreferenceStore.getBoolean(app, "first_install", true)
        currentEndpoint.postValue("")
    }

    private fun applyHealth(health: ServerHealth, update: Boolean = true) {
        // All selection and state updates go through this lock.
        synchronized(lock) {
            ServerManager.setState(ServerHealthChecker.CheckState.CHECKED)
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

            override fun onNext(it: Response<ServerHealth>) {
                val body = it.body()

                if (body != null) {
                    healthResults.add(body)
                } else {
                    // A missing body still adds an entry, so the result count can reach the host
                    // count.
                    healthResults.add(ServerHealth())
                }

                evaluateServerList()
            }

            override fun onError(it: Throwable) {
                it.printStackTrace()
                ServerManager.setState(ServerHealthChecker.CheckState.NONE)
                // If the host list cannot be fetched, the endpoint saved in preferences is used,
                // applied with update set to false.
                val cachedEndpoint = PreferenceStore.getDecryptedString(EyesUpApplication.appContext, "current_endpoint", "")

                if (cachedEndpoint != "") {
                    applyHealth(ServerHealth(cachedEndpoint), false)
                } else {
                    currentEndpoint.postValue(null)
                }

                // Reopens host-list loading so a later refresh can retry.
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

            override fun onNext(it: Response<ServerHealth>) {
                val body = it.body()

                // Keep the server only while its average OS usage stays below 90%
                if (body != null && (body.osAvgUsagePercentage ?: 0.0) < 90.0) {
                    // A body with no usage value counts as 0% and is accepted.
                    requestInFlight = false
                    applyHealth(body)
                    return
                }

                // With no network, the next server is tried. Otherwise the search stops with no
                // endpoint.
                if (!NetworkUtils.hasNetworkConnection(app)) {
                    advanceToNextServer()
                } else {
                    ServerManager.setState(ServerHealthChecker.CheckState.NONE)
                    requestInFlight = false
                    currentEndpoint.postValue(null)
                }
            }

            override fun onError(it: Throwable) {
                it.printStackTrace()

                // When a connection failure coincides with no network, the current server is kept,
                // because walking the list would fail the same way.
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
                ServerHealthChecker.hosts = ServerRepository.serverHosts as ArrayList<ServerHost>
                ServerHealthChecker.serverList = ServerRepository.serverHealths as ArrayList<ServerHealth>

                // If the server was already checked, it is reapplied without a network request.
                if (ServerManager.state == ServerHealthChecker.CheckState.CHECKED) {
                    applyHealth(server)
                } else if (SystemClock.elapsedRealtime() - lastRefreshTime > 1000) {
                    lastRefreshTime = SystemClock.elapsedRealtime()

                    // Prevents overlapping checks. The health observer or advanceToNextServer
                    // clears this flag once the chain of checks ends.
                    if (!requestInFlight) {
                        requestInFlight = true
                        ServerHealthChecker.checkServerHealth(server, createHealthObserver())
                    }
                }
            } else {
                // Without a current server, all lists are cleared so that the host fetch starts
                // from empty.
                ServerHealthChecker.hosts.clear()
                ServerHealthChecker.serverList.clear()
                healthResults.clear()

                if (ServerManager.initialCheck) {
                    // Remembered so that evaluateServerList sets initialCheck again after a full
                    // evaluation.
                    needsRetry = true
                }

                if (canLoadServers) {
                    canLoadServers = false
                    ServerHealthChecker.fetchServerHosts(createServerListObserver())
                }
            }
        }
    }

    fun evaluateServerList() {
        try {
            synchronized(lock) {
                // Evaluation waits until there is one result per host. Example: with 3 hosts and 2
                // results, it takes the delayed fallback branch.
                if (healthResults.size >= ServerHealthChecker.hosts.size) {
                    canLoadServers = true
                    // Least loaded server first, ties broken by connection count
                    val filteredServers = healthResults.asSequence()
                            .filter { it.osAvgUsagePercentage != null }
                            .sortedWith(compareBy<ServerHealth>({ it.osAvgUsagePercentage }, { it.connections }))
                            .toList()

                    if (filteredServers.isNotEmpty()) {
                        val server = filteredServers[0]
                        if (server.osAvgUsagePercentage != null && !TextUtils.isEmpty(server.endpoint)) {
                            // Once a server is chosen, the delayed fallback scheduled below does
                            // nothing.
                            skipReload = true
                            applyHealth(server)
                            return
                        }
                    }

                    val endpoint = currentEndpoint.value
                    if (endpoint == null || endpoint.isEmpty()) {
                        ServerManager.setState(ServerHealthChecker.CheckState.NONE)
                        currentEndpoint.postValue(null)
                    }

                    if (needsRetry) {
                        ServerManager.initialCheck = true
                    }
                } else if (ServerHealthChecker.hosts.isEmpty() && canLoadServers) {
                    canLoadServers = false
                    ServerHealthChecker.fetchServerHosts(createServerListObserver())
                } else if (healthResults.size < ServerHealthChecker.hosts.size && canScheduleCheck) {
                    // This flag is never set back to true here, so one instance schedules at most
                    // one fallback.
                    canScheduleCheck = false
                    // After 5000 ms, the best of whatever partial results have arrived is chosen.
                    backgroundExecutor.schedule(Void::class.java, {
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
                                    ServerManager.setState(ServerHealthChecker.CheckState.NONE)
                                    currentEndpoint.postValue(null)
                                }
                            }
                        }
                    }, 5000, TimeUnit.MILLISECONDS)
                }
            }
        } catch (t: Exception) {
            // Errors during evaluation are printed and swallowed, leaving the flags as they were.
            t.printStackTrace()
        }
    }

    fun advanceToNextServer() {
        synchronized(lock) {
            if (ServerHealthChecker.serverList.isNotEmpty()) {
                // indexOf gives -1 when currentServer is not in the list, so the check restarts at
                // index 0. Example: with 3 servers and the current one at index 2, the list is
                // exhausted.
                val currentIndex = ServerHealthChecker.serverList.indexOf(currentServer)

                if (currentIndex < ServerHealthChecker.serverList.size - 1) {
                    currentServer = ServerHealthChecker.serverList[currentIndex + 1]
                    ServerHealthChecker.checkServerHealth(currentServer!!, createHealthObserver())
                } else {
                    // There is no server left, so the cached health is cleared and no endpoint is
                    // reported.
                    ServerRepository.clearHealth()
                    requestInFlight = false
                    ServerManager.setState(ServerHealthChecker.CheckState.NONE)
                    currentEndpoint.postValue(null)
                }
            } else {
                requestInFlight = false

                ServerRepository.clearHealth()

                // initialLoadRequested is never reset, so this path fetches the host list at most
                // once per instance.
                if (!initialLoadRequested && canLoadServers) {
                    canLoadServers = false
                    ServerHealthChecker.fetchServerHosts(createServerListObserver())
                    initialLoadRequested = true
                }

                ServerManager.setState(ServerHealthChecker.CheckState.NONE)
            }
        }
    }

    /**
     * Always builds a ServerHealthViewModel whatever modelClass is. Any other class fails on the
     * unchecked cast at the caller.
     */
    class ServerHealthViewModelFactory(private val app: Application) : ViewModelProvider.NewInstanceFactory() {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ServerHealthViewModel(app) as T
        }
    }
}
