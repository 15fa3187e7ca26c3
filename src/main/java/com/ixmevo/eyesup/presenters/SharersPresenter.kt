/*
 * Drives a paged list of one post's sharers, fetching either all sharers or a text search from
 * SocialFacade on an IO thread and rendering them on the main thread. Refresh, query changes and
 * socket reconnects reset page to zero and reload. Pull-to-load continues from page, which grows
 * by each batch size and so works as an offset. Both sources share one observer factory, and every
 * subscription joins a CompositeDisposable that is disposed at ON_DESTROY. EventBus events arrive
 * only between registerBus and unregisterBus.
 */
package com.ixmevo.eyesup.presenters

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.text.TextUtils
import android.view.View
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.EyesUpSearchView
import com.ixmevo.eyesup.events.socket.TelemetryFlag
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.repository.data.Sharer
import com.ixmevo.eyesup.repository.SocialFacade
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.views.SharerListView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SharersPresenter(private val view: SharerListView, private val postId: String, val lifecycle: Lifecycle, val limit: Int) :
        View.OnClickListener, EyesUpSearchView.SearchListener, EyesUpRecyclerView.RefreshEventListener, EyesUpRecyclerView.PullEventListener {

    private val currentUserId: String
    var page: Int = 0
    private val repository = SocialFacade()
    private var query = ""
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    init {
        // Throws if no current user exists or its _id is null.
        currentUserId = UserFacade.getCurrentUser()?._id!!
        // Disposing at ON_DESTROY stops pending fetches from calling into a destroyed view.
        lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                disposables.dispose()
            }
        })
    }

    /**
     * Only clears the shown list and zeroes page; no fetch is started here.
     */
    fun resetPage() {
        view.setSharers(true, ArrayList())
        page = 0
    }

    fun registerBus() {
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
    }

    fun unregisterBus() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
    }

    /**
     * A blank query loads all sharers and any other query runs the text search; passing false here
     * makes the observer hand batches to setSharers before appending them.
     */
    override fun onRefresh2() {
        page = 0
        if (TextUtils.isEmpty(query)) {
            loadSharers(false)
        } else {
            searchSharers(false)
        }
    }

    override fun onSearchQueryChanged(query: String, isEdited: Boolean) {
        this.query = query
        page = 0
        onRefresh2()
    }

    override fun onSearchSubmitted(query: String) {

    }

    override fun onClearClicked() {

    }

    /**
     * Continues from the current offset on the same source that onRefresh2 picks.
     */
    override fun onPullLoad() {
        if (!TextUtils.isEmpty(query)) {
            searchSharers(true)
        } else {
            loadSharers(true)
        }
    }

    fun loadSharers(isFirstPage: Boolean) {
        repository.fetchSharers(postId, page)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showLoading(isFirstPage); view.setLoadingMoreEnabled(true) }
                .subscribe(createSharersObserver(isFirstPage))
    }

    /**
     * Each request gets a new observer, so received reflects only that request's batch.
     */
    private fun createSharersObserver(isFirstPage: Boolean): io.reactivex.Observer<List<Sharer>> {
        return object : io.reactivex.Observer<List<Sharer>> {
            private var received = 0

            override fun onSubscribe(d: io.reactivex.disposables.Disposable) {
                disposables.add(d)
            }

            /**
             * With isFirstPage false, a non-empty batch goes to setSharers and then to addSharers,
             * and an empty one sends an empty list to setSharers; with true, the batch is only
             * appended.
             */
            override fun onNext(sharers: List<Sharer>) {
                view.setLoadingMoreEnabled(true)
                val size = sharers.size
                received = size
                if (size > 0 && !isFirstPage) {
                    view.setSharers(true, sharers)
                } else if (size > 0 && isFirstPage) {
                    //Do nothing
                }
                view.addSharers(sharers)
                if (!isFirstPage && size == 0) {
                    view.setSharers(true, ArrayList())
                }
                // page is an item offset: after batches of 20 and then 12 items it is 32.
                page += size
            }

            override fun onError(e: Throwable) {
                e.printStackTrace()
                view.setLevel(R.string.errorMessageSomethingWentWrong)
                view.hideLoadingMore()
            }

            override fun onComplete() {
                // Skipped once the lifecycle has dropped below CREATED, as after destruction.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                    view.showLoadingMore()
                    view.hideLoadingMore()
                    // With limit 20 and 12 sharers received, the end is reached.
                    view.setLoadingMoreEnabled(received >= limit)
                }
            }
        }
    }

    private fun searchSharers(isFirstPage: Boolean) {
        // Unlike loadSharers, the loader is always shown as a first page and loading more is not
        // re-enabled on subscribe.
        repository.fetchSharersByText(query, postId, page)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe { view.showLoading(true) }
                .subscribe(createSharersObserver(isFirstPage))
    }

    override fun onClick(view: View) {
        // The clicked view's tag must be a Sharer. A row opens the owner's profile and the post
        // text opens the detailed view with the share's id; both throw on a null id.
        val sharer = view.tag as Sharer
        when (view.id) {
            R.id.rowFriend -> this.view.openProfile(sharer.owner?._id!!)
            R.id.viewPostText -> {
                val shareId = sharer._id!!
                this.view.openDetailedProfile(shareId)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(tag: TelemetryTag) {
        // Reconnecting reloads from offset zero before the view is told the network is back.
        onRefresh2()
        view.onNetworkConnected()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyDisconnected(flag: TelemetryFlag) {
        // Only a flag that is not enabled counts as a disconnect.
        if (!flag.isEnabled()) {
            view.onNetworkDisconnected()
        }
    }
}
