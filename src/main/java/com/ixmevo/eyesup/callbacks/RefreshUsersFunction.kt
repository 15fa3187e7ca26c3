/*
 * Loads users for a ListChangeListener from ModelCache or the server. invoke posts
 * RefreshUsersAction through uiThread. There, a logged-in session with useCache adds cached users,
 * and any other case enqueues a server call handled by UserListCallback. On success that callback
 * caches the users if useCache, replaces the listener's items and sets ServerRepository.refreshing
 * for a non-empty list. On failure it falls back to cached users when allowed, else reports
 * onError2. A network failure with searching and forceFetch both true retries once after 3
 * seconds.
 */
package com.ixmevo.eyesup.callbacks

import android.os.Handler
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.repository.response.BaseResponse
import com.ixmevo.eyesup.models.repository.response.ListResponse
import com.ixmevo.eyesup.network.ServerManager
import org.jetbrains.anko.AsyncContext
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RefreshUsersFunction(private val useCache: Boolean,
                           private val query: String,
                           private val page: Int,
                           private val pageSize: Int,
                           private val forceFetch: Boolean?,
                           private val callback: Callbacks.ListChangeListener<User>) : (AsyncContext<ServerRepository>) -> Unit {

    override fun invoke(context: AsyncContext<ServerRepository>) {
        context.uiThread(RefreshUsersAction())
    }

    inner class RefreshUsersAction : (ServerRepository) -> Unit {

        override fun invoke(repository: ServerRepository) {
            // When logged out, the server is queried even if useCache is true. When logged in with
            // useCache, no request is made at all.
            if (ServerManager.isLoggedIn(EyesUpApplication.appContext) && useCache) {
                val users: MutableList<User>? = ModelCache.instance.getUsers().toMutableList()
                if (useCache && users != null) {
                    callback.onItemsAdded(users.sortedWith(UserNameSortComparator()))
                }
            } else {
                // The search call is built first and replaced when forceFetch is true, so query is
                // unused on the getFriends path.
                var listCall: Call<ListResponse<User>> = ServerManager.apiService.searchUsers(2, query, null, page, pageSize)
                if (forceFetch!!) listCall = ServerManager.apiService.getFriends(page, pageSize, true)
                listCall.enqueue(UserListCallback())
            }
        }

        inner class UserListCallback : Callback<ListResponse<User>> {

            override fun onFailure(call: Call<ListResponse<User>>?, t: Throwable?) {
                // Handler() binds to the current thread's Looper, so the retry runs on the thread
                // delivering this callback.
                if (ServerRepository.searching && forceFetch!!) {
                    // Retry the same request once after a short delay
                    Handler().postDelayed(RetryCallRunnable(call), 3000)
                } else {
                    val users: MutableList<User> = ModelCache.instance.getUsers().toMutableList()
                    if (useCache && users.isNotEmpty()) {
                        callback.onItemsAdded(users.sortedWith(UserFullNameComparator()))
                    } else {
                        callback.onError2(null)
                    }
                }
            }

            override fun onResponse(call: Call<ListResponse<User>>?, response: Response<ListResponse<User>>?) {
                if (response != null && response.isSuccessful) {
                    val users: MutableList<User>? = response.body()?.data
                    // Users are cached only when useCache is set, but the listener's items are
                    // replaced either way.
                    if (useCache && users != null) ModelCache.instance.saveUsersWithDelay(users)
                    callback.onItemsReplaced(users?.sortedWith(ResponseUserComparator()))
                    // refreshing is set only for a non-empty result and is never cleared in this
                    // class.
                    if ((users?.size ?: 0) > 0) ServerRepository.refreshing = true
                } else {
                    val users: MutableList<User> = ModelCache.instance.getUsers().toMutableList()
                    if (useCache && users.isNotEmpty()) {
                        callback.onItemsAdded(users.sortedWith(FallbackUserComparator()))
                    } else {
                        val errorString: String? = response?.errorBody()?.string()
                        val error: BaseResponse? = ServerManager.instance.requestApi(errorString)
                        if (error != null) callback.onError2(error.message) else callback.onError2(null)
                    }
                }
            }

            /**
             * Retrofit calls can run only once, so the failed call is cloned and enqueued again
             * with the same callback.
             */
            inner class RetryCallRunnable(private val call: Call<ListResponse<User>>?) : Runnable {
                override fun run() {
                    // Clearing searching first means a second failure takes the fallback path,
                    // unless searching has been set again by then.
                    ServerRepository.searching = false
                    call?.clone()?.enqueue(this@UserListCallback)
                }
            }
        }
    }

    /**
     * All four comparators here order users by fullName ascending, with null names first.
     */
    class UserNameSortComparator : Comparator<User> {
        override fun compare(first: User, second: User): Int = compareValues(first.fullName, second.fullName)
    }

    class UserFullNameComparator : Comparator<User> {
        override fun compare(first: User, second: User): Int = compareValues(first.fullName, second.fullName)
    }

    class ResponseUserComparator : Comparator<User> {
        override fun compare(first: User, second: User): Int = compareValues(first.fullName, second.fullName)
    }

    class FallbackUserComparator : Comparator<User> {
        override fun compare(first: User, second: User): Int = compareValues(first.fullName, second.fullName)
    }
}
