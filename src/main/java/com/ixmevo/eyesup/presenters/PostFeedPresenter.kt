/*
 * Runs a feed screen: it decides what to fetch for the feed type given to the constructor, filters
 * and de-duplicates the replies, and hands them to PostFeedView either as single posts or, in grid
 * mode, as rows of three. Loads start from refreshFeed, onPullLoad and socket reconnects. They go
 * through DiscoverFacade, ServerRepository or UserRequestManager, and the replies come back to the
 * listener objects, which drop any reply that arrives once the lifecycle is below CREATED.
 * pageIndex, posts, discoverFeeds and the grid tail fields are shared by those listeners, the
 * EventBus handlers and the grouping methods, so a reply, an event and a regroup all read and
 * change the same state. The presenter also relays upload status between UploadService and the
 * view, runs the post, sorting and country menus, and stores the chosen filter and sort;
 * registerEvents and unregisterEvents bracket its EventBus subscriptions and pending calls.
 */
package com.ixmevo.eyesup.presenters

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import com.ixmevo.eyesup.EyesUpApplication
import com.ixmevo.eyesup.R
import com.ixmevo.eyesup.callbacks.Callbacks
import com.ixmevo.eyesup.callbacks.ServerRepository
import com.ixmevo.eyesup.cache.ModelCache
import com.ixmevo.eyesup.labels.TimerConfig
import com.ixmevo.eyesup.customviews.EyesUpRecyclerView
import com.ixmevo.eyesup.customviews.PostLayoutView
import com.ixmevo.eyesup.customviews.dialogs.AlertDialogFragment
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuDialog
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment
import com.ixmevo.eyesup.customviews.dialogs.FilterBottomMenuFragment
import com.ixmevo.eyesup.events.ProfileSelectedEvent
import com.ixmevo.eyesup.events.ResumeEvent
import com.ixmevo.eyesup.events.SaveEvent
import com.ixmevo.eyesup.events.socket.TelemetryTag
import com.ixmevo.eyesup.models.data.CountryFilter
import com.ixmevo.eyesup.models.data.DiscoverFeed
import com.ixmevo.eyesup.models.data.Post
import com.ixmevo.eyesup.models.data.User
import com.ixmevo.eyesup.models.events.FriendUpdateEvent
import com.ixmevo.eyesup.models.events.PostListAddedEvent
import com.ixmevo.eyesup.models.events.PostListDeleteEvent
import com.ixmevo.eyesup.models.events.PostListUpdatedEvent
import com.ixmevo.eyesup.models.events.PostPositionEvent
import com.ixmevo.eyesup.network.NetworkUtils
import com.ixmevo.eyesup.network.ServerManager
import com.ixmevo.eyesup.preferences.PreferenceStore
import com.ixmevo.eyesup.repository.DiscoverFacade
import com.ixmevo.eyesup.repository.UserFacade
import com.ixmevo.eyesup.screens.views.PostFeedView
import com.ixmevo.eyesup.service.CallbackResultReceiver
import com.ixmevo.eyesup.service.UploadService
import com.ixmevo.eyesup.utils.DelayedTaskScheduler
import com.ixmevo.eyesup.utils.MediaUtils
import com.ixmevo.eyesup.utils.format.AppUtilsKt
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.user.UserRequestManager
import java.util.Comparator
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * [feedType] 1 is the discover grid, 2 and 3 are feeds of the profile user, 5 is the search by [feedTag].
 * [listMode] 0 shows single posts, 1 shows posts grouped in grid rows.
 */
class PostFeedPresenter(private val appContext: Context,
                        private val presenterView: PostFeedView,
                        private val lifecycleOwner: Lifecycle,
                        private val feedType: Int,
                        private val profileUserId: String?,
                        private val feedTag: String?,
                        private val listMode: Int) : BasePresenter(presenterView),
                            LifecycleObserver,
                            EyesUpRecyclerView.PullEventListener,
                            EyesUpRecyclerView.OnVerticalScrollListener,
                            PostLayoutView.OnMenuClickListener,
                            BottomMenuFragment.SelectionListener,
                            AlertDialogFragment.ButtonListener,
                            CallbackResultReceiver.Receiver {

    /**
     * Posts shown in grid mode (listMode 1). showPosts replaces this list, appendPosts and the
     * EventBus handlers edit it, and every regroup passes it whole to groupPosts. In list mode
     * showPosts hands posts straight to the view and leaves this list alone.
     */
    private var posts = ArrayList<Post>()
    /**
     * Discover entries shown in the grid. Other code can read them, but only showDiscoverFeeds,
     * appendDiscoverFeeds, the discover listener and the update handler change them.
     */
    var discoverFeeds = ArrayList<DiscoverFeed>()
        private set
    /**
     * The block given to the delegate pushes the flag to the view inside a try, so a failing view
     * only prints a stack trace; onReachTop is where it is set back to false.
     */
    private var showNewMessageIndicator : Boolean by AppUtilsKt.observable(false, {}) {
        try {
            presenterView.setNewMessageIndicator(showNewMessageIndicator)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Item offset sent with each fetch, not a page number. Replies add their raw item count to it,
     * so after a first reply of 21 items the next pull asks from 21. Deleting a listed post
     * subtracts 1, and the sort, filter and reload paths reset it to 0.
     */
    var pageIndex = 0
    var resultsRefreshed: Boolean = false
    /**
     * Timestamp sent with every discover fetch. It is renewed whenever a discover list starts from
     * scratch (init, loadPage with localOnly, the country listener), while onPullLoad reuses it,
     * so all pages of one list carry the same value.
     */
    var loadTimestamp: Long = 0
    /**
     * When true, loadPage only hides the loading state and postListener no longer shows or counts
     * replaced results.
     */
    var endReached = false
    /**
     * Mute state last requested from the post menu. muteListener copies it onto selectedPost when
     * the request succeeds and picks the error text from it when the request fails.
     */
    private var notificationsMuted = false
    /**
     * Post whose menu was opened last; onSelected, onPositiveClick and muteListener all act on it.
     */
    private var selectedPost: Post? = null
    /**
     * 0, 1 or 2, used as the index into sortingMenuStrings and sortingMenuIcons. It is sent with
     * every discover fetch and compared with the sort option echoed back by each reply.
     */
    var sortingOption: Int = 0
    private val taskScheduler = DelayedTaskScheduler()
    private var scrolledDown = false
    private var hasConnectedOnce = false
    private var profileUser: User? = null
    var currentUserId: String? = null
        private set
    /**
     * Country code of the discover filter, sent with every discover fetch and compared with each
     * reply's countryId; "GO" marks the global filter and is also the fallback when nothing is
     * stored.
     */
    var countryCode = "GO"
    /**
     * Filters in dropdown order after sortCountryFilters. The index picked in the dropdown is
     * looked up here, so this list must keep the order updateCountryLabels used to build it.
     */
    var countryFilters = ArrayList<CountryFilter>()
    private var sortingMenuStrings =  ArrayList<String>()
    private var sortingMenuIcons = ArrayList<Int>()
    /**
     * Name of the selected country filter; sortCountryFilters matches filters against it and
     * refreshFilterTitle builds the flag name from it.
     */
    private var filterTitle = ""
    /**
     * Set true on a low-memory event and whenever the sort option or the country filter changes.
     */
    var memoryTrimmed = false
    /**
     * True after a discover onUpdated reply and false after onSuccess. onSocketCompletelyConnected
     * reads it to choose between the reconnected prompt and a reload.
     */
    var filtersEnabled = true
    /**
     * While true for the discover feed, the next onSuccess or onError clears it and schedules
     * refreshDelayed in place of its usual handling; onPullLoad sets it again for each discover
     * page.
     */
    private var firstLoad = true
    private val feedRepository = DiscoverFacade()
    /**
     * Set when the user taps the country label, so that the next filter list opens the dropdown
     * instead of fetching the feed. loadPage and every filter reply clear it.
     */
    var pendingFilterRefresh = false
    /**
     * Held by the filter listener and applyCountryFilters while countryFilters is replaced, sorted
     * and read for the dropdown.
     */
    private val countryLock = Any()
    /**
     * Receives UploadService results. Each service request attaches this presenter as its callback
     * first, and unregisterEvents detaches it.
     */
    private val uploadReceiver = CallbackResultReceiver(Handler())
    private var discoverLoadStarted = false
    private val userRequest = UserRequestManager()
    /**
     * True when the last reply had exactly 21 or 42 items. groupPosts then keeps an incomplete
     * last row only in the tail instead of showing it; isDiscoverFirstPage plays the same role for
     * the discover grid.
     */
    private var isPostFirstPage = true
    private var isDiscoverFirstPage = true
    /**
     * Posts of the last incomplete grid row, held back so the next grouping can start with them.
     * postGridRemainder is their count, 1 or 2, or 0 when no row is held back; the discover fields
     * mirror these.
     */
    private var postTail = ArrayList<Post>()
    private var discoverTail = ArrayList<DiscoverFeed>()
    private var postGridRemainder: Int = 0
    private var discoverGridRemainder: Int = 0
    /**
     * discoverTailReady and pendingDiscoverTail form a two-step flag for the discover grid, set
     * and cleared the same way as the post pair below.
     */
    private var discoverTailReady = false
    private var pendingDiscoverTail = false
    /**
     * groupPosts sets pendingPostTail when it shows an incomplete row, and the next groupPosts
     * turns it into postTailReady, which appendPosts passes to addPostRows. An empty grouping or a
     * tag-search refresh clears both.
     */
    private var pendingPostTail = false
    private var postTailReady = false

    /**
     * Answers loadProfileUser's request for the profile user. An unavailable user gets an empty,
     * closed list instead of the first page, and an error also closes the list.
     */
    private val userListener = object : Callbacks.ResultCallback<User> {
        override fun onResult(result: User?) {
            // Every listener and handler checks this first. A reply that arrives after the
            // lifecycle has dropped to DESTROYED, or before it reaches CREATED, is ignored, so the
            // view is not touched then.
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (result != null) {
                    profileUser = result

                    // An available user gets the first page from offset 0, with the loading state
                    // shown.
                    if (result.isAvailable) {
                        pageIndex = 0
                        loadPage(pageIndex, localOnly = false, showLoading = true)
                    } else {
                        presenterView.setHasMore(false)
                        showPosts(ArrayList(), animate = true)
                    }
                }
            }
        }

        override fun onError2(errorMessage: String?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                presenterView.setHasMore(false)
                presenterView.showEmpty()
            }
        }
    }

    /**
     * Both callbacks do the same thing. They store and sort the new filters under countryLock,
     * then either open the dropdown, when the user asked for it, or start the discover fetch from
     * the current pageIndex with a new timestamp. loadPage with localOnly false reaches the feed
     * this way.
     */
    private val countryListener = object : Callbacks.ListChangeListener<CountryFilter> {
        override fun onItemsAdded(result: List<CountryFilter>?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (result != null && result.isNotEmpty()) {
                    synchronized (countryLock) {
                        countryFilters = ArrayList(result)
                        sortCountryFilters()

                        // A dropdown request only shows the filters; it does not reload the feed.
                        if (pendingFilterRefresh) {
                            updateCountryLabels()
                        } else {
                            loadTimestamp = System.currentTimeMillis()
                            feedRepository.fetchDiscoverFeed(countryCode, sortingOption, pageIndex, 0,
                                    loadTimestamp, discoverListener)
                        }
                        pendingFilterRefresh = false

                        presenterView.hideCountryLoading()
                    }
                }
            }
        }

        override fun onItemsReplaced(result: List<CountryFilter>?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (result != null && result.isNotEmpty()) {
                    synchronized (countryLock) {
                        countryFilters = ArrayList(result)
                        sortCountryFilters()

                        if (pendingFilterRefresh) {
                            updateCountryLabels()
                        } else {
                            loadTimestamp = System.currentTimeMillis()
                            feedRepository.fetchDiscoverFeed(countryCode, sortingOption, pageIndex, 0,
                                    loadTimestamp, discoverListener)
                        }
                        pendingFilterRefresh = false

                        presenterView.hideCountryLoading()
                    }
                }
            }
        }

        // An error closes the list and drops the dropdown request, so the next filter reply starts
        // a feed fetch again.
        override fun onError2(errorMessage: String?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                presenterView.setHasMore(false)
                presenterView.showEmpty()
                pendingFilterRefresh = false
                presenterView.hideCountryLoading()
            }
        }
    }

    /**
     * onItemsAdded shows a complete list without animation and leaves pageIndex unchanged;
     * onItemsReplaced filters the posts, shows or appends them and moves pageIndex on.
     */
    private val postListener = object : Callbacks.ListChangeListener<Post> {
        override fun onItemsAdded(result: List<Post>?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                presenterView.hideLoading()
                // No further pages are offered after this list.
                presenterView.setHasMore(false)

                if (result != null) {

                    // A size of exactly 21 or 42 marks a full first page for groupPosts; any other
                    // size does not.
                    if (result.size == 21 || result.size == 42) {
                        isPostFirstPage = true
                    }
                    else {
                        isPostFirstPage = false
                    }

                    showPosts(result, animate = false)
                }
            }
        }

        override fun onItemsReplaced(result: List<Post>?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {

                presenterView.hideLoading()

                if (result != null) {

                    presenterView.setHasMore(result.isNotEmpty())

                    val filteredPosts = ArrayList<Post>()
                    // The tag feed (3) keeps only valid posts that pass isPostOnlyAvailableUpdated
                    // for the current user. The other feeds keep posts that are valid or have
                    // text, and whose owner is present and active.
                    if (feedType == 3){
                        for (p in result) {
                            if (p.isValid && p.isPostOnlyAvailableUpdated(currentUserId!!)) {
                                filteredPosts.add(p)
                            }
                        }
                    }
                    else {
                        for (p in result) {
                            val owner = p.owner

                            if ((p.isValid || !p.text.isNullOrEmpty()) && owner != null && owner.isActive) {
                                filteredPosts.add(p)
                            }
                        }
                    }

                    isPostFirstPage = result.size == 21 || result.size == 42

                        if (!endReached) {
                            // A fetch from offset 0 replaces the list with animation; later pages
                            // only add posts that are not listed yet.
                            if (pageIndex > 0) {
                                appendPosts(filteredPosts)
                            }
                            else {
                                showPosts(filteredPosts, animate = true)
                            }

                            // The offset grows by the raw result size, not by the filtered count.
                            // With pageIndex 0, 21 results and 3 filtered out, 18 posts are shown
                            // and the next pull asks from 21.
                            pageIndex += result.size
                        }


                } else {
                    presenterView.setHasMore(false)
                }
            }
        }

        override fun onError2(errorMessage: String?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                presenterView.setHasMore(false)
                presenterView.showEmpty()
            }
        }
    }

    /**
     * onUpdated pages through the feed, onSuccess only shows a first-request list (replyToId 0),
     * and onError handles a failure. The countryId and sortingTabOption echoed back let a reply
     * for an older country or sort be dropped.
     */
    private val discoverListener = object : Callbacks.ReplyCallback<DiscoverFeed> {
        override fun onUpdated(feeds: List<DiscoverFeed>?, replyToId: Int, countryId: String, sortingTabOption: Int) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                filtersEnabled = true
                presenterView.hideLoading()
                when {
                    feeds != null -> {
                        // A reply to a first request (replyToId 0) starts the list over.
                        if (replyToId == 0) {
                            discoverFeeds.clear()
                        }

                        // Replies whose country or sort no longer match the current selection are
                        // not shown; such a reply resets pageIndex to 0 instead.
                        if (countryId == countryCode && sortingTabOption == sortingOption) {
                            presenterView.setHasMore(feeds.isNotEmpty())

                            if (feeds.size == 21 || feeds.size == 42) {
                                isDiscoverFirstPage = true
                            }
                            else {
                                isDiscoverFirstPage = false
                            }

                            val actives = ArrayList<DiscoverFeed>()
                            for (feed in feeds) {
                                if (feed.isValid) {
                                    actives.add(feed)
                                }
                            }
                            // Valid entries are de-duplicated by _id, keeping the first: entries
                            // with ids a, b, a give a, b.
                            val newD = HashSet<String?>()
                            val newActives = ArrayList<DiscoverFeed>()

                            for (feed in actives) {
                                if (newD.add(feed._id)) {
                                    newActives.add(feed)
                                }
                            }

                            if (pageIndex > 0) {
                                appendDiscoverFeeds(newActives)
                            }
                            else {
                                showDiscoverFeeds(newActives, animate = true)
                            }

                            // As with posts, the offset grows by the raw reply size, before
                            // filtering.
                            pageIndex += feeds.size
                        } else {
                            pageIndex = 0
                        }
                    }
                    else -> {
                        presenterView.setHasMore(false)
                    }
                }
            }
        }

        override fun onError(errorMessage: String?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                // The first reply after a discover pull or start schedules refreshDelayed once;
                // later errors only stop the refresh indicator.
                if (firstLoad && feedType == 1) {
                    firstLoad = false
                    refreshDelayed()
                } else {
                    presenterView.hideRefreshing()
                }
            }
        }

        override fun onSuccess(feeds: List<DiscoverFeed>?, replyToId: Int, countryId: String, sortingTabOption: Int) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                // Clearing filtersEnabled here means a socket reconnect reloads the feed instead
                // of offering the reconnected prompt.
                filtersEnabled = false
                if (firstLoad && feedType == 1) {
                    firstLoad = false
                    refreshDelayed()
                } else {
                    // Only a first-request reply for the current country and sort replaces the
                    // grid; any other reply just hides loading.
                    if (replyToId == 0 && countryId == countryCode && sortingTabOption == sortingOption
                            && feeds != null) {
                        showDiscoverFeeds(feeds, animate = false)
                    }
                    presenterView.hideLoading()
                }
            }
        }
    }

    /**
     * Takes tag-search pages. More pages are offered only when a reply has over 20 items, so 21
     * keeps the list open and 20 closes it. Valid posts are shown or appended depending on
     * pageIndex, and the offset grows by the raw count.
     */
    private val postPageListener = object : Callbacks.ListCallback<Post> {
        override fun onSuccess(posts: List<Post>?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                presenterView.hideLoading()

                if (posts != null) {
                    presenterView.setHasMore(posts.size > 20)
                    val actives = ArrayList<Post>()
                    for (post in posts) {
                        if (post.isValid) {
                            actives.add(post)
                        }
                    }

                    isPostFirstPage = posts.size == 21 || posts.size == 42

                    if (pageIndex > 0) {
                        appendPosts(actives)
                    } else {
                        showPosts(actives, animate = true)
                    }

                    pageIndex += posts.size
                }
            }
        }

        override fun onError(errorMessage: String?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                presenterView.setHasMore(false)
                presenterView.showEmpty()
            }
        }
    }

    /**
     * Completes a mute or unmute from the post menu. On success the requested state is copied onto
     * selectedPost and the post is put back into the view; on failure the error text matches the
     * requested state.
     */
    private val muteListener = object : Callbacks.ResultCallback<Boolean> {
        override fun onResult(result: Boolean?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                val post = selectedPost
                if (post != null) {
                    post.notificationsMuted = notificationsMuted
                    presenterView.insertPost(post, false)
                }
            }
        }

        override fun onError2(errorMessage: String?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                presenterView.showError(if (notificationsMuted) R.string.error_post_notifications_mute else R.string.error_post_notifications_unmute)
            }
        }
    }

    /**
     * The deleted post returned by the repository goes to displayPost, which hands it to the view.
     */
    private val deletePostListener = object : Callbacks.ResultCallback<Post> {
        override fun onResult(result: Post?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (result != null) {
                    displayPost(result)
                }
            }
        }

        override fun onError2(errorMessage: String?) {

        }
    }

    /**
     * A successful untag goes through handlePostRemoval. An error message is shown only while
     * ServerManager reports no connection.
     */
    private val removeTagListener = object : Callbacks.ResultCallback<Post> {
        override fun onResult(result: Post?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                handlePostRemoval(result)
            }
        }

        override fun onError2(errorMessage: String?) {
            if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
                if (ServerManager.instance.isConnected() == false) {
                    presenterView.showError(R.string.error_remove_tag_message) }
            }
        }
    }

    /**
     * Menu index 1 maps to option 1, 2 to 2, and anything else to 0, each logged under its own
     * analytics event. The label and icon are then refreshed, paging restarts from 0, the view is
     * asked to reload, and the choice is stored under discover_sorting_default for init to
     * restore.
     */
    private val sortingMenuListener =
        object : BottomMenuDialog.OnItemSelectedListener {
            override fun onItemSelected(selection: Int) {
                sortingOption = when (selection) {
                    1 -> {
                        EyesUpApplication.analytics?.logEvent("Discover_Tap_Fresh", null)
                        1
                    }
                    2 -> {
                        EyesUpApplication.analytics?.logEvent("Discover_Tap_Trending", null)
                        2
                    }
                    else -> {
                        EyesUpApplication.analytics?.logEvent("Discover_Tap_Popular", null)
                        0
                    }
                }
                refreshSortingMenu()
                pageIndex = 0
                memoryTrimmed = true

                presenterView.startFeedLoad(1L, 0, true)

                PreferenceStore.putInt(appContext, "discover_sorting_default", sortingOption)
            }
        }

    /**
     * The index comes from the dropdown built by updateCountryLabels, so it addresses
     * countryFilters in that order, and indexes out of range are ignored. A missing ISO code falls
     * back to "GO" and a missing name to the global label; both are stored encrypted for init to
     * read back.
     */
    private val countryDropdownListener =
        object : FilterBottomMenuFragment.OnItemSelectedListener {
            override fun onItemSelected(selection: Int) {
                if (selection < countryFilters.size && selection > -1) {
                    val selectedFilter = countryFilters[selection]
                    val bundle = Bundle()
                    bundle.putString("Country", selectedFilter.countryName)
                    EyesUpApplication.analytics?.logEvent("Discover_Tap_Dropdown", bundle)

                    countryCode =
                        selectedFilter.countryISOCode ?: "GO"
                    filterTitle = selectedFilter.countryName
                            ?: appContext.getString(R.string.discover_filter_global)
                    pageIndex = 0

                    refreshFilterTitle()
                    memoryTrimmed = true

                    presenterView.startFeedLoad(1L, 0, true)

                    PreferenceStore.putEncryptedString(
                        appContext,
                        "discover_filter_default",
                        countryCode
                    )
                    PreferenceStore.putEncryptedString(
                        appContext,
                        "discover_filter_default_title",
                        filterTitle
                    )
                }
            }
        }

    /**
     * Action strings that onPositiveClick compares its argument with; other code can read them but
     * only this class can set them.
     */
    companion object {
        private val simpleName = PostFeedPresenter::class.java.simpleName
        var deletePostAction = "DeletePost"
            private set
        var removeTagAction = "RemoveTag"
            private set
    }

    /**
     * Restores the saved country filter and sorting option, then sets the view data.
     */
    init {
        // Restores the country and sort saved by the dropdown and sorting listeners, falling back
        // to "GO", option 0 and the global label.
        val user = UserFacade.getCurrentUser()
        currentUserId = user?._id

        countryCode = PreferenceStore.getDecryptedString(appContext, "discover_filter_default",
                "GO")
        sortingOption = PreferenceStore.getInt(appContext, "discover_sorting_default", 0)

        // The order here fixes the option numbers: index 0 popular, 1 newest, 2 trending, matching
        // the sorting listener, getSortingLabel and getSortingIconRes.
        sortingMenuStrings = arrayListOf(appContext.getString(R.string.discover_sorting_popular),
                appContext.getString(R.string.discover_sorting_newest),
                appContext.getString(R.string.discover_sorting_trending))

        sortingMenuIcons = arrayListOf(R.drawable.popular_large_selector,
                R.drawable.fresh_large_selector,
                R.drawable.trending_large_selector)

        filterTitle = PreferenceStore.getDecryptedString(appContext, "discover_filter_default_title",
            appContext.getString(R.string.discover_filter_global))

        refreshSortingMenu()
        refreshFilterTitle()
        // Grid mode is turned on for the discover feed (feedType 1) only.
        presenterView.setGridMode(feedType == 1)
        loadTimestamp = System.currentTimeMillis()
    }

    /**
     * Updates the upload bar. "compressing" shows the compressing state and returns before the
     * title and progress are set; "done" hides the bar but still sets the title and progress
     * below.
     */
    fun onUploadProgress(percentage: Int, totalFiles: Int, currentFile: Int, videoSource: Int, mediaType: String?, multipartParts: Int) {
        presenterView.setUploadVisible(true)

        if (mediaType == "compressing") {
            presenterView.showCompressing()
            return
        } else if (mediaType == "done") {
            presenterView.setUploadVisible(false)
        } else {
            presenterView.hideCompressing()
        }

        // A single-part upload is titled by videoSource (0 gives the photo count, 1 the video
        // title, and other values keep the current title). A multipart upload shows currentFile of
        // multipartParts, for example 2 of 5.
        if (multipartParts <= 1) {
            when (videoSource) {
                0 -> presenterView.setTitle(appContext.resources.getQuantityString(R.plurals.posting_photo, totalFiles, totalFiles))
                1 -> presenterView.setTitle(appContext.resources.getString(R.string.post_title_video))
            }
        } else {
            presenterView.setTitle(String.format(appContext.resources.getString(R.string.post_title_of), currentFile, multipartParts))
        }

        // One file reports its percentage out of 100; several files report the file count instead,
        // so 3 files on file 2 gives (3, 2).
        if (totalFiles == 1) {
            presenterView.setUploadProgress(100, percentage)
        } else {
            presenterView.setUploadProgress(totalFiles, currentFile)
        }
    }

    /**
     * Routes taps by view id. Cancel, retry and checkUploadStatus all send UploadService an intent
     * that carries uploadReceiver, after attaching this presenter so that replies reach
     * onReceiveResult.
     */
    fun onClick2(id: Int?) {
        when (id) {
            R.id.postImgCancel -> {
                uploadReceiver.setCallback(this)
                val intent = Intent(Intent.ACTION_SYNC, null, appContext, UploadService::class.java)
                intent.action = "com.ixmevo.eyesup.upload"
                intent.putExtra("receiver", uploadReceiver)

                // From Android O an app that is not in the foreground may not start a plain
                // background service, so the service is started as a foreground service then, with
                // foregroundStarted reset first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !EyesUpApplication.inForeground) {
                    UploadService.foregroundStarted = false
                    appContext.startForegroundService(intent)
                } else {
                    appContext.startService(intent)
                }
            }
            // Retry is sent only while a network connection exists; without one the tap does
            // nothing.
            R.id.postImgRetry -> if (NetworkUtils.hasNetworkConnection(appContext)) {
                uploadReceiver.setCallback(this)
                val intent = Intent(Intent.ACTION_SYNC, null, appContext, UploadService::class.java)
                intent.action = "com.ixmevo.eyesup.retry"
                intent.putExtra("receiver", uploadReceiver)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !EyesUpApplication.inForeground) {
                    UploadService.foregroundStarted = false
                    appContext.startForegroundService(intent)
                } else {
                    appContext.startService(intent)
                }
            }
            R.id.newMessageTextView -> presenterView.showNewMessages()
            // Country dropdown: the request is flagged and loading is shown, then cached filters
            // are used directly or fetched. Either path ends by opening the dropdown and hiding
            // the loading state.
            R.id.filterCountryLbl -> {
                if (NetworkUtils.hasNetworkConnection(appContext)) {
                    presenterView.hideMenus()

                    // Show loading
                    pendingFilterRefresh = true
                    presenterView.showCountryLoading()

                    val filters = ModelCache.getCountryFilters()
                    if (filters.isNotEmpty()) {
                        applyCountryFilters(filters)
                    } else {
                        feedRepository.fetchCountryFilters(countryListener)
                    }
                }
            }
            // Opens the sorting menu with the current option's label marked; without a network
            // connection the tap does nothing.
            R.id.sortingLbl -> if (NetworkUtils.hasNetworkConnection(appContext)) {
                presenterView.hideMenus()
                presenterView.showSortingMenu(sortingMenuStrings,
                        sortingMenuIcons.toList(),
                        getSortingLabel(),
                        sortingMenuListener)
            }
        }
    }

    /**
     * Handles event when [EyesUpRecyclerView] scrolls to the top elements.
     */
    override fun onReachTop() {
        scrolledDown = false
        showNewMessageIndicator = false
    }

    /**
     * Handles event when [EyesUpRecyclerView] scrolls to the bottom elements.
     */
    override fun onReachBottom() {
    }

    override fun onNegativeClick(str: String?) {
    }

    override fun onPositiveClick(str: String?) {
        // Dialog answers that arrive with no selected post are ignored.
        val post = selectedPost ?: return

        when {
            // str names the confirmed action, one of the companion values. The view is updated
            // first, and then the post is deleted and taken off the list.
            str == deletePostAction -> {
                presenterView.updatePost(post)
                feedRepository.deletePost(post, deletePostListener)
            }
            // The answered post goes to handlePostRemoval, which takes the current user out of its
            // tags.
            str == removeTagAction -> ServerRepository.removeTagFromPost(post, removeTagListener)
        }
    }

    /**
     * Handles event when [EyesUpRecyclerView] scrolls up some elements.
     */
    override fun onScrolledUp(scrollPosition: Int) {
        // The discover FAB shows when scrolling up at position 10 or less and hides when scrolling
        // down past 60, so between 11 and 60 it keeps whatever state it had.
        if (feedType == 1 && scrollPosition <= 10) {
            presenterView.setFabVisible(true)
        }
    }

    /**
     * Handles event when [EyesUpRecyclerView] scrolls down some elements.
     */
    override fun onScrolledDown(scrollPosition: Int) {
        scrolledDown = true

        if (feedType == 1 && scrollPosition > 60) {
            presenterView.setFabVisible(false)
        }
    }

    /**
     * Loads the next page of the current feed.
     */
    override fun onPullLoad() {
        // Post feeds other than discover (1) and tag search (5) only load more pages once a first
        // reply has moved pageIndex past 0.
        if (pageIndex == 0 && feedType != 5 && feedType != 1) {
            return
        }

        when (feedType) {
            1 -> {
                // Arms the delayed refresh for the first reply to this page; the timestamp of the
                // current list is reused.
                firstLoad = true
                feedRepository.fetchDiscoverFeed(countryCode, sortingOption, pageIndex, 0,
                        loadTimestamp, discoverListener)
            }
            // A null tag is searched as an empty string.
            5 -> loadPostsByTag(feedTag ?: "")
            else -> {
                if (feedType == 2) {
                    resultsRefreshed = true
                }
                // Post feeds fetch from pageIndex with current index 0; feed 2 marks
                // resultsRefreshed first.
                feedRepository.fetchPosts(feedType, pageIndex, profileUserId, listMode, 0, postListener)
            }
        }
    }

    /**
     * Handles the option selected in the post menu.
     */
    override fun onSelected(selection: Int) {
        // selection is the string resource id of the option chosen from the menu built in
        // onMenuClicked, and each action works on selectedPost.
        when (selection) {
            // The cast requires presenterView to be a support Fragment; if it is not, copying
            // throws ClassCastException.
            R.string.copy_text -> MediaUtils.copyToClipboard((presenterView as android.support.v4.app.Fragment).activity, "POST_TAG", selectedPost?.textClean)
            R.string.delete_post -> presenterView.confirmDeletePost()
            R.string.edit_post -> selectedPost?.let { presenterView.editPost(it) }
            R.string.forward_to_chat -> {
                // Forwarding requires a selected post with an id, because the !! throws otherwise.
                val postId = selectedPost?._id!!
                presenterView.forwardPost(postId)
            }
            R.string.remove_tag -> presenterView.confirmRemoveTag()
            R.string.report_post -> selectedPost?.let { presenterView.reportPost(it) }
            // The wanted state is stored in notificationsMuted before the call, since muteListener
            // reads it back on both success and error.
            R.string.turn_off_notification -> selectedPost?.let {
                notificationsMuted = true
                feedRepository.setPostFlag(it, notificationsMuted, muteListener)
            }
            R.string.turn_on_notification -> selectedPost?.let {
                notificationsMuted = false
                feedRepository.setPostFlag(it, notificationsMuted, muteListener)
            }
        }
    }


    // // // // // //
    // HANDLERS //
    // // // // // //

    /**
     * Shows the menu with the options available for the [Post] of the [PostLayoutView].
     */
    override fun onMenuClicked(item: Post) {
        selectedPost = item
        val menuRes = if (item.notificationsMuted) R.string.turn_on_notification else R.string.turn_off_notification

        // Options depend on the current user's relation to the post: the owner gets edit and
        // delete, a tagged user gets remove tag and report, and anyone else gets report only. Copy
        // text appears only when textClean is not empty, and the first entry toggles notifications
        // according to the post's current mute state. The int array runs parallel to the options
        // and holds 1 on the final entries of each menu.
        when {
            currentUserId == item.owner?._id -> {
                when {
                    !item.textClean.isNullOrEmpty() -> presenterView.showPostMenu(intArrayOf(
                            menuRes,
                            R.string.copy_text,
                            R.string.forward_to_chat,
                            R.string.edit_post,
                            R.string.delete_post
                            ), "", intArrayOf(0, 0, 0, 0, 1), this)
                    else -> presenterView.showPostMenu(intArrayOf(
                            menuRes,
                            R.string.forward_to_chat,
                            R.string.edit_post,
                            R.string.delete_post
                            ), "", intArrayOf(0, 0, 0, 1), this)
                }
            }
            // The tag check uses taggedUserIds, and a null list counts as not tagged.
            item.taggedUserIds?.contains(currentUserId) == true -> {
                when {
                    !item.textClean.isNullOrEmpty() -> presenterView.showPostMenu(
                            intArrayOf(
                                    menuRes,
                                    R.string.copy_text,
                                    R.string.forward_to_chat,
                                    R.string.remove_tag,
                                    R.string.report_post
                            ), "", intArrayOf(0, 0, 0, 1, 1), this)
                    else -> presenterView.showPostMenu(
                            intArrayOf(menuRes, R.string.forward_to_chat, R.string.remove_tag, R.string.report_post), "", intArrayOf(0, 0, 1, 1), this)
                }
            }
            else -> {
                if (item.textClean.isNullOrEmpty()) {
                    presenterView.showPostMenu(intArrayOf(menuRes, R.string.forward_to_chat, R.string.report_post), "", intArrayOf(0, 0, 1), this)
                } else {
                    presenterView.showPostMenu(intArrayOf(menuRes,
                            R.string.copy_text,
                            R.string.forward_to_chat,
                            R.string.report_post), "", intArrayOf(0, 0, 0, 1), this)
                }
            }
        }
    }

    /**
     * Flags that the app ran low on memory.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEyesUpOnLowMemory(event: ResumeEvent) {
        memoryTrimmed = true
    }

    /**
     * Updates the profile feed when the connection state of its user changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onFriendUpdateEvent(event: FriendUpdateEvent) {
        if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            val eventUser = event.user

            // For profile feeds (2 and 3) showing the user in the event, the own profile always
            // reloads or empties. Another user's profile does so only when a flag differs, after
            // which profileUser takes the event's copy. An available user reloads the whole feed,
            // and an unavailable one gets an empty, closed list.
            if ((feedType == 3 || feedType == 2) && eventUser._id == profileUserId) {
                // Another user's profile only changes when its connection state differs
                if (profileUserId == currentUserId ||
                        !(eventUser.isFriend == profileUser?.isFriend &&
                                eventUser.isFollowing == profileUser?.isFollowing &&
                                eventUser.isFollower == profileUser?.isFollower &&
                                eventUser.isAvailable == profileUser?.isAvailable)) {
                    profileUser = event.user

                    if (eventUser.isAvailable) {
                        presenterView.reloadFeed()
                        return
                    }
                    presenterView.setHasMore(false)
                    showPosts(ArrayList(), animate = true)
                    return
                }
            }

            // Own posts feed (2) reacting to another user: if any of the four connection flags
            // differs from profileUser, a ProfileSelectedEvent for the own id is posted; if all of
            // them match, nothing happens.
            if (feedType == 2 && profileUserId == currentUserId) {
                if (eventUser.isFriend == profileUser?.isFriend &&
                        eventUser.isFollowing == profileUser?.isFollowing &&
                        eventUser.isFollower == profileUser?.isFollower &&
                        eventUser.isAvailable == profileUser?.isAvailable) {
                    return
                }

                val userId = profileUserId
                if (userId != null) {
                    EventBus.getDefault().post(ProfileSelectedEvent(userId))
                }
            }
        }
    }

    /**
     * Handles the event generated by a post creation to update the [BasePresenter.presenterView] with the fresh [Post] data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPostListAddedEvent(event: PostListAddedEvent) {
        val post = event.post

        // Only posts that isPostVisible accepts for this feed are saved and shown.
        if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED) && post != null && isPostVisible(post)) {
            feedRepository.savePost(post)

            // New posts do not change the discover and tag-search feeds. Other feeds insert the
            // post in list mode, or prepend it and regroup in grid mode.
            if (feedType != 1 && feedType != 5) {
                if (listMode == 0) {
                    presenterView.insertPost(post, true)
                } else {
                    // The tag feed adds the post only if one of its taggedUsers is the profile
                    // user; other feeds add it only if no listed post has the same _id.
                    if (feedType == 3) {
                        posts.indexOf(post)
                        var found = false
                        for (user in post.taggedUsers) {
                            if (user._id == profileUserId) {
                                found = true
                            }
                        }

                        if (found) {
                            posts.add(0, post)
                            // The whole list is regrouped, so any tail posts are already in it and
                            // groupPosts does not add them twice.
                            presenterView.setPostRows(groupPosts(posts))
                        }
                    } else {
                        val matchingPosts = posts.filter { (post._id == it._id) }
                        if (matchingPosts.isEmpty()) {
                            posts.add(0, post)
                            presenterView.setPostRows(groupPosts(posts))
                        }
                    }
                }

                val user = ServerRepository.getCurrentUser()
                if (user?._id == post.owner?._id)
                    presenterView.showOwnPostPrompt()
            }
        }
    }

    /**
     * Handles the event generated by a post deletion to update the [BasePresenter.presenterView].
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPostListDeleteEvent(event: PostListDeleteEvent) {
        val post = event.post

        if (post != null && lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            // Taking a listed post off keeps pageIndex in line with the server offset: with 21
            // items fetched and one deleted, the next pull asks from 20.
            if (posts.contains(post) || discoverFeeds.contains(DiscoverFeed(post._id))) {
                pageIndex -= 1
            }

            // In list mode the view handles the deleted post. In grid mode it is removed from
            // posts and postTail, and the rows are rebuilt.
            if (listMode == 0) {
                presenterView.displayPost(post)
            } else {
                var existingPosition = posts.indexOf(post)
                if (postTail.contains(post)) {
                    postTail.remove(post)
                }

                if (existingPosition > -1) {
                    // In the tag feed the post is removed only while it still lists the profile
                    // user among taggedUsers; otherwise the list stays as it is.
                    if (feedType == 3) {
                        var found = false
                        for (user in post.taggedUsers) {
                            if (user._id == profileUserId) {
                                found = true
                            }
                        }

                        if (!found) {
                            return
                        }
                    }

                    posts.removeAt(existingPosition)
                    presenterView.setPostRows(groupPosts(posts))
                }
            }
        }
    }

    /**
     * Handles the event generated by a post update to update the [BasePresenter.presenterView] with the fresh [Post] data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPostListUpdatedEvent(event: PostListUpdatedEvent) {
        val post = event.post

        if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED) && post != null && isPostVisible(post)) {
            feedRepository.savePost(post)

            // In list mode the view updates or places the post itself. In grid mode the discover
            // entry or the listed post is updated, and then the rows are rebuilt.
            if (listMode == 0) {
                presenterView.insertPost(post, false)
            } else if (feedType == 1) {
                // Discover only copies the like state onto the entry with the same _id and
                // regroups without prepending the tail; groupDiscoverFeeds still appends to
                // discoverTail and sets the remainder from the full list.
                var discoverFeed: DiscoverFeed? = null
                val dFound = discoverFeeds.filter { (post._id == it._id) }
                discoverFeed = dFound.firstOrNull()

                if (discoverFeed != null) {
                    val existingPosition = discoverFeeds.indexOf(discoverFeed)
                    if (existingPosition > -1) {
                        discoverFeed = discoverFeeds[existingPosition]
                        discoverFeed!!.isLiked = post.isLiked
                        discoverFeed.likersCount = post.likersCount
                        presenterView.setDiscoverRows(groupDiscoverFeeds(discoverFeeds, false))
                    }
                }
            } else {
                // Tag feed cases: an unlisted post that tags the profile user is added at the
                // front; a listed post that no longer tags the profile user is removed, from
                // postTail too; a listed post that still tags the profile user is replaced; an
                // unlisted post that does not tag the profile user is ignored.
                if (feedType == 3) {
                    val existingPosition = posts.indexOf(post)
                    var found = false
                    val taggedUserIds = post.taggedUserIds
                    if (taggedUserIds != null) {
                        for (s in taggedUserIds) {
                            if (s == profileUserId) {
                                found = true
                            }
                        }
                    }

                    if (existingPosition < 0) {
                        if (!found) {
                            return
                        }
                        posts.add(0, post)
                    } else if (!found) {
                        if (postTail.contains(post)) {
                            postTail.remove(post)
                        }
                        posts.removeAt(existingPosition)
                    } else {
                        posts[existingPosition] = post
                    }
                } else {
                    // Other grid feeds replace a post listed with the same _id and ignore posts
                    // that are not listed.
                    val found = posts.filter { (post._id == it._id) }
                    val listedPost = found.firstOrNull() ?: return

                    val existingPosition = posts.indexOf(listedPost)
                    if (existingPosition <= -1) {
                        return
                    }
                    posts[existingPosition] = post
                }
                presenterView.setPostRows(groupPosts(posts))
            }
        }
    }

    /**
     * Scrolls the feed to the [Post] at the position of the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPostPositionEvent(event: PostPositionEvent) {
        val post = event.post
        val position = event.position

            if (post != null && lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED) && position != null &&
                    listMode == 0 && !event.isFromComment) {
                presenterView.scrollToPost(post, position)
            }
    }

    /**
     * Stops the refresh indicator on a screen redirect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRedirectScreen(event: SaveEvent) {
        if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            presenterView.setRefreshing(false)
        }
    }

    /**
     * Reloads the feed once the socket is connected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onSocketCompletelyConnected(event: TelemetryTag) {
        when (feedType) {
            // Feed 0 reloads from offset 0. The first connection loads without the loading state
            // and later ones show it, since hasConnectedOnce is set only after the call.
            0 -> {
                pageIndex = 0
                refreshFeed(0, false, hasConnectedOnce)
                hasConnectedOnce = true
            }
            3 -> {
                refreshFeed(0, false, false)
            }
            else -> {
                // Other feeds with an open list from onUpdated show the reconnected prompt so they
                // keep their place; otherwise they reload with loading shown.
                if (filtersEnabled && pageIndex > 0) {
                    presenterView.showReconnectedFeed()
                } else {
                    refreshFeed(0, false)
                }
            }
        }
    }

    /**
     * Shows "current of total" only for uploads with more than one entry; a single entry leaves
     * the upload bar as it is.
     */
    fun showUploadCount(totalEntries: Int, currentEntry: Int) {
        if (totalEntries > 1) {
            presenterView.setUploadVisible(true)
            presenterView.setTitle(String.format(appContext.resources.getString(R.string.post_title_of), currentEntry, totalEntries))
        }
    }

    /**
     * Reads totalFiles and currentFile from the service bundle, where a missing key reads as 0. An
     * upload of 0 or 1 file hides the bar.
     */
    fun showUploadProgress(resultData: Bundle) {
        val totalEntries = resultData.getInt("totalFiles")
        val currentEntry = resultData.getInt("currentFile")

        if (totalEntries > 1) {
            presenterView.setUploadVisible(true)
            presenterView.setTitle(String.format(appContext.resources.getString(R.string.post_title_of), currentEntry, totalEntries))
        } else {
            presenterView.setUploadVisible(false)
        }
    }

    /**
     * Maps UploadService result codes to view handlers: 1 to the upload result, 2 to the error, 4
     * to progress, 5 to done and 6 to the retry option; other codes are ignored.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        when (resultCode) {
            1 -> presenterView.handleUploadResult(resultCode, resultData)
            2 -> presenterView.handleUploadError()
            4 -> presenterView.updateUploadProgress(resultData)
            5 -> presenterView.handleUploadDone()
            6 -> presenterView.showRetryOption()
        }
    }

    /**
     * Reloads the feed after one second.
     */
    fun refreshDelayed() {
        // Runs refreshFeed(0, false, false) through the DelayedTaskScheduler after 1000 ms. For
        // discover this fetches the country filters again, and their reply starts the feed fetch.
        taskScheduler.schedule(Void::class.java, Runnable {
            refreshFeed(0, false, false)
        },
        1000,
        TimeUnit.MILLISECONDS)
    }

    /**
     * Refreshes the feed according to its type.
     */
    fun refreshFeed(currentIndex: Int, localOnly: Boolean, showLoading: Boolean = true) {
        // Profile feeds first make sure the profile user is known. Tag search clears the tail
        // flags and loads the tag, and does nothing when feedTag is null. Other feeds load
        // directly, and showLoading only takes effect on that path.
        if (feedType != 5) {
            when (feedType) {
                2, 3 -> loadProfileUser()
                else -> loadPage(currentIndex, localOnly, showLoading)
            }
        } else {
            val tag: String? = feedTag

            if (tag != null) {
                presenterView.showLoading()
                pendingPostTail = false
                postTailReady = false
                loadPostsByTag(tag)
                return
            }
        }
    }

    fun isOwnProfile(): Boolean {
        // Also true when both ids are null.
        return profileUserId == currentUserId
    }

    /**
     * Discover accepts only public posts, feed 2 only posts owned by the profile user, feeds 0, 3
     * and 5 every post, and any other feedType none.
     */
    fun isPostVisible(post: Post): Boolean {
        when (feedType) {
            1 -> return post.isPublic == true
            2 -> return post.owner?._id == profileUserId
            0, 3 -> return true
            5 -> return true
            else -> return false
        }
    }

    /**
     * Clears the grid posts first. Discover fetches directly with a new timestamp when localOnly
     * is set, or else goes through the country filter fetch, whose listener starts the feed fetch;
     * both use pageIndex as the offset and index as the current index. Other feeds fetch posts
     * unless endReached, in which case only loading is hidden.
     */
    fun loadPage(index: Int, localOnly: Boolean, showLoading: Boolean = true) {
        var currentIndex = index
        posts.clear()

        if (showLoading) {
            presenterView.showLoading()
        }

        if (feedType == 1) {
            discoverLoadStarted = true
            // A load in progress drops any pending dropdown request, so the coming filter reply
            // fetches the feed instead of opening the dropdown.
            pendingFilterRefresh = false

            if (localOnly) {
                loadTimestamp = System.currentTimeMillis()
                feedRepository.fetchDiscoverFeed(countryCode, sortingOption, pageIndex,
                        currentIndex, loadTimestamp, discoverListener)
            } else {
                feedRepository.fetchCountryFilters(countryListener)
            }
        } else {
            if (!endReached) {
                feedRepository.fetchPosts(feedType, pageIndex, profileUserId, listMode, currentIndex, postListener)
            } else {
                presenterView.hideLoading()
            }
        }
    }

    /**
     * Adds the posts that aren't listed yet to the feed.
     */
    private fun appendPosts(updateList: List<Post>) {
        // Posts already listed are replaced in place and not sent again; only new ones are
        // appended, grouped with any held tail and handed to the view. For example, with a and b
        // listed and an update of b and c, b is replaced, c is added, and only c is grouped.
        val addList = ArrayList<Post>()
        for (p in updateList) {
            if (posts.contains(p)) {
                posts[posts.indexOf(p)] = p
            }
            else {
                posts.add(p)
                addList.add(p)
            }
        }

        if (listMode == 1) {
            presenterView.addPostRows(groupPosts(addList), postTailReady)
        } else {
            presenterView.addPosts(addList)
        }
    }

    /**
     * Adds the [DiscoverFeed] entries that aren't listed yet to the grid.
     */
    private fun appendDiscoverFeeds(updateList: List<DiscoverFeed>) {
        // Entries already listed are left untouched; only new ones are appended and grouped,
        // together with any held tail.
        val addList = ArrayList<DiscoverFeed>()
        for (s in updateList) {
            val position = discoverFeeds.indexOf(s)
            if (position < 0) {
                discoverFeeds.add(s)
                addList.add(s)
            }
        }
        // discoverTailReady tells the view whether the previous pass showed an incomplete row that
        // this pass rebuilds.
        presenterView.addDiscoverRows(groupDiscoverFeeds(addList, true), discoverTailReady)
    }

    /**
     * Searches the [Post]s of a tag.
     */
    private fun loadPostsByTag(tag: String) {
        // Searches from pageIndex, and the replies go to postPageListener.
        ServerRepository.searchPosts(tag, pageIndex, postPageListener)
    }

    /**
     * Updates the user interface with the newly retrieved [Post] data.
     */
    private fun showPosts(updateList: List<Post>, animate: Boolean) {
        // Grid mode starts grouping afresh: the remainder and tail are cleared before posts is
        // replaced.
        if (listMode == 1) {
            postGridRemainder = 0
            postTail.clear()

            posts = ArrayList(updateList)
            val list = groupPosts(updateList)

            presenterView.setPostRows(list, animate)
        } else {
            presenterView.setPosts(updateList, animate)
        }
    }

    /**
     * Lifecycle-guarded because deletePostListener and handlePostRemoval call it from replies.
     */
    private fun displayPost(post: Post) {
        if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            presenterView.displayPost(post)
        }
    }

    /**
     * Updates the user interface with the newly retrieved [DiscoverFeed] data.
     */
    private fun showDiscoverFeeds(updateList: List<DiscoverFeed>, animate: Boolean) {
        // Replacing the whole list also drops any held discover tail, so grouping starts afresh.
        discoverFeeds = ArrayList(updateList)
        discoverGridRemainder = 0
        discoverTail.clear()
        presenterView.setDiscoverRows(groupDiscoverFeeds(updateList, true), animate)
    }

    /**
     * Removes the current user from the tags of the [Post] and updates the feed.
     */
    private fun handlePostRemoval(postEvent: Post?) {
        // Removes the entry equal to User(currentUserId) from taggedUsers, then runs the update
        // path so the feed drops or refreshes the post. On the own tag feed the post goes to the
        // view through displayPost instead, and the tag feed also always gets updatePost.
        if (postEvent != null) {
            postEvent.taggedUsers.remove(User(currentUserId))

            when (feedType) {
                0, 1, 2, 5 -> onPostListUpdatedEvent(PostListUpdatedEvent(postEvent))
                3 -> {
                    if (profileUserId == currentUserId) {
                        displayPost(postEvent)
                    } else {
                        onPostListUpdatedEvent(PostListUpdatedEvent(postEvent))
                    }
                    presenterView.updatePost(postEvent)
                }
            }
        }
    }


    /**
     * Builds two parallel lists in countryFilters order, display names (empty when null) and flag
     * names, and opens the dropdown with them. Flag names join name and code, drop -, /, ( and ),
     * turn spaces into underscores and are lowercased: "United States" and "US" give
     * "united_states_us".
     */
    private fun updateCountryLabels() {
        val countries = ArrayList<String>()
        val isoCodes = ArrayList<String>()

        for (filter in countryFilters) {
            val flagName = Regex("[-/()]").replace("${filter.countryName}_${filter.countryISOCode}", "")
                    .replace(" ", "_")
            isoCodes.add(flagName.toLowerCase())
            countries.add(filter.countryName ?: "")
        }

        presenterView.setCountryDropdown(countries, isoCodes,
                filterTitle, countryDropdownListener)
    }

    /**
     * Puts the selected and the global country filter first and the local country second.
     */
    private fun sortCountryFilters() {
        // Step one: when a filter matching filterTitle is found, every filter named exactly
        // filterTitle is taken out, the rest are sorted by name, and the last one taken out goes
        // to the front. Whether the probe is found depends on CountryFilter equality.
        if (countryFilters.indexOf(CountryFilter("", filterTitle, "", null, null)) > -1) {
            var customFilter: CountryFilter? = null
            val customIterator = countryFilters.iterator()

            while (customIterator.hasNext()) {
                val filter = customIterator.next()
                if (filter.countryName.equals(filterTitle, ignoreCase = false)) {
                    customIterator.remove()
                    customFilter = filter
                }
            }

            if (customFilter != null) {
                if (countryFilters.size > 1) {
                    countryFilters.sortWith(Comparator { filterA, filterB ->
                        compareValues(filterA.countryName,
                                filterB.countryName)
                    })
                }

                countryFilters.add(0, customFilter)
            }
        }

        // Step two moves the filter with ISO code "GO" to the front, ahead of the selected one.
        if (countryFilters.indexOf(CountryFilter("", "", "GO", null, null)) > -1) {
            var globalFilter: CountryFilter? = null
            val globalIterator = countryFilters.iterator()

            while (globalIterator.hasNext()) {
                val filter = globalIterator.next()
                if (filter.countryISOCode.equals("GO", ignoreCase = false)) {
                    globalIterator.remove()
                    globalFilter = filter
                }
            }

            if (globalFilter != null) {
                countryFilters.add(0, globalFilter)
            }
        }

        // Step three moves the filter of the device locale's country to index 1. For filters
        // Spain, Global, France and Germany, with France selected and DE as the locale country,
        // the result is Global, Germany, France, Spain.
        val countryRegion = Locale.getDefault().country
        if (countryFilters.indexOf(CountryFilter("", "", countryRegion, null, null)) > -1) {
            var districtFilter: CountryFilter? = null
            val districtIterator = countryFilters.iterator()

            while (districtIterator.hasNext()) {
                val filter = districtIterator.next()
                if (filter.countryISOCode.equals(Locale.getDefault().country, ignoreCase = false)) {
                    districtIterator.remove()
                    districtFilter = filter
                }
            }

            if (districtFilter != null) {
                countryFilters.add(1, districtFilter)
            }
        }
    }

    /**
     * Stores the [CountryFilter]s and shows the country dropdown if it was requested.
     */
    private fun applyCountryFilters(updateList: List<CountryFilter>) {
        // Works like the country listener on cached filters: it stores and sorts them under
        // countryLock and opens the dropdown if that was requested, but it never starts a feed
        // fetch.
        if (lifecycleOwner.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            if (updateList.isNotEmpty()) {
                synchronized(countryLock) {
                    countryFilters = ArrayList(updateList)
                    sortCountryFilters()

                    if (pendingFilterRefresh) {
                        updateCountryLabels()
                    }
                    pendingFilterRefresh = false

                    presenterView.hideCountryLoading()
                }
            }
        }
    }

    /**
     * Resolves the flag drawable of a country from its name and code.
     */
    private fun getFlagResourceId(countryName: String, countryCode: String): Int {
        // Uses the same naming as updateCountryLabels, plus one fixed name for any code ending in
        // _ci. getIdentifier returns 0 when no drawable has that name, and that 0 is passed on to
        // the view.
        var isoCountryCode = countryName + "_" + countryCode
        isoCountryCode = Regex("[-/()]").replace(isoCountryCode, "")
        isoCountryCode = isoCountryCode.replace(" ", "_").toLowerCase()

        if (isoCountryCode.endsWith("_ci")) {
            isoCountryCode = "cote_divoire_ci"
        }

        val resId = appContext.resources.getIdentifier(isoCountryCode, "drawable", appContext.packageName)
        return resId
    }

    /**
     * Returns the label of the current sorting option.
     */
    private fun getSortingLabel(): String {
        // Any option other than 1 or 2 falls back to index 0.
        return when {
            sortingOption == 1 -> sortingMenuStrings[1]
            sortingOption == 2 -> sortingMenuStrings[2]
            else -> sortingMenuStrings[0]
        }
    }

    /**
     * Returns the icon of the current sorting option.
     */
    private fun getSortingIconRes(): Int {
        return when {
            sortingOption == 1 -> sortingMenuIcons[1]
            sortingOption == 2 -> sortingMenuIcons[2]
            else -> sortingMenuIcons[0]
        }
    }

    /**
     * Shows the current sorting option.
     */
    private fun refreshSortingMenu() {
        presenterView.setSortingOption(getSortingLabel(), getSortingIconRes())
    }

    /**
     * Shows the current country filter with its flag.
     */
    private fun refreshFilterTitle() {
        val type = filterTitle
        val market = countryCode

        presenterView.setFilterTitle(type, getFlagResourceId(type, market))
    }

    /**
     * Loads the profile [User] if it isn't cached yet, else the first page of the feed.
     */
    private fun loadProfileUser() {
        // The own profile checks the cached device's user, and another profile checks the user
        // cache by id. A miss requests the user and lets userListener load the first page or empty
        // the list. A hit loads from offset 0 without setting profileUser.
        when (profileUserId == currentUserId) {
            true -> if (ModelCache.getCurrentDevice()?.user == null) {
                userRequest.getCurrentUser(userListener)
                return
            }
            else -> {
                if (ModelCache.getUserById(profileUserId ?: "") == null) {
                    userRequest.getUserById(profileUserId ?: "", userListener)
                    return
                }
            }
        }
        pageIndex = 0
        loadPage(pageIndex, false)
    }

    /**
     * Groups the [Post]s in rows for the grid; an incomplete last row is kept for the next page.
     */
    private fun groupPosts(updateList: List<Post>): ArrayList<List<Post>> {
        val grouped = ArrayList<List<Post>>()
        val postList = updateList.toMutableList()

        // An empty list yields no rows and clears both tail flags, but keeps postTail and
        // postGridRemainder.
        if (postList.size == 0) {
            pendingPostTail = false
            postTailReady = false
            return ArrayList()
        }

        // A pending remainder puts the held-back posts at the front unless they are already
        // present, then empties the tail so this pass can record a new one.
        if (postGridRemainder != 0) {
            for (tailPost in postTail) {
                if (!postList.contains(tailPost)) {
                    postList.add(0, tailPost)
                }
            }

            postGridRemainder = 0
            postTail.clear()
        }

        // Duplicates by _id are dropped, keeping the first, before the indexes are counted.
        val repetitionRemovedList = postList.distinctBy { it._id }

        // A tail shown on the previous pass is now marked ready for addPostRows.
        if (pendingPostTail) {
            postTailReady = true
            pendingPostTail = false
        }

        var index = 0
        repetitionRemovedList
                .forEach {
                    // Rows close at every third item: indexes 2, 5, 8 and so on give modVal 0, and
                    // the row's members are read back from this index by the offsets in
                    // TimerConfig.GRID_GROUP_INDEXES. For example, 8 unique posts close rows at indexes
                    // 2 and 5, and the last index, 7, gives modVal 8 % 3 = 2.
                    val modVal = (index + 1) % 3

                    when  {
                        modVal == 0 -> {
                            val group1 = ArrayList<Post>()

                            for (offset in TimerConfig.GRID_GROUP_INDEXES) {
                                group1.add(repetitionRemovedList[index - offset])
                            }
                            grouped.add(group1)
                        }
                        // The last item of an incomplete row: modVal is the row's length, 1 or 2,
                        // and becomes the new remainder. A list whose size is a multiple of 3 ends
                        // in a full row and leaves the remainder at 0.
                        index == (repetitionRemovedList.size - 1) -> {
                            postGridRemainder = modVal
                            when {
                                // After a partial page the short row is shown now, also kept in
                                // postTail, and pendingPostTail is set. After a full first page it
                                // is only kept, to be shown with the next page. For example, a
                                // first page of 21 replies with 2 filtered out leaves 19 posts:
                                // six rows are shown and the 19th waits in postTail.
                                !isPostFirstPage -> {
                                    val group4 = ArrayList<Post>()
                                    when (modVal) {
                                        2 -> {
                                            for (offset in TimerConfig.GRID_LAST_GROUP_INDEXES) {
                                                group4.add(repetitionRemovedList[index - offset])
                                                postTail.add(repetitionRemovedList[index - offset])
                                            }

                                            grouped.add(group4)
                                        }
                                        else -> {
                                            group4.add(repetitionRemovedList[index])
                                            grouped.add(group4)

                                            postTail.add(repetitionRemovedList[index])
                                        }
                                    }

                                    pendingPostTail = true
                                }
                                // First page with two left over: both go to postTail by the
                                // last-group offsets, and no row is shown for them.
                                modVal == 2 -> {
                                    for (offset in TimerConfig.GRID_LAST_GROUP_INDEXES) {
                                        postTail.add(repetitionRemovedList[index - offset])
                                    }
                                }
                                else ->
                                    postTail.add(repetitionRemovedList[index])
                            }
                        }
                    }

                    index++
                }

        return grouped
    }

    /**
     * Builds rows like groupPosts, over discover entries, using discoverTail,
     * discoverGridRemainder and isDiscoverFirstPage. With addToTail false the held tail is not
     * prepended, but an incomplete last row still appends to discoverTail and sets the remainder.
     */
    private fun groupDiscoverFeeds(updateList: List<DiscoverFeed>, addToTail: Boolean): ArrayList<List<DiscoverFeed>> {
        val grouped = ArrayList<List<DiscoverFeed>>()
        val postList = updateList.toMutableList()

        if (postList.size == 0) {
            pendingDiscoverTail = false
            discoverTailReady = false
            return ArrayList()
        }

        if (discoverGridRemainder != 0 && addToTail) {
            for (tailPost in discoverTail) {
                // Tail entries are prepended without a presence check; the distinctBy below drops
                // any repeat.
                postList.add(0, tailPost)
            }

            discoverGridRemainder = 0
            discoverTail.clear()
        }

        val repetitionRemovedList = postList.distinctBy { it._id }

        if (pendingDiscoverTail) {
            discoverTailReady = true
            pendingDiscoverTail = false
        }

        var index = 0
        repetitionRemovedList
            .forEach {
                val modVal = (index + 1) % 3
                when  {
                    modVal == 0 -> {
                        val group1 = ArrayList<DiscoverFeed>()

                        for (offset in TimerConfig.GRID_GROUP_INDEXES) {
                            group1.add(repetitionRemovedList[index - offset])
                        }
                        grouped.add(group1)
                    }
                    index == (repetitionRemovedList.size - 1) -> {
                        discoverGridRemainder = modVal
                        when {
                            !isDiscoverFirstPage -> {
                                val group4 = ArrayList<DiscoverFeed>()
                                when (modVal) {
                                    2 -> {
                                        for (offset in TimerConfig.GRID_LAST_GROUP_INDEXES) {
                                            group4.add(repetitionRemovedList[index - offset])
                                            discoverTail.add(repetitionRemovedList[index - offset])
                                        }

                                        grouped.add(group4)
                                    }
                                    else -> {
                                        group4.add(repetitionRemovedList[index])
                                        grouped.add(group4)

                                        discoverTail.add(repetitionRemovedList[index])
                                    }
                                }

                                pendingDiscoverTail = true
                            }
                            modVal == 2 -> {
                                for (offset in TimerConfig.GRID_LAST_GROUP_INDEXES) {
                                    discoverTail.add(repetitionRemovedList[index - offset])
                                }
                            }
                            else -> discoverTail.add(repetitionRemovedList[index])
                        }
                    }
                }

                index++
            }

        return grouped
    }

    /**
     * Asks the [UploadService] for the current upload status.
     */
    fun checkUploadStatus() {
        // Follows the same start rule as the cancel and retry taps; the service answers through
        // onReceiveResult.
        uploadReceiver.setCallback(this)
        val intent = Intent(Intent.ACTION_SYNC, null, appContext, UploadService::class.java)
        intent.action = "com.ixmevo.eyesup.check_status"
        intent.putExtra("receiver", uploadReceiver)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !EyesUpApplication.inForeground) {
            UploadService.foregroundStarted = false
            appContext.startForegroundService(intent)
        } else {
            appContext.startService(intent)
        }
    }

    /**
     * Registers an [EventBus] subscriber class to handle events.
     */
    fun registerEvents() {
        // EventBus throws if the same subscriber registers twice, so it registers only when not
        // yet registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Unregisters from [EventBus] and cancels the pending requests.
     */
    fun unregisterEvents() {
        // Unregisters, asks the repository to cancel its calls, and detaches the upload callback
        // so upload results no longer reach this presenter; replies that still arrive also pass
        // through the lifecycle checks.
        EventBus.getDefault().unregister(this)
        feedRepository.cancelCalls()
        uploadReceiver.setCallback(null)
    }
}
